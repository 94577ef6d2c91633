/*
 * A View that draws a thick gradient arc whose length follows progress and whose colour follows a
 * separate level. updateProgress and setProgress store the values and message colorHandler. The
 * handler picks green, orange or red gradient colours from the level and schedules a redraw.
 * onSizeChanged fits arcBounds into a centred square. onDraw builds a sweep gradient around that
 * square and draws the arc. After release, updates still store values but no longer trigger a
 * recolour or redraw.
 */
package com.pelsavio.optimizer.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.pelsavio.tmmspersonal.apac.R;

public class CircleView extends View {

    private Context context;
    public int strokeWidth;
    public Paint paint;
    public RectF arcBounds;
    /**
     * Red until the first handler message picks colours from the level.
     */
    private int[] gradientColors;
    private SweepGradient gradient;
    /**
     * Progress is a percentage that sets the arc length; level only chooses the colour.
     */
    private int progress = 0, level = 0;

	public CircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
        this.context = context;
        gradientColors = new int[]{getResources().getColor(R.color.circle_color_red),
        		getResources().getColor(R.color.circle_color_red_end)};
        arcBounds = new RectF();
        strokeWidth = getResources().getDimensionPixelSize(R.dimen.memory_circle_painting_width);
    	paint = new Paint();
    	paint.setAntiAlias(true);
    	paint.setStrokeWidth(strokeWidth);
    	paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.SQUARE);
	}

	public void release(){
		if (colorHandler != null){
			colorHandler.removeCallbacksAndMessages(null);
			colorHandler = null;
		}
	}

	/**
	 * CircleProgressMemory passes its sweep maximum as the level, so the colour stays fixed while
	 * the arc grows.
	 */
	public void updateProgress(int progress, int level) {
		this.progress = progress;
		this.level = level;

		if (colorHandler != null)
		{
			colorHandler.sendEmptyMessage(0);
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler colorHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 0)
			{
				int startColor = R.color.circle_color_green;
				int endColor = R.color.circle_color_green_end;
				// Thresholds are inclusive: level 80 is red, 65 is orange and 59 is green.
				if (level >= 80) {
			        startColor = R.color.circle_color_red;
			        endColor = R.color.circle_color_red_end;
				} else if (level >= 60) {
			        startColor = R.color.circle_color_orange;
			        endColor = R.color.circle_color_orange_end;
				}

				gradientColors = new int[]{context.getResources().getColor(startColor),
		        		context.getResources().getColor(endColor)};

				postInvalidate();
			}
		}

	};

	@SuppressLint("DrawAllocation")
	@Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float x = arcBounds.centerX();
        float y = arcBounds.centerY();
        // Rebuilt on every draw because the handler may have swapped the colours and the centre
        // follows arcBounds.
        gradient = new SweepGradient(x, y, gradientColors, null);

        paint.setShader(gradient);
        // the arc spans 252 degrees at 100%, starting at 144 degrees
        final float degree = progress * 252f / 100f;
        // For example, progress 50 sweeps 126 degrees, from 144 to 270.
        canvas.drawArc(arcBounds, 144, degree, false, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = getResources().getDimensionPixelSize(R.dimen.memory_circle_radius_width);
        // Asks for the dimension-sized square, which resolveSize limits to what the parent allows.
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Skips empty sizes and repeat calls with an unchanged size.
        if (w <= 0 || h <= 0 || (w == oldw && h == oldh)) {
            return;
        }
        int paddingLeft = getResources().getDimensionPixelSize(R.dimen.memory_circle_padding_width);
        int paddingTop = paddingLeft;
        // Splits the extra length of the longer side evenly; at 300x200 with padding 10, left
        // becomes 60 and top stays 10, giving a 180x180 square.
        if (h < w) {
            paddingLeft += (w - h) / 2;
        } else {
            paddingTop += (h - w) / 2;
        }
        // Insets by half the stroke so the full stroke width stays inside the square.
        arcBounds.set(paddingLeft + strokeWidth / 2,
        		paddingTop + strokeWidth / 2,
        		w - paddingLeft - strokeWidth / 2,
        		h - paddingTop - strokeWidth / 2);
    }

    /**
     * One value drives both length and colour, e.g. 85 draws a 214.2-degree red arc.
     */
    public void setProgress(int p) {
    	progress = p;
        level = p;
        if (colorHandler != null)
        {
        	colorHandler.sendEmptyMessage(0);
        }
    }
}
