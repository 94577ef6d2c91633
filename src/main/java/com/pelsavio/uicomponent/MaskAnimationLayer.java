package com.pelsavio.uicomponent;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

/**
 * Splash mask: a white layer that fades out over the given time, telling its listener the
 * progress (0 to 1) on every frame and the finish.
 */
public class MaskAnimationLayer extends View {

    public interface ProgressListener {
        void onProgress(float progress);

        void onFinish();
    }

    private ValueAnimator animator;
    private float progress;

    public MaskAnimationLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void play(final ProgressListener listener, long duration) {
        stop();
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                invalidate();
                listener.onProgress(progress);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                listener.onFinish();
            }
        });
        animator.start();
    }

    public void stop() {
        if (animator != null) {
            animator.removeAllListeners();
            animator.removeAllUpdateListeners();
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.argb((int) (255 * (1f - progress)), 255, 255, 255));
    }
}
