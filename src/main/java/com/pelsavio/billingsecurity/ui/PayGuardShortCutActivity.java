/*
 * Shows PayGuard in a shortcut window sized to 80% of the screen width and 67% of its height. If
 * LicenseFacade.isLicenseValid returns true, only the renew/activate panel appears. Otherwise a
 * PayGuardStatusController and the launcher, settings and history fragments are created, and the
 * first resume starts a check flow. The flow runs a Wi-Fi check, a device check and an app check
 * in turn, each started when the previous step's finish ActionEvent arrives on the EventBus.
 * finishFlow then refreshes the public status fields and the controller and dismisses the progress
 * dialog. A popup menu swaps the settings and history fragments into an overlay container, and the
 * header icon hides it again.
 */
package com.pelsavio.billingsecurity.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.PopupMenu;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.pelsavio.billingsecurity.device.DeviceStatusChecker;
import com.pelsavio.billingsecurity.launcher.ActionEvent;
import com.pelsavio.billingsecurity.launcher.AppUtils;
import com.pelsavio.billingsecurity.launcher.BillingAppHelper;
import com.pelsavio.billingsecurity.launcher.ScanTrigger;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.ProviderConfig;
import com.pelsavio.tmmssuite.consumer.license.ui.InputAKActivity;
import com.pelsavio.tmmssuite.consumer.main.ui.ExtendProtection;
import com.pelsavio.tmmssuite.consumer.main.ui.PremiumFeaturesPurchaseActivity;
import com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.WifiSecurityState;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.license.LicenseFacade;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.tracker.RemoteConfigManager;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.ProgressHelper;
import com.pelsavio.tmmssuite.util.ViewUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PayGuardShortCutActivity extends android.support.v4.app.FragmentActivity {

    /**
     * Public state read by other classes: whether a check was started, the last Wi-Fi security
     * status, and whether the device check failed.
     */
    public boolean checkStarted = false;
    public int wifiSecurityStatus = 0;

    public boolean deviceInsecure = false;

    @BindView(R.id.fl_settings_frag)
    FrameLayout mSettingsContainer;

    @BindView(R.id.tip_menu)
    ImageView tipMenu;

    @BindView(R.id.img_exclamation)
    ImageView homeIcon;

    @BindView(R.id.tv_shortcut_title)
    TextView mTitle;

    @BindView(R.id.btn_buy_activate)
    Button btnBuyActivate;

    @BindView(R.id.textView_remind_later)
    TextView textViewRemindLater;

    @BindView(R.id.ll_shortcut_expired)
    RelativeLayout llShortcutExpired;

    @BindView(R.id.ll_status_view)
    LinearLayout llStatusView;

    @BindView(R.id.textView_expired_desc)
    TextView textViewExpiredDesc;

    /**
     * Created only in initFragments. The settings and history instances are not added to the
     * manager until their menu item is chosen.
     */
    private Fragment launcherFragment;
    private Fragment historyFragment;
    private Fragment settingsFragment;

    /**
     * Set only when onCreate skips the renew panel. onResume uses null to mean no flow, and
     * refreshState needs it to be set.
     */
    private PayGuardStatusController payGuardController;

    /**
     * Gates onMessageEvent. It is true from startPayGuardFlow until the app-check finish event, so
     * events that arrive outside a flow are ignored.
     */
    private boolean messageHandlingEnabled = false;

    private static final String TAG = LogTagUtil.getTag(PayGuardShortCutActivity.class);

    /**
     * Hides any fragment already added under either tag, then adds the requested one on first use
     * or shows it again. The tag lookup, not the instance passed in, decides whether to add. For
     * example, the first Settings choice finds no settings_fragment_tag and adds the fragment,
     * while a later choice finds it and only shows it. Each step commits its own transaction.
     */
    private void showFragment(Fragment fragment) {
        mSettingsContainer.setVisibility(View.VISIBLE);
        homeIcon.setImageResource(R.drawable.btn_back_arrow);
        // The header icon becomes a back arrow whose click calls resetTitle. That hides the
        // container but leaves the fragments attached.
        homeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetTitle();
            }
        });
        Fragment settingsFrag = getSupportFragmentManager().findFragmentByTag("settings_fragment_tag");
        Fragment historyFrag = getSupportFragmentManager().findFragmentByTag("history_fragment_tag");

        hideFragment(settingsFrag);
        hideFragment(historyFrag);

        if (fragment instanceof PayGuardHistoryFragment) {
            mTitle.setText(R.string.payguard_shortcut_menu_history);
            if (historyFrag == null)
                addFragment(fragment, "history_fragment_tag");
            else
                showExistingFragment(fragment);
        }
        if (fragment instanceof PayGuardSettingsFragment) {
            mTitle.setText(R.string.payguard_shortcut_menu_settings);
            if (settingsFrag == null)
                addFragment(fragment, "settings_fragment_tag");
            else
                showExistingFragment(fragment);
        }
    }

    private void addFragment(Fragment f, String tag) {
        getSupportFragmentManager().beginTransaction().add(R.id.fl_settings_frag, f, tag).commit();
    }

    /**
     * Items call showFragment with the instances built in initFragments, and every click returns
     * true so the menu treats it as handled.
     */
    private void showPopupMenu(View view) {
        ContextThemeWrapper wrapper = new ContextThemeWrapper(this, R.style.GABTheme_TranslucentActionBar);
        PopupMenu popup = new PopupMenu(wrapper, view, Gravity.END);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.payguard_shortcut_menu, popup.getMenu());
        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.payguard_history:
                        showFragment(historyFragment);
                        break;
                    case R.id.payguard_settings:
                        showFragment(settingsFragment);
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
            }
        });
    }

    private void hideFragment(Fragment f) {
        if (f == null) {
            return;
        }
        getSupportFragmentManager().beginTransaction().hide(f).commit();
    }

    private void showExistingFragment(Fragment f) {
        if (f == null) {
            return;
        }
        getSupportFragmentManager().beginTransaction().show(f).commit();
    }

    /**
     * The launcher goes into its own frame right away, with the shortcut flag set under the same
     * key that PayGuardSettingsFragment.newInstance uses.
     */
    private void initFragments() {
        launcherFragment = new PayGuardLauncherFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("EXTRA_IS_SHORTCUT", true);
        launcherFragment.setArguments(bundle);

        getSupportFragmentManager().beginTransaction().replace(R.id.frag_launcher, launcherFragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();

        settingsFragment = PayGuardSettingsFragment.newInstance(true);

        historyFragment = PayGuardHistoryFragment.newInstance(true);
    }

    /**
     * Returns the header to its main state: the shortcut title, the logo icon with no click
     * handler, and an INVISIBLE container, which still takes up layout space.
     */
    private void resetTitle() {
        mTitle.setText(R.string.payguard_shortcut);
        mSettingsContainer.setVisibility(View.INVISIBLE);
        homeIcon.setImageResource(R.drawable.img_payguard_logo);
        homeIcon.setOnClickListener(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.info(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView or Android throws. ButterKnife.bind
        // needs the content view in place to find the annotated views.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.proguard_shorcut_main);
        ButterKnife.bind(this);
        ViewUtil.initWindow(this);

        // Registered before any flow can start so that no ActionEvent is missed. It is
        // unregistered in onDestroy.
        EventBus.getDefault().register(this);

        // When isLicenseValid returns true, only the renew/activate panel is shown. The controller
        // and fragments are never created, so onResume never starts the flow.
        if (LicenseFacade.isLicenseValid(this)) {
            llShortcutExpired.setVisibility(View.VISIBLE);
            tipMenu.setVisibility(View.GONE);
            llStatusView.setVisibility(View.GONE);
            NetworkJobManager networkJobManager = NetworkJobManager.getInstance(this);
            if (networkJobManager.isLogin()) {
                LicenseFacade.isFreeLicense(networkJobManager);
            }
            // The button label is also inserted into the description text, so both show the same
            // wording.
            String renewdescNeumonic = getResources().getString(R.string.renew_activite);
            btnBuyActivate.setText(R.string.renew_activite);
            String expiredDes = String.format(getResources().getString(R.string.payguard_shortcut_expired_desc), renewdescNeumonic);
            textViewExpiredDesc.setText(expiredDes);
        } else {
            payGuardController = new PayGuardStatusController(this, true);
            initFragments();
            BillingAppHelper helper = BillingAppHelper.getInstance();
            // The progress dialog covers the wait while billing apps are not loaded or the network
            // is not reported secure. finishFlow dismisses it.
            if (helper.loadState != BillingAppHelper.stateLoaded || !AppUtils.isNetworkSecure(this)) {
                ProgressHelper.show(this, true);
            }
        }

        // Sizes the window from the display. On a 1080x1920 screen, the height is 1920 * 0.67 =
        // 1286.4, which truncates to 1286, and the width is 1080 * 0.80 = 864.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.height = (int) (dm.heightPixels * 0.67);
        params.width = (int) (dm.widthPixels * 0.80);
        getWindow().setAttributes(params);
    }

    @Override
    protected void onDestroy() {
        Logger.info(TAG, "onDestroy");
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (payGuardController != null) {
            payGuardController.onDestroy();
        }
        // Each created fragment has onDestroy invoked directly. All three are null when the renew
        // panel was shown.
        if (launcherFragment != null)
            launcherFragment.onDestroy();
        if (settingsFragment != null)
            settingsFragment.onDestroy();
        if (historyFragment != null)
            historyFragment.onDestroy();
    }

    /**
     * Runs on the main thread. The Wi-Fi finish event starts the SafetyNet device check, the
     * SafetyNet finish event starts the app check, and the app-check finish event ends the flow.
     * Other actions fall through.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ActionEvent event) {
        if (!messageHandlingEnabled) {
            return;
        }
        String action = event.getAction();

        Logger.debug(TAG, "onMessageEvent: " + action);

        if (action.equals("action_payguard_wifi_check_finish")) {
            startDeviceCheck();
        } else if (action.equals("action_safetynet_finish")) {
            startAppCheck();
        } else if (action.equals("action_appcheck_finish")) {
            finishFlow();
            messageHandlingEnabled = false; // ignore messages coming thereafter
        }
    }

    /**
     * The common end of the flow, reached from the app-check event or directly from startFlow when
     * the service is unavailable.
     */
    public void finishFlow() {
        refreshState();
        onAppCheckDone();
        ProgressHelper.dismiss();
    }

    private void onAppCheckDone() {
    }

    private void startDeviceCheck() {
        ScanTrigger.getInstance().startSafetyNetCheck(this);
    }

    private void startAppCheck() {
        ScanTrigger.getInstance().startAppCheck(this);
    }

    private void loadWifiStatus() {
        wifiSecurityStatus = WifiSecurityState.getWifiCheckResult(this);
    }

    /**
     * Updates wifiSecurityStatus and deviceInsecure before the controller refresh. A
     * NullPointerException follows if this is called while payGuardController is null.
     */
    public void refreshState() {
        loadWifiStatus();
        refreshDeviceState();
        payGuardController.refreshStatus();
    }

    private void refreshDeviceState() {
        // Negates isDeviceSecure, so it is false when the device passes the check.
        deviceInsecure = !DeviceStatusChecker.isDeviceSecure();
    }

    /**
     * Enables event handling before the Wi-Fi check starts so that its finish event is not
     * dropped. The progress condition is the same as in onCreate.
     */
    private void startPayGuardFlow() {
        messageHandlingEnabled = true;

        BillingAppHelper helper = BillingAppHelper.getInstance();
        if (helper.loadState != BillingAppHelper.stateLoaded || !AppUtils.isNetworkSecure(this)) {
            ProgressHelper.show(this, true);
        }

        startWifiCheck();
    }

    private void startWifiCheck() {
        ScanTrigger.getInstance().startWifiCheck(this);
    }

    /**
     * checkStarted is set first so onResume does not start a second run. Without an available
     * service, all checks are skipped and finishFlow refreshes the state at once.
     */
    public void startFlow() {
        checkStarted = true;
        if (AppUtils.isServiceAvailable(this)) {
            startPayGuardFlow();
        } else {
            finishFlow();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request code 1, the flow restarts only when the service is now available.
        // checkStarted is already true on this path.
        if (requestCode == 1) {
            if (AppUtils.isServiceAvailable(this)) {
                startPayGuardFlow();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only when the controller exists. The flow starts on the first resume alone, because
        // startFlow sets checkStarted.
        if (payGuardController != null) {
            payGuardController.onResume();
            if (!checkStarted) {
                startFlow();
            }
        }
    }

    @OnClick(R.id.tip_menu)
    public void onViewClicked() {
        showPopupMenu(tipMenu);
    }

    /**
     * Buy/activate opens one of three screens: InputAKActivity when ProviderConfig.isCESSP is
     * true, else the purchase screen during a free trial, else ExtendProtection. Remind-later just
     * closes the window.
     */
    @OnClick({R.id.btn_buy_activate, R.id.textView_remind_later})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btn_buy_activate:
                Class launchClass;
                if (ProviderConfig.isCESSP())
                    launchClass = InputAKActivity.class;
                else if (RemoteConfigManager.isInFreeTrial(this))
                    launchClass = PremiumFeaturesPurchaseActivity.class;
                else
                    launchClass = ExtendProtection.class;
                Intent intent = new Intent(this, launchClass);
                startActivity(intent);
                break;
            case R.id.textView_remind_later:
                finish();
                break;
        }
    }


}
