/*
 * Provides a single lazily created preference store. It is backed by the private SharedPreferences
 * file "share_preference", and its getters and setters come from BasePreference.
 */
package com.pelsavio.tmmssuite.consumer;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.core.sys.preference.BasePreference;

public class SharedPreferenceStore extends BasePreference implements PreferenceContract {

    private static SharedPreferenceStore instance;

    private SharedPreferenceStore(SharedPreferences sharedPreferences) {
        super(sharedPreferences);
    }

    /**
     * synchronized, so concurrent first calls still create just one instance. The context must
     * already be registered with AppContextProvider; if it is null, getSharedPreferences fails
     * here.
     */
    public static synchronized SharedPreferenceStore getInstance() {
        if (instance == null) {
            Context appContext = AppContextProvider.getContext(AppContextHolder.appContextKey);
            SharedPreferences sharedPreferences = appContext.getSharedPreferences("share_preference", Context.MODE_PRIVATE);
            instance = new SharedPreferenceStore(sharedPreferences);
        }
        return instance;
    }
}
