// Stand-in for the client object of the SDK com.b.a.a_2 hands out (short name b_2).
package com.b.a;

import android.app.Application;

public class b_2 {
    private final Application application;

    b_2(Application application) {
        this.application = application;
    }
}
