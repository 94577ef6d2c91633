/*
 * Draws a coloured stroke arc whose length and colour follow a progress value, scaled so that 360
 * gives the longest arc. setProgress stores the value and posts a message, and the handler picks
 * the colour and requests a redraw. onDraw then sweeps the arc from 110 degrees. onSizeChanged
 * fits centred square bounds for the arc before drawing, and onMeasure asks for a fixed size taken
 * from a dimension resource.
 */
package com.pelsavio.tmmssuite.consumer.scanner.healthcheck.permission;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.pelsavio.tmmspersonal.apac.R;

public class CircleView extends View {

    private Context context;
    public Paint paint;
    public RectF arcBounds;
    public int strokeWidth;
    private int progress = 0;

    private int[] gradientColors = new int[]{getResources().getColor(R.color.health_check_poor),
            getResources().getColor(R.color.health_check_poor)};

    @SuppressLint("HandlerLeak")
    private Handler colorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    int resId;
                    // Colour bands: up to 120 is red, 121 to 270 is orange and anything above is
                    // green; for example, 300 is green.
                    if (progress <= 120) {
                        resId = R.color.status_red;
                    } else if (progress <= 270) {
                        resId = R.color.status_orange;
                    } else {
                        resId = R.color.status_green;
                    }
                    paint.setColor(getResources().getColor(resId));
                    postInvalidate();
                    break;
            }
        }

        ;
    };

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        arcBounds = new RectF();
        strokeWidth = getResources().getDimensionPixelSize(R.dimen.device_scan_permission_painting_width);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.SQUARE);

    }

    @SuppressLint("DrawAllocation")
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Maps progress onto a 318-degree track, so 360 draws 318 degrees and 180 draws 159.
        // Starting at 110 degrees, this leaves a gap at the bottom of the ring.
        float arcAngle = 318f * progress / 360f;
        canvas.drawArc(arcBounds, 110, arcAngle, false, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int padding = getResources().getDimensionPixelSize(R.dimen.device_scan_permission_radius_width);
        setMeasuredDimension(resolveSize(padding, widthMeasureSpec), resolveSize(padding, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldwidth, int oldheight) {
        if (width > 0 && height > 0 && (width != oldwidth || height != oldheight)) {

            int xPad = getResources().getDimensionPixelSize(R.dimen.memory_circle_padding_width);
            int yPad = getResources().getDimensionPixelSize(R.dimen.memory_circle_padding_width);


            // Grows the padding on the longer side so the bounds stay square and centred; a 300 by
            // 200 view adds 50 to each horizontal side.
            if (height < width) {
                xPad += (width - height) / 2;
            } else {
                yPad += (height - width) / 2;
            }

            // Insetting by half the stroke width keeps the stroke, which is drawn centred on the
            // arc, inside the view.
            arcBounds.set(xPad + strokeWidth / 2, yPad + strokeWidth / 2, width - xPad - strokeWidth / 2, height - yPad - strokeWidth / 2);

        }
    }

    public void setProgress(int progress) {
        this.progress = progress;
        colorHandler.sendEmptyMessage(0);
    }

}
