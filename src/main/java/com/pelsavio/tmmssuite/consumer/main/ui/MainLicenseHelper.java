/*
 * Listens on the main screen for license, product-info, credential-list and related broadcasts,
 * and turns each one into work on the owning TmmsSuiteComMainEntry, such as refreshing status
 * views, showing dialogs or starting further NetworkJobManager jobs. The activity builds the
 * helper, calls registerLicenseReceiver to start listening and unregisterLicenseReceiver to stop,
 * and only then may call detachActivity. Several branches read and reset activity fields
 * (fromPage, waitingForProductInfo, ssoSource) that must be set before the matching request runs,
 * so those flags fix the order of calls. A Handler maps three message codes to a background check
 * plus a dialog, and LicenseExpiry works out the days left and whether an expiry reminder window
 * applies.
 */
package com.pelsavio.tmmssuite.consumer.main.ui;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.util.IabHelper;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.license.billing.BillingAgent;
import com.pelsavio.tmmssuite.consumer.login.ui.Login;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.license.LicenseFacade;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.JobResult;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.service.ProductInfoItem;
import com.pelsavio.tmmssuite.sso.SsoTokenStore;
import com.pelsavio.tmmssuite.tracker.RemoteConfigManager;
import com.pelsavio.tmmssuite.util.LicenseErrorHelper;
import com.pelsavio.tmmssuite.util.ProgressHelper;
import com.pelsavio.tmmssuite.util.ViewUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainLicenseHelper {
    /**
     * Owning main screen; every receiver branch and handler case dereferences it, so it must stay
     * non-null while the receiver is registered or handler messages are pending.
     */
    private TmmsSuiteComMainEntry activity;
    /**
     * Built on the first registerLicenseReceiver call and reused after that; set back to null on
     * unregister so the next register builds a fresh one.
     */
    private BroadcastReceiver licenseReceiver = null;
    private NetworkJobManager jobManager;

    public MainLicenseHelper(TmmsSuiteComMainEntry activity) {
        this.activity = activity;
        // Fetched once here so the receiver and the reminder checks all work against the same
        // singleton instance.
        this.jobManager = NetworkJobManager.getInstance(this.activity);
    }

    /**
     * Clears only the reference and leaves the receiver registered; unregisterLicenseReceiver
     * needs the activity, so it must be called before this.
     */
    public void detachActivity () {
        activity = null;
    }

    /**
     * Creates the receiver only when none exists, but builds and registers a new filter on every
     * call.
     */
    protected void registerLicenseReceiver() {
        if (licenseReceiver == null) {
            licenseReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    Logger.info("MainLicenseHelper", "onReceive: " + action);

                    // Success of any of the three license-bearing requests carries a
                    // LicenseInformation; its expiry is logged, the transfer check may run, and
                    // the main screen is refreshed.
                    if ("com.pelsavio.tmmssuite.GetLicenseRequest.succ".equals(action)
                            || "com.pelsavio.GetAuthKeyByCredentialMainUiRequest.succ"
                                    .equals(action)
                            || "com.pelsavio.GetAuthKeyForDeviceTrialRequest.succ"
                                    .equals(action)) {

                        // The JobResult is rebuilt from the intent extras; a null result means
                        // nothing usable arrived, so the branch stops before touching the screen.
                        JobResult result = JobResult.getJobResult(intent.getExtras());

                        if (result == null) {
                            return;
                        }

                        NetworkJobManager.LicenseInformation li = (NetworkJobManager.LicenseInformation) result.result;
                        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"),
                                Locale.US);
                        try {
                            // expireDate is a string of seconds since the epoch, e.g. "1700000000"
                            // becomes 1700000000000 ms; a non-numeric or null string throws
                            // NumberFormatException and falls back to 0, the epoch itself.
                            cal.setTimeInMillis(Long.valueOf(li.expireDate) * 1000);
                        } catch (NumberFormatException ne) {
                            cal.setTimeInMillis(0);
                        }

                        // Both dates use the device's locale date format and feed only the log
                        // line below.
                        String dateOfExpiry = DateFormat.getDateFormat(
                                activity.getApplicationContext()).format(cal.getTime());
                        String now = DateFormat.getDateFormat(
                                activity.getApplicationContext()).format(new Date());
                        Logger.info("MainLicenseHelper", "licenseChangeReceiver :"  +
                                                      "status:" + li.licenseStatus + " ," +
                                                      "expireDate:" + li.expireDate + ", " +
                                                      "expireDate:" + dateOfExpiry + ", " +
                                                      "now Date:" + now + " ," +
                                                      "bizType:" + li.bizType + " ," +
                                                      "autoRenew:" + li.autoRenew);
                        ProgressHelper.dismiss();
                        // Java precedence groups this as (license success and fromPage 115) or
                        // fromPage 4, so fromPage 4 triggers the check for all three success
                        // actions.
                        if (("com.pelsavio.tmmssuite.GetLicenseRequest.succ".equals(action)
                              && 115 == activity.fromPage)
                              || 4 == activity.fromPage) {

                            // Only a license that is not full but is transferable goes further; a
                            // non-empty available license re-registers with it and shows a toast,
                            // while an empty one opens TransferLicense with an empty GK_KEY extra.
                            if (!jobManager.isFullLicense() && jobManager.isTranserable()) {
                                    String tmlk = jobManager.aviableTiLicense();
                                    Logger.info("MainLicenseHelper", "AvailableTiLicense: " + tmlk);
                                    if (!TextUtils.isEmpty(tmlk)) {
                                        jobManager.startRegisterWithExistLicense(true, false, true);
                                        Toast.makeText(
                                                activity.getApplicationContext(),
                                                activity.getString(R.string
                                                    .sso_activity_main_ti_license_toast),
                                                Toast.LENGTH_LONG).show();
                                    } else {
                                        Intent i = new Intent();
                                        i.putExtra("GK_KEY", "");
                                        i.setClass(activity.getApplicationContext(),
                                                TransferLicense.class);
                                        activity.startActivity(i);
                                    }
                            }
                        }

                        // These refresh calls run whether or not the transfer path above was
                        // taken.
                        activity.onLicenseChanged(action);
                        activity.startFeatureCardAnimation();

                        activity.currentStatusView();

                        ActivityManager am = (ActivityManager) activity
                                .getSystemService(Context.ACTIVITY_SERVICE);
                        // Asking for one task returns at most the top task; an empty list leaves
                        // taskInfo null, which skips the early return.
                        java.util.List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
                        ActivityManager.RunningTaskInfo taskInfo = tasks.isEmpty() ? null : tasks.get(0);
                        // With no pending transfer and the main entry on top, the branch returns;
                        // otherwise it only logs, so both outcomes end the branch with no further
                        // work.
                        if (!Login.isTransferPending
                                && taskInfo != null && taskInfo.topActivity.getClassName().equals(
                                        TmmsSuiteComMainEntry.class.getName())) {
                            return;
                        }
                        Logger.info("MainLicenseHelper", "no need to check auto seat");
                    }

                    else if ("com.pelsavio.tmmssuite.GetLicenseRequest.erro".equals(action)
                            || "com.pelsavio.GetAuthKeyByCredentialMainUiRequest.erro".equals(
                                    action)
                            || "com.pelsavio.GetAuthKeyForDeviceTrialRequest.erro".equals(action)) {
                        Logger.warn("MainLicenseHelper", "get License request failed");

                        JobResult result = JobResult.getJobResult(intent.getExtras());

                        if (result == null) {
                            return;
                        }

                        // For these errors the result is an Integer reason code.
                        Integer reason = (Integer) result.result;

                        // Only these two codes reset the stored license state to 0 and open dialog
                        // 1009; any other code is ignored.
                        if (reason == 95000518
                                || reason == 95000519) {
                            LicenseErrorHelper.setLicenseState(context, 0);
                            activity.showDialog(1009);
                        } else {
                            return;
                        }
                    }

                    else if (action.equals("com.pelsavio.tmmssuite.GetProductInfoListRequest.succ")) {
                        // Product info is handled only during a free trial and only when the
                        // activity asked for it; the flag is cleared before the result is read, so
                        // a repeated broadcast is ignored.
                        if (!RemoteConfigManager.isInFreeTrial(activity.getApplicationContext())) {
                            return;
                        }

                        if (! activity.waitingForProductInfo) {
                            return;
                        }

                        activity.waitingForProductInfo = false;
                        JobResult result = JobResult.getJobResult(intent.getExtras());

                        if (result == null) {
                            return;
                        }

                        ProductInfoItem[] item = (ProductInfoItem[]) result.result;
                        // A null or empty item array is logged and nothing is stored.
                        if (item == null || item.length == 0) {
                            Logger.info("MainLicenseHelper", "get product info is null, " +
                                                          "trend micro server error");
                            return;
                        }

                        for (ProductInfoItem i : item) {
                           Logger.info("MainLicenseHelper", "item info " + i.toString());
                        }

                        // keep only the product whose ID matches the configured opt-out item
                        ArrayList<String> skuList = new ArrayList<String>();
                        String optOutItem = RemoteConfigManager.getOptOutItem();
                        // Every item whose ProductID equals the opt-out item is added to skuList,
                        // and the last such item is the one left in jobManager; with no match the
                        // query still runs with an empty list.
                        for (ProductInfoItem productItem : item) {
                            if (productItem.ProductID.equals(optOutItem)) {
                                skuList.add(productItem.ProductID);
                                jobManager.setOotProductInfoItem(productItem);
                            }
                        }

                        // A false return from querySkuDetails is logged as a failed query;
                        // otherwise the callback below receives the lookup result.
                        if (! BillingAgent.querySkuDetails(skuList,
                                new IabHelper.e() {

                            @Override
                            public void a(com.android.vending.billing.util.b_2 result,
                                    com.android.vending.billing.util.c inventory) {
                                // Anything thrown while reading the result is caught and printed,
                                // so it never leaves the callback.
                                try {
                                    Logger.debug("MainLicenseHelper", "finished queryDetailedSkuInfo");
                                    if (result.d()) {
                                        return;
                                    }
                                    String key = (String) inventory.a().get(0);
                                    com.android.vending.billing.util.f detail = inventory
                                            .a(key);
                                    jobManager.setOotSkuDetail(detail);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        })) {
                            Logger.error("MainLicenseHelper", "Failed to queryDetailedSkuInfo ...");
                            return;
                        }
                    }

                    else if (action
                            .equals("com.pelsavio.tmmssuite.GetProductInfoListRequest.erro")) {
                        // Clearing the flag on failure too means a later success broadcast with no
                        // new request is ignored.
                        activity.waitingForProductInfo = false;
                    }

                    else if ("com.pelsavio.tmmssuite.QueryCredentialFromMainUI.succ"
                            .equals(action)) {
                        JobResult jobResult = JobResult.getJobResult(intent.getExtras());

                        if (jobResult == null) {
                            return;
                        }

                        // The result is a JSON array string of credential entries.
                        String credentialList = (String) jobResult.result;
                        Logger.info("MainLicenseHelper", "SSOList received");

                        // ssoSource records which flow asked for the list; each branch resets it
                        // to -1 first, so a repeated broadcast matches no branch.
                        if (activity.ssoSource == 3) {

                            activity.ssoSource = -1;

                            try {
                                // A non-empty list is stored and the status view rebuilt; an empty
                                // list or malformed JSON both fall through to applyIntentState.
                                JSONArray ssoList = new JSONArray(credentialList);

                                if (ssoList.length() > 0) {
                                    AppPrefs.setCredentialList(credentialList);
                                    ProgressHelper.dismiss();
                                    activity.initStatusView();
                                    return;
                                }
                            } catch (JSONException e) {
                                Log.d("MainLicenseHelper", "server returned wrong json format");
                            }

                            ProgressHelper.dismiss();
                            activity.applyIntentState();
                            return;

                        } else if (activity.ssoSource == 2) {

                            activity.ssoSource = -1;

                            try {
                                JSONArray ssoList = new JSONArray(credentialList);

                                // Takes the first entry whose email equals the prefilled email and
                                // whose credential_id is non-empty, sets that credential, logs in
                                // and dismisses progress; with no match, failure is reported for
                                // source 2.
                                for (int i = 0; i < ssoList.length(); i++) {
                                    JSONObject sso = (JSONObject) ssoList.getJSONObject(i);

                                    // getJSONObject and getString throw JSONException when a key
                                    // is missing, which also ends in onSsoFailed(2).
                                    String email = sso.getJSONObject("account_info").getString(
                                            "email");
                                    String credentialId =
                                        sso.getString(
                                            "credential_id");

                                    if (email != null
                                            && !email.isEmpty()
                                            && email.equals(jobManager.prefillEmail())) {

                                        if (credentialId != null && !credentialId.isEmpty()) {
                                            jobManager.startSetCredentialByApplicationID(false,
                                                    credentialId);
                                            jobManager.startLoginByCrendential(false, credentialId, true);
                                            ProgressHelper.dismiss();
                                            return;
                                        }
                                    }
                                }

                                activity.onSsoFailed(2);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                activity.onSsoFailed(2);
                            }

                        } else if (activity.ssoSource == 4) {
                            activity.ssoSource = -1;

                            // The activity's static prefill email and client token are copied in
                            // before the scan, so the email comparison below uses the new value.
                            jobManager.setPrefillEmail(TmmsSuiteComMainEntry.prefillEmail);
                            Context c = activity.getApplicationContext();
                            SsoTokenStore.saveToken(c, TmmsSuiteComMainEntry.clientToken);

                            try {
                                JSONArray ssoList = new JSONArray(credentialList);

                                // An empty list fails at once without scanning.
                                if (ssoList.length() <= 0) {
                                    activity.onSsoFailed(4);
                                    return;
                                }

                                // Same matching rule as source 2, but progress is left showing
                                // after the login starts.
                                for (int i = 0; i < ssoList.length(); i++) {
                                    JSONObject sso = ssoList.getJSONObject(i);

                                    String email = sso.getJSONObject("account_info").getString(
                                            "email");
                                    String credentialId =
                                        sso.getString(
                                            "credential_id");

                                    if (email != null
                                            && !email.isEmpty()
                                            && email.equals(jobManager.prefillEmail())) {

                                        if (credentialId != null && !credentialId.isEmpty()) {
                                            jobManager.startSetCredentialByApplicationID(false,
                                                    credentialId);
                                            jobManager.startLoginByCrendential(false, credentialId, true);
                                            return;
                                        }
                                    }
                                }
                                activity.onSsoFailed(4);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                activity.onSsoFailed(4);
                            }
                        } else if (activity.ssoSource == 5) {
                            activity.ssoSource = -1;

                            try {
                                JSONArray ssoList = new JSONArray(credentialList);

                                // A non-empty list is stored and the ripple animation started; an
                                // empty list or bad JSON only dismisses progress.
                                if (ssoList.length() > 0) {
                                    AppPrefs.setCredentialList(credentialList);
                                    ProgressHelper.dismiss();
                                    activity.startRippleAnimation();
                                    return;
                                }
                            } catch (JSONException e) {
                                Log.d("MainLicenseHelper", "server returned wrong json format");
                            }

                            ProgressHelper.dismiss();
                        }
                    } else if (action.equals("com.pelsavio.tmmssuite.GenerateAccessTokenRequest.erro")) {
                        // The background check starts for every source; only sources 3 and 2 get a
                        // follow-up and a reset of ssoSource, and any other value is left
                        // unchanged.
                        activity.startBackgroundCheck();
                        if (activity.ssoSource == 3) {
                            activity.applyIntentState();
                        } else if (activity.ssoSource == 2) {
                            activity.onSsoFailed(activity.ssoSource);
                        } else {
                            return;
                        }
                        activity.ssoSource = -1;
                    } else if (action.equals("android.intent.action.TIME_SET")
                            || action.equals("android.intent.action.DATE_CHANGED")) {
                        // Time and date changes are received but need no work here.
                        return;
                    } else if ("com.tmmssuite.consumer.enterak.net.error".equals(action)) {
                        activity.showDialog(1010);
                    } else if ("com.tmmssuite.consumer.login.pidchanged".equals(action)) {
                        activity.onPidChanged();
                    } else if ("com.pelsavio.tmmssuite.SetLicenseRequest.succ".equals(action)) {
                        activity.onLicenseChanged(action);
                        activity.startFeatureCardAnimation();
                    } else if ("cancel_uninstall".equals(action)) {
                        // An uninstall cancel broadcast closes the main screen.
                        activity.finish();
                    } else if ("com.pelsavio.tmmssuite.GetAuthKeyRequest.succ".equals(action)) {
                    }

                }
            };
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelsavio.tmmssuite.GetLicenseRequest.succ");
        filter.addAction("com.pelsavio.tmmssuite.GetLicenseRequest.erro");
        filter.addAction("com.pelsavio.GetAuthKeyByCredentialMainUiRequest.succ");
        filter.addAction("com.pelsavio.GetAuthKeyByCredentialMainUiRequest.erro");
        filter.addAction("com.pelsavio.GetAuthKeyForDeviceTrialRequest.succ");
        filter.addAction("com.pelsavio.GetAuthKeyForDeviceTrialRequest.erro");
        filter.addAction("com.pelsavio.tmmssuite.GetAuthKeyRequest.succ");
        filter.addAction("com.pelsavio.tmmssuite.GetAuthKeyRequest.erro");
        filter.addAction("com.pelsavio.tmmssuite.SetLicenseRequest.succ");
        filter.addAction("com.pelsavio.tmmssuite.GetProductInfoListRequest.succ");
        filter.addAction("com.pelsavio.tmmssuite.GetProductInfoListRequest.erro");
        filter.addAction("com.pelsavio.tmmssuite.QueryCredentialFromMainUI.succ");
        filter.addAction("com.pelsavio.tmmssuite.GenerateAccessTokenRequest.erro");
        filter.addAction("android.intent.action.TIME_SET");
        filter.addAction("android.intent.action.DATE_CHANGED");
        filter.addAction("com.tmmssuite.consumer.enterak.net.error");
        filter.addAction("cancel_uninstall");
        filter.addAction("com.pelsavio.tmmssuite.IAPUnCompleted");
        filter.addAction("com.tmmssuite.consumer.login.pidchanged");
        filter.addAction("test");

        // An intent with no categories still matches; one that carries categories matches only if
        // each is the package name or the default category.
        filter.addCategory(activity.getPackageName());
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        ViewUtil.registerReceiver(activity, licenseReceiver, filter);
        // From TIRAMISU on, the receiver is registered as not exported, so other apps cannot send
        // to it; earlier releases use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(licenseReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(licenseReceiver, filter);
        }
    }

    /**
     * After the first call the field is null, so a second call does nothing.
     */
    public void unregisterLicenseReceiver() {
        if (licenseReceiver != null) {
            ViewUtil.unregisterReceiver(activity, licenseReceiver);
            activity.unregisterReceiver(licenseReceiver);
            // Clearing the field lets a later registerLicenseReceiver build a new receiver.
            licenseReceiver = null;
        }
    }

    /**
     * Delegates to LicenseFacade with the application context.
     */
    public void refreshLicense() {
        LicenseFacade.refreshLicense(activity.getApplicationContext());
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates the helper; codes
     * 10111, 10222 and 10333 each start a background check and show dialog 1011, 1012 or 1013, and
     * other codes are ignored.
     */
    private final Handler handler = new  Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case 10111:
                        activity.startBackgroundCheck();
                        activity.showDialog(1011);
                        break;
                    case 10222:
                        activity.startBackgroundCheck();
                        activity.showDialog(1012);
                        break;
                    case 10333:
                        activity.startBackgroundCheck();
                        activity.showDialog(1013);
                        break;
                }
            } catch (Exception e) {
                Logger.warn("MainLicenseHelper", "MainUI may be finished already.");
                e.printStackTrace();
            }
        }
    };

    /**
     * Lets other code post the three message codes above to this handler.
     */
    protected Handler getHandler() {
        return handler;
    }

    /**
     * Static helpers that decide whether an expiry reminder applies, using whole days left until
     * the stored expiry date.
     */
    public static class LicenseExpiry {
        static int daysUntilExpiry(Context context) {

            Date expiryDate =
                    LicenseFacade.getExpireDate(context,
                            NetworkJobManager.getInstance(context));

            // Both times are cut to whole seconds before subtracting.
            long timeDiff = (expiryDate.getTime() / 1000) - ((new Date()).getTime() / 1000);
            int daysUntilExpiry = (int) (timeDiff / (24 * 60 * 60));

            // a partial day counts as a whole day
            if (timeDiff % (24 * 60 * 60) != 0) {
                // Example: 36 hours left is 129600 s, 1 day by division with 43200 s over, so 2
                // days. After expiry the difference is negative and Java's remainder is negative
                // too, so -36 hours gives -1, then 0.
                daysUntilExpiry ++;
            }

            return daysUntilExpiry;
        }

        /**
         * Returns false for a missing or blank bizType, a valid license, or a logged-in account
         * with auto-renew; otherwise true when the days left are at most the limit, which includes
         * zero or negative values once expired.
         */
        private static boolean isExpiringWithinDays(Context context, int days){
            NetworkJobManager.LicenseInformation licenseInfo = (NetworkJobManager.LicenseInformation) LicenseFacade
                    .invokeAdapterOp(new Object[]{context});

            if (licenseInfo == null || licenseInfo.bizType == null || "".equals(licenseInfo.bizType)) {
                return false;
            }

            if (LicenseFacade.isLicenseValid(context)) {
                return false;
            }

            NetworkJobManager jobManager = NetworkJobManager.getInstance(context);
            if (jobManager.isLogin() && jobManager.isAutoRenew()) {
                return false;
            }

            // Example with a limit of 10: 10 days left gives true and 11 gives false.
            return ! (daysUntilExpiry(context) > days);
        }

        /**
         * Wider 90-day reminder window.
         */
        static boolean isExpiringWithin90Days(Context context) {
            return isExpiringWithinDays(context, 90);
        }

        /**
         * Narrower 10-day reminder window, the only one visible outside the package.
         */
        static public boolean isExpiringWithin10Days(Context context) {
            return isExpiringWithinDays(context, 10);
        }
    }
}
