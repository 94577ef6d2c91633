/*
 * FragmentActivity base that shows the action bar's up arrow, sends the home item to
 * ViewUtil.navigateUp, and drives a SelfLockChecker through the lifecycle. The checker is created
 * in onCreate with the saved state. It starts checking on each resume and clears pending work on
 * pause. It saves its state with the activity, receives every activity result, and is detached on
 * destroy. Every other callback therefore relies on onCreate having run first.
 */
package com.pelsavio.tmmssuite.tracker;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

import com.pelsavio.tmmssuite.consumer.parentalControls.SelfLockChecker;
import com.pelsavio.tmmssuite.util.ViewUtil;

public class BaseFragmentActivity extends FragmentActivity {
	private boolean foreground = true;
	private boolean running = true;
	private SelfLockChecker selfLockChecker;
	@Override
	protected void onActivityResult(int requestId, int resId, Intent data) {
		super.onActivityResult(requestId, resId, data);
		selfLockChecker.onActivityResult(requestId, resId, data);
	}

	@Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
		// The action bar is configured before super.onCreate and may be absent. On Lollipop and
		// later its shadow is removed by setting the elevation to zero.
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				actionBar.setElevation(0);
			}
		}
		super.onCreate(savedInstanceState);
		running = true;
		selfLockChecker = new SelfLockChecker(this, savedInstanceState);
	}

	@Override
    protected void onDestroy() {
        super.onDestroy();
        running = false;
        selfLockChecker.detach();
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			ViewUtil.navigateUp(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
    protected void onPause() {
        super.onPause();
        this.foreground = false;
        selfLockChecker.clearPending();
    }

	@Override
    protected void onResume() {
        super.onResume();
        foreground = true;
        selfLockChecker.startChecking();
    }
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    selfLockChecker.saveState(outState);
	}
}
