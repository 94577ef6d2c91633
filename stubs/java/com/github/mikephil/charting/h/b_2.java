// Stand-in for MPAndroidChart's FSize (short name h.b_2): a width and a height, taken from a small pool.
package com.github.mikephil.charting.h;

import java.util.ArrayList;
import java.util.List;

public class b_2 {
    private static final List<b_2> pool = new ArrayList<b_2>();

    public float a;
    public float b;

    static synchronized b_2 obtain(float width, float height) {
        b_2 size = pool.isEmpty() ? new b_2() : pool.remove(pool.size() - 1);
        size.a = width;
        size.b = height;
        return size;
    }

    public static synchronized void a(b_2 size) {
        pool.add(size);
    }
}
