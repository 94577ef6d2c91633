/*
 * Draws a blurred dark mask over the whole view, leaving one cut-out unpainted. drawMask builds
 * the full-view rectangle into the shared path. onDraw then adds a circle or rounded rectangle in
 * the opposite direction at the hole position, which defaults near the top-right corner, and fills
 * the path once. The setters only change fields, so a new hole takes effect on the next draw.
 */
package com.pelsavio.tmmssuite.consumer.tutorial;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewConfiguration;

import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;

public class TutorialBackgroundView extends View
{
	private static final String TAG = LogTagUtil.getTag(TutorialBackgroundView.class);

	private int holeX = 0;
    private int holeY = 0;
    private int holeWidth = 0;
    private int holeHeight = 0;
    private int marginToMenu = 0;
    private int cornerRadius = 0;

    private Paint paint = null;
    private Path path = null;

    public TutorialBackgroundView(Context context,AttributeSet attrs)
    {
        super(context, attrs);

        paint = new Paint();
        path = new Path();
    }

    /**
     * Only sets up the paint and path; nothing is drawn until onDraw adds the hole and fills.
     * path.reset drops the previous frame's hole.
     */
    private void drawMask(Canvas canvas) {
        int dp = 4;
        int pxValue = ViewUtil.dpToPx(getContext(), dp);
        BlurMaskFilter blurMaskFilter = new BlurMaskFilter(pxValue, BlurMaskFilter.Blur.NORMAL);
        paint.setColor(Color.BLACK);
        paint.setAlpha(204);
        paint.setMaskFilter(blurMaskFilter);
        path.reset();
        path.addRect(-pxValue, -pxValue, canvas.getWidth() + (pxValue * 2), canvas.getHeight() + (pxValue * 2), Direction.CW);
    }

    @Override
    @SuppressLint("DrawAllocation")
	protected void onDraw(Canvas canvas)
    {
        drawMask(canvas);

        Context context = getContext();
        // A zero coordinate means unset. Example: on a 1080px-wide canvas, if dpToPx gives 75px
        // for 25dp and marginToMenu is 0, the hole centre is x = 1005, y = 75.
        int defaultHoleX = holeX;
        int defaultHoleY = holeY;
        if (defaultHoleX == 0)
        {
        	int offset = ViewUtil.dpToPx(context, 25 + marginToMenu);
        	defaultHoleX = canvas.getWidth() - offset;
        }
        if (defaultHoleY == 0)
        {
        	defaultHoleY = ViewUtil.dpToPx(context, 25);
        }
        boolean isMenuHoleHandled = false;
        // With a hardware menu key and no explicit hole position or menu margin, no hole is added
        // and the mask covers everything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && holeX <= 0 && marginToMenu <= 0)
        {
        	// check if the device has menu key
        	if (ViewConfiguration.get(getContext()).hasPermanentMenuKey())
        	{
        		isMenuHoleHandled = true;
        	}
        }

        if (!isMenuHoleHandled)
        {
        	isMenuHoleHandled = true;
        	// Under the default winding fill rule, a CCW subpath inside the CW rectangle cancels
        	// the winding count, so the hole stays unpainted. A holeType other than 0 or 1 adds no
        	// hole.
        	if (holeType == 0) //circle
        	{
        		// A cornerRadius of 0 gives a 21dp circle; otherwise cornerRadius doubles as the
        		// circle's radius.
        		int radius = cornerRadius == 0 ? ViewUtil.dpToPx(context, 21) : cornerRadius;
        		path.addCircle(
        				defaultHoleX,
        				defaultHoleY,
        				radius, Direction.CCW);
        	}
        	else if (holeType == 1) //rect
        	{
        		// The rectangle is centred on the hole point, and its width and height are halved
        		// with integer division.
        		path.addRoundRect(
        				new RectF(defaultHoleX - holeWidth/2, defaultHoleY - holeHeight/2,
        						  defaultHoleX + holeWidth/2, defaultHoleY + holeHeight/2),
        				cornerRadius, cornerRadius,
						Direction.CCW);
        	}
        }
        canvas.drawPath(path, paint);
    }

    public void setHoleMarginToMenu(int hole_margin_to_menu)
    {
    	marginToMenu = hole_margin_to_menu;
    }

    // 0 circle
    // 1 rect
    private int holeType = 0;
    public void setHoleType(int holeType)
    {
    	this.holeType = holeType;
    }

    public void setHoleX(int holeX)
    {
    	this.holeX = holeX;
    }
}
