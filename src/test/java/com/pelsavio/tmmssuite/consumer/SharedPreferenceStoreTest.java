package com.pelsavio.tmmssuite.consumer;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedPreferenceStoreTest {

    /** The first-launch time reads 0 until stored, then keeps the stored time (the Application's rule). */
    @Test
    public void firstLaunchTimeDefaultsToZeroThenKeepsStoredValue() {
        Context app = RuntimeEnvironment.getApplication();
        AppContextProvider.set(AppContextHolder.context, app);
        SharedPreferenceStore store = SharedPreferenceStore.getInstance();
        assertEquals(0L, store.getLong(SharedPreferenceStore.firstLaunchKey));
        assertEquals(Long.valueOf(0), store.get(SharedPreferenceStore.LAST_FEEDBACK_TIME));

        store.setLong(SharedPreferenceStore.firstLaunchKey, 1234L);
        assertEquals(1234L, app.getSharedPreferences("share_preference", Context.MODE_PRIVATE)
                .getLong("first_launch_time", 0));
        assertEquals(1234L, store.getLong(SharedPreferenceStore.firstLaunchKey));
    }
}
