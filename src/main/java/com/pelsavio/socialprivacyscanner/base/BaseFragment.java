package com.pelsavio.socialprivacyscanner.base;

import android.support.v4.app.Fragment;

/**
 * Fragment kept in FragmentCacheHelper. The helper marks the one on top as in front and hands it
 * the back press first.
 */
public class BaseFragment extends Fragment {
    private boolean mInFront = false;

    public boolean isInFront() {
        return mInFront;
    }

    public void setInFront(boolean inFront) {
        mInFront = inFront;
    }

    /**
     * Returns true when the back press was consumed.
     */
    public boolean onBackPressed() {
        return false;
    }
}
