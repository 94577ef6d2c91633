/*
 * Hosts the social privacy scanner as a two-page pager, with Facebook at position 0 and Twitter at
 * position 1. Each tab shows an icon and a dot that other code can toggle through showTabDot.
 * onCreate binds the views; initData then attaches the adapter and tabs and starts the update
 * agent, stopping early on an unsupported model or when launched with the no-network flag.
 * Otherwise it records the tracking level, shows a progress dialog and runs the update on a
 * background thread, after which the cached Facebook and Twitter login fragments are asked to
 * check for a jump and the dialog is dismissed. Back presses go first to the cached fragments of
 * the current page, and onDestroy resets the shared callback handlers and fragment cache.
 */
package com.pelsavio.socialprivacyscanner;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pelsavio.socialprivacyscanner.adapter.PrivacyScannerAdapter;
import com.pelsavio.socialprivacyscanner.base.BaseFragment;
import com.pelsavio.socialprivacyscanner.base.FragmentCacheHelper;
import com.pelsavio.socialprivacyscanner.facebook.business.FBJScriptNotifyHandler;
import com.pelsavio.socialprivacyscanner.facebook.ui.FacebookLoginFragment;
import com.pelsavio.socialprivacyscanner.twitter.business.TWJScriptNotifyHandler;
import com.pelsavio.socialprivacyscanner.twitter.ui.TwitterLoginFragment;
import com.pelsavio.socialprivacyscanner.update.UpdateSocialAgent;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.menu.MenuCommonOperation;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.tracker.TrackedMenuActivity;
import com.pelsavio.tmmssuite.tracker.TrackingLevel;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.uicomponent.Dialog2;

import java.io.IOException;

public class PrivacyScannerMainEntry extends TrackedMenuActivity {
    public static  boolean firstEntryAfterStart = true;
    /**
     * Tab positions, also passed to FragmentCacheHelper as the page index when looking up a page's
     * fragments and when routing Back.
     */
    public static final int TAB_FACEBOOK = 0;
    public static final int TAB_TWITTER = 1;
    /**
     * Intent extra key. When its boolean is true, initData skips the tracking level, the progress
     * dialog and the update.
     */
    public static String extraNoNetwork = "extraNoNetwork";

    /**
     * Created on the first showProgressDialog call and reused afterwards. It is dismissed when the
     * update ends and in onDestroy.
     */
    private ProgressDialog mProgressDialog = null;
    private PrivacyScannerAdapter mAdapter;

    @BindView(R.id.privacy_tab)
    TabLayout mTabLayout;
    @BindView(R.id.privacy_scanner_pager)
    ViewPager mPager;

    /**
     * Dot views inside the custom tab layouts. They stay null on API 19 or when initTabView did
     * not run, and showTabDot then does nothing.
     */
    private ImageView mImgFbTabDot;
    private ImageView mImgTwTabDot;

