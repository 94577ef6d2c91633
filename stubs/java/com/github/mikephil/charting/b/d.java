// Stand-in for MPAndroidChart's value formatter (short name b.d): turns an axis value into its label.
package com.github.mikephil.charting.b;

public abstract class d {
    public abstract String a(float value);
}
