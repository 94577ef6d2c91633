/*
 * Extends BaseSherlockListActivity to show the up arrow in the action bar and apply
 * ViewUtil.setupActivity when created. On each resume it reports its simple class name to
 * FirebaseEventTracker as the current screen and logs that name.
 */
package com.pelsavio.tmmssuite.tracker;

import android.os.Bundle;

import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.util.ViewUtil;

public class TrackedListActivity extends BaseSherlockListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ViewUtil.setupActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        FirebaseEventTracker.getInstance(this).setCurrentScreenByKey(this, getClass().getSimpleName());
        Logger.info("TrackedListActivity", "activity name:" + getClass().getSimpleName());
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
