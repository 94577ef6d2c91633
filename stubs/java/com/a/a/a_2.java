// Stand-in for the one-shot SDK the application class starts (short name com.a.a.a_2): nothing to start here.
package com.a.a;

import android.app.Application;

public class a_2 {
    private static boolean started;

    public static synchronized void a(Application application) {
        started = true;
    }
}
