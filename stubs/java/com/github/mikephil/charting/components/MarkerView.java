// Stand-in for MPAndroidChart's MarkerView: a layout drawn at a highlighted bar.
package com.github.mikephil.charting.components;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.c.d;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.h.e;

public class MarkerView extends RelativeLayout {
    private final e offset = new e(0f, 0f);

    public MarkerView(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this);
    }

    /** Fits the view to its content for the given bar. */
    public void a(Entry entry, d highlight) {
        measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    public e getOffset() {
        return offset;
    }

    public void draw(Canvas canvas, float x, float y) {
        e offset = getOffset();
        int saved = canvas.save();
        canvas.translate(x + offset.a, y + offset.b);
        draw(canvas);
        canvas.restoreToCount(saved);
    }
}