    private void AUProcessHandler() throws IOException {
        Logger.log("Start AU Process");

        // The update runs off the main thread. The fragment checks and the dismissal run only
        // after it returns, so the loading dialog covers the whole update.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                UpdateSocialAgent.update();

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // onPostExecute already runs on the main thread, so this block runs straight away
                // rather than being queued.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The login fragments may not exist yet. The instanceof test also rejects
                        // null, so each check runs only for a fragment of the expected type, and
                        // the dialog is dismissed in every case.
                        BaseFragment fBLoginFragment = FragmentCacheHelper
                                .getInstance().getFragmentByType(TAB_FACEBOOK, FragmentCacheHelper.FACEBOOK_LOGIN);
                        if (fBLoginFragment != null
                                && fBLoginFragment instanceof FacebookLoginFragment) {
                            FacebookLoginFragment loginFragment = (FacebookLoginFragment) fBLoginFragment;
                            loginFragment.checkForJump();
                        }

                        BaseFragment twLoginFragment = FragmentCacheHelper.getInstance().getFragmentByType(
                                TAB_TWITTER, FragmentCacheHelper.TWITTER_LOGIN);
                        if (twLoginFragment != null
                                && twLoginFragment instanceof TwitterLoginFragment) {
                            TwitterLoginFragment loginFragment = (TwitterLoginFragment) twLoginFragment;
                            loginFragment.checkForJump();
                        }
                        dismissProgressDialog();
                    }
                });
            }
        }.execute(null, null, null);
    }

    /**
     * Check if current device is unsupported model
     */
    private boolean chkIsUnsupportedDevice() {
        boolean isUnsupport = false;

        try {
            // Matching is exact apart from case: a model of "XY-1" matches an entry "xy-1" but not
            // "xy". Any failure, such as a missing resource, is printed and the device is treated
            // as supported.
            String[] unsupport_model = getResources().getStringArray(
                    R.array.unsupported_device);
            String model = Build.MODEL;// get current model name

            for (String m : unsupport_model) {
                if (model.toLowerCase().equals(m.toLowerCase()))
                    return true;
            }
        } catch (Exception err) {
            err.printStackTrace();
        }

        return isUnsupport;
    }

    private void dismissProgressDialog() {
        // Only a showing dialog is dismissed. An exception from dismiss, for example when its
        // window is already gone, is swallowed so callers such as onDestroy carry on.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            try {
                mProgressDialog.dismiss();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    private void initData() {
        // Both views come from binding. Without them nothing below can run, so setup is skipped
        // entirely.
        if (mPager == null || mTabLayout == null) {
            return;
        }

        // The adapter must be set before initTabView, because setupWithViewPager builds one tab
        // per adapter page and getTabAt relies on those tabs.
        mAdapter = new PrivacyScannerAdapter(PrivacyScannerMainEntry.this, getSupportFragmentManager());
        mPager.setAdapter(mAdapter);
        initTabView();

        try {
            // A failure here is only printed, so the screen still opens and the update below still
            // starts.
            UpdateSocialAgent.init(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // An unsupported model gets a blocking dialog that ends the activity, and no tracking or
        // update happens.
        if (chkIsUnsupportedDevice()) {
            showUnsupportedAlertDialog();
            return;
        }

        Intent intent = getIntent();
        if(intent == null) {
            return;
        }
        boolean bNoNetwork = intent.getBooleanExtra(extraNoNetwork, false);
        if(bNoNetwork) {
            return;
        }

        // The launcher can pass FBScanTriggerFrom; when it is absent, level 0 is recorded.
        TrackingLevel.setTrackingLevel(intent.getIntExtra("FBScanTriggerFrom", 0));

        // The dialog is shown before the update starts so that the update's completion can dismiss
        // it.
        showProgressDialog(getString(R.string.wv_loading));
        try {
            this.AUProcessHandler();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void initTabView() {
        // On API level 19 exactly, the tab strip is hidden and no custom views or dots are
        // created.
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            mTabLayout.setVisibility(View.GONE);
            return;
        }

        mTabLayout.setupWithViewPager(mPager);
        // Inflated without a parent because setCustomView attaches the view to the tab.
        View facebookTab = LayoutInflater.from(this).inflate(R.layout.privacy_tab_item, null, false);
        ((ImageView)facebookTab.findViewById(R.id.img_tab_item_icon)).setImageResource(R.drawable.fb_tab_icon);
        mImgFbTabDot = (ImageView) facebookTab.findViewById(R.id.img_tab_item_dot);

        View twitterTab = LayoutInflater.from(this).inflate(R.layout.privacy_tab_item, null, false);
        ((ImageView)twitterTab.findViewById(R.id.img_tab_item_icon)).setImageResource(R.drawable.tw_tab_icon);
        mImgTwTabDot = (ImageView) twitterTab.findViewById(R.id.img_tab_item_dot);

        TabLayout.Tab facebookTabAt = mTabLayout.getTabAt(TAB_FACEBOOK);
        TabLayout.Tab twitterTabAt = mTabLayout.getTabAt(TAB_TWITTER);
        if (facebookTabAt != null) {
            facebookTabAt.setCustomView(facebookTab);
        }
        if (twitterTabAt != null) {
            twitterTabAt.setCustomView(twitterTab);
        }

        // The first child of TabLayout is taken to be the LinearLayout that holds the tab views.
        // Dividers are drawn only between tabs, with no padding.
        LinearLayout layout = (LinearLayout)mTabLayout.getChildAt(0);
        layout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        layout.setDividerPadding(0);
        layout.setDividerDrawable(ContextCompat.getDrawable(PrivacyScannerMainEntry.this,
                R.drawable.privacy_tab_vertical_divider));
    }

    private void initView() {
        // Fills the menu helper field inherited from the base activity.
        mMenuComOperation = new MenuCommonOperation(this);
    }

    private void showProgressDialog(String message) {
        try {
            // The first call creates a non-cancelable, indeterminate dialog with an empty title.
            // Later calls re-show that same dialog, keeping its first message and ignoring the new
            // one. Exceptions from showing are swallowed.
            if (mProgressDialog == null) {
                mProgressDialog = ProgressDialog.show(this, "", message, true, false);
            } else {
                mProgressDialog.show();
            }
        } catch (Exception e) {
            // ignore
        }
    }

    private void showUnsupportedAlertDialog() {
        try {
            Dialog2.AlertDialogBuilder builder;
            int sdkVersionCode = Build.VERSION.SDK_INT;

            // From API 11 on, the dialog uses an AppCompat light dialog theme and an info icon;
            // older releases use the activity's own context and an alert icon. In both cases
            // cancel is disabled, so OK, which finishes the activity, is the only way out.
            if (sdkVersionCode >= Build.VERSION_CODES.HONEYCOMB) {
                builder = (new Dialog2.AlertDialogBuilder(new ContextThemeWrapper(
                        this, android.support.design.R.style.Theme_AppCompat_Light_Dialog)))
                        .setCancelable(false).setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(R.string.unsupport_dialog_title)
                        .setMessage(R.string.unsupport_dialog_desc)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dialog.dismiss();
                                PrivacyScannerMainEntry.this.finish();
                            }
                        });
            } else {
                builder = (new Dialog2.AlertDialogBuilder(this)).setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.unsupport_dialog_title)
                        .setMessage(R.string.unsupport_dialog_desc)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dialog.dismiss();
                                PrivacyScannerMainEntry.this.finish();
                            }
                        });
            }
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        if(mPager != null) {
            // FragmentCacheHelper returns true when a fragment of the current page has consumed
            // Back, and only otherwise does the default handling run. With a null pager, Back has
            // no effect here.
            if (!FragmentCacheHelper.getInstance().onBackPressed(mPager.getCurrentItem())) {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before ButterKnife.bind so the bound ids can be found. Binding comes
        // before initData, which needs the tab layout and pager.
        setContentView(R.layout.activity_privacy_scanner_main);
        getSupportActionBar().setTitle(R.string.twitter_main_title);
        ViewUtil.setupActivity(this);
        ButterKnife.bind(this);
        this.initView();
        this.initData();
    }

    @Override
    protected void onDestroy() {
        // Dismissing before the window goes away avoids a leaked dialog window. The static
        // callback handlers and the shared fragment cache outlive this activity, so they are reset
        // here.
        dismissProgressDialog();
        super.onDestroy();
        FBJScriptNotifyHandler.setCallbackHandler(null);
        TWJScriptNotifyHandler.setCallbackHandler(null);
        FragmentCacheHelper.getInstance().clear();
    }

    public void showTabDot(int tabId, boolean visible) {
        // This matches initTabView: on API 19 no dots exist. Tab ids other than the two constants
        // are ignored, and a false visible uses GONE so the dot takes no space.
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            return;
        }

        if(tabId == TAB_FACEBOOK) {
            if(mImgFbTabDot != null) {
                if(visible) {
                    mImgFbTabDot.setVisibility(View.VISIBLE);
                } else {
                    mImgFbTabDot.setVisibility(View.GONE);
                }
            }
        } else if (tabId == TAB_TWITTER) {
            if(mImgTwTabDot != null) {
                if(visible) {
                    mImgTwTabDot.setVisibility(View.VISIBLE);
                } else {
                    mImgTwTabDot.setVisibility(View.GONE);
                }
            }
        }
    }
}
