/*
 * Runs the app's settings screen: it builds a preference list from settings_preferences, then
 * shows, hides and retitles account, licence, icon, diagnostics and help items to match the login
 * and licence state read from NetworkJobManager and AppPrefs. onCreate sets everything up once,
 * and onResume re-reads the licence status and runs the account refresh methods again. Item clicks
 * launch other screens or start work in the background, and the results come back through two
 * paths. A broadcast receiver handles the login and credential-query outcomes. messageHandler,
 * which is handed to LogCollectionCallbackReceiver, handles the results of the diagnostic log
 * upload.
 */
package com.pelsavio.tmmssuite.consumer.main.ui;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.ChatSupportActivity;
import com.pelsavio.tmmssuite.HelpActivity;
import com.pelsavio.tmmssuite.ImproveHelper;
import com.pelsavio.tmmssuite.consumer.MpaHelper;
import com.pelsavio.tmmssuite.consumer.ProviderConfig;
import com.pelsavio.tmmssuite.consumer.license.ui.InputAKActivity;
import com.pelsavio.tmmssuite.consumer.login.ui.Login;
import com.pelsavio.tmmssuite.consumer.main.ui.permission.AllowPermissionsActivity;
import com.pelsavio.tmmssuite.consumer.settings.ui.SecondEmailSetupActivity;
import com.pelsavio.tmmssuite.consumer.uninstall.Uninstall;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.license.LicenseFacade;
import com.pelsavio.tmmssuite.password.ui.PasswordCheckActivity;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.JobResult;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.service.ServiceUtil;
import com.pelsavio.tmmssuite.sso.SsoTokenStore;
import com.pelsavio.tmmssuite.supporttool.db.TokenHistoryDb;
import com.pelsavio.tmmssuite.supporttool.receiver.LogCollectionCallbackReceiver;
import com.pelsavio.tmmssuite.supporttool.task.extra.LogTaskExtras;
import com.pelsavio.tmmssuite.supporttool.transport.LogCollector;
import com.pelsavio.tmmssuite.supporttool.ui.LogHistoryActivity;
import com.pelsavio.tmmssuite.tracker.BaseSherlockPreferenceActivity;
import com.pelsavio.tmmssuite.tracker.CampaignTracker;
import com.pelsavio.tmmssuite.tracker.LicenseStatus;
import com.pelsavio.tmmssuite.tracker.RemoteConfigManager;
import com.pelsavio.tmmssuite.util.CenteredImageSpan;
import com.pelsavio.tmmssuite.util.LegalUrls;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.PermissionUtil;
import com.pelsavio.tmmssuite.util.ProgressHelper;
import com.pelsavio.tmmssuite.util.ProtectionNotification;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.uicomponent.Dialog2;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Preferences are found by key, and several account items are removed from or added back to
 * accountCategory on every refresh. A lookup made through accountCategory therefore finds an item
 * only while it is still attached to that category.
 */
public class SettingsActivity extends BaseSherlockPreferenceActivity {

    private static final String TAG = LogTagUtil.makeTag(SettingsActivity.class);

    /**
     * Licence status snapshot, taken in initPreferences and taken again at each onResume.
     * refreshNextPayment and refreshPackageExpireInfo read its bizType field, so it must be set
     * before either of them runs.
     */
    private NetworkJobManager.LicenseInformation mLic = null;
    private ProgressBar mProgress;
    private NetworkJobManager networkJobManager;
    PreferenceCategory accountCategory;
    PreferenceCategory applicationCategory;
    PreferenceCategory helpCategory;
    /**
     * These are held as fields so that the refresh methods can add an item back with addPreference
     * after an earlier refresh has removed it from the category.
     */
    Preference signOutPreference, licenseTransferPreference, licensePackagePreference, akPreference;
    String latestAk;
    /**
     * Set to true in initPreferences when the chat item is removed. setPreferenceListeners and
     * refreshChatSupportTitle check it so that they never look up that detached item.
     */
    boolean chatSupportHidden;
    private int chatSupportShownCount;
    /**
     * Read once from ProviderConfig.isCESSP2 in initPreferences. Several refresh methods switch to
     * their alternate titles and summaries when it is true.
     */
    boolean ispVersion;
    final String emptyString = "";

    /**
     * While this is true, refreshBuyRenewPreference leaves the buy/renew item's title and summary
     * as they are. The ISP branch of that method still adds, removes or retitles the item.
     */
    public static boolean buyRenewLocked = false;

    /**
     * Static, so the collecting state outlives any single instance of this activity.
     * startLogCollection and stopLogCollection set it, setCollectingLog lets other code set it,
     * and refreshCollectLogUi reads it to choose the log item's title.
     */
    private static boolean isCollectingLog = false;

    private final String tokenBundleKey = "token";

    /**
     * Request code used when the sign-out click starts PasswordCheckActivity. onActivityResult
     * matches it against this value.
     */
    private final int passwordCheckRequestCode = 2001;

