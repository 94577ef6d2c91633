// Stand-in for Firebase's app object (FirebaseApp, short name b_2): holds the app context and the components;
// made on first use from the running application.
package com.google.firebase;

import android.content.Context;

import com.google.firebase.dynamiclinks.a_2;
import com.google.firebase.dynamiclinks.internal.DynamicLinksImpl;

import java.util.HashMap;
import java.util.Map;

public class b_2 {
    private static b_2 instance;

    private final Context context;
    private final Map<Class<?>, Object> components = new HashMap<Class<?>, Object>();

    private b_2(Context context) {
        this.context = context;
        components.put(a_2.class, new DynamicLinksImpl());
    }

    public static synchronized b_2 d() {
        if (instance == null) {
            Context application;
            try {
                application = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            } catch (Exception e) {
                application = null;
            }
            if (application == null) {
                throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
            }
            instance = new b_2(application);
        }
        return instance;
    }

    public Context b() {
        return context;
    }

    public <T> T a(Class<T> type) {
        return type.cast(components.get(type));
    }
}
