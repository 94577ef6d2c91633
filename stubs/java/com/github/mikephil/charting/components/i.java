// Stand-in for MPAndroidChart's YAxis (short name components.i).
package com.github.mikephil.charting.components;

public class i extends AxisBase {
    public enum a_2 {
        LEFT, RIGHT
    }
}
