package com.pelsavio.tmmssuite.consumer.main.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.vending.billing.util.IabHelper;
import com.pelsavio.tmmssuite.antimalware.update.UpdatePatternAgent;
import com.pelsavio.tmmssuite.consumer.license.billing.BillingAgent;
import com.pelsavio.tmmssuite.consumer.license.billing.BillingMessenger;
import com.pelsavio.tmmssuite.consumer.login.ui.Login;
import com.pelsavio.tmmssuite.consumer.menu.MenuCommonOperation;
import com.pelsavio.tmmssuite.consumer.tutorial.FirstTimeTipsActivity;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.sso.SsoTokenStore;
import com.pelsavio.tmmssuite.util.ProgressHelper;

/**
 * The dashboard the app starts after sign-in. MainActivity holds the screen; this class adds the
 * entry points its helpers, the launcher chain and the purchase screens call.
 */
public class TmmsSuiteComMainEntry extends MainActivity {
    private static final String TAG = "TmmsSuiteComMainEntry";

    private static TmmsSuiteComMainEntry instance = null;

    public static String prefillEmail = "";
    public static String clientToken = "";
    public static boolean shouldRestart = false;

    public int fromPage = -1;
    public int ssoSource = -1;
    public boolean waitingForProductInfo = false;

    private MainUiHelper uiHelper;
    private MainLicenseHelper licenseHelper;

    /**
     * The pattern update reports no progress of its own: while one runs, the status header is
     * told (message 911) every second; when it has ended, the header is read again.
     */
    private final Runnable patternProgressPoll = new Runnable() {
        private boolean wasUpdating = false;

        @Override
        public void run() {
            boolean updating = UpdatePatternAgent.getInstance().isUpdateInProgress();
            if (updating) {
                getHandler().sendEmptyMessage(911);
            } else if (wasUpdating) {
                refreshAll(true);
            }
            wasUpdating = updating;
            getHandler().postDelayed(this, 1000);
        }
    };

    public static TmmsSuiteComMainEntry getInstance() {
        return instance;
    }

    public static TmmsSuiteComMainEntry getRunningInstance() {
        return instance;
    }

    public static Activity getCurrentActivity() {
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        instance = this;
        fromPage = getIntent().getIntExtra("from_page", -1);

        uiHelper = new MainUiHelper(this);
        uiHelper.restoreState(savedInstance);
        licenseHelper = new MainLicenseHelper(this);
        licenseHelper.registerLicenseReceiver();
        BillingMessenger.setHandler(licenseHelper.getHandler());

        // Opened for an easy activation: sign in with the saved credential of the prefilled e-mail
        // (source 2); the licence helper handles the answer.
        NetworkJobManager jobs = NetworkJobManager.getInstance(this);
        String token = SsoTokenStore.getClientToken(this);
        if (fromPage == 4 && !jobs.isLogin() && !TextUtils.isEmpty(jobs.prefillEmail()) && !token.isEmpty()) {
            ssoSource = 2;
            ProgressHelper.show(this);
            jobs.startQueryCredentialWithClientToken(token, "com.pelsavio.tmmssuite.QueryCredentialFromMainUI.succ");
        }

        uiHelper.scheduleLicenseCheck(getHandler());
        uiHelper.showRateDialogIfNeeded();

        // On first use the tips sit over the dashboard until closed; callers may skip them.
        if (AppPrefs.getFirstUse() && !getIntent().getBooleanExtra("NOT_DISPLAY_FIRSTTIP", false)) {
            startActivity(new Intent(this, FirstTimeTipsActivity.class));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getHandler().post(patternProgressPoll);
    }

    @Override
    public void onPause() {
        super.onPause();
        getHandler().removeCallbacks(patternProgressPoll);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.saveState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
        BillingMessenger.clearHandler();
        licenseHelper.unregisterLicenseReceiver();
        licenseHelper.detachActivity();
        uiHelper.release();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = uiHelper.createDialog(id);
        return dialog != null ? dialog : super.onCreateDialog(id);
    }

    public void startPurchase(String productId, String productType) {
        startLicensePurchase(productId, productType);
    }

    public void startLicensePurchase(String productId, String productType) {
        Logger.info(TAG, "startLicensePurchase " + productId);
        BillingAgent.launchPurchaseFlow(this, productId.trim(), productType.trim());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10001) {
            if (data != null && resultCode == Activity.RESULT_OK && IabHelper.b(data) == 0) {
                licenseHelper.refreshLicense();
            }
            BillingAgent.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /** A licence answer arrived: the footer shows the new licence. */
    public void onLicenseChanged(String action) {
        Logger.info(TAG, "onLicenseChanged: " + action);
        refreshHelperState();
    }

    /** The product id changed: everything on the dashboard is read again. */
    public void onPidChanged() {
        refreshAll(true);
    }

    /** Signing in with the saved credential failed: the password popup asks for the account. */
    public void onSsoFailed(int source) {
        ProgressHelper.dismiss();
        Intent intent = new Intent(this, SignInTiPopupActivity.class);
        intent.putExtra("account", NetworkJobManager.getInstance(this).prefillEmail());
        intent.putExtra("from_page", fromPage);
        startActivity(intent);
    }

    /** After a licence change the cards read their feature state again. */
    public void startFeatureCardAnimation() {
        refreshAllFeatureCards();
    }

    /** After a licence change the status header reads the device state again. */
    public void currentStatusView() {
        refreshStatus();
    }

    /** Saved credentials arrived: the account chooser opens. */
    public void initStatusView() {
        Intent intent = new Intent(this, SsoLoginActivity.class);
        intent.putExtra("from_page", 103);
        startActivity(intent);
    }

    /** No saved credential to use: the sign-in screen opens. */
    public void applyIntentState() {
        Intent intent = new Intent(this, Login.class);
        intent.putExtra("from_page", 105);
        startActivity(intent);
    }

    /** Saved credentials arrived for a sign-in started elsewhere: the account chooser opens. */
    public void startRippleAnimation() {
        initStatusView();
    }

    /** Ends the waiting state before an error dialog is shown. */
    public void startBackgroundCheck() {
        ProgressHelper.dismiss();
        uiHelper.dismissProgressDialog();
    }

    /** The user agreed to rate the app. */
    public void rateOnStore() {
        new MenuCommonOperation(this).rateOnStore();
    }

    /** The tab the app manager opens on: the APK tab while the APK alert shows. */
    public int getAppManagerTab() {
        return appManagerAlert;
    }
}
