package com.pelsavio.appreport.custom.mpandroidchart;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.view.ViewGroup;

import com.github.mikephil.charting.c.d;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.h.e;
import com.pelsavio.appreport.custom.widget.RedDotView;
import com.pelsavio.tmmspersonal.apac.R;

/**
 * Marker with two modes: a numeric alert label, or a dot sized to the renderer's highlight width
 * when isRiskDot is set. Only the view for the chosen mode is looked up, so the other stays null.
 */
public class CustomMarkerView extends MarkerView {

    private e offset;
    private RedDotView dotView;
    private AppCompatTextView alertText;
    private RoundedHighlightBarRenderer renderer;
    private boolean isRiskDot = false;

    public CustomMarkerView(RoundedHighlightBarRenderer renderer, Context context, int layoutResource, boolean isRiskDot) {
        super(context, layoutResource);
        this.renderer = renderer;
        this.isRiskDot = isRiskDot;
        if (!isRiskDot) {
            alertText = (AppCompatTextView) findViewById(R.id.tv_alert_num);
        } else {
            dotView = (RedDotView) findViewById(R.id.view_dot);
        }
    }

    /**
     * Updates the view for the current mode before the superclass call. The label shows
     * highlight.b() truncated to an int.
     */
    @Override
    public void a(Entry e, d highlight) {
        if (!isRiskDot) {
            alertText.setText("" + (int) highlight.b());
        } else {
            ViewGroup.LayoutParams params = dotView.getLayoutParams();
            params.width = (int) renderer.getHighlightWidth();
            params.height = (int) renderer.getHighlightWidth();
            dotView.setLayoutParams(params);
        }
        super.a(e, highlight);
    }

    /**
     * Caches the offset and rebuilds it in two cases: for the dot when offset.c() is at or below 0, and
     * for the label when offset.c() truncates to 0. Both rebuilds use the current getWidth and
     * getHeight, so a value computed before measurement can be replaced later. The dot offset is
     * never shifted horizontally, while the label is shifted left by half its width.
     */
    @Override
    public e getOffset() {
        if (offset == null) {
            if (isRiskDot) {
                offset = new e(0f, -getHeight());
            } else {
                offset = new e(-(getWidth() * 1f / 2), -getHeight());
            }
        } else if (isRiskDot) {
            if (offset.c() <= 0) {
                offset = new e(0f, -getHeight());
            }
        } else if ((int) offset.c() == 0) {
            offset = new e(-(getWidth() * 1f / 2), -getHeight());
        }
        return offset;
    }
}
