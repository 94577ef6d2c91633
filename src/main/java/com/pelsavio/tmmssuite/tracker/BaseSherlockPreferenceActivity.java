/*
 * A PreferenceActivity that routes its content views, action bar, menu inflater, title and several
 * lifecycle callbacks through one lazily created AppCompatDelegate, so preference screens get an
 * AppCompat action bar. It also owns a SelfLockChecker built in onCreate from the saved state.
 * onResume starts its checking, onPause clears pending work, onSaveInstanceState saves its state,
 * onActivityResult forwards results to it and onDestroy detaches it. Because the checker only
 * exists once onCreate has run, those callbacks depend on onCreate running first. onResume also
 * reports the simple class name as the current screen to FirebaseEventTracker and logs it.
 */
package com.pelsavio.tmmssuite.tracker;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.annotation.LayoutRes;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.pelsavio.tmmssuite.consumer.parentalControls.SelfLockChecker;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.util.ViewUtil;

public class BaseSherlockPreferenceActivity extends PreferenceActivity {
    /**
     * Shared by every override below, so all content and action bar calls reach the same delegate.
     */
    private AppCompatDelegate delegate;

    private SelfLockChecker parentalControls;

    /**
     * Set true in onResume and false in onPause; created follows onCreate and onDestroy in the
     * same way.
     */
    private boolean resumed = true;
    private boolean created = true;

    /**
     * Creates the delegate with a null callback on the first call. In practice that first call is
     * installViewFactory in onCreate.
     */
    private AppCompatDelegate getDelegate() {
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }

    /**
     * Adds an extra content view to the activity through the AppCompat delegate.
     *
     * @param view The desired content to display.
     * @param params Layout parameters for the view.
     */
    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    /**
     * Returns the {@link MenuInflater} of the AppCompat delegate.
     */
    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // forward result
        parentalControls.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Dispatch onConfigurationChanged to the AppCompat delegate.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The delegate's view factory and onCreate run before super.onCreate, because AppCompat
        // needs its factory installed before any view is inflated.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);

        super.onCreate(savedInstanceState);

        // On Lollipop and later the action bar shadow is removed. The null check covers themes
        // that give the delegate no action bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setElevation(0);
            }
        }

        created = true;

        // Built after super.onCreate with the same bundle, so state saved by saveState is
        // restored. onPause, onResume, onSaveInstanceState, onActivityResult and onDestroy all use
        // this instance.
        parentalControls = new SelfLockChecker(this, savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();

        created = false;

        parentalControls.detach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The action bar home/up item goes through ViewUtil.navigateHome and is consumed here;
        // every other item goes to the superclass.
        if (itemId == android.R.id.home) {
            ViewUtil.navigateHome(this);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;

        parentalControls.clearPending();
    }

    /**
     * Dispatch onPostCreate() to the AppCompat delegate.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;

        parentalControls.startChecking();

        // The screen key is the runtime class's simple name, so each subclass reports under its
        // own name.
        FirebaseEventTracker.getInstance(this).setCurrentScreenByKey(this, getClass().getSimpleName());
        Logger.info("PreferenceActivity", "activity name:" + getClass().getSimpleName());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        parentalControls.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        getDelegate().onStop();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Passes the new title to the delegate so the AppCompat action bar shows it as well as the
        // framework title.
        getDelegate().setTitle(title);
    }

    /**
     * Sets the content view through the AppCompat delegate.
     *
     * @param layoutResID Resource ID to be inflated.
     */
    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        getDelegate().setContentView(layoutResID);
    }

    /**
     * Sets the content view through the AppCompat delegate.
     *
     * @param view The desired content to display.
     */
    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    /**
     * Sets the content view through the AppCompat delegate.
     *
     * @param view The desired content to display.
     * @param params Layout parameters for the view.
     */
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }
}