    /**
     * Broadcasts the send-file task with category "General". The broadcast is limited to this
     * app's own package. It is called from the OK button of dialog 1012, just after the sending
     * dialog 1010 is shown.
     */
    private void sendFileToCtisTask() {
        Intent intent = new Intent("com.pelsavio.tmmssuite.supporttool.SEND_FILE_TO_CTIS_TASK");
        intent.putExtra(LogTaskExtras.KEY_CATEGORY, "General");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Asks the user to confirm hiding the icon. The checkbox has already flipped to unchecked when
     * this runs, so each button must leave the stored flag and the checkbox in agreement.
     */
    private void showDisableIconConfirmDialog() {
        new Dialog2.AlertDialogBuilder(this)
                .setTitle(emptyString)
                .setMessage(R.string.settings_icon_disable_confirm)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The stored flag is cleared only on confirmation. applyIconState then
                        // takes the refreshNotification path.
                        AppPrefs.setShowTball(false);
                        applyIconState();
                    }
                })
                .setNegativeButton(this.getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // On cancel, the checkbox is reset to the stored flag. That flag
                                // is still true because nothing cleared it, so the checkbox is
                                // checked again.
                                CheckBoxPreference showIcon = (CheckBoxPreference) findPreference("icon_preference");
                                showIcon.setChecked(AppPrefs.getShowTball());
                            }
                        }).show();
    }

    /**
     * Handles the result codes of log collection and upload. It is created during field
     * initialisation, so it is bound to the thread that constructs the activity. Each handled case
     * calls extractResult first, which also closes the sending dialog 1010.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 36865:
                // The token case reads the bundle key CALLBACK_BUNDLE_TOKEN_KEY, while the error
                // cases read CALLBACK_BUNDLE_RESULT_KEY.
                String strCurrentToken = extractResult(msg,
                        "CALLBACK_BUNDLE_TOKEN_KEY");
                // The token is stored with the current time in milliseconds, so that the log
                // history screen can list it later.
                long currentTime = new Date().getTime();
                long newRowId = TokenHistoryDb.getInstance(SettingsActivity.this)
                        .addToken(strCurrentToken, currentTime);
                Logger.info(TAG, "Add log hostory row:"
                        + newRowId
                        + ","
                        + strCurrentToken
                        + ","
                        + currentTime);
                // The token dialog opens only when the top task's activity passes isSettingsOnTop.
                // Otherwise the token is only saved to the database.
                if (SettingsActivity.this.isSettingsOnTop()) {
                    showTokenDialog(strCurrentToken);
                }
                break;
            // This code alone shows the network-error toast. The four codes below share the
            // general error toast, and any other code is ignored.
            case 36869:
                extractResult(msg, "CALLBACK_BUNDLE_RESULT_KEY");
                Toast.makeText(SettingsActivity.this,
                        SettingsActivity.this.getString(R.string.network_error),
                        Toast.LENGTH_LONG).show();
                break;
            case 36864:
            case 36866:
            case 36867:
            case 36868:
                extractResult(msg, "CALLBACK_BUNDLE_RESULT_KEY");
                Toast.makeText(SettingsActivity.this,
                        SettingsActivity.this.getString(R.string.normal_error),
                        Toast.LENGTH_LONG).show();
                break;
            default:
                break;
            }
        }
    };

    /**
     * Closes the sending dialog and returns the string stored under resultKey in the message's
     * data bundle. The result is the empty string when msg is null, and null when the bundle has
     * no such key. A value that is neither null nor empty is also logged.
     */
    private String extractResult(Message msg, String resultKey) {
        try {
            // Activity.dismissDialog throws IllegalArgumentException when dialog 1010 was never
            // shown. The catch lets this method run even when no sending dialog exists.
            SettingsActivity.this.dismissDialog(1010);
        } catch (Exception e) {
            // ignore any exception
        }

        String uploadResult = emptyString;
        if (msg != null) {
            uploadResult = (String) msg.getData().get(resultKey);
            if (uploadResult != null && !uploadResult.equals("")) {
                Logger.info(TAG, "get result is: " + uploadResult);
            }
        }

        return uploadResult;
    }

    /**
     * Passes the token to onCreateDialog through a Bundle under tokenBundleKey, and case 1011
     * reads it back. Any exception from showDialog is printed and dropped.
     */
    private void showTokenDialog(String token) {
        try {
            Bundle dialogBundle = new Bundle();
            dialogBundle.putString(tokenBundleKey, token);
            SettingsActivity.this.showDialog(1011, dialogBundle);
        } catch (Exception innerEx) {
            innerEx.printStackTrace();
        }
    }

    /**
     * Writes the static flag directly. The log item's title does not change until
     * refreshCollectLogUi runs, which it does at the next onResume.
     */
    public static void setCollectingLog(boolean _isCollectingLog) {
        isCollectingLog = _isCollectingLog;
    }

    /**
     * Fills every field the refresh methods depend on, then runs them once. It must run before
     * setPreferenceListeners, because that method reads chatSupportHidden and looks up items that
     * may have been removed here.
     */
    private void initPreferences() {
        networkJobManager = NetworkJobManager.getInstance(SettingsActivity.this);
        accountCategory = (PreferenceCategory) findPreference("category_account");
        applicationCategory = (PreferenceCategory) findPreference("category_application");
        helpCategory = (PreferenceCategory) findPreference("category_help");
        signOutPreference = accountCategory
                .findPreference("signout_preference");
        licenseTransferPreference = accountCategory
                .findPreference("license_transfer_preference");
        licensePackagePreference = accountCategory
                .findPreference("license_package_preference");
        akPreference = accountCategory.findPreference("ak_preference");
        // mLic has to be assigned before refreshNextPayment and refreshPackageExpireInfo run
        // below, because both read mLic.bizType.
        mLic = networkJobManager.getLicenseStatus();
        ispVersion = ProviderConfig.isCESSP2();

        // The refresh order is different from the one in onResume. Each method reads the current
        // login and licence state on its own.
        refreshAccountCategoryTitle();
        refreshAccountPreference(); // checkAccount
        refreshBuyRenewPreference();

        refreshTransferLicenseUi();
        refreshNextPayment(); // checkSubscription
        refreshSignOutUi();
        refreshPackageExpireInfo();
        refreshAkAccount();
        refreshMyAccountPreference(); // checkAccount

        // Signed-out users lose the trusted-address item. Once it is removed, findPreference in
        // setPreferenceListeners returns null for it, and its click listener is skipped.
        Preference trustedAddressPreference = applicationCategory
                .findPreference("set_trusted_address_preference");
        if (!networkJobManager.isLogin() && trustedAddressPreference != null) {
            applicationCategory.removePreference(trustedAddressPreference);
        }

        // The checkbox is loaded from AppPrefs and not from the preference's own saved value, so
        // the two always match when the screen opens.
        CheckBoxPreference showIcon = (CheckBoxPreference) findPreference("icon_preference");
        showIcon.setChecked(AppPrefs.getShowTball());

        ImproveCheckboxPreference improveTmms = (ImproveCheckboxPreference) findPreference("help_improve_tmms_preference");

        improveTmms.setChecked(AppPrefs.getHelpImproveTmms());

        refreshCollectLogUi();

        Preference chatSupportPreference = helpCategory
                .findPreference("chat_support_preference");

        // The chat item is hidden when remote config turns chat off. It is also hidden when this
        // device is not chat-supported and the provider is neither the default one nor CESSP2.
        if (!RemoteConfigManager.isChatSupportEnabled()
                || (!ViewUtil.isChatSupported(this) && !ProviderConfig.isDefaultProvider() && !ProviderConfig
                        .isCESSP2())) {
            chatSupportHidden = true;
            helpCategory.removePreference(chatSupportPreference);
        }

    }

    /**
     * Always sets the same title, whatever the account state.
     */
    private void refreshAccountCategoryTitle() {
        Logger.info(TAG, "refreshAccountCategoryTitle");
        accountCategory
                .setTitle(R.string.preference_category_account_subscription);
    }

    /**
     * Acts only when the my-account item is still attached to the account category. In that case
     * it adds the item to the category again.
     */
    private void refreshMyAccountPreference() {
        Logger.info(TAG, "refreshCheckAccount");
        Preference myAccoutnPreference = accountCategory
                .findPreference("myaccount_preference");

        if (myAccoutnPreference == null) {
            return;
        }

        accountCategory.addPreference(myAccoutnPreference);
    }

    /**
     * Shows the next-payment item only for bizType "F" with auto-renew on, and removes it in every
     * other case. Example: bizType "T" with auto-renew on leads to removal. In the ISP build,
     * auto-renew on removes it again even for "F".
     */
    private void refreshNextPayment() {
        Logger.info(TAG, "refreshNextPayment");
        Preference nextPaymentPreference = accountCategory
                .findPreference("next_payment_preference");
        if (nextPaymentPreference != null) {
            // bizType is compared by calling equals on the field, so mLic.bizType must not be null
            // here.
            if (mLic.bizType.equals("F")
                    && NetworkJobManager.getInstance(SettingsActivity.this)
                            .isAutoRenew()) {
                accountCategory.addPreference(nextPaymentPreference);
            } else {
                accountCategory.removePreference(nextPaymentPreference);
            }

            if (ispVersion
                    && NetworkJobManager.getInstance(SettingsActivity.this)
                            .isAutoRenew()) {
                accountCategory.removePreference(nextPaymentPreference);
            }
        }
    }

    /**
     * Sets up the buy/renew item. With auto-renew on and LicenseFacade.isLicenseValid false, the
     * item is removed. Otherwise, unless buyRenewLocked is set, its summary and title are
     * rewritten. After that, the ISP build adds the item back and decides again from the login and
     * auto-renew state.
     */
    private void refreshBuyRenewPreference() {
        Logger.info(TAG, "refreshBuyRenewPreference");
        // This lookup goes through accountCategory. After an earlier call has removed the item,
        // the lookup returns null and the whole method does nothing.
        Preference buynowPreference = accountCategory
                .findPreference("buy_renew_preference");
        // if autorenew and not expired, do not displaybuy now
        if (buynowPreference != null) {
            // no need to add buy premium while auto renew and it's not expired.
            if (NetworkJobManager.getInstance(SettingsActivity.this)
                    .isAutoRenew()
                    && !LicenseFacade.isLicenseValid(SettingsActivity.this)) {
                if (buynowPreference != null) {
                    accountCategory.removePreference(buynowPreference);
                }
            } else {
                if (!buyRenewLocked) {
                    // A free licence puts the "renew now" text into the summary format, and any
                    // other licence puts "buy now" there. CESSP2 skips the format and uses its own
                    // fixed summary.
                    String buynowtext = getString(LicenseFacade
                            .isFreeLicense(networkJobManager) ? R.string.renew_now_l
                            : R.string.buy_now_l);
                    String buynowSum = ProviderConfig.isCESSP2() ? getString(R.string.preference_extend_protection_discription4cessp)
                            : String.format(
                                            getString(R.string.preference_extend_protection_discription),
                                            buynowtext);

                    buynowPreference.setSummary(buynowSum);
                    // Title choice. A trial in the ISP build gets "activate", a trial elsewhere
                    // gets "buy/activate", and a licence that is not a trial gets
                    // "renew/activate".
                    buynowPreference
                            .setTitle(NetworkJobManager.getInstance(
                                    SettingsActivity.this).isTrial() ? (ispVersion ? R.string.activate
                                    : R.string.buy_activite)
                                    : R.string.renew_activite);
                }
            }

            // add buy preference if isp
            if (ispVersion) {
                Logger.info(TAG, "ISPVersion: login?"
                        + networkJobManager.isLogin() + " autoRenew?"
                        + networkJobManager.isAutoRenew());
                // The item is added back first, so in the ISP build any removal made above is
                // undone before the login and auto-renew check runs.
                accountCategory.addPreference(buynowPreference);
                if (networkJobManager.isLogin()
                        && networkJobManager.isAutoRenew()) {
                    if (buynowPreference != null) {
                        accountCategory.removePreference(buynowPreference);
                    }
                } else {
                    if (buynowPreference != null) {
                        buynowPreference.setTitle(getString(R.string.activate));
                        buynowPreference
                                .setSummary(getString(R.string.use_activate_code));
                    }
                }
            }
        }
    }

    /**
     * Shows the account email when the user is logged in, and a set-up-account prompt otherwise.
     * The item is looked up but not null-checked, so the XML must define account_preference.
     */
    private void refreshAccountPreference() {

        Logger.info(TAG, "refreshAccountPreference");

        Preference signPreference = accountCategory
                .findPreference("account_preference");

        if (networkJobManager.isLogin()) {
            String account = networkJobManager.getAccount();
            signPreference.setTitle(R.string.preference_account_title);
            signPreference.setSummary(account);
            Logger.info(TAG, "has login, refresh signPreference");
        } else {
            signPreference.setTitle(R.string.setup_account);
            signPreference.setSummary(R.string.setup_account_desc);
            Logger.info(TAG, "no login or has signed out, refresh signPreference");
        }
    }

    /**
     * Shows the latest activation code. The item is removed when the code is empty. Otherwise the
     * code becomes the summary, and the title depends on the code type.
     */
    private void refreshAkAccount() {
        Logger.info(TAG, "refreshAKAccount");
        latestAk = networkJobManager.getLatestAK();

        Logger.info(TAG, "AK received");

        if (akPreference != null) {
            // The comparison is written as emptyString.equals(latestAk), so a null code does not
            // throw here and falls through to the has-code branch.
            if (emptyString.equals(latestAk)) {
                Logger.info(TAG, "no AK, remove akPreference");
                accountCategory.removePreference(akPreference);
            } else {
                Logger.info(TAG, "has AK, add akPreference");
                akPreference.setSummary(latestAk);
                // Outside the ISP build, a GK code gets the serial-number title and an AK code
                // gets the activation-code title. Any other type returns and keeps whatever title
                // was set before. The ISP build always uses the activation-code title.
                if(!ispVersion){
	                if (networkJobManager.getActivateCodeType() == NetworkJobManager.ActivateCodeType.GK) {
	                    Logger.info(TAG, "is GK, show Serial Number");
	                    akPreference.setTitle(getString(R.string.preference_ak_titanium_title));
	                } else if (networkJobManager.getActivateCodeType() == NetworkJobManager.ActivateCodeType.AK) {
	                    Logger.info(TAG, "is AK, show Activiate Code");
	                    akPreference.setTitle(getString(R.string.preference_ak_title));
	                } else {
	                    return;
	                }
                }else{
                	akPreference.setTitle(getString(R.string.preference_ak_title));
                }
            }

        }
    }

    /**
     * With the flag on, it asks ProtectionNotification to show the notification, passing 0 and
     * "tball". With the flag off, it only asks for the notification to be refreshed.
     */
    private void applyIconState() {
        if (AppPrefs.getShowTball()) {
            ProtectionNotification.trySetNotification(getApplicationContext(), 0, "tball");
        } else {
            ProtectionNotification.refreshNotification(getApplicationContext());
        }
    }

    private BroadcastReceiver mLoginResultReceiver;
    /**
     * A single receiver handles the login outcomes. Login or account-creation success closes this
     * screen unless from_page is 114. A credential-query success with a non-empty JSON array opens
     * SSO login. An empty array, malformed JSON or the token-error action closes the progress
     * dialog and opens the normal login screen. Every other action returns without doing anything.
     */
    private void registerLoginReceiver() {
        mLoginResultReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.info(TAG, "receive action " + intent.getAction());
                String action = intent.getAction();
                Bundle data = intent.getExtras();
                int fromPage = 0;
                if (data != null) {
                    fromPage = data.getInt("from_page", 0);
                }
                // from_page defaults to 0 when the intent has no extras, so a plain success
                // broadcast also closes this screen.
                if ((action.equals("com.tmmssuite.consumer.login.success") && fromPage != 114)
                        || (action.equals("com.tmmssuite.consumer.createaccount.success") && fromPage != 114)) {
                    finish();
                } else if (action
                        .equals("com.pelsavio.tmmssuite.QueryCredentialFromSettings.succ")) {

                    // The receiver returns here when the job result is missing. In that case the
                    // progress dialog shown by startAccountLogin stays open.
                    JobResult res = JobResult.getJobResult(intent.getExtras());
                    if (res == null) {
                        return;
                    }
                    String ssoList = (String) res.result;
                    Logger.info(TAG, "SSOList received");
                    try {
                        JSONArray jArray = new JSONArray(ssoList);
                        // Example: "[{...}]" has length 1, so the list is saved and SSO login
                        // opens. "[]" has length 0 and falls through to openLoginActivity below.
                        if (jArray.length() > 0) {
                            AppPrefs.setCredentialList(ssoList);
                            ProgressHelper.dismiss();
                            openSsoLoginActivity();
                            return;
                        }
                    } catch (JSONException e) {
                        Log.d(TAG, "server returned wrong json format");
                    }

                } else if (!action
                        .equals("com.pelsavio.tmmssuite.GenerateAccessTokenRequest.erro")) {
                    // return if meet this condition, no need to execute later
                    // codes
                    return;
                }
                // Reached by the credential-query action when no SSO login was opened, and by the
                // token-error action.
                ProgressHelper.dismiss();
                openLoginActivity();
            }

        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.tmmssuite.consumer.createaccount.success");
        intentFilter.addAction("com.tmmssuite.consumer.login.success");
        intentFilter.addAction("com.pelsavio.tmmssuite.QueryCredentialFromSettings.succ");
        intentFilter.addAction("com.pelsavio.tmmssuite.GenerateAccessTokenRequest.erro");
        // The filter matches only intents that carry this package's name as a category. The same
        // receiver and filter are registered twice, once locally and once as a non-exported
        // receiver, so unregisterLoginReceiver removes both.
        intentFilter.addCategory(this.getPackageName());
        ViewUtil.registerLocalReceiver(this, mLoginResultReceiver, intentFilter);
        ViewUtil.registerNotExportedReceiver(this, mLoginResultReceiver, intentFilter);
    }

    /**
     * Removes both registrations. Any exception, such as one from an earlier removal, is caught
     * and dropped, so the second removal is skipped when the first one throws.
     */
    private void unregisterLoginReceiver() {
        try {
            ViewUtil.unregisterLocalReceiver(this, mLoginResultReceiver);
            unregisterReceiver(mLoginResultReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * Installs the click listener for the account item. onResume calls it again, which replaces
     * the listener installed by onCreate. Clicks do nothing when the user is already logged in.
     */
    private void setAccountClickListener() {
        Preference prefAccount = findPreference("account_preference");

        if (prefAccount == null) {
            Logger.info(TAG, "prefAccount == null");
        }
        if (prefAccount != null) {
            prefAccount
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {
                            if (!NetworkJobManager.getInstance(SettingsActivity.this).isLogin()) {
                                // The campaign tag depends on CampaignTracker.isReported. It is
                                // set before login starts, so the login flow can read it.
                                if(CampaignTracker.isReported) {
                                    CampaignTracker.setCampaign(
                                            getApplicationContext(),
                                            "fromFirstTimeTip");
                                } else {
                                    CampaignTracker.setCampaign(
                                            getApplicationContext(),
                                            "fromSetting");
                                }
                                startAccountLogin();
                            }
                            return true;
                        }
                    });
        }
    }

    /**
     * Chooses how to log in. With no network, dialog 1016 is shown. With a stored SSO client
     * token, a credential query starts, and its reply action is the one the login receiver
     * handles. With no token, the login screen opens directly.
     */
    private void startAccountLogin() {
        if (!ViewUtil.isNetworkAvailable(this)) {
            showDialog(1016);
        } else {
            String token = SsoTokenStore.getClientToken(getApplicationContext());
            // The token is compared by calling equals on it, so getClientToken must return a
            // non-null value.
            if (!token.equals("")) {
                ProgressHelper.show(this);
                networkJobManager
                        .startQueryCredentialWithClientToken(
                                token,
                                "com.pelsavio.tmmssuite.QueryCredentialFromSettings.succ");
            } else {
                openLoginActivity();
            }
        }
    }

    /**
     * Both login entry points pass from_page 105 to the activity they start.
     */
    private void openLoginActivity() {
        Intent i = new Intent(SettingsActivity.this, Login.class);
        i.putExtra("from_page", 105);
        startActivity(i);
    }

    private void openSsoLoginActivity() {
        Intent i = new Intent(SettingsActivity.this, SsoLoginActivity.class);
        i.putExtra("from_page", 105);
        startActivity(i);
    }

    /**
     * Attaches click and change listeners to the items that exist now. Items already removed by
     * initPreferences are either guarded by a null check or skipped through chatSupportHidden.
     */
    private void setPreferenceListeners() {

        setAccountClickListener();

        CheckBoxPreference showIcon = (CheckBoxPreference) findPreference("icon_preference");
        showIcon.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            public boolean onPreferenceChange(Preference preference,
                    Object newValue) {
                // Returning true lets the checkbox take the new value at once. Turning it off
                // therefore shows it unchecked while the confirm dialog is open, and the dialog's
                // cancel button resets it.
                if (!(Boolean) newValue) {
                    showDisableIconConfirmDialog();
                } else {
                    AppPrefs.setShowTball(true);
                    applyIconState();

                }

                return true;
            }
        });

        // set summary
        ImproveCheckboxPreference improveTmms = (ImproveCheckboxPreference) findPreference("help_improve_tmms_preference");

        CharSequence ctissSpanned = null;
        String   ctissSummary = null;
        // Only the default provider and the enabled CESSP provider get a data-collection link.
        // Their summary is parsed as HTML. Any other provider formats the string with an empty
        // link and shows it as plain text.
        if (ProviderConfig.isDefaultProvider()) {
            ctissSummary = getString(
                    R.string.preference_help_improve_discription,
                    LegalUrls.getDataCollectionUrl(SettingsActivity.this));
            ctissSpanned = Html.fromHtml(ctissSummary);
        } else if (ProviderConfig.isEnabledAndCessp()) {
            ctissSummary = getString(
                    R.string.preference_help_improve_discription,
                    LegalUrls.getPartnerDataCollectionUrl(SettingsActivity.this));
            ctissSpanned = Html.fromHtml(ctissSummary);
        } else {
            ctissSummary = getString(
                    R.string.preference_help_improve_discription, "");
            ctissSpanned = ctissSummary;
        }
        improveTmms.setSummaryText(ctissSpanned);

        improveTmms.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            public boolean onPreferenceChange(Preference preference,
                    Object newValue) {

                // The new value is stored first. Then MPA and ImproveHelper are started or stopped
                // together, so both follow the checkbox.
                Boolean isImproveTmms = (Boolean) newValue;
                AppPrefs.setHelpImproveTmms(isImproveTmms);
                if (isImproveTmms) {
                    MpaHelper.startMpa(getApplicationContext());
                    ImproveHelper.setEnabled(true);
                } else {
                    MpaHelper.stopMpa(getApplicationContext());
                    ImproveHelper.setEnabled(false);
                }
                return true;

            }

        });

        Preference prefPayment = findPreference("next_payment_preference");
        if (prefPayment != null) {
            prefPayment
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {

                            // This listener calls getMyAccountUrl at each click, unlike the
                            // my-account listener below.
                            Intent webIntent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(ServiceUtil
                                            .getMyAccountUrl(SettingsActivity.this)));
                            startActivity(webIntent);
                            return true;
                        }
                    });
        }

        if (signOutPreference != null) {
            signOutPreference
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                        public boolean onPreferenceClick(Preference preference) {
                            // The "uninstall" extra is 3. A result code of 100 for this request
                            // signs the user out in onActivityResult.
                            Intent intent = new Intent(SettingsActivity.this, PasswordCheckActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putInt("uninstall", 3);
                            intent.putExtras(bundle);
                            startActivityForResult(intent, passwordCheckRequestCode);
                            return true;
                        }
                    });

        }

        if (licenseTransferPreference != null) {
            licenseTransferPreference
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {

                            // The network is checked when the item is clicked. A null active
                            // network, or one that is neither connected nor connecting, shows
                            // dialog 1016 and does not open the transfer screen.
                            ConnectivityManager cm = (ConnectivityManager) getApplicationContext()
                                    .getSystemService(
                                            Context.CONNECTIVITY_SERVICE);
                            NetworkInfo activeNet = cm.getActiveNetworkInfo();
                            if ((activeNet == null)
                                    || !activeNet.isConnectedOrConnecting()) {
                                showDialog(1016);
                                return true;
                            }

                            Intent intent = new Intent(SettingsActivity.this,
                                    TransferLicense.class);
                            startActivity(intent);
                            return true;
                        }
                    });

        }

        findPreference("about_preference")
                .setOnPreferenceClickListener(
                        new Preference.OnPreferenceClickListener() {

                            public boolean onPreferenceClick(Preference preference) {

                                Intent intent = new Intent(
                                        SettingsActivity.this,
                                        AboutPageActivity.class);
                                startActivity(intent);
                                return true;
                            }
                        });

        // The URL is read once, when listeners are set, not at click time. Html.fromHtml unescapes
        // entities before parsing, so "&amp;" becomes "&".
        final String myAccountUrl = ServiceUtil.getMyAccountUrl(this);
        Preference myAccoutnPreference = findPreference("myaccount_preference");

        if (myAccoutnPreference != null) {
            myAccoutnPreference
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {
                            Intent webIntent = new Intent(
                                    Intent.ACTION_VIEW);
                            webIntent.setData(Uri.parse(Html.fromHtml(myAccountUrl).toString()));
                            webIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                            startActivity(webIntent);
                            return true;
                        }
                    });
        }

        Preference buynowPreference = findPreference("buy_renew_preference");
        if (buynowPreference != null) {
            buynowPreference
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {
                            LicenseStatus.recordPurchase(
                                    SettingsActivity.this.getApplicationContext(), "fromSetting");
                            // Chooses the purchase screen. CESSP2 goes to activation-code entry, a
                            // remote-config free trial goes to PremiumFeaturesPurchaseActivity,
                            // and every other case goes to ExtendProtection.
                            Intent i = new Intent(
                                    SettingsActivity.this,
                                    ProviderConfig.isCESSP2() ? InputAKActivity.class
                                            : (RemoteConfigManager
                                                    .isInFreeTrial(SettingsActivity.this) ? PremiumFeaturesPurchaseActivity.class
                                                    : ExtendProtection.class));
                            startActivity(i);
                            return true;
                        }
                    });
        }

        // Uninstall Menu
        Preference uninstallPreference = findPreference("uninstall_preference");
        uninstallPreference
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(SettingsActivity.this,
                                Uninstall.class);
                        startActivity(intent);
                        return true;
                    }
                });

        Preference notificationPreference = findPreference("notification_preference");
        notificationPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(SettingsActivity.this,
                        NotificationSettingsActivity.class);
                startActivity(intent);
                return true;
            }
        });

        Preference trustedAddressPreference = findPreference("set_trusted_address_preference");
        if (trustedAddressPreference != null) {
            trustedAddressPreference
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                        public boolean onPreferenceClick(Preference preference) {
                            Intent intent = new Intent(SettingsActivity.this,
                                    SecondEmailSetupActivity.class);
                            startActivity(intent);
                            return true;
                        }
                    });
        }

        Preference helpAndSupportPreference = findPreference("help_center_preference");
        helpAndSupportPreference
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(SettingsActivity.this,
                                HelpActivity.class);
                        startActivity(intent);
                        // Returning false tells the framework the click was not handled, so the
                        // preference's default click handling also runs after HelpActivity starts.
                        return false;
                    }
                });

        if (!chatSupportHidden) {
            Preference chatSupportPreference = findPreference("chat_support_preference");
            chatSupportPreference
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                        public boolean onPreferenceClick(Preference preference) {
                            // Setting the count to 3 makes refreshChatSupportTitle drop the alert
                            // dot from then on.
                            AppPrefs.setOpenChatSupportTimes(3);// Skip counting
                            Intent intent = new Intent(SettingsActivity.this,
                                    ChatSupportActivity.class);
                            startActivity(intent);
                            return true;
                        }
                    });
        }

        Preference sendLogPreference = findPreference("send_log_preference");
        sendLogPreference
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        // Stopping broadcasts the stop task, sets the log level to debug and
                        // asks through dialog 1012 whether to upload.
                        if (isCollectingLog) {
                            stopLogCollection();
                            Logger.setLogLevel(Log.DEBUG);
                            showDialog(1012, null);
                        } else {
                            // storage permission not flagged and not granted:
                            // request it
                            if (!AppPrefs
                                    .isPermissionFlagged("android.permission.WRITE_EXTERNAL_STORAGE")
                                    && !PermissionUtil
                                            .hasPermission(
                                                    SettingsActivity.this,
                                                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                                // show dialog
                                Logger.info(TAG, "Need show dialog");
                                // The request uses code 101, and the method returns before
                                // refreshCollectLogUi. onRequestPermissionsResult handles the
                                // answer and refreshes the item.
                                PermissionUtil
                                        .requestPermissions(
                                                SettingsActivity.this,
                                                new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                                                101);
                                return true;
                            }

                            // otherwise if user has not grant the permission
                            else if (AppPrefs
                                    .isPermissionFlagged("android.permission.WRITE_EXTERNAL_STORAGE")
                                    && !PermissionUtil
                                            .hasPermission(
                                                    SettingsActivity.this,
                                                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                                // go to app info page to change store

                                Logger.info(TAG, "Go to app info");
                                // A permission that is flagged and still not granted opens
                                // AllowPermissionsActivity with the "from_collect_log" source tag,
                                // and no request dialog is shown.
                                Intent appDetailIntent = new Intent(
                                        SettingsActivity.this,
                                        AllowPermissionsActivity.class);
                                appDetailIntent.putExtra("is_source",
                                        "from_collect_log");
                                startActivity(appDetailIntent);
                                return true;

                            } else {// permission has granted
                                // The ordinal of the current Logger.LogLevel.level is compared
                                // with 3, and a lower value is passed to Logger.setLevel before
                                // collection starts.
                                if (3 > Logger.LogLevel.level.ordinal()) {
                                    Logger.setLevel(Logger.LogLevel.level);
                                }
                                startLogCollection();
                                android.widget.Toast toast = android.widget.Toast
                                        .makeText(
                                                SettingsActivity.this,
                                                R.string.start_collect_debug_log_prompt,
                                                android.widget.Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                        // Reached after stopping or starting collection, so the title matches the
                        // flag that was just changed.
                        refreshCollectLogUi();
                        return true;
                    }
                });

        Preference logHistoryPreference = findPreference("diagnostic_log_history_preference");
        logHistoryPreference
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent();
                        intent.setClass(SettingsActivity.this,
                                LogHistoryActivity.class);
                        startActivity(intent);
                        return true;
                    }
                });
    }

    /**
     * Adds an alert dot to the chat title for the first three times the screen resumes, and counts
     * each one in AppPrefs. Example: a stored count of 0 becomes 1 and the dot is shown. A stored
     * count of 3 gives the plain title.
     */
    private void refreshChatSupportTitle() {
        if (chatSupportHidden) {
            return;
        }
        MultiLineTitlePreference chatSupportPreference = (MultiLineTitlePreference) findPreference("chat_support_preference");
        chatSupportShownCount = AppPrefs.getOpenChatSupportTimes();
        if (chatSupportShownCount < 3) {
            chatSupportShownCount++;
            AppPrefs.setOpenChatSupportTimes(chatSupportShownCount);
            String orignalText = getResources().getString(R.string.chat_support)
                    + " *";
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            ssb.append(orignalText);
            // The title ends in " *". The span covers the last character, the asterisk, so the
            // drawable is drawn in its place. Example: a title of length 14 gets a span over 13 to
            // 14.
            int lengthOfOriginalText = orignalText.length();
            Drawable notification = getResources().getDrawable(
                    R.drawable.ico_alert_dot);
            notification.setBounds(0, 0, notification.getIntrinsicWidth(),
                    notification.getIntrinsicHeight());
            ssb.setSpan(new CenteredImageSpan(notification, ImageSpan.ALIGN_BASELINE),
                    lengthOfOriginalText - 1, lengthOfOriginalText,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            chatSupportPreference.setTitle(ssb);
        } else {
            chatSupportPreference.setTitle(R.string.chat_support);
        }

    }

    /**
     * Sets the log item's text to match the collecting flag and the storage permission state.
     * While collecting, only the title changes and the summary is left as it was.
     */
    private void refreshCollectLogUi() {
        Logger.info(TAG, "refreshUI4CollectLog");
        MultiLineTitlePreference sendLogPreference = (MultiLineTitlePreference) findPreference("send_log_preference");
        if (isCollectingLog) {
            sendLogPreference.setTitle(R.string.stop_and_upload_log);
        } else {
            // permission flagged but still not granted: mark the item with a
            // warning icon
            if (AppPrefs
                    .isPermissionFlagged("android.permission.WRITE_EXTERNAL_STORAGE")
                    && !PermissionUtil
                            .hasPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // This case is for a permission that is flagged but not granted. It gets the
                // permission tip as its summary and a warning icon drawn over the trailing
                // asterisk, the same way as the chat title.
                sendLogPreference.setSummary(R.string.allow_storage_permission_tip);
                String orignalText = getResources().getString(
                        R.string.start_collect_log)
                        + " *";
                SpannableStringBuilder ssb = new SpannableStringBuilder();
                ssb.append(orignalText);
                int lengthOfOriginalText = orignalText.length();
                Drawable notification = getResources().getDrawable(
                        R.drawable.img_status_warning);
                notification.setBounds(0, 0, notification.getIntrinsicWidth(),
                        notification.getIntrinsicHeight());
                ssb.setSpan(new ImageSpan(notification,
                        ImageSpan.ALIGN_BASELINE), lengthOfOriginalText - 1,
                        lengthOfOriginalText, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sendLogPreference.setTitle(ssb);
            } else {
                sendLogPreference.setTitle(R.string.start_collect_log);
                sendLogPreference.setSummary(R.string.preference_send_log_discription);
            }

        }
    }

    /**
     * Shows the sign-out item only for a logged-in user. It then refreshes the account and package
     * items, so every caller gets those updated too.
     */
    private void refreshSignOutUi() {
        Logger.info(TAG, "refreshUI4SignOut");
        if (!networkJobManager.isLogin()) {
            if (signOutPreference != null) {
                Logger.info(TAG, "is not sign in, no mupPrefHelper");
                accountCategory.removePreference(signOutPreference);
            }
        } else {
            Logger.info(TAG, "has sign in, add mupPrefHelper");
            // signOutPreference is re-added without a null check, so it must have been found in
            // initPreferences.
            accountCategory.addPreference(signOutPreference);
        }

        refreshAccountPreference();
        refreshPackageExpireInfo();
    }

    /**
     * Always shows the package item titled with the package name. Its summary is set only for a
     * logged-in user or a fake-account login, and stays unchanged in every other case.
     */
    private void refreshPackageExpireInfo() {
        Logger.info(TAG, "refreshPkgExpireInfo");
        accountCategory.addPreference(licensePackagePreference);
        licensePackagePreference.setTitle(getPackageName());

        // summary update
        if (networkJobManager.isLogin()
                || networkJobManager.isLoginWithFakeAccount()) {
            // Outside the ISP build, auto-renew shows the subscription period. Without auto-renew,
            // the summary is a status word followed by the formatted expiry date.
            if(!ispVersion){

	            if (networkJobManager.isAutoRenew()) {
	
	                // A MONTHLY subscription fails both later checks, so only the monthly summary
	                // is set. A NONE subscription with the default provider and a GK code is shown
	                // as yearly.
	                if (networkJobManager.getSubscription() ==
	                        NetworkJobManager.SubscriptionType.MONTHLY) {
	                    Logger.info(TAG, "is monthly subscription");
	                    licensePackagePreference
	                            .setSummary(getString(R.string.preference_monthly_subscription));
	                }
	
	                if (networkJobManager.getSubscription() ==
	                        NetworkJobManager.SubscriptionType.YEARLY) {
	                    Logger.info(TAG, "is yearly subscription");
	                    licensePackagePreference
	                            .setSummary(getString(R.string.preference_yearly_subscription));
	                } else if (ProviderConfig.isDefaultProvider()
	                        && networkJobManager.getActivateCodeType() == NetworkJobManager.ActivateCodeType.GK
	                        && (networkJobManager.getSubscription() ==
	                            NetworkJobManager.SubscriptionType.NONE)) {
	                    licensePackagePreference
	                            .setSummary(getString(R.string.preference_yearly_subscription));
	                }
	
	            } else {
	                String packageStatus = "";
	                // bizType "T" picks the trial strings and any other value picks the paid
	                // strings. Within each pair, LicenseFacade.isLicenseValid returning true picks
	                // the "expired" string.
	                if (mLic.bizType.equals("T")) {
	                    if(LicenseFacade.isLicenseValid(this)) {
	                        Logger.info(TAG, "is trail Expired");
	                        packageStatus = getString(R.string.preference_trail_expired);
	                    } else {
	                        Logger.info(TAG, "is trail Expires");
	                        packageStatus = getString(R.string.preference_trail_expires);
	                    }
	                } else {
	                    if(LicenseFacade.isLicenseValid(this)) {
	                        Logger.info(TAG, "is paid Expired");
	                        packageStatus = getString(R.string.preference_paid_expired);
	                    } else {
	                        Logger.info(TAG, "is paid Expires");
	                        packageStatus = getString(R.string.preference_paid_expires);
	                    }
	                }
	
	                // The date is formatted in the device's short date format. A char space joins
	                // it to the status, which gives "status date".
	                String expireDate = DateFormat.getDateFormat(this).format(
	                        LicenseFacade.getExpireDate(this, networkJobManager));
	                licensePackagePreference.setSummary((packageStatus + ' ' + expireDate));
	                Logger.info(TAG, "expiredate is " + expireDate);
	            }
            }else {
            	// The ISP build shows only "activated" for a logged-in user with auto-renew on,
            	// and returns before any date is computed.
            	if (networkJobManager.isLogin() && networkJobManager.isAutoRenew()) {
                	licensePackagePreference.setSummary(getString(R.string.activated));
                	return;
            	}

	                // The status stays empty when neither case below applies, for example a
	                // fake-account login that is not a trial. The summary then starts with a
	                // space.
	                String isValidlic = "";
	                if (!networkJobManager.isLogin() && networkJobManager.isTrial()) {
	                    isValidlic = getString(R.string.preference_premium_expired);
	                    if(LicenseFacade.isLicenseValid(this)) {
	                    	isValidlic = getString(R.string.preference_expired);
	                    }
	                }
	                // A logged-in user reaching this point has auto-renew off, because the case
	                // with it on returned above. An invalid licence therefore always gets the
	                // premium-expired text here.
	                if (networkJobManager.isLogin()) {
	                    if(LicenseFacade.isLicenseValid(this)) {
	                    	isValidlic = getString(R.string.preference_expired);
	                    } else {
	                    	if (!networkJobManager.isAutoRenew()) {
	                    	isValidlic = getString(R.string.preference_premium_expired);
	                    	}
	                    }
	                }
	                String expireDate = DateFormat.getDateFormat(this).format(
	                        LicenseFacade.getExpireDate(
	                                SettingsActivity.this, networkJobManager));
	
	                licensePackagePreference.setSummary(isValidlic + " " + expireDate);
	                Logger.info(TAG, "CESSP expiredate is " + expireDate);
            }
                
        }
    }

    /**
     * The transfer item stays only when the user is logged in and the licence is transferable.
     */
    private void refreshTransferLicenseUi() {
        Logger.debug(
                TAG,
                "refreshUI4TransferLicense, isTranserable: "
                        + networkJobManager.isTranserable());
        if (!networkJobManager.isLogin() || !networkJobManager.isTranserable()) {
            Logger.info(TAG, "license update, remove licenseTransferPreference");
            if (licenseTransferPreference != null) {
                accountCategory.removePreference(licenseTransferPreference);
            }
        } else {
            Logger.info(TAG, "license update, add licenseTransferPreference");
            accountCategory.addPreference(licenseTransferPreference);
        }
    }

    /**
     * Sets the static flag first, so that refreshCollectLogUi run after this shows the stop title.
     * It puts LogCollector into collect mode and broadcasts the collect task to this package only.
     */
    private void startLogCollection() {
        isCollectingLog = true;
        LogCollector.setCollectMode(true);
        Intent intent = new Intent("com.pelsavio.tmmssuite.supporttool.TMMS_LOG_COLLECT_TASK");
        intent.putExtra(LogTaskExtras.KEY_CATEGORY, "General");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Clears the flag and broadcasts the stop task. The LogCollector collect mode is not changed
     * here.
     */
    private void stopLogCollection() {
        isCollectingLog = false;
        Intent intent = new Intent("com.pelsavio.tmmssuite.supporttool.STOP_LOG_COLLECT_TASK");
        intent.putExtra(LogTaskExtras.KEY_CATEGORY, "General");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Asks ActivityManager for the single top running task. It returns true when that task's top
     * activity belongs to this package and its class name contains "SettingsActivity". This is a
     * substring test, so a name such as NotificationSettingsActivity also matches.
     */
    public boolean isSettingsOnTop() {
        boolean result = false;
        final int MAX_TOP_ACTIVITIES = 1;
        String packageName = "";
        String classname = "";
        ActivityManager am = (ActivityManager) SettingsActivity.this
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am
                .getRunningTasks(MAX_TOP_ACTIVITIES);
        if (!taskInfo.isEmpty()) {
            ComponentName currentActivity = taskInfo.get(0).topActivity;
            packageName = currentActivity.getPackageName();
            classname = currentActivity.getClassName();
            if ((packageName.equals(this.getPackageName()))
                    && classname.contains("SettingsActivity")) {
                result = true;
            }
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Both the request code and result code 100 must match. Any other result from the password
        // check leaves the user signed in.
        if (100 == resultCode && requestCode == passwordCheckRequestCode) {
            SignOutHelper.signOut(getApplicationContext(), true);
        }
    }

    /**
     * Order matters here. AppPrefs.init must come before initPreferences, which reads AppPrefs.
     * initPreferences must come before setPreferenceListeners, which relies on the items it
     * removed and on chatSupportHidden.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewUtil.prepareWindow(this);
        ViewUtil.setStatusBar(this, false, 0);
        getListView().setBackgroundColor(Color.TRANSPARENT);
        getListView().setCacheColorHint(Color.TRANSPARENT);
        getListView().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_common_bg));
        // Items can be looked up only after this call loads the preference XML.
        addPreferencesFromResource(R.xml.settings_preferences);
        getSupportActionBar().setTitle(R.string.menu_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        AppPrefs.init(this);
        initPreferences();
        setPreferenceListeners();
        // Hands messageHandler to the log callback receiver. onDestroy clears it again with null.
        LogCollectionCallbackReceiver.setCallbackHandler(messageHandler);
        registerLoginReceiver();
    }

    /**
     * Builds the screen's numbered dialogs. 1016 is the no-network notice, 1010 is the sending-log
     * progress dialog, 1011 shows an upload token passed in args, and 1012 asks whether to upload
     * the collected log. Other ids return null.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {

        final Dialog2.AlertDialogBuilder dialogBuilder;
        switch (id) {
        case 1016:
            dialogBuilder = new Dialog2.AlertDialogBuilder(this)
                    .setTitle(R.string.unable_contact_tm)
                    .setMessage(R.string.unable_connect_internet)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    });
            return dialogBuilder.create();

        // setCancelable(false) means the back key does not close the sending dialog. It closes
        // through its button, or through extractResult when a result arrives.
        case 1010:
            LayoutInflater imgInflate = this.getLayoutInflater();
            View imgDialogView = imgInflate.inflate(R.layout.send_log_dialog,
                    null);

            mProgress = (ProgressBar) imgDialogView
                    .findViewById(R.id.sending_bar);
            mProgress.setIndeterminate(true);
            dialogBuilder = new Dialog2.AlertDialogBuilder(this)
                    .setCancelable(false)
                    .setTitle(getString(R.string.sending_log_title))
                    .setView(imgDialogView)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();

                        }
                    })
                    .setPositiveButton(
                            getString(
                                    R.string.sending_alert_button_message),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                }
                            });
            return dialogBuilder.create();

        // The token comes from args under tokenBundleKey, and the string is empty when args is
        // null.
        case 1011:
            String token = "";
            if (args != null) {
                token = args.getString(tokenBundleKey);
            }

            LayoutInflater tokenLayoutInflater = this.getLayoutInflater();
            View tokenDialogView = tokenLayoutInflater.inflate(
                    R.layout.show_log_token_dialog, null);

            TextView tokenTextView = (TextView) tokenDialogView
                    .findViewById(R.id.send_log_token);
            TextView textToShow = (TextView) tokenDialogView
                    .findViewById(R.id.send_log_token_text);
            tokenTextView
                    .setText(getString(R.string.token_alert_dialog_token_msg)
                            + " " + token);
            textToShow.setText(getString(R.string.token_alert_dialog_message));
            // Build.VERSION.SDK is a string, so it is parsed before the comparison. Below
            // Honeycomb, both text views are set to white.
            if(Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.HONEYCOMB){
            	tokenTextView.setTextColor(getResources().getColor(R.color.white));
            	textToShow.setTextColor(getResources().getColor(R.color.white));
            }
            dialogBuilder = new Dialog2.AlertDialogBuilder(this)
                    .setTitle(getString(R.string.token_alert_dialog_title))
                    .setView(tokenDialogView)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            return dialogBuilder.create();

        case 1012:
            dialogBuilder = new Dialog2.AlertDialogBuilder(this)
                    .setTitle(
                            getString(R.string.send_debug_log_alert_dialog_title))
                    .setMessage(getString(R.string.send_debug_log_alert_dialog_message))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // The progress dialog is shown before the send broadcast, so
                                // messageHandler has a dialog to close when a result arrives.
                                SettingsActivity.this.showDialog(1010, null);
                                sendFileToCtisTask();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Declining the upload, by the cancel button or the back key, backs up
                            // the cache file, passing 100.
                            new LogCollector(SettingsActivity.this)
                                    .backupCacheFile(100);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();
                            new LogCollector(SettingsActivity.this)
                                    .backupCacheFile(100);
                        }
                    });
            return dialogBuilder.create();

        default:
            break;
        }
        return null;
    }

    /**
     * Undoes both registrations made in onCreate. Clearing the callback handler means log results
     * no longer reach this activity's handler.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterLoginReceiver();

        LogCollectionCallbackReceiver.setCallbackHandler(null);
    }

    /**
     * The action-bar home button closes this screen, and any other item is reported as not
     * handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;
        }
        return false;
    }

    /**
     * Handles only request 101. Each denied permission is recorded with AppPrefs.trackPermission.
     * Collection starts only when every returned permission was granted. Empty arrays leave
     * granted true.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        if (requestCode == 101) {
            boolean granted = true;
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    AppPrefs.trackPermission(permissions[i]);
                }
            }
            Preference sendLogPreference = findPreference("send_log_preference");
            // This repeats the granted path of the send-log click: the log-level check, starting
            // collection, refreshing the item and showing a toast.
            if (granted) {
                if (3 > Logger.LogLevel.level.ordinal()) {
                    Logger.setLevel(Logger.LogLevel.level);
                }
                startLogCollection();
                refreshCollectLogUi();
                android.widget.Toast toast = android.widget.Toast.makeText(
                        SettingsActivity.this,
                        R.string.start_collect_debug_log_prompt,
                        android.widget.Toast.LENGTH_LONG);
                toast.show();
            } else {
                refreshCollectLogUi();
            }
        }
    }

    /**
     * Refreshes the log and chat items, then runs the account refreshes again with a freshly read
     * licence status. This keeps changes made on other screens, such as login or purchase, in
     * step.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshCollectLogUi();

        refreshChatSupportTitle();

        // These guards set the fields again if they are null, since the refresh methods below
        // dereference both.
        if (networkJobManager == null) {
            networkJobManager = NetworkJobManager.getInstance(this);
        }

        if (accountCategory == null) {
            accountCategory = (PreferenceCategory) findPreference("category_account");
        }
        // mLic must be refreshed before refreshPackageExpireInfo and refreshNextPayment run below.
        mLic = networkJobManager.getLicenseStatus();
        refreshAccountCategoryTitle();
        refreshAccountPreference(); // checkAccount
        refreshAkAccount();
        refreshSignOutUi();
        refreshTransferLicenseUi();
        refreshPackageExpireInfo();
        refreshBuyRenewPreference();
        refreshNextPayment(); // checkSubscription
        refreshMyAccountPreference(); // checkAccount
        // The account click listener is attached again on every resume.
        setAccountClickListener();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Called when leaving this screen.
     */
    @Override
    protected void onStop() {
        super.onStop();
    }
}
