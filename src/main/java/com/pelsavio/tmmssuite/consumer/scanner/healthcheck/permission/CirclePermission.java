/*
 * Wraps a CircleView, a dashboard background image and an emotion image in one frame. Callers pass
 * a progress value to setProgress, which inverts it into an arc value (360 minus progress) and
 * hands that to the CircleView through a Handler message. setProgress also picks the background: a
 * positive progress uses the plain item background, and zero or less uses the checked one.
 * setEmotion sets the emotion image and its alpha independently of progress.
 */
package com.pelsavio.tmmssuite.consumer.scanner.healthcheck.permission;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelsavio.tmmspersonal.apac.R;

public class CirclePermission extends FrameLayout {

    /**
     * The handler reads this field when the message runs rather than when it is sent, so every
     * queued message delivers the newest value.
     */
    private int arcAngle = 0;

    private CircleView resultView;
    private ImageView dashboardImage;
    private ImageView emotionImage;

    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    resultView.setProgress(arcAngle);
                    break;
            }
        }
    };

    public CirclePermission(Context context) {
        this(context, null);
    }

    public CirclePermission(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CirclePermission(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initViews(context);
    }

    private void updateBackground(int progress) {
        if (progress > 0) {
            dashboardImage.setBackgroundResource(R.drawable.img_permission_item_bg);
        } else {
            dashboardImage.setBackgroundResource(R.drawable.img_permission_item_bg_checked);
        }
    }

    private void initViews(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.device_scan_permission_circle, null);
        this.addView(view);
        dashboardImage = (ImageView) view.findViewById(R.id.img_dashboard);
        emotionImage = (ImageView) view.findViewById(R.id.img_emotion);
        resultView = (CircleView) view.findViewById(R.id.circleview_result);
    }

    public void setEmotion(Context context, int drawableResource, float alpha) {
        Resources res = context.getResources();
        emotionImage.setImageDrawable(res.getDrawable(drawableResource));
        emotionImage.setAlpha(alpha);
    }

    /**
     * Example: progress 90 gives arcAngle 270, which the CircleView draws orange with the plain
     * background; progress 0 gives 360, a full green arc on the checked background.
     */
    public void setProgress(int progress) {
        arcAngle = 360 - progress;
        progressHandler.sendEmptyMessage(0);
        updateBackground(progress);
    }

}
