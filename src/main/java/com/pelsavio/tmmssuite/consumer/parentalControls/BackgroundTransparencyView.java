/*
 * Covers the view with a blurred, translucent black layer that leaves one rectangle, holeRect,
 * uncovered. setHoleRect only stores the rectangle; onDraw rebuilds the path from it on each draw.
 */
package com.pelsavio.tmmssuite.consumer.parentalControls;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.pelsavio.tmmssuite.util.ViewUtil;

public class BackgroundTransparencyView extends View {
    private Paint paint = null;
    
    private Path path = null;

    HintLockSettingActivity.HintHoleRect holeRect = null;

    public BackgroundTransparencyView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint();
        path = new Path();
    }

    // Dims the whole view with a blurred overlay, leaving the hole rect uncovered
    @Override
    protected void onDraw(Canvas canvas) {
        int blurPx = ViewUtil.dpToPx(getContext(), 4.0F);
        BlurMaskFilter blurFilter = new BlurMaskFilter(blurPx,
                BlurMaskFilter.Blur.NORMAL);
        paint.setColor(Color.BLACK);
        // 0xcc is 204 of 255, so the layer is about 80% opaque.
        paint.setAlpha(0xcc);
        paint.setMaskFilter(blurFilter);
        path.reset();
        // Both rectangles are grown by the blur radius so the soft edges fall outside the view and
        // the hole. The outer rectangle is clockwise and the hole counter-clockwise, so under the
        // default winding fill rule the hole's winding count is zero and it is left unpainted.
        path.addRect(-blurPx, -blurPx, canvas.getWidth() + blurPx*2, canvas.getHeight() + blurPx*2, Path.Direction.CW);
        if (null != holeRect) {
            path.addRect(holeRect.left - blurPx, holeRect.top - blurPx,
                    holeRect.left + holeRect.width + blurPx, holeRect.top
                            + holeRect.height + blurPx, Path.Direction.CCW);
        }
        canvas.drawPath(path, paint);
    }

    /**
     * Does not call invalidate, so the new hole appears only on the next draw.
     */
    public void setHoleRect(HintLockSettingActivity.HintHoleRect holeRect) {
        this.holeRect = holeRect;
    }
}
