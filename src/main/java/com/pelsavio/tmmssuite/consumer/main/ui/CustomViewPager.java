/*
 * Turns a list of HTML messages into a carousel that appears to loop endlessly. setData builds
 * pageCount+2 views, with a copy of the last message in front and a copy of the first at the end.
 * When a drag starts or scrolling stops on either copy, the page-change listener jumps without
 * animation to the matching real page. In switchMode 0, autoScrollTask advances one page every 4
 * s, a touch pauses it and release resumes it. currentPosition is updated by onPageSelected and by
 * the auto task, and it drives both the jumps and the optional ViewIndicator.
 */
package com.pelsavio.tmmssuite.consumer.main.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;

import java.util.ArrayList;
import java.util.List;

public class CustomViewPager extends ViewPager {
    private PageAdapter adapter;
    private List<View> views = new ArrayList<>();
    private int pageCount;
    private ViewIndicator indicator;
    private int currentPosition;
    //0: auto scroll, otherwise only by hand
    private int switchMode = 0;
    private Handler mainHandler=new Handler(Looper.getMainLooper());

    public CustomViewPager(Context context) {
        this(context, null);

    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // init runs before any data exists; with an empty adapter, position 1 only takes effect
        // once setData fills views.
        currentPosition = 1;
        adapter = new PageAdapter();
        addOnPageChangeListener(pageChangeListener);
        setAdapter(adapter);
        setCurrentItem(1);
    }

    public void startAutoScroll() {
        // Removing first keeps at most one pending task, so repeated calls just restart the 4 s
        // wait.
        autoHandler.removeCallbacks(autoScrollTask);
        autoHandler.postDelayed(autoScrollTask, 4000);
    }

    public void setData(List<String> messages) {
        pageCount = messages.size();
        // An empty list returns before views is touched, keeping any earlier pages.
        if(pageCount<1) return;

        views.clear();
        // Example: [A, B, C] gives views [C, A, B, C, A], with the real pages at indexes 1 to
        // pageCount.
        for (int i = 0; i <= pageCount + 1; i++) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.circle_feature_item, null);
            TextView prompt_message = (TextView) view.findViewById(R.id.prompt_msg);
            String message = "";
            if (i == 0) {
                message = messages.get(pageCount - 1);
            } else if (i == pageCount + 1) {
                message = messages.get(0);
            } else {
                message = messages.get(i - 1);
            }
            prompt_message.setText(Html.fromHtml(message));
            views.add(view);
        }
        adapter.notifyDataSetChanged();
        currentPosition = 1;
        setCurrentItem(1, false);
    }

    /**
     * Created without a Looper, so it posts to the thread that constructs the view.
     */
    private Handler autoHandler = new Handler();
    private Runnable autoScrollTask = new Runnable() {
        @Override
        public void run() {
            // With one page or a non-zero switchMode the task neither moves nor reposts itself,
            // which ends the auto scroll.
            if (pageCount > 1 && switchMode == 0) {
                // With pageCount 3: 1→2, 2→3, 3→4 (the copy of A, animated), then 4 % 4 + 1 = 1.
                // That step jumps without animation to the real A, and the task reposts at once so
                // it animates on to 2 without another 4 s wait.
                currentPosition = currentPosition % (pageCount + 1) + 1;
                if (currentPosition == 1) {
                    setCurrentItem(currentPosition, false);
                    autoHandler.post(autoScrollTask);
                } else {
                    setCurrentItem(currentPosition);
                    autoHandler.postDelayed(autoScrollTask, 4000);
                }
            }
        }
    };

    public void stopAutoScroll() {
        autoHandler.removeCallbacks(autoScrollTask);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only in auto mode does pressing pause and lifting or cancelling restart the 4 s wait.
        // The event is still passed on either way, so swiping keeps working.
        if (switchMode == 0) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    startAutoScroll();
                    break;
                case MotionEvent.ACTION_DOWN:
                    stopAutoScroll();
                    break;

            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private class PageAdapter extends PagerAdapter {
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(views.get(position));
            return views.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged in setData drop and rebuild every page from
            // the new views list.
            return POSITION_NONE;
        }
    }

    private OnPageChangeListener pageChangeListener = new SimpleOnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
            switch (state) {
                case ViewPager.SCROLL_STATE_DRAGGING:
                    // Jumping at drag start lets the user keep swiping past either end. For
                    // example, with pageCount 3, index 0 (the copy of C) becomes index 3, the real
                    // C.
                    if (currentPosition == 0) {
                        setCurrentItem(pageCount, false);
                    } else if (currentPosition == pageCount + 1) {
                        setCurrentItem(1, false);
                    }
                    break;
                case ViewPager.SCROLL_STATE_SETTLING:
                    break;
                case ViewPager.SCROLL_STATE_IDLE:
                    if (currentPosition == 0) {
                        setCurrentItem(pageCount, false);
                    } else if (currentPosition == pageCount + 1) {
                        setCurrentItem(1, false);

                    }
                    break;
            }

        }

        @Override
        public void onPageSelected(int position) {

            currentPosition = position;
            if (indicator != null) {
                // Maps pager index to message index. With pageCount 3, index 1→0 and 3→2, while
                // copy index 0→2 and copy index 4→0.
                indicator.setCurrentIndex((currentPosition - 1 + pageCount) % pageCount);
            }
        }

    };

    public void setIndicator(ViewIndicator indicator) {
        this.indicator = indicator;
        // Reads pageCount at the time of the call, so the indicator count matches the data only
        // when setData has already run.
        this.indicator.setIndicatorViewNum(pageCount);
    }

    public void setSwitchMode(int mode) {
        // Any value other than 0 stops the auto task at its next run and turns off the touch pause
        // and resume.
        switchMode = mode;
    }

}
