// Stand-in for MPAndroidChart's BarDataSet: the bars of one series and how they look.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.i;
import com.github.mikephil.charting.d.b.a_2;

import java.util.ArrayList;
import java.util.List;

public class BarDataSet implements a_2 {
    private final List<BarEntry> entries;
    private final String label;
    private final List<Integer> colors = new ArrayList<Integer>();
    private float barBorderWidth;
    private boolean highlightEnabled = true;

    public BarDataSet(List<BarEntry> entries, String label) {
        this.entries = entries;
        this.label = label;
        colors.add(Color.rgb(140, 234, 255));
    }

    public void a(int[] colors) {
        this.colors.clear();
        for (int color : colors) {
            this.colors.add(color);
        }
    }

    public void c(int color) {
        colors.clear();
        colors.add(color);
    }

    public void a(float barBorderWidth) {
        this.barBorderWidth = barBorderWidth;
    }

    @Override
    public int D() {
        return entries.size();
    }

    @Override
    public BarEntry e(int index) {
        return entries.get(index);
    }

    @Override
    public BarEntry b(float x, float y) {
        BarEntry nearest = null;
        for (BarEntry entry : entries) {
            if (nearest == null || Math.abs(entry.j() - x) < Math.abs(nearest.j() - x)) {
                nearest = entry;
            }
        }
        return nearest;
    }

    @Override
    public i.a_2 B() {
        return i.a_2.LEFT;
    }

    @Override
    public List<Integer> i() {
        return colors;
    }

    @Override
    public int j() {
        return colors.get(0);
    }

    @Override
    public int a(int index) {
        return colors.get(index % colors.size());
    }

    @Override
    public int e() {
        return Color.BLACK;
    }

    @Override
    public float d() {
        return barBorderWidth;
    }

    @Override
    public int c() {
        return Color.rgb(215, 215, 215);
    }

    @Override
    public int h() {
        return Color.BLACK;
    }

    @Override
    public int f() {
        return 120;
    }

    @Override
    public boolean o() {
        return highlightEnabled;
    }

    @Override
    public void setHighlightEnabled(boolean enabled) {
        highlightEnabled = enabled;
    }

    /** No gradient is ever set here. */
    @Override
    public com.github.mikephil.charting.f.a_2 k() {
        return null;
    }

    @Override
    public List<com.github.mikephil.charting.f.a_2> l() {
        return null;
    }

    @Override
    public com.github.mikephil.charting.f.a_2 b(int index) {
        return null;
    }

    @Override
    public String toString() {
        return "BarDataSet " + label + ": " + entries.size() + " bars";
    }
}
