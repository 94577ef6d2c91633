/*
 * Draws a horizontally scrolling strip of text tabs, one per ViewPager page, that both follows and
 * drives the pager's selection. setViewPager binds the pager, registers the indicator as its page
 * listener and builds the tabs; setCurrentItem throws until a pager is bound. During its own
 * measure, each tab records its width in the shared tabWidths map. The indicator's onMeasure sums
 * those widths and adds a non-clickable filler tab (index -1) when the tabs are narrower than the
 * viewport, or removes the filler when it no longer fits. Selecting a tab centres it through a
 * posted runnable, which is posted again on attach and cancelled on detach.
 */
package com.pelsavio.tmmssuite.consumer.pagerindicator;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.uicomponent.AutoResizeTextView;

import java.util.HashMap;
import java.util.Map;

public class TabPageIndicator extends HorizontalScrollView implements PageIndicator {
    private static final String TAG = LogTagUtil.makeLogTag(TabPageIndicator.class);

    /**
     * These limits are read as dp values and turned into pixels in the constructor. A value of
     * zero or less turns off that clamp in TabView.onMeasure.
     */
    private int maxTabWidth = getContext().getResources().getInteger(R.integer.tab_max_with);
    private int minTabWidth =getContext().getResources().getInteger(R.integer.tab_min_with);
    private static final CharSequence EMPTY_TITLE = "";

    public interface OnTabReselectedListener {
        void onTabReselected(int position);
    }

    private class TabView extends AutoResizeTextView {
        private int tabIndex;

        public TabView(Context context) {
            super(context, null, R.attr.vpiTabPageIndicatorStyle);
        }

