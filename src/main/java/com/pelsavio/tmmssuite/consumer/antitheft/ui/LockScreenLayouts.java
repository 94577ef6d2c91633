package com.pelsavio.tmmssuite.consumer.antitheft.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.pelsavio.tmmspersonal.apac.R;

/**
 * The lock screen views for the overlay window: layout lockscreen inflated into a root that
 * LockScreenUIService adds to and removes from the window manager.
 */
public class LockScreenLayouts {
    private static LockScreenLayouts instance;

    private final LinearLayout rootView;
    private final View lockView;

    private LockScreenLayouts(Context context) {
        rootView = new LinearLayout(context);
        lockView = LayoutInflater.from(context).inflate(R.layout.lockscreen, rootView, false);
        rootView.addView(lockView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
    }

    public static synchronized LockScreenLayouts getInstance(Context context) {
        if (instance == null) {
            instance = new LockScreenLayouts(context);
        }
        return instance;
    }

    public LinearLayout getRootView() {
        return rootView;
    }

    public View getLockView() {
        return lockView;
    }
}
