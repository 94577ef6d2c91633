/*
 * Hosts the content shield screen: a two-tab pager with the protection fragment and an options
 * fragment, a tab indicator, a scroll container that broadcasts its visible height over EventBus,
 * and a help menu. A ContentShieldController is created in onCreate and receives onResume and
 * onDestroy. checkChromeProtection walks, in order, through permissions, feature enabled and
 * Chrome checked, showing one dialog for the first step not met, and only adds the demo item once
 * all pass. When started with the from_feature_demo source, that check runs once on the first
 * resume.
 */
package com.pelsavio.tmmssuite.consumer.wtp.contentshield;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.main.ui.permission.AllowPermissionsActivity;
import com.pelsavio.tmmssuite.consumer.pagerindicator.PageIndicator;
import com.pelsavio.tmmssuite.consumer.pagerindicator.TabPageIndicator;
import com.pelsavio.tmmssuite.consumer.vpn.VpnUtil;
import com.pelsavio.tmmssuite.consumer.wtp.common.WifiCheckEvent;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.tracker.TrackedMenuActivity;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.PermissionUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.tmmssuite.wtp.settings.WtpSettings;
import com.pelsavio.uicomponent.Dialog2;
import com.pelsavio.uicomponent.NestedScrollLinearLayout;

import org.greenrobot.eventbus.EventBus;

public class ContentShieldActivity extends TrackedMenuActivity {
    private static final String TAG = LogTagUtil.getTag(ContentShieldActivity.class);

    private ContentShieldController contentShield;
    /**
     * A single event instance reused for every scroll; withValue sets the height before each post.
     */
    private WifiCheckEvent visibleHeightEvent = new WifiCheckEvent("EV_TOP_VISIBLE_HEIGHT");
    private AppFragment appFragment;
    /**
     * Position-to-fragment map filled by getItem and instantiateItem and cleared in onDestroy.
     */
    private SparseArray<Fragment> fragments = new SparseArray<Fragment>();
    private PageIndicator tabIndicator = null;
    private ViewPager viewPager = null;
    public class ContentPagerAdapter extends FragmentPagerAdapter {

        /**
         * Tab titles fixed at construction for positions 0 and 1.
         */
        private String firstTitle = null;
        private String secondTitle = null;
        public ContentPagerAdapter(FragmentManager fm, String title, String info) {
            super(fm);
            firstTitle = title;
            secondTitle = info;
       }

        @Override
        public Fragment getItem(int i) {
            Logger.debug(TAG, "MyPageAdapter, getItem: " + i);
            Fragment result = null;
            // Position 0 always returns the one appFragment created in onCreate; position 1 builds
            // a new OptionFragment on each call.
            switch (i % getCount()) {
                case 0: result = appFragment; break;         /* Protection */
                case 1: result = new OptionFragment(); break;
            }
            fragments.put(i, result);
            return result;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Logger.debug(TAG, "MyPageAdapter, instantiateItem: " + position);
            // The superclass may return a fragment already held by the FragmentManager without
            // calling getItem, so recording it here keeps the map pointing at the fragment
            // actually shown.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (fragment != null) {
                fragments.put(position, fragment);
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int i) {
            CharSequence title;
            switch (i % getCount()) {
                case 0:
                    title = firstTitle;
                    break;
                case 1:
                    title = secondTitle;
                    break;
                default:
                    // Only a negative position reaches this, since i % 2 is then -1; 0 and 1 are
                    // handled above.
                    title = "Error";
                    break;
            }
            return title;
        }
    }

    /**
     * Lets anonymous listeners reach the activity where this would mean the listener.
     */
    private Activity getActivity() {
        return this;
    }

