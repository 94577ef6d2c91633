// Stand-in for MPAndroidChart's XAxis under its readable name: the same type as components.h.
package com.github.mikephil.charting.components;

public class XAxis extends h {
    /** The positions, as h.a_2 values. */
    public static final class XAxisPosition {
        public static final h.a_2 BOTTOM = h.a_2.BOTTOM;
    }
}
