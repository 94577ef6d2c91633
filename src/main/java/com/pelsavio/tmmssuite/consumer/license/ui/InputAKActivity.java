/*
 * Collects a code typed into five four-character grids, checks its shape, and uses
 * NetworkJobManager jobs to look it up, sign the user in if needed, and then extend or transfer a
 * license. The OK click joins and validates the grids. It then either requests the code's info
 * (showing progress dialog 263) or shows dialog 275 when nobody is signed in. Every job reply
 * comes back as a broadcast to resultReceiver, which branches on login state, whether the code is
 * used, and its linked account, and opens sign-in, switch-account, transfer or main screens.
 * Fields filled from the info reply (activateCodeAccount, activateCodeType, isOverSeat), along
 * with ssoFlow and credentialId, are read by later broadcasts and dialogs, so the info reply must
 * arrive before those steps. The text watcher and focus listener move focus between grids and
 * spread a pasted twenty-character code across them.
 */
package com.pelsavio.tmmssuite.consumer.license.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.ProviderConfig;
import com.pelsavio.tmmssuite.consumer.login.ui.Login;
import com.pelsavio.tmmssuite.consumer.login.ui.SignInPopupActivity;
import com.pelsavio.tmmssuite.consumer.main.ui.ExtendProtection;
import com.pelsavio.tmmssuite.consumer.main.ui.PremiumFeaturesPurchaseActivity;
import com.pelsavio.tmmssuite.consumer.main.ui.SsoLoginActivity;
import com.pelsavio.tmmssuite.consumer.main.ui.SwitchAccountActivity;
import com.pelsavio.tmmssuite.consumer.main.ui.TmmsSuiteComMainEntry;
import com.pelsavio.tmmssuite.consumer.main.ui.TransferLicense;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.ikb.IkbUrlBuilder;
import com.pelsavio.tmmssuite.ikb.SupportDetailLink;
import com.pelsavio.tmmssuite.service.JobResult;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.sso.SsoTokenStore;
import com.pelsavio.tmmssuite.tracker.CampaignTracker;
import com.pelsavio.tmmssuite.tracker.LicenseStatus;
import com.pelsavio.tmmssuite.tracker.RemoteConfigManager;
import com.pelsavio.tmmssuite.tracker.TrackedActivity;
import com.pelsavio.tmmssuite.util.LegalUrls;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.uicomponent.Dialog2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the text watcher, focus listener and editor-action listener for all five grids;
 * onCreate attaches it to each grid.
 */
