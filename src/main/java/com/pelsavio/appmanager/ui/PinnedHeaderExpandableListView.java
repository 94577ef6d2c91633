/*
 * Extends ExpandableListView to draw a header view, supplied by a HeaderUpdateListener, pinned
 * over the top of the list. The header is measured in onMeasure, placed at the top in onLayout and
 * drawn after the rows in dispatchDraw. On each scroll, updateHeader moves it up as the next group
 * approaches and reports the current group. Touches inside the header band are consumed, and a
 * down followed by an up there toggles the group under the finger. The view installs itself as its
 * own scroll listener and forwards events to any listener set from outside.
 */
package com.pelsavio.appmanager.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

public class PinnedHeaderExpandableListView extends ExpandableListView implements AbsListView.OnScrollListener {

    private OnScrollListener scrollListener;

    private int headerWidth;

    private int headerHeight;

    private View headerView;

    private HeaderUpdateListener headerUpdateListener;

    /**
     * Set by ACTION_DOWN inside the header and required for ACTION_UP to toggle a group. A down
     * outside the header clears it, so a drag that starts in the list cannot toggle anything.
     */
    private boolean pressingHeader = false;

    public PinnedHeaderExpandableListView(Context context) {
        super(context);
        init();
    }

    public PinnedHeaderExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PinnedHeaderExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setFadingEdgeLength(0);
        // This goes through the overridden setOnScrollListener, which installs this view without
        // storing it as the external listener.
        setOnScrollListener(this);
    }

    protected void updateHeader() {
        if (headerView == null)
            return;

        int firstVisiblePos = getFirstVisiblePosition();
        long pos = getExpandableListPosition(firstVisiblePos);
        int groupPosition = getPackedPositionGroup(pos);

        int nextGroupPos = getPackedPositionGroup(getExpandableListPosition(firstVisiblePos + 1));
        // When the row after the first visible one belongs to the next group, that row is the next
        // group's header, and its top pushes the pinned header up. Example: headerHeight 60 and a
        // row top of 40 give headerTop 20, so the header is laid out from -20 to 40.
        if (nextGroupPos == groupPosition + 1) {
            View topChild = getChildAt(1);
            if (topChild != null && topChild.getTop() <= headerHeight) {
                int headerTop = headerHeight - topChild.getTop();
                headerView.layout(0, -headerTop, headerWidth, headerHeight - headerTop);
            } else {
                headerView.layout(0, 0, headerWidth, headerHeight);
            }
        } else {
            headerView.layout(0, 0, headerWidth, headerHeight);
        }

        if (headerUpdateListener != null) {
            headerUpdateListener.onGroupChanged(groupPosition);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headerView != null) {
            // Drawing the header after super.dispatchDraw places it over the rows.
            drawChild(canvas, headerView, getDrawingTime());
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();

        int pos = pointToPosition(x, y);
        // Only the vertical header band is tested. Returning true keeps every event in that band
        // from reaching the rows beneath the header.
        if (headerView != null && y >= headerView.getTop() && y <= headerView.getBottom()) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                pressingHeader = true;
            } else if (ev.getAction() == MotionEvent.ACTION_UP) {
                long packedPosition = getExpandableListPosition(pos);
                int groupPosition = getPackedPositionGroup(packedPosition);
                // A group of -1 means no group sits under the touch point, so nothing is toggled.
                if (groupPosition != -1 && pressingHeader) {
                    if (isGroupExpanded(groupPosition))
                        collapseGroup(groupPosition);
                    else
                        expandGroup(groupPosition);
                    pressingHeader = false;
                }
            }
            return true;
        }

        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            pressingHeader = false;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (headerView == null) {
            return;
        }
        headerView.layout(0, 0, headerWidth, headerHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (headerView == null) {
            return;
        }
        // The header is measured with the list's own specs, and its measured size sets the layout
        // bounds used everywhere else.
        measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
        headerWidth = headerView.getMeasuredWidth();
        headerHeight = headerView.getMeasuredHeight();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (totalItemCount > 0) {
            updateHeader();
        }

        if (scrollListener != null) {
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Once scrolling stops at the very top, the header returns to its unshifted position in
        // case a partial push was left over.
        if (headerView != null && scrollState == SCROLL_STATE_IDLE && getFirstVisiblePosition() == 0) {
            headerView.layout(0, 0, headerWidth, headerHeight);
        }

        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    public void setOnHeaderUpdateListener(HeaderUpdateListener listener) {
        headerUpdateListener = listener;
        if (listener == null) {
            return;
        }

        // requestLayout runs onMeasure and onLayout again so the new header gets a size before it
        // is drawn.
        headerView = listener.getHeaderView();

        long pos = getExpandableListPosition(getFirstVisiblePosition());
        int groupPosition = getPackedPositionGroup(pos);
        listener.onGroupChanged(groupPosition);

        requestLayout();
        postInvalidate();
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        // Never storing this view as scrollListener avoids infinite recursion when onScroll
        // forwards events. The framework listener always stays this view.
        if (listener != this) {
            scrollListener = listener;
        }
        super.setOnScrollListener(this);
    }

    public interface HeaderUpdateListener {

        public View getHeaderView();

        public void onGroupChanged(int groupPosition);
    }
}
