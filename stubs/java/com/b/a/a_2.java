// Stand-in for the SDK the application class checks first (short name com.b.a.a_2): this process is
// never its analyzer process, and its install watcher is a plain client object.
package com.b.a;

import android.app.Application;
import android.content.Context;

public class a_2 {
    private static b_2 client;

    public static boolean a(Context context) {
        return false;
    }

    public static synchronized b_2 a(Application application) {
        if (client == null) {
            client = new b_2(application);
        }
        return client;
    }
}