public class InputAKActivity extends TrackedActivity implements TextWatcher, View.OnFocusChangeListener,
        TextView.OnEditorActionListener {
    private static final String TAG = LogTagUtil.getTag(InputAKActivity.class);

    // AK handed to the transfer page when the seats are used up
    public static String gkKey = "";
    /**
     * A one-shot switch: when true, finishAndGoToMain skips the license-updated flag, the toast
     * and the main-screen launch, then resets it to false. Because it is public and static, it can
     * be set from outside before this screen finishes.
     */
    public static boolean suppressSubscriptionToast = false;

    Dialog currentDialog;
    /**
     * Copied from each info reply. In startExtendLicense it decides between extending directly and
     * showing an over-seat dialog, and it is passed on to the switch-account and login screens.
     */
    private boolean isOverSeat;

    /**
     * Request code for SignInPopupActivity. onActivityResult compares against the literal 2001, so
     * that literal and this value must change together.
     */
    private final int requestCode = 2001;

    /**
     * Read from the "from_page" extra in onCreate and again in onResume. In the info reply
     * handler, values 110 and 111 take the signed-in branch just as CESSP2 does. Value 111 also
     * makes onResume refill the grids.
     */
    int fromPage = -1;

    // sso flow: 1 switch account, 2 sign in pop up, 3 sso login
    int ssoFlow = -1;
    /**
     * Holds the normalized code, uppercase and in the form XXXX-XXXX-XXXX-XXXX-XXXX. It is set
     * only after isValidAk passes on the OK click, and every later request and intent uses it.
     */
    String inputAk = "";
    private String defaultEmail = "user@mail.example";
    private Button okButton = null;
    private TextView errorMsgView = null;
    /**
     * Holds the five grids in order 01 to 05. The paste handling in afterTextChanged and the
     * refill in onResume both rely on index i holding characters i*4 through i*4+3 of the code.
     */
    private ArrayList<EditText> akGridInputs = null;
    private NetworkJobManager networkJobs = null;
    /**
     * Set true by onActivityResult before it finishes or extends, and cleared again on the next
     * onResume.
     */
    private boolean pendingLicenseResult = false;

    /**
     * Help link shown under the error text. The extend-error handler hides it first and shows it
     * again only for the geo and version error codes; the info-error handler shows it for one
     * code.
     */
    private SupportDetailLink supportLink;

    /**
     * Hides the soft keyboard for v's window, then tries to move focus to the OK button.
     */
    private void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        // If the button takes focus, the grid loses it and onFocusChange sets focusedGridId to 0,
        // so later setText calls on grids are ignored by afterTextChanged.
        okButton.requestFocus();
    }

    // Moves focus away from the first grid after a delay
    private Handler delayedHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages with what 100 come only from afterTextChanged when grid01 reaches four
            // characters. They are posted 1500 ms late, and any later edit of grid01 to three,
            // four or five characters removes the pending message first.
            if (msg.what == 100) {
                String data = (String) msg.obj;
                // Passes the four characters captured when the message was posted. pasteIntoGrid
                // does nothing if grid01 has lost focus in the meantime.
                pasteIntoGrid(findViewById(R.id.btn_enter_ak_grid01), data);
            }
        }
    };

    /**
     * Does nothing unless v still has focus. For grid01 it moves focus to grid02 first, then
     * replaces grid01's text with strData when the text is longer than four characters. Example:
     * typing ABCDE in grid01 leads here with "ABCD", focus goes to grid02, and grid01 becomes
     * ABCD. The resulting text event reads grid02, which is empty, so nothing more happens. Other
     * grids go to moveFocusToNextGrid.
     */
    private void pasteIntoGrid(View v, String strData) {
        if (!v.isFocused()) {
            return;
        }
        int id = v.getId();
        if (id == R.id.btn_enter_ak_grid01) {
            findViewById(R.id.btn_enter_ak_grid02).requestFocus();
            if (((EditText) v).getText().length() > 4 && strData.length() == 4) {
                ((EditText) v).setText(strData);
            }
        } else {
            moveFocusToNextGrid(v);
        }
    }

    /**
     * Accepts exactly 24 characters: five groups of four word characters joined by hyphens (5 × 4
     * + 4 = 24). \w also accepts digits and underscore. Example: ABCD-EFGH-IJKL-MNOP-QRST passes.
     * A grid holding five characters makes the joined string 25 characters long, so the length
     * check rejects it before the regex runs.
     */
    private boolean isValidAk(String ak) {
        if (ak == null || ak.length() != 24) {
            return false;
        }

        if (ak.matches("\\b\\w{4}-\\w{4}-\\w{4}-\\w{4}-\\w{4}\\b")) {
            return true;
        }

        return false;
    }

    /**
     * Moves focus along the chain 01, 02, 03, 04, 05, and grid05 hides the keyboard instead. It
     * acts only when v still has focus, so a stale call for a grid the user already left does
     * nothing.
     */
    private void moveFocusToNextGrid(View v) {
        if (!v.isFocused()) {
            return;
        }
        int id = v.getId();
        if (id == R.id.btn_enter_ak_grid01) {
            findViewById(R.id.btn_enter_ak_grid02).requestFocus();

            EditText akGrid01 = (EditText) v;
            Editable data = akGrid01.getText();
            // Runs after focus has moved to grid02, so the text event caused by this trim reads
            // grid02 rather than re-triggering on grid01. Example: ABCDE becomes ABCD.
            if (data.length() > 4) {
                akGrid01.setText(data.subSequence(0, 4));
            }

        } else if (id == R.id.btn_enter_ak_grid02) {
            findViewById(R.id.btn_enter_ak_grid03).requestFocus();
        } else if (id == R.id.btn_enter_ak_grid03) {
            findViewById(R.id.btn_enter_ak_grid04).requestFocus();
        } else if (id == R.id.btn_enter_ak_grid04) {
            findViewById(R.id.btn_enter_ak_grid05).requestFocus();
        } else if (id == R.id.btn_enter_ak_grid05) {
            hideKeyboard(findViewById(R.id.btn_enter_ak_grid05));
        }

    }

    private void finishAndGoToMain() {
        // Unless suppressed, this flags the license as updated, shows the toast and opens the main
        // entry screen. In every case the flag is reset and the activity finishes.
        if (!suppressSubscriptionToast) {
            AppPrefs.setLicenseUpdated(true);
            Toast.makeText(getApplicationContext(), getString(R.string.subscription_updated),
                    Toast.LENGTH_LONG).show();

            Intent i = new Intent(InputAKActivity.this, TmmsSuiteComMainEntry.class);
            startActivity(i);
        }

        suppressSubscriptionToast = false;

        finish();
    }

    /**
     * Part of the three-way token check shared with startSignInWithCredential and
     * startSwitchAccountCheck. With network and a non-empty client token, it sets ssoFlow to 3 and
     * queries credentials; the reply arrives as QueryCredentialFromInputAK.succ, and ssoFlow tells
     * resultReceiver how to handle it. With an empty token it goes straight to Login.
     */
    private void goToSignIn() {

        if (!ViewUtil.isNetworkAvailable(this)) {
            dismissProgress();
            // Dialog 1016 is the "unable to contact" alert built in onCreateDialog. The progress
            // dialog is dismissed first so the two never show together.
            showDialog(1016);
            return;
        }

        String token = SsoTokenStore.getClientToken(getApplicationContext());
        if (!token.equals("")) {
            ssoFlow = 3;
            networkJobs.startQueryCredentialWithClientToken(token,
                    "com.pelsavio.tmmssuite.QueryCredentialFromInputAK.succ");
        } else {
            dismissProgress();
            goToLogin();
        }
    }

    private void goToLogin() {
        Intent intent = new Intent(InputAKActivity.this, Login.class);
        intent.putExtra("from_page", 103);
        intent.putExtra("input_ak", inputAk);
        startActivity(intent);
    }

    private void goToSsoLogin() {
        Intent intent = new Intent(InputAKActivity.this, SsoLoginActivity.class);
        intent.putExtra("from_page", 103);
        intent.putExtra("input_ak", inputAk);
        startActivity(intent);
    }

    /**
     * dismissDialog throws when dialog 263 was never shown. Swallowing that lets every reply path
     * call this method without tracking whether progress was shown.
     */
    private void dismissProgress() {
        try {
            dismissDialog(263);
        } catch (Exception e) {
            // the dialog may not have been shown
        }
    }

    /**
     * Same pattern with ssoFlow 2. If no token is stored, it opens SignInPopupActivity for a
     * result instead.
     */
    private void startSignInWithCredential() {
        if (!ViewUtil.isNetworkAvailable(this)) {
            dismissProgress();
            showDialog(1016);
            return;
        }

        String token = SsoTokenStore.getClientToken(getApplicationContext());
        if (!token.equals("")) {
            ssoFlow = 2;
            networkJobs.startQueryCredentialWithClientToken(token,
                    "com.pelsavio.tmmssuite.QueryCredentialFromInputAK.succ");
        } else {
            dismissProgress();
            goToSignInPopup();
        }
    }

    /**
     * Same pattern with ssoFlow 1. If no token is stored, it opens the switch-account screen,
     * which also finishes this one.
     */
    private void startSwitchAccountCheck() {

        if (!ViewUtil.isNetworkAvailable(this)) {
            dismissProgress();
            showDialog(1016);
            return;
        }

        String token = SsoTokenStore.getClientToken(getApplicationContext());
        if (!token.equals("")) {
            ssoFlow = 1;
            networkJobs.startQueryCredentialWithClientToken(token,
                    "com.pelsavio.tmmssuite.QueryCredentialFromInputAK.succ");
        } else {
            dismissProgress();
            goToSwitchAccount();
        }
    }

    /**
     * Passes the linked account, code type and over-seat flag from the last info reply, so it must
     * run only after that reply. Unlike the other navigations, it finishes this activity.
     */
    private void goToSwitchAccount() {
        Intent intent = new Intent(InputAKActivity.this, SwitchAccountActivity.class);
        intent.putExtra("linked_account", activateCodeAccount);
        intent.putExtra("ActivateCodeType", activateCodeType);
        intent.putExtra("isOverSeat", isOverSeat);
        intent.putExtra("input_ak", inputAk);
        startActivity(intent);
        finish();
    }

    /**
     * Started for a result with requestCode. onActivityResult acts on result codes 103 and 100.
     */
    private void goToSignInPopup() {
        Intent intent = new Intent(InputAKActivity.this, SignInPopupActivity.class);
        Bundle b = new Bundle();
        b.putBoolean("sign_in", true);
        b.putString("account", activateCodeAccount);
        intent.putExtras(b);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Lists every reply action the receiver handles: info, extend, credential query, access-token
     * error and auth-key replies. The same receiver and filter are registered both locally through
     * ViewUtil and with the system. RECEIVER_NOT_EXPORTED, available from API 33, keeps the system
     * registration from taking broadcasts sent by other apps.
     */
    private void registerResultReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelsavio.tmmssuite.ExtendLicenseByACRequest.succ");
        filter.addAction("com.pelsavio.tmmssuite.ExtendLicenseByACRequest.erro");
        filter.addAction("com.pelsavio.tmmssuite.GetActivateCodeInfoRequest.erro");
        filter.addAction("com.pelsavio.tmmssuite.GetActivateCodeInfoRequest.succ");
        filter.addAction("com.pelsavio.tmmssuite.QueryCredentialFromInputAK.succ");
        filter.addAction("com.pelsavio.tmmssuite.GenerateAccessTokenRequest.erro");
        filter.addAction("com.pelsavio.GetAuthKeyByCredentialRequest.succ");
        filter.addAction("com.pelsavio.GetAuthKeyByCredentialRequest.erro");
        filter.addCategory(getPackageName());
        ViewUtil.registerLocalReceiver(this, resultReceiver, filter);
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(resultReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(resultReceiver, filter);
        }
    }

    /**
     * Undoes both registrations in onDestroy. Any exception is ignored so teardown never crashes.
     */
    private void unregisterResultReceiver() {
        try {
            ViewUtil.unregisterLocalReceiver(this, resultReceiver);
            unregisterReceiver(resultReceiver);
        } catch (Exception e) {

        }
    }

    /**
     * Expects activateCodeType to be set whenever isOverSeat is true; both come from the same info
     * reply. Without over-seat, it starts the extension and the reply comes back as
     * ExtendLicenseByACRequest. With over-seat, type "AK" gets the transfer confirmation (273).
     * Any other type gets the seat dialog (272), and the code is stashed in gkKey for the transfer
     * screen.
     */
    public void startExtendLicense() {
        if (!isOverSeat) {
            networkJobs.startExtendLicenseByAK(false, inputAk);
        } else {
            dismissProgress();
            // This starting value is overwritten in both branches below.
            int dialog_id = 272;

            if (activateCodeType.equals("AK")) {
                dialog_id = 273;
            } else {
                dialog_id = 272;
                gkKey = inputAk;
            }
            showDialog(dialog_id);
        }
    }

    /**
     * Account the code is linked to, from the info reply. It is compared with the signed-in
     * account and with credential emails, and shown in dialog 1101.
     */
    private String activateCodeAccount;
    private String activateCodeType;
    /**
     * The one dispatcher for all job replies. Its blocks are separate if statements, so an
     * ExtendLicenseByACRequest.succ intent runs both the license refresh block below and the final
     * block that finishes to the main screen.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            // AK is existed and valid, check if it has been used.
            if (action.equals("com.pelsavio.tmmssuite.GetActivateCodeInfoRequest.succ")) {

                Logger.info(TAG, "get activate code info successfully.");
                // The reply payload is read from the extras. A missing result ends handling with
                // no other action.
                JobResult jr = JobResult.getJobResult(intent.getExtras());
                if (jr == null)
                    return;

                NetworkJobManager.ActivateCodeInfo AcInfo = (NetworkJobManager.ActivateCodeInfo) jr.result;
                Logger.info(TAG,
                        "AcInfo.IsUsed:" + AcInfo.IsUsed + " ,AcInfo.IsOverSeat:"
                                + AcInfo.IsOverSeat + " ,AcInfo.ActivateCodeAccount:"
                                + AcInfo.ActivateCodeAccount + " ,AcInfo.ActivateCodeType:"
                                + AcInfo.ActivateCodeType + " ,AcInfo.ActivateCodeChannel:"
                                + AcInfo.ActivateCodeChannel);

                AcInfo.isChannelCessp();
                boolean isUsed = AcInfo.IsUsed;
                // These fields are overwritten by every info reply, and startExtendLicense,
                // goToSwitchAccount and dialog 1101 read them later.
                isOverSeat = AcInfo.IsOverSeat;
                activateCodeAccount = AcInfo.ActivateCodeAccount;
                activateCodeType = AcInfo.ActivateCodeType;

                Logger.info(TAG,
                        "mFromPage is: " + fromPage + " isLogin: "
                                + networkJobs.isLogin());
                // Signed-in branch, taken for fromPage 110 or 111 or CESSP2 with an active login.
                // An unused code is extended at once. A used code linked to another account goes
                // to the switch-account check. A used code linked to this account, or with no
                // account, goes to startExtendLicense.
                if ((fromPage == 111 || fromPage == 110 || ProviderConfig.isCESSP2())
                        && networkJobs.isLogin()) {
                    if (!isUsed) {
                        Logger.info(TAG, "the input AK is not used");
                        networkJobs.startExtendLicenseByAK(false, inputAk);
                    } else {
                        Logger.info(TAG, "the input AK has been used");

                        if (!TextUtils.isEmpty(activateCodeAccount)) {
                            if (!activateCodeAccount.equals(networkJobs.getAccount())) {
                                Logger.info(TAG, "is not same account");
                                startSwitchAccountCheck();
                            }
                            else {
                                Logger.info(TAG, "same account");
                                startExtendLicense();
                            }

                        } else {
                            Logger.info(TAG, "the input AK has been used, but the account is empty");
                            startExtendLicense();
                        }
                    }

                } else {
                    // Not-signed-in branch. An unused code starts sign-in (ssoFlow 3). A used code
                    // with a linked account starts the credential sign-in (ssoFlow 2). A used code
                    // with no account opens Login directly.
                    if (!isUsed) {
                        Logger.info(TAG, "AK is fresh, go to sign in page.");
                        goToSignIn();
                    } else {
                        if (!TextUtils.isEmpty(activateCodeAccount)) {
                            Logger.info(TAG, "AK is already used. show sign in pop up");
                            startSignInWithCredential();
                        } else {
                            // Progress is dropped here because this path starts no further job.
                            dismissProgress();
                            Logger.warn(TAG,
                                    "AK is already used but the account is empty. show login");
                            Intent intent2 = new Intent(InputAKActivity.this, Login.class);
                            intent2.putExtra("from_page", 103);
                            intent2.putExtra("isOverSeat", isOverSeat);
                            intent2.putExtra("input_ak", inputAk);
                            startActivity(intent2);
                        }

                    }
                }

            } else if (action.equals("com.pelsavio.tmmssuite.GetActivateCodeInfoRequest.erro")) {
                Logger.error(TAG, "get activate code info error.");
                // Progress is dismissed before the payload check, so even an empty reply clears
                // the spinner.
                dismissProgress();

                JobResult jr = JobResult.getJobResult(intent.getExtras());
                if (jr == null)
                    return;

                // The error payload is expected to be an Integer. Codes not listed below leave the
                // error text unchanged.
                int err_code = (Integer) jr.result;
                Logger.error(TAG, "receive error code: " + err_code);
                if (err_code == 95000613) {
                    // AK has been used
                    errorMsgView.setVisibility(View.VISIBLE);
                    errorMsgView.setText(R.string.enter_ak_err_msg_used);
                } else if (err_code == 95000620) {
                    // AC expired
                    errorMsgView.setVisibility(View.VISIBLE);
                    errorMsgView.setText(R.string.ac_expired_code);
                } else if (err_code == 91000039) {
                    errorMsgView.setVisibility(View.VISIBLE);
                    errorMsgView.setText(R.string.enter_ak_err_msg_something_wrong);

                } else if (err_code == 91000038) {
                    errorMsgView.setVisibility(View.VISIBLE);
                    errorMsgView.setText(R.string.enter_ak_err_msg_provide_another);

                } else if (err_code == 95000610
                        || err_code == 95000615
                        || err_code == 95000616
                        || err_code == 98000004
                        || err_code == 95000624
                        || err_code == 95000612
                        || err_code == 95000614
                ) {
                    errorMsgView.setVisibility(View.VISIBLE);
                    // All seven codes in this group share the incorrect-code message.
                    errorMsgView.setText(R.string.enter_ak_err_msg_incorrect_code);

                } else if (err_code == 95000630) {
                    // Only this code shows the help link in this handler. The URL is built with
                    // the "Full" category and the error code itself.
                    String url = IkbUrlBuilder.buildIkbUrl(context, "Full", "" + err_code);
                    supportLink.setLinkText(R.string.need_help, url);
                    supportLink.setHide(false);// show the ikb page link
                    errorMsgView.setVisibility(View.VISIBLE);
                    errorMsgView.setText(R.string.could_not_use_ak);
                }
            }

            if (action.equals("com.pelsavio.tmmssuite.ExtendLicenseByACRequest.succ")) {
                Logger.info(TAG, "Check AK successfully.");
                dismissProgress();
                // Refreshes the license after a successful extension. The finish to the main
                // screen happens in the last block of onReceive.
                networkJobs.startGetLicense(true);
                // Pending purchase status is flushed only when the purchase came from the OS store
                // path.
                if (LicenseStatus.purchaseSource == LicenseStatus.PurchaseSource.FROM_OS) {
                    LicenseStatus.flushPending(InputAKActivity.this);
                }
            } else if (action.equals("com.pelsavio.tmmssuite.ExtendLicenseByACRequest.erro")) {
                Logger.info(TAG, "Check AK error.");
                dismissProgress();
                JobResult jr = JobResult.getJobResult(intent.getExtras());
                if (jr == null)
                    return;

                int err_code = (Integer) jr.result;
                Logger.info(TAG, "errCode = " + err_code);
                // Hidden first so a link from an earlier error does not stay next to a new
                // message. Only the two ikb codes below show it again.
                supportLink.setHide(true);
                if (err_code == 95000613) {
                    errorMsgView.setVisibility(View.VISIBLE);
                    errorMsgView.setText(R.string.enter_ak_err_msg_used);
                } else {
                    if (err_code == 91000039) {
                        errorMsgView.setVisibility(View.VISIBLE);
                        errorMsgView.setText(R.string.enter_ak_err_msg_something_wrong);
                    } else if (err_code == 95000625) {
                        errorMsgView.setVisibility(View.VISIBLE);
                        errorMsgView.setText(R.string.enter_ak_err_msg_geoip_fencing);
                        String ikbCode = "ACERROR1";
                        String url = IkbUrlBuilder.buildIkbUrl(context, "ACError", ikbCode);
                        supportLink.setSupportURL(url);
                        supportLink.setHide(false);// show ikb page link
                    } else if (err_code == 95000623) {
                        errorMsgView.setVisibility(View.VISIBLE);
                        errorMsgView.setText(R.string.enter_ak_err_msg_invalid_version);
                        String ikbCode = "ACERROR2";
                        String url = IkbUrlBuilder.buildIkbUrl(context, "ACError", ikbCode);
                        supportLink.setSupportURL(url);
                        supportLink.setHide(false);// show ikb page link
                    } else if (err_code == 91000038) {
                        errorMsgView.setVisibility(View.VISIBLE);
                        errorMsgView.setText(R.string.enter_ak_err_msg_provide_another);
                    } else if (err_code == 95000610
                            || err_code == 95000614
                            || err_code == 95000615
                            || err_code == 95000616
                            || err_code == 98000004
                            || err_code == 95000624
                            || err_code == 95000612) {
                        errorMsgView.setVisibility(View.VISIBLE);
                        errorMsgView.setText(R.string.enter_ak_err_msg_wrong);
                    } else {
                        errorMsgView.setVisibility(View.VISIBLE);
                        errorMsgView.setText(R.string.server_unavailable);
                    }
                }
            }

            if (action.equals("com.pelsavio.tmmssuite.QueryCredentialFromInputAK.succ")) {
                JobResult jr = JobResult.getJobResult(intent.getExtras());
                if (jr == null)
                    return;

                // The payload is the credential list as a JSON array string.
                String response = (String) jr.result;

                Logger.info(TAG, "SSOList received");

                // Flow 3 only needs a non-empty list. It stores the list and opens SSO login. An
                // empty array such as "[]" or unparseable text falls through to plain Login.
                if (ssoFlow == 3) {
                    try {
                        JSONArray array = new JSONArray(response);
                        if (array.length() > 0) {
                            AppPrefs.setCredentialList(response);
                            dismissProgress();
                            goToSsoLogin();
                            return;
                        }
                    } catch (JSONException e) {
                        Log.d(TAG, "server returned wrong json format");
                    }

                    dismissProgress();
                    goToLogin();

                } else {
                    // Flows 1 and 2 look for the entry whose account_info email equals
                    // activateCodeAccount and whose credential_id is non-empty. The first match
                    // wins.
                    try {

                        JSONArray array = new JSONArray(response);

                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);

                            // A missing key throws JSONException, which skips the remaining
                            // entries and the fallback navigation below and only prints the stack
                            // trace.
                            JSONObject info = obj.getJSONObject("account_info");

                            String email = info.getString("email");
                            String id = obj.getString("credential_id");

                            // look for the credential of the account the AK is linked to
                            if (email != null && !email.isEmpty()
                                    && email.equals(activateCodeAccount) && id != null
                                    && !id.isEmpty()) {

                                // Stored for dialog 1101's confirm button and for the direct
                                // sign-in below.
                                credentialId = id;

                                // Flow 1 asks the user to confirm the switch through dialog 1101.
                                // Flow 2 sets the credential and logs in right away, and the
                                // result comes back as GetAuthKeyByCredentialRequest broadcasts.
                                if (ssoFlow == 1) {
                                    dismissProgress();
                                    showDialog(1101);
                                } else if (ssoFlow == 2) {
                                    networkJobs.startSetCredentialByApplicationID(false,
                                            credentialId);
                                    networkJobs.startLoginByCrendential(false, credentialId,
                                            false);
                                }
                                return;
                            }
                        }

                        // No matching credential: fall back to the same screens used when no token
                        // is stored.
                        dismissProgress();
                        if (ssoFlow == 1) {
                            goToSwitchAccount();
                        } else if (ssoFlow == 2) {
                            goToSignInPopup();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (action.equals("com.pelsavio.tmmssuite.GenerateAccessTokenRequest.erro")) {
                dismissProgress();
                // An access-token failure leads to plain Login only for flow 3. Other flows just
                // lose the spinner.
                if (ssoFlow == 3) {
                    goToLogin();
                }
            } else if (action.equals("com.pelsavio.GetAuthKeyByCredentialRequest.succ")) {
                JobResult jr = JobResult.getJobResult(intent.getExtras());
                // Unlike the other handlers, this one dismisses progress even when the payload is
                // missing.
                if (jr == null) {
                    dismissProgress();
                    return;
                }
                NetworkJobManager.LicenseInformation licInfo = (NetworkJobManager.LicenseInformation) jr.result;
                Logger.info(TAG, "login sucess:status:" + licInfo.licenseStatus + " ,expireDate:"
                        + licInfo.expireDate + " ,bizType:" + licInfo.bizType + " ,autoRenew:"
                        + licInfo.autoRenew);

                networkJobs.getAccountID();
                networkJobs.startSyncPasword(true);
                CampaignTracker.reportCampaign(InputAKActivity.this);
                AppPrefs.init(getApplicationContext());
                AppPrefs.setHaveAllPermission(true);
                // Records the code's linked account as the current account, since this login used
                // that account's credential.
                AppPrefs.setAccount(activateCodeAccount);

                Logger.info(TAG, "go to transfer license flow");
                boolean isFullLic = networkJobs.isFullLicense();
                // A non-full license continues with startExtendLicense, which either extends or
                // shows an over-seat dialog. A full license skips extension and goes straight to
                // the main screen.
                if (!isFullLic) {
                    Logger.info(TAG, "this account is not full license");
                    startExtendLicense();
                    return;
                } else {
                    Logger.info(TAG, "this account is full license, go to main UI directly");
                    dismissProgress();
                }
                finishAndGoToMain();
            } else if (action.equals("com.pelsavio.GetAuthKeyByCredentialRequest.erro")) {
                Logger.error(TAG, "receive ServiceConfig.JOB_GENERNATE_ACCESS_TOKEN_REQUEST_ERRO_INTENT");
                dismissProgress();
                JobResult jr = JobResult.getJobResult(intent.getExtras());
                if (jr == null)
                    return;

                // Error 1001 shows the network alert. 95000505 returns with no message. Any other
                // code only ends the spinner, which was already dismissed above.
                int err = (int) (Integer) jr.result;
                Logger.error(TAG, "err:" + err);
                if (err == 1001) {
                    showDialog(1016);
                } else if (err == 95000505) {
                    // nothing to do
                    return;
                }
            }

            // Second handler for extension success. It runs after the refresh block above and
            // finishes to the main screen.
            if (action.equals("com.pelsavio.tmmssuite.ExtendLicenseByACRequest.succ")) {
                finishAndGoToMain();
            }

        }
    };
    /**
     * Filled by a matching credential entry. Dialog 1101 and flow 2 read it afterward.
     */
    private String credentialId;

    // After selecting the ok button, check the AK format.
    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState, true);
        setContentView(R.layout.input_ak);
        getSupportActionBar().setTitle(R.string.enter_ak_page_title);

        // onResume reads this extra again, so both see the same value for the same intent.
        fromPage = getIntent().getIntExtra("from_page", -1);
        Logger.info(TAG, "input ak, on create, mFromPage is " + fromPage);
        networkJobs = NetworkJobManager.getInstance(this);
        okButton = (Button) findViewById(R.id.btn_enter_ak_ok);
        errorMsgView = (TextView) findViewById(R.id.ak_error_msg);
        // Added in grid order 01 to 05. The paste loop and the onResume refill index this list by
        // position.
        akGridInputs = new ArrayList<EditText>();
        akGridInputs.add((EditText) findViewById(R.id.btn_enter_ak_grid01));
        akGridInputs.add((EditText) findViewById(R.id.btn_enter_ak_grid02));
        akGridInputs.add((EditText) findViewById(R.id.btn_enter_ak_grid03));
        akGridInputs.add((EditText) findViewById(R.id.btn_enter_ak_grid04));
        akGridInputs.add((EditText) findViewById(R.id.btn_enter_ak_grid05));
        supportLink = (SupportDetailLink) findViewById(R.id.ikb_ac_support_link);

        TextView eulaTextView = (TextView) findViewById(R.id.enter_ak_eula_link);
        // The EULA URL is formatted into an HTML string. LinkMovementMethod makes the anchor in
        // the rendered text tappable.
        String eula = getString(R.string.enter_ak_agreement_lint, LegalUrls.getEulaUrl(this));
        eulaTextView.setText(Html.fromHtml(eula));
        eulaTextView.setMovementMethod(LinkMovementMethod.getInstance());
        errorMsgView.setVisibility(View.GONE);
        TextView enterAKDesc = (TextView) findViewById(R.id.tv_enter_ak_desc);
        TextView enterAKTitle = (TextView) findViewById(R.id.tv_enter_ak_title);

        // The first matching condition picks the description, so feature-E-disabled takes
        // precedence over CESSP2 and BBY. Otherwise the layout's default text stays.
        if (ProviderConfig.isFeatureEDisabled()) {
            enterAKDesc.setText(R.string.enter_ak_desc);
            enterAKTitle.setText(R.string.enter_ak_desc_title);
        } else if (ProviderConfig.isCESSP2()) {
            enterAKDesc.setText(R.string.enter_ak_desc4cessp);
        } else if (networkJobs.isBBY()) {
            enterAKDesc.setText(R.string.enter_ak_desc4bby);
        }

        // All grids share this activity as listener. This is why onFocusChange and
        // afterTextChanged must work out which grid is meant from focusedGridId.
        for (int i = 0; i < akGridInputs.size(); i++) {
            EditText grid = akGridInputs.get(i);
            grid.setOnFocusChangeListener(this);
            grid.addTextChangedListener(this);
            grid.setOnEditorActionListener(this);
        }

        if (ProviderConfig.isCESSP2()) {
            TextView tvHowToGetAK = (TextView) findViewById(R.id.tv_enter_ak_how_to_get);
            tvHowToGetAK.setVisibility(View.VISIBLE);
            tvHowToGetAK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent startHowToGetAKActivity = new Intent(InputAKActivity.this,
                            HowToGetAKActivity.class);
                    startActivity(startHowToGetAKActivity);
                }
            });
            // Replaces the EULA text on the same view. The link movement method set earlier still
            // applies.
            if(ProviderConfig.isEnabledAndCessp()) {
                String cessp_eula = getString(R.string.enter_ak_agreement_lint4cessp, LegalUrls.getEulaUrl(this));
                TextView tvLegal = (TextView) findViewById(R.id.enter_ak_eula_link);
                tvLegal.setText(Html.fromHtml(cessp_eula));
            }
        }

        // Registered before the OK button can start any job, so no reply is missed. onDestroy
        // unregisters it.
        registerResultReceiver();

        okButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("DefaultLocale")
            @Override
            public void onClick(View v) {
                // Joins the grids with hyphens after removing spaces. Example: abcd, efgh, ijkl,
                // mnop, qrst becomes ABCD-EFGH-IJKL-MNOP-QRST after uppercasing. Any grid shorter
                // than four characters shows the empty-field message and stops the click.
                String inputAK = "";
                String tmp;
                for (int i = 0; i < akGridInputs.size(); i++) {
                    tmp = akGridInputs.get(i).getText().toString();
                    tmp = tmp.replace(" ", "");
                    if (tmp == null || tmp.length() < 4) {

                        errorMsgView.setVisibility(View.VISIBLE);
                        errorMsgView.setText(R.string.enter_ak_err_msg_empty);
                        return;
                    }
                    if (i != 0) {
                        inputAK = inputAK + "-" + tmp;
                    } else {
                        inputAK = inputAK + tmp;
                    }
                }

                // Uppercased before validation, so the stored and sent code is always uppercase.
                inputAK = inputAK.toUpperCase();
                if (!isValidAk(inputAK)) {

                    errorMsgView.setVisibility(View.VISIBLE);
                    errorMsgView.setText(R.string.enter_ak_err_msg_wrong);
                    return;
                }

                inputAk = inputAK;
                // save the input AK for when the login page returns here
                AppPrefs.setInputAk(inputAk);
                Logger.info(TAG, "input AK is set");

                // The network is checked before any job starts. With no active or connecting
                // network, only dialog 1016 is shown.
                ConnectivityManager cm = (ConnectivityManager) getApplicationContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
                    showDialog(1016);
                    return;
                }
                // A real or fake login allows the info request, with progress dialog 263 until a
                // reply arrives. Otherwise dialog 275 is shown, and its OK starts a fake sign-in
                // and closes this screen.
                if (networkJobs.isLogin() || networkJobs.isLoginWithFakeAccount()) {
                    networkJobs.startGetActivateCodeInfo(false, inputAk);
                    showDialog(263);
                } else {
                    showDialog(275);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes fromPage from the current intent. This screen refills itself only when it was
        // opened from page 111.
        fromPage = getIntent().getIntExtra("from_page", -1);
        Logger.info(TAG, "onResume: mFromPage is: " + fromPage);
        // fill the grids with the AK saved before leaving this page
        if (fromPage == 111) {
            // The code saved on the OK click is split on hyphens. Part i goes into grid i, so a
            // saved XXXX-XXXX-XXXX-XXXX-XXXX fills all five grids in order.
            String savedAk = AppPrefs.getInputAk();
            if (!savedAk.equals("")) {
                String[] parts = savedAk.split("-");
                int i = 0;
                for (String part : parts) {
                    akGridInputs.get(i).setText(part);
                    i++;
                }
                // Focus ends on the last grid, so the user can confirm without moving through the
                // grids again.
                akGridInputs.get(akGridInputs.size() - 1).requestFocus();
            }
        }
        if (pendingLicenseResult) {
            pendingLicenseResult = false;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterResultReceiver();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Toolbar up goes to the main entry screen when CESSP2 is active, this is the task root,
        // and the screen was not opened from premium features. Otherwise it navigates up normally.
        if (item.getItemId() == android.R.id.home) {
            if (ProviderConfig.isCESSP2() && isTaskRoot()
                    && !getIntent().getBooleanExtra("intent_extra_from_premium_features", false)) {
                Intent intent = new Intent(this, TmmsSuiteComMainEntry.class);
                startActivity(intent);
                finish();
            } else {
                ViewUtil.navigateUp(this);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back follows the same rule as toolbar up, except that the premium-features extra is not
        // checked.
        if (ProviderConfig.isCESSP2() && isTaskRoot()) {
            Intent intent = new Intent(this, TmmsSuiteComMainEntry.class);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {

        // Next moves along the grid chain and Done hides the keyboard. Returning true consumes
        // every action, so the IME's own focus handling does not run.
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            moveFocusToNextGrid(view);
        } else if (actionId == EditorInfo.IME_ACTION_DONE) {
            hideKeyboard(view);
        }

        return true;
    }

    private int focusedGridId = 0;

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Tracks only the five grids. A grid losing focus, or any other view gaining it, resets
        // focusedGridId to 0, and afterTextChanged then ignores text events.
        int id = v.getId();
        // only the AK grids are tracked
        if (hasFocus && (id == R.id.btn_enter_ak_grid01 || id == R.id.btn_enter_ak_grid02
                || id == R.id.btn_enter_ak_grid03 || id == R.id.btn_enter_ak_grid04
                || id == R.id.btn_enter_ak_grid05)) {
            focusedGridId = id;
        } else {
            focusedGridId = 0;
        }
    }

    @Override
    public void afterTextChanged(Editable data) {
        // Reads the currently focused grid rather than the changed Editable. Text set on a grid
        // that does not have focus is therefore judged by the focused grid's contents.
        if (focusedGridId == 0) {
            return;
        }

        Editable s = ((EditText) findViewById(focusedGridId)).getText();
        if (s == null) {
            return;
        }

        String sourceData = s.toString();
        if (sourceData == null) {
            return;
        }

        // Only letters and digits are counted, so hyphens and spaces in pasted text do not affect
        // the length tests below.
        sourceData = sourceData.replaceAll("[^0-9a-zA-Z]", "");
        int len = sourceData.length();
        // A whole pasted code, for example ABCD-EFGH-IJKL-MNOP-QRST stripped to 20 characters, is
        // spread so that grid i gets characters i*4 through i*4+3. The keyboard is hidden first so
        // the grid updates that follow are not handled again here.
        if (len == 20) {
            // a whole AK was pasted, spread it over the grids
            if (focusedGridId != 0) {
                hideKeyboard(findViewById(focusedGridId));
            }
            for (int i = 0; i < 5; i++) {
                ((EditText) akGridInputs.get(i)).setText(sourceData.subSequence(
                        i * 4, (i + 1)
                                * 4));
            }

        } else if (len == 3) {
            if (focusedGridId == 0) {
                return;
            }
            // Dropping back to three characters in grid01 cancels the pending delayed move, so
            // deleting the fourth character within 1500 ms keeps focus in grid01.
            if (focusedGridId == R.id.btn_enter_ak_grid01) {
                if (delayedHandler.hasMessages(100)) {
                    delayedHandler.removeMessages(100);
                }
            }
        }

        else if (len == 4) {
            if (focusedGridId == 0) {
                return;
            }

            // Grid01 waits 1500 ms before moving on, so a fifth character (len 5) or a deletion
            // (len 3) can still cancel the move. The other grids jump to the next grid
            // immediately.
            if (focusedGridId == R.id.btn_enter_ak_grid01) {
                if (delayedHandler.hasMessages(100)) {
                    delayedHandler.removeMessages(100);
                }
                Message msg = new Message();
                msg.what = 100;
                msg.obj = sourceData;
                delayedHandler.sendMessageDelayed(msg, 1500);
            } else {
                moveFocusToNextGrid(findViewById(focusedGridId));
            }

        } else if (len == 5) {
            if (focusedGridId == 0) {
                return;
            }

            // A fifth character in grid01 cancels the delayed move and at once trims the grid to
            // the first four stripped characters while moving focus on. Five characters in other
            // grids are not handled here.
            if (focusedGridId == R.id.btn_enter_ak_grid01) {

                if (delayedHandler.hasMessages(100)) {
                    delayedHandler.removeMessages(100);
                }
                pasteIntoGrid(findViewById(focusedGridId), sourceData.substring(0, 4));
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 2001 matches requestCode. Result 103 finishes to the main screen. Result 100 continues
        // with startExtendLicense. Other results are ignored.
        if (requestCode == 2001) {
            if (103 == resultCode) {
                pendingLicenseResult = true;
                Logger.info(TAG, "is full license, goToMainUIandShowToast()");
                finishAndGoToMain();
            } else if (100 == resultCode) {
                pendingLicenseResult = true;
                Logger.info(TAG, "goToTransferLicenseFlow()");
                startExtendLicense();
            }
        }

    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;

        switch (id) {

            // Non-cancelable indeterminate progress. Only dismissProgress closes it, so each reply
            // path has to call that.
            case 263: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.wait));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                dialog = progressDialog;
            }

                break;

            // Over-seat dialog. The positive button opens TransferLicense with gkKey, then clears
            // it so a stale code is not reused. The neutral button opens the purchase screen
            // during a free trial and ExtendProtection otherwise, and does nothing under CESSP2.
            case 272: {

                Dialog2.AlertDialogBuilder dialogBuilder = new Dialog2.AlertDialogBuilder(this);
                dialogBuilder.setTitle(R.string.over_seat_title);
                dialogBuilder.setMessage(getResources().getString(
                        ProviderConfig.isCESSP2() ? R.string.over_seat_content4cessp : R.string.over_seat_content));

                dialogBuilder.setPositiveButton(R.string.over_seat_left,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent transferIntent = new Intent();
                                Logger.info(TAG, "GKWhenOverSeat is " + (TextUtils.isEmpty(gkKey) ? "empty" : "set"));
                                transferIntent.putExtra("GK_KEY", gkKey);
                                gkKey = "";
                                transferIntent.setClass(InputAKActivity.this, TransferLicense.class);
                                startActivity(transferIntent);

                            }
                        });

                dialogBuilder.setNeutralButton(ProviderConfig.isCESSP2() ? R.string.over_seat_right_cessp : R.string.over_seat_right,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (ProviderConfig.isCESSP2()) {
                                    // DO nothing
                                } else {
                                    Class<?> clz = ExtendProtection.class;
                                    if (RemoteConfigManager.isInFreeTrial(InputAKActivity.this)) {
                                        clz = PremiumFeaturesPurchaseActivity.class;
                                    }
                                    Intent intent = new Intent(InputAKActivity.this,
                                            clz);
                                    startActivity(intent);
                                }
                            }
                        });

                dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode,
                                         KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            arg0.dismiss();
                            currentDialog = null;
                        }
                        // Returns true for every key, so all keys are consumed while the dialog is
                        // open and only back dismisses it.
                        return true;
                    }
                });

                dialog = dialogBuilder.create();
            }
            break;

            // Transfer confirmation for "AK" codes. OK starts the transfer and finishes to the
            // main screen at once, without waiting for the transfer's reply.
            case 273:
                dialog = new Dialog2.AlertDialogBuilder(this)
                        .setTitle(R.string.confirm_transfer_popup_title)
                        .setMessage(R.string.confirm_transfer_popup_content)
                        .setCancelable(true)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                            }
                        }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                networkJobs.startTransferLicenseByAK(true, inputAk);
                                finishAndGoToMain();
                            }
                        }).setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                            }
                        }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface arg0, int keyCode,
                                                 KeyEvent event) {
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    arg0.dismiss();
                                }
                                return true;
                            }
                        }).create();
                break;

            // Managed dialogs are created once per id and then reused, so this message keeps the
            // two accounts from the first showDialog(1101). Confirm sets the stored credential,
            // logs in with it and shows progress until the auth-key reply arrives.
            case 1101:

                String tokenAccount = networkJobs.getAccount();

                // The format string takes the signed-in account first and the code's linked
                // account second.
                String content = String.format(
                        getResources().getString(R.string.confirm_switch_dialog_des), tokenAccount,
                        activateCodeAccount);

                dialog = new Dialog2.AlertDialogBuilder(InputAKActivity.this)
                        .setTitle(R.string.switch_account_title)
                        .setMessage(content)
                        .setPositiveButton(R.string.continue_scan, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                networkJobs.startSetCredentialByApplicationID(false, credentialId);
                                networkJobs.startLoginByCrendential(false, credentialId, false);
                                showDialog(263);
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode,
                                                 KeyEvent event) {
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    dialog.dismiss();
                                }
                                return true;
                            }
                        })
                        .create();
                break;

            // Plain network-failure alert shared by every no-network path. OK only dismisses it.
            case 1016:
                dialog = new Dialog2.AlertDialogBuilder(InputAKActivity.this)
                        .setTitle(R.string.unable_contact_tm)
                        .setMessage(R.string.server_unavailable_msg)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();
                break;

            // server unavailable, with a link to the support page
            case 275: {
                // The message and the support link are built from a separate layout so the link
                // can sit inside the dialog body.
                LayoutInflater inflater = getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.ikb_dialog_message, null);
                TextView tvDialogMsg = (TextView) dialogView.findViewById(R.id.tv_dialog_message);
                SupportDetailLink ikbDispatchLink = (SupportDetailLink) dialogView.findViewById(R.id.ikb_support_link);
                String ikbLink = IkbUrlBuilder.buildIkbUrl(this, "Service", "SV1");
                tvDialogMsg.setText(R.string.server_unavailable_msg);
                ikbDispatchLink.setSupportURL(ikbLink);

                dialog = new Dialog2.AlertDialogBuilder(this)
                    .setTitle(R.string.unable_contact_tm)
                    .setView(dialogView)
                    .setCancelable(true)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Before closing, it starts a fake sign-in only when neither a real
                            // nor a fake login exists. Closing the dialog through the key listener
                            // skips this step.
                            if (!networkJobs.isLogin() && !networkJobs.isLoginWithFakeAccount()) {
                                networkJobs.startFakeSignIn(false);
                            }

                            dialog.dismiss();
                            finish();
                        }
                    }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent msg) {
                            // Search or back finishes the activity without the fake sign-in. Other
                            // keys return false and keep their normal handling.
                            if (msg.getKeyCode() == KeyEvent.KEYCODE_SEARCH
                                || msg.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                            // Finish current Activity
                            finish();
                            return true;
                            }
                            return false;
                        }
                    }).create();
                break;
            }

            // Generic server-unavailable alert with a single OK button.
            case 264:
                dialog = new Dialog2.AlertDialogBuilder(InputAKActivity.this)
                        .setTitle(R.string.normal_error)
                        .setMessage(R.string.server_unavailable)
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                            }
                        }).create();

                break;
        }

        // Ids not listed above return null.
        return dialog;
    }

}
