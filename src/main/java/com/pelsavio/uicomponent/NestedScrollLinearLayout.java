package com.pelsavio.uicomponent;

import android.content.Context;
import android.support.v4.view.NestedScrollingParent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Vertical layout that scrolls itself before a nested scrolling child (e.g. a list in its last
 * child) scrolls, and reports its scroll with the visible top and bottom of its last child.
 */
public class NestedScrollLinearLayout extends LinearLayout implements NestedScrollingParent {

    public interface OnScrollChangedListener {
        void onScrollChanged(int scroll, int top, int bottom);

        void onStopNestedScroll(View target);

        void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed);

        void onNestedScrollAccepted(View child, View target, int axes);
    }

    private OnScrollChangedListener listener;

    public NestedScrollLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int axes) {
        return (axes & View.SCROLL_AXIS_VERTICAL) != 0;
    }

    @Override
    public void onNestedScrollAccepted(View child, View target, int axes) {
        if (listener != null) listener.onNestedScrollAccepted(child, target, axes);
    }

    @Override
    public void onStopNestedScroll(View target) {
        if (listener != null) listener.onStopNestedScroll(target);
    }

    /** Scrolling up moves this layout first; scrolling down only once the child is at its top. */
    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        if (getChildCount() == 0 || (dy < 0 && target.canScrollVertically(-1))) {
            return;
        }
        int maxScroll = Math.max(0, getChildAt(getChildCount() - 1).getBottom() + getPaddingBottom() - getHeight());
        int newScroll = Math.max(0, Math.min(maxScroll, getScrollY() + dy));
        consumed[1] = newScroll - getScrollY();
        scrollTo(0, newScroll);
    }

    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        if (listener != null) listener.onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener != null && getChildCount() > 0) {
            int top = Math.max(0, getChildAt(getChildCount() - 1).getTop() - t);
            listener.onScrollChanged(t, top, getHeight());
        }
    }
}
