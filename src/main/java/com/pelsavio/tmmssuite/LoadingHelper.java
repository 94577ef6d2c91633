package com.pelsavio.tmmssuite;

import android.view.View;

/** Shows a wait indicator while a page loads; stopWait hides it. */
public class LoadingHelper {
    private final View waitView;

    public LoadingHelper(View waitView) {
        this.waitView = waitView;
    }

    public void stopWait() {
        waitView.setVisibility(View.GONE);
    }
}