    private void showChromeDialog() {
        new Dialog2.AlertDialogBuilder(this)
                .setTitle(R.string.feature_demo_chrome_title)
                .setMessage(R.string.feature_demo_chrome_desc)
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int i) {
                        di.dismiss();
                    }
                })
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int i) {
                        // The yes button enables the Chrome feature through appFragment; the
                        // dialog is dismissed afterwards.
                        appFragment.enableChromeFeature(ContentShieldActivity.this);
                        di.dismiss();
                    }
                })
                .show();
    }

    private void showPermissionDialog() {
        new Dialog2.AlertDialogBuilder(this)
                .setTitle(R.string.feature_demo_permission_popup_title)
                .setMessage(R.string.feature_demo_permission_popup_desc)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int i) {
                        di.dismiss();
                    }
                })
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int i) {
                        // Opens the permission screen marked as coming from content shield; this
                        // dialog is not dismissed by the code here.
                        Intent it = new Intent(getActivity(), AllowPermissionsActivity.class);
                        it.putExtra("is_source", "from_content_shield");
                        startActivity(it);
                    }
                })
                .show();
    }

    private void showFeatureDialog() {
        new Dialog2.AlertDialogBuilder(this)
                .setTitle(R.string.feature_demo_feature_popup_title)
                .setMessage(R.string.feature_demo_feature_popup_desc)
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int i) {
                        di.dismiss();
                    }
                })
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int i) {
                        // Protection is enabled first so that appFragment's refresh sees the new
                        // status.
                        contentShield.setProtectionEnabled(true);
                        appFragment.onStatusChanged();
                    }
                })
                .show();
    }
    private void setupPager() {
        // The adapter and indicator are built only once, while the page-change listener is set
        // again on each call.
        if (viewPager == null) {
            viewPager = (ViewPager)getActivity().findViewById(R.id.wtp_pager);
            ContentPagerAdapter contentPagerAdapter = new ContentPagerAdapter(getSupportFragmentManager(),
                    getString(R.string.protection),
                    getString(R.string.exceptions_and_history));
            viewPager.setAdapter(contentPagerAdapter);

            tabIndicator = (TabPageIndicator)findViewById(R.id.wtp_indicator);
            tabIndicator.setViewPager(viewPager);
        }

        tabIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // Both tab dividers are visible only while the user is dragging the pager.
                ViewUtil.setViewVisible(getActivity(), R.id.ly_tab_divider, state == ViewPager.SCROLL_STATE_DRAGGING);
                ViewUtil.setViewVisible(getActivity(), R.id.ly_tab_divider_hs, state == ViewPager.SCROLL_STATE_DRAGGING);
            }

            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {
                // Posts the new tab position so subscribers can react to tab switches.
                EventBus.getDefault().post(new WifiCheckEvent("EV_TAB_CHANGED", i));
            }
        });
    }
    public void checkChromeProtection() {
        // Does nothing when Chrome is not installed.
        if (ViewUtil.isAppInstalled("com.android.chrome", this)) {
            if (!PermissionUtil.hasRequiredPermissions()) {
                showPermissionDialog();
            } else if (!ContentShieldUtil.isEnabled() && PermissionUtil.hasRequiredPermissions()) { /* if disabled Web Protection */
                showFeatureDialog();
            } else if (!WtpSettings.getInstance().isEnabled("com.android.chrome")) { /* chrome is unchecked */
                showChromeDialog();
            } else if (ContentShieldUtil.isEnabled()) {
                // All prerequisites met, so the demo item is added instead of a dialog.
                appFragment.addFeatureDemoItem(this);
            }
        }
    }
    /**
     * Set in onCreate from the intent source and cleared in onResume after one check.
     */
    private boolean fromFeatureDemo = false;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug(TAG, "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);

        // VpnUtil consumes VPN consent results; a true return is only logged.
        if (VpnUtil.onActivityResult(this, requestCode, resultCode)) {
            Logger.info(TAG, "onVpnDataCallback");
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        Logger.debug(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wtp_main);
        // appFragment must exist before setupPager because the adapter returns it for position 0.
        contentShield = new ContentShieldController(this);

        appFragment = new AppFragment();

        setupPager();

        NestedScrollLinearLayout vScrollView = (NestedScrollLinearLayout) findViewById(R.id.sv_wtp_main);
        vScrollView.setOnScrollChangedListener(new NestedScrollLinearLayout.OnScrollChangedListener() {
            @Override
            public void onScrollChanged(int scroll, int top, int bottom) {
                // Posts the visible height, for example bottom 800 minus top 120 gives 680.
                EventBus.getDefault().post(visibleHeightEvent.withValue(bottom - top));
            }

            @Override
            public void onStopNestedScroll(View target) {
            }

            @Override
            public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
            }

            @Override
            public void onNestedScrollAccepted(View child, View target, int axes) {
            }
        });
        Intent intent = getIntent();
        if (intent != null) {
            String source = intent.getStringExtra("is_source");
            if (!TextUtils.isEmpty(source) && source.equals("from_feature_demo")) {
                fromFeatureDemo = true;
            }
        }

        // Opening the screen cancels any pending permission notification.
        ContentShieldUtil.cancelPermissionNotification(this);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The submenu is shown as a help icon; item 1 opens the intro and item 2, present only
        // when Chrome is installed, runs the Chrome check.
        SubMenu subMenuSetting = menu.addSubMenu(R.string.delete_all);
        subMenuSetting.add(Menu.NONE, 1, Menu.NONE, R.string.safe_surfing_menu_intro);
        if (ViewUtil.isAppInstalled("com.android.chrome", this)) {
            subMenuSetting.add(Menu.NONE, 2, Menu.NONE, R.string.safe_surfing_menu_test);
        }

        subMenuSetting.getItem().setIcon(R.drawable.ico_overflow_help)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        Logger.debug(TAG, "onDestroy");
        super.onDestroy();
        // The controller and fragment map are released after the superclass teardown.
        contentShield.onDestroy();
        fragments.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case 1:
                // Opens the promotion screen with false passed to startWithMigrate.
                PromotionActivity.startWithMigrate(this, false);
                return true;
            case 2:
                checkChromeProtection();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug(TAG, "onResume");
        contentShield.onResume();
        // The flag is cleared after the check so later resumes do not prompt again.
        if (fromFeatureDemo) {
            checkChromeProtection();
            fromFeatureDemo = false;
        }

    }

    @Override
    protected void onStop() {
        Logger.debug(TAG, "onStop");
        super.onStop();
    }
}