        public int getTabIndex() {
            return tabIndex;
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The tab is first measured at its natural width, then measured again at exactly the
            // limit if it falls outside the range. For example, with a maximum of 120 px, a
            // natural width of 150 px ends up at 120 px.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            // the filler tab (index -1) is not clamped to the min/max tab width
            if (tabIndex != -1) {
                if (maxTabWidth > 0 && getMeasuredWidth() > maxTabWidth) {
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(maxTabWidth, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else if (minTabWidth > 0 && getMeasuredWidth() < minTabWidth) {
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(minTabWidth, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                }
            }


            int width = getMeasuredWidth();
            // Each measure pass overwrites the entry for this index, so the map holds the latest
            // width of every tab, with the filler's width under -1.
            tabWidths.put(tabIndex, width);
        }
    }

    private final LinearLayout tabContainer;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private int currentItem;
    private OnTabReselectedListener tabReselectedListener;
    private Runnable pendingScroll;

    private int viewportWidth = -1;

    /**
     * Becomes the fixed layout width of the filler tab when addFillerTab runs.
     */
    private int fillerWidth = 0;
    @SuppressLint("UseSparseArrays")
    private Map<Integer, Integer> tabWidths = new HashMap<>();

    /**
     * A click always selects the tab's page. The reselect listener is told only when the tab
     * clicked was already the pager's current page.
     */
    private final OnClickListener tabClickListener = new OnClickListener() {
        public void onClick(View view) {
            TabView tabView = (TabView) view;
            int oldSelected = viewPager.getCurrentItem();
            int newSelected = tabView.getTabIndex();
            viewPager.setCurrentItem(newSelected);
            if (oldSelected == newSelected && tabReselectedListener != null) {
                tabReselectedListener.onTabReselected(newSelected);
            }
        }
    };

    public TabPageIndicator(Context context) {
        this(context, null);
    }

    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        Logger.log(TAG, "get mMaxTabWidth: " + maxTabWidth + ", mMinTabWidth: " + minTabWidth);
        maxTabWidth = ViewUtil.dpToPx(context, maxTabWidth);
        minTabWidth = ViewUtil.dpToPx(context, minTabWidth);
        Logger.log(TAG, "used mMaxTabWidth: " + maxTabWidth + ", mMinTabWidth: " + minTabWidth);

        setHorizontalScrollBarEnabled(false);

        tabContainer = new LinearLayout(getContext());
        addView(tabContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * The scroll is posted so that it runs after layout gives the tab its position. Any earlier
     * pending scroll is cancelled, so only the latest selection is scrolled to.
     */
    private void scrollToTab(int tabIndex) {
        final View tabView = tabContainer.getChildAt(tabIndex);
        if (pendingScroll != null) {
            removeCallbacks(pendingScroll);
        }
        pendingScroll = new Runnable() {
            public void run() {
                // Centres the tab in the strip: with a tab left of 300, a tab width of 100 and a
                // strip width of 400, the scroll position is 300 − 150 = 150.
                int scrollPos = tabView.getLeft() - (getWidth() - tabView.getWidth()) / 2;
                smoothScrollTo(scrollPos, 0);
                // Clearing the field marks that no scroll is pending, so onAttachedToWindow does
                // not post it again.
                pendingScroll = null;
            }
        };
        post(pendingScroll);
    }

    private void addTab(CharSequence text, int index) {
        TabView tabView = new TabView(getContext());
        tabView.tabIndex = index;
        tabView.setFocusable(true);
        tabView.setOnClickListener(tabClickListener);
        tabView.setText(text);

        // Wrap-content width with a weight of 1 lets the tabs share any width left over in the
        // container.
        tabContainer.addView(tabView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1.0f));
    }

    private void removeFillerTab() {
        try {
            // The filler is expected to be the child just after the real tabs, at an index equal
            // to the page count. If removal throws, the exception is printed and the recorded
            // filler width stays in the map.
            tabContainer.removeViewAt(viewPager.getAdapter().getCount());
            tabWidths.remove(-1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The filler can't be focused or clicked, so it never reaches tabClickListener, which would
     * otherwise select page -1.
     */
    private void addFillerTab() {
        TabView tabView = new TabView(getContext());
        tabView.tabIndex = -1;
        tabView.setFocusable(false);
        tabView.setClickable(false);
        tabView.setText(EMPTY_TITLE);

        tabContainer.addView(tabView, new LinearLayout.LayoutParams(fillerWidth, LayoutParams.MATCH_PARENT, 1.0f));
    }

    /**
     * Rebuilds all tabs, which also drops the filler and the recorded widths. Null titles become
     * empty. A selection at or above the page count is pulled back to the last page.
     */
    public void populateTabs() {
        tabContainer.removeAllViews();
        tabWidths.clear();
        PagerAdapter adapter = viewPager.getAdapter();
        int numTabs = adapter.getCount();
        for (int i = 0; i < numTabs; i++) {
            CharSequence tabTitle = adapter.getPageTitle(i);
            if (null == tabTitle) {
                tabTitle = EMPTY_TITLE;
            }
            addTab(tabTitle, i);
        }
        // Pulls a stale selection back into range: a selection of 5 with 3 tabs becomes 2, and
        // with 0 tabs it becomes 0.
        if (currentItem >= numTabs) {
            currentItem = Math.max(numTabs - 1, 0);
        }
        // setCurrentItem also pushes the selection to the pager and scrolls to the tab.
        setCurrentItem(currentItem);
        requestLayout();
    }

    public void setTabIcon(int index, int iconResId) {
        if (index >= 0 && index < tabContainer.getChildCount()) {
            View tabView = tabContainer.getChildAt(index);
            TabView textView = (TabView) tabView;

            textView.setCompoundDrawablesWithIntrinsicBounds(0, iconResId, 0, 0);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Posts again a scroll that was cancelled when the view was detached.
        if (pendingScroll != null) {
            post(pendingScroll);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (pendingScroll != null) {
            removeCallbacks(pendingScroll);
        }
    }

    // Adds a filler tab when the tabs are narrower than the viewport and removes it when they no longer fit.
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // With fillViewport off, the container is measured by its tabs instead of being stretched
        // to the viewport, so the recorded widths show the tabs' real widths.
        setFillViewport(false);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        viewportWidth = getMeasuredWidth();

        int totalWidth = 0;
        // The sum includes the filler's recorded width if there is one.
        for (int index : tabWidths.keySet()) {
            totalWidth += tabWidths.get(index);
        }

        int currentFillerWidth = (tabWidths.containsKey(-1)) ? tabWidths.get(-1) : 0;
        // Too narrow with no filler: for a viewport of 600 and three 150 px tabs, a filler of 150
        // is added and measuring runs again. If a filler already exists, it is removed and
        // onMeasure runs again, so that a filler of the new size gets added.
        if (totalWidth < viewportWidth) {
            if (0 == currentFillerWidth) {
                fillerWidth = viewportWidth - totalWidth + currentFillerWidth;
                addFillerTab();
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                requestLayout();
            } else {
                removeFillerTab();
                onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else if (totalWidth > viewportWidth) {
            if (currentFillerWidth != 0) {
                if (totalWidth - currentFillerWidth > viewportWidth) {
                    removeFillerTab();
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    // After removal the measured width may change, so the viewport width is read
                    // again.
                    viewportWidth = getMeasuredWidth();
                } else if (totalWidth - viewportWidth < currentFillerWidth) {
                    removeFillerTab();
                    onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the tab selection in step with swipes before telling the external listener.
        setCurrentItem(position);
        if (pageChangeListener != null) {
            pageChangeListener.onPageSelected(position);
        }
    }

    /**
     * Marks only the tab whose index equals item as selected and scrolls to it. An item outside
     * the tab range leaves every tab unselected and schedules no scroll.
     */
    public void setCurrentItem(int item) {
        if (viewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        currentItem = item;
        viewPager.setCurrentItem(item);

        int tabCount = tabContainer.getChildCount();
        for (int i = 0; i < tabCount; i++) {
            View child = tabContainer.getChildAt(i);
            boolean isSelected = (i == item);
            child.setSelected(isSelected);
            if (isSelected) {
                scrollToTab(item);
            }
        }
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void setOnTabReselectedListener(OnTabReselectedListener listener) {
        tabReselectedListener = listener;
    }

    /**
     * Binding the same pager again does nothing. A pager with no adapter throws before any state
     * changes. The pager's own listener is replaced by this indicator, so other code should listen
     * through the indicator's setOnPageChangeListener.
     */
    @Override
    public void setViewPager(ViewPager view) {
        if (viewPager == view) {
            return;
        }
        if (viewPager != null) {
            // Detaches the indicator from the previously bound pager so that it stops receiving
            // that pager's page events.
            viewPager.setOnPageChangeListener(null);
        }
        PagerAdapter adapter = view.getAdapter();
        if (adapter == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }

        viewPager = view;
        view.setOnPageChangeListener(this);
        populateTabs();
    }

}
