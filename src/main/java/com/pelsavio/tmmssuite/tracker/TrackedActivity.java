/*
 * Base activity that sets up the status bar and action bar when created, tracks whether it is
 * running and in the foreground, and reports whether the screen orientation differs from the one
 * saved before it was recreated. Subclasses choose status-bar options either through the two- and
 * three-argument onCreate overloads or through the setters called before onCreate, because
 * handleCreate reads those fields only once. Lifecycle events, results and saved state are
 * forwarded to a SelfLockChecker that is built at the end of onCreate. Each call that delegates to
 * that checker therefore needs onCreate to have run first.
 */
package com.pelsavio.tmmssuite.tracker;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.parentalControls.SelfLockChecker;
import com.pelsavio.tmmssuite.util.ViewUtil;

public class TrackedActivity extends AppCompatActivity {
    private static final String KEY_LAST_SCREEN_ORIENTATION = "KEY_LAST_SCREEN_ORIENTATION";
    private boolean mPortaitOnly;
    private SelfLockChecker mSelfLockChecker;
    /**
     * Stays -1 until handleCreate stores the height returned by ViewUtil.setupStatusBar.
     */
    private int mSysStatusBarHeight = -1;
    private int mStatusBarResource = ViewUtil.defaultStatusBarResource;
    private boolean mTransStatusBar = false;
    private boolean mLightStatus = true;
    private boolean mScreenOrientationChanged = false;
    /**
     * -1 means no orientation recorded yet; onResume fills it and onSaveInstanceState saves it so
     * the next instance can compare.
     */
    private int mLastScreenOrientation = -1;
    private boolean mIsForeground = true;
    private boolean mRunning = true;

    /**
     * Takes the status-bar options from the fields, not from the parameter, so the fields must be
     * set before this runs during onCreate.
     */
    private void handleCreate(boolean transParentStatusBar) {
        mSysStatusBarHeight = ViewUtil.setupStatusBar(this, mTransStatusBar, mStatusBarResource, mLightStatus);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setHomeButtonEnabled(true);
            // Shows the up arrow whose android.R.id.home clicks are handled in
            // onOptionsItemSelected.
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setDisplayShowHomeEnabled(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                supportActionBar.setElevation(0.0F);
            }
        }
        mPortaitOnly = getResources().getBoolean(R.bool.portrait_only);
        ViewUtil.applyWindowStyle(this);
    }

    public void disableSelfProtectionTemp() {
        // Like the other self-protection delegates, this dereferences the checker, so calling it
        // before onCreate throws a NullPointerException.
        mSelfLockChecker.suspend();
    }

    public SelfLockChecker getSelfLockChecker() {
        return mSelfLockChecker;
    }

    public int getSysStatusBarHeight() {
        return mSysStatusBarHeight;
    }

    public boolean isForeground() {
        return mIsForeground;
    }

    public boolean isPortaitOnly() {
        return mPortaitOnly;
    }

    public boolean isRunning() {
        return mRunning;
    }

    public boolean isScreenOrientationChanged() {
        return mScreenOrientationChanged;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        mSelfLockChecker.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setScreenOrientationChanged(savedInstanceState);
        handleCreate(false);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && getSupportActionBar() != null) {
            getSupportActionBar().setElevation(0.0F);
        }
        // Marks the activity as running until onDestroy clears the flag.
        mRunning = true;
        mSelfLockChecker = new SelfLockChecker(this, savedInstanceState);
    }

    /**
     * Stores the option before super.onCreate so that handleCreate, which runs afterwards, sees
     * it.
     */
    protected void onCreate(Bundle savedInstanceState, boolean transParentStatusBar) {
        mTransStatusBar = transParentStatusBar;
        super.onCreate(savedInstanceState);
        setScreenOrientationChanged(savedInstanceState);
        handleCreate(transParentStatusBar);
        mRunning = true;
        mSelfLockChecker = new SelfLockChecker(this, savedInstanceState);
    }

    protected void onCreate(Bundle savedInstanceState, boolean transParentStatusBar, boolean lightStatusBar) {
        mTransStatusBar = transParentStatusBar;
        // Both options are stored before handleCreate reads them, which overrides the default of a
        // light status bar.
        mLightStatus = lightStatusBar;
        super.onCreate(savedInstanceState);
        setScreenOrientationChanged(savedInstanceState);
        handleCreate(transParentStatusBar);
        mRunning = true;
        mSelfLockChecker = new SelfLockChecker(this, savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets callers holding this activity see that it has been destroyed.
        mRunning = false;
        mSelfLockChecker.detach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == android.R.id.home) {
            ViewUtil.navigateUp(this);
            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared on each pause and set again in onResume, so isForeground is true only between
        // those two calls.
        mIsForeground = false;
        mSelfLockChecker.clearPending();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsForeground = true;
        mSelfLockChecker.startChecking();
        // Reports the screen under the runtime subclass name, so each subclass appears under its
        // own name.
        FirebaseEventTracker.getInstance(this).setCurrentScreenByKey(this, getClass().getSimpleName());
        // Recorded on every resume so that the value saved later matches the latest orientation
        // shown.
        mLastScreenOrientation = getResources().getConfiguration().orientation;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mSelfLockChecker.saveState(outState);
        // Stored next to the checker's state under a key that setScreenOrientationChanged reads
        // back.
        outState.putInt(KEY_LAST_SCREEN_ORIENTATION, mLastScreenOrientation);
    }

    protected void setLightStatusBar(boolean lightStatusBar) {
        mLightStatus = lightStatusBar;
    }

    protected void setScreenOrientationChanged(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // A missing key yields -1, which the check below skips, so the flag keeps its false
            // default on a first launch.
            int lastScreenOrientation = savedInstanceState.getInt(KEY_LAST_SCREEN_ORIENTATION, -1);
            if (lastScreenOrientation >= 0) {
                // For example, if the saved value is portrait and the current configuration is
                // landscape, the flag becomes true; matching values give false.
                mScreenOrientationChanged = lastScreenOrientation != getResources().getConfiguration().orientation;
            }
        }
    }

    public void setSelfProtectionCheckCfg(boolean enable) {
        mSelfLockChecker.setCheckEnabled(enable);
    }

    public void setSelfProtectionCheckExtra(boolean extraFlag) {
        mSelfLockChecker.setUseIntentExtra(extraFlag);
    }

    public void setSelfProtectionLazy(boolean lazyFlag) {
        mSelfLockChecker.setLazyCheckEnabled(lazyFlag);
    }

    public void setSelfProtectionSource(String src) {
        mSelfLockChecker.setProtectedPackage(src);
    }

    /**
     * Takes effect only if called before onCreate, because handleCreate sets up the status bar
     * once from these fields.
     */
    protected void setStatusBarResource(boolean transStatusBar, int id) {
        mStatusBarResource = id;
        mTransStatusBar = transStatusBar;
    }
}
