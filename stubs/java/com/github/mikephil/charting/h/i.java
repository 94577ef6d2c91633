// Stand-in for MPAndroidChart's Utils under its short name (h.i).
package com.github.mikephil.charting.h;

import com.github.mikephil.charting.utils.Utils;

public class i extends Utils {
    public static float a(float dp) {
        return convertDpToPixel(dp);
    }

    /** The size of the box around a width x height rectangle turned by degrees. */
    public static b_2 a(float width, float height, float degrees) {
        double radians = Math.toRadians(degrees);
        float sin = (float) Math.abs(Math.sin(radians));
        float cos = (float) Math.abs(Math.cos(radians));
        return b_2.obtain(width * cos + height * sin, width * sin + height * cos);
    }
}
