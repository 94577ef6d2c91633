/*
 * Plain Activity base class. On every resume it reports the concrete subclass's simple name to
 * FirebaseEventTracker as the current screen and logs it, so each subclass is tracked under its
 * own class name.
 */
package com.pelsavio.tmmssuite.tracker;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.pelsavio.tmmssuite.core.sys.Logger;

public class BaseActivity extends Activity {

    private static final String LOG_TAG = "BaseActivity";

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume() {    
	    super.onResume();
	    FirebaseEventTracker.getInstance(this).setCurrentScreenByKey(this, getClass().getSimpleName());
		Logger.info(LOG_TAG, "activity name:" + getClass().getSimpleName());
	}

	@Override
	protected void onStart() {
	    super.onStart();
	}
}
