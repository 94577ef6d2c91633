/*
 * Draws a filled, anti-aliased circle in the health_check_poor color, centred in the view and
 * sized from its width.
 */
package com.pelsavio.appreport.custom.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.pelsavio.tmmspersonal.apac.R;

public class RedDotView extends View {

    private Context context;
    private Paint paint;
    private int width;
    private int height;

    public RedDotView(Context context) {
        this(context, null);
    }

    public RedDotView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public RedDotView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(this.context.getResources().getColor(R.color.health_check_poor));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        width = this.getWidth();
        height = this.getHeight();
        // The view's width is the circle's diameter. For a 20 by 30 view, the centre is (10, 15)
        // and the radius 10; a height smaller than the width clips the dot.
        int radius = width;
        float xOffset = radius * 1.0f / 2;
        float yOffset = height * 1.0f / 2;
        canvas.drawCircle(xOffset, yOffset, radius * 1.0f / 2, paint);
    }
}
