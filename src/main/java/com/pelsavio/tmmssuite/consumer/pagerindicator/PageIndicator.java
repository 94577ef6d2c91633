package com.pelsavio.tmmssuite.consumer.pagerindicator;

import android.support.v4.view.ViewPager;

/** Indicator of a ViewPager's pages; it follows the pager and forwards its page changes. */
public interface PageIndicator extends ViewPager.OnPageChangeListener {
    void setViewPager(ViewPager view);

    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
}
