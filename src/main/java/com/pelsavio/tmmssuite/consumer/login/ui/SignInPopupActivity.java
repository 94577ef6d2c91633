/*
 * Asks an already known account for its password, signs it in through NetworkJobManager and
 * returns a result code to the caller. onCreate reads the account from the "account" extra,
 * registers a local receiver for the token request's success and error actions, and then builds
 * the views with the account masked. attemptSignIn checks the password and the network, starts the
 * credential request and shows a cancelable progress dialog. The receiver then dismisses that
 * dialog and either stores the sign-in state and finishes with 103 or 100, or shows an inline
 * error or a dialog. Cancel and back finish with 102, and cancelling the progress dialog cancels
 * the pending login by its request id.
 */
package com.pelsavio.tmmssuite.consumer.login.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.core.util.HashUtil;
import com.pelsavio.tmmssuite.ikb.IkbUrlBuilder;
import com.pelsavio.tmmssuite.ikb.SupportDetailLink;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.JobResult;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.service.ServiceUtil;
import com.pelsavio.tmmssuite.tracker.BaseActivity;
import com.pelsavio.tmmssuite.tracker.CampaignTracker;
import com.pelsavio.tmmssuite.util.LocaleUtil;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.uicomponent.Dialog2;

import java.util.Locale;
import java.util.regex.Pattern;

public class SignInPopupActivity extends BaseActivity {
    private static final String logTag = LogTagUtil.getTag(SignInPopupActivity.class);
    private EditText passwordEdit;
    private Button okButton;
    private Button cancelButton;
    private TextView notesView;
    private TextView accountView;
    private TextView forgetPasswordLink;
    private TextView titleView;
    private String accountName;
    private TextView errorView;
    /**
     * Holds the error code that opened dialog 274, so onCreateDialog can pick that dialog's
     * support code.
     */
    public int errorCode = -1;
    /**
     * Id returned by startCreateCredential, used to cancel that request when the progress dialog
     * is cancelled.
     */
    String credentialRequestId = null;
    ProgressDialog progressDialog;

    private NetworkJobManager jobManager = null;

    public static boolean isValidPassword(String password) {
        // Accepts any 4 to 50 characters, so "abc" fails and "abcd" passes; the dot does not match
        // line terminators.
        return Pattern.compile("^.{4,50}$").matcher(password).matches();
    }

    private void initViews() {
        setContentView(R.layout.password_check);

        // This title id comes from the support design library's resources, not from the app's own
        // R.
        titleView = (TextView) findViewById(android.support.design.R.id.alertTitle);
        accountView = (TextView) findViewById(R.id.signin_account);
        passwordEdit = (EditText) findViewById(R.id.password_chk_edit);
        okButton = (Button) findViewById(R.id.password_chk_ok);
        cancelButton = (Button) findViewById(R.id.password_chk_cancel);
        notesView = (TextView) findViewById(R.id.password_chk_notes);
        forgetPasswordLink = (TextView) findViewById(R.id.forget_password_link);
        errorView = (TextView) findViewById(R.id.tv_error_msg);


        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                attemptSignIn();
            }
        });
        passwordEdit.setHint(R.string.password);
        passwordEdit.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter or D-pad center submits, and returning true consumes
                // that key so no other handler acts on it.
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
                    }
                    attemptSignIn();
                    return true;
                }
                return false;
            }
        });

        AppPrefs.init(getApplicationContext());
        Locale locale = getResources().getConfiguration().locale;
        // Locale.toString gives the full locale, such as "en_US", not only the country, and that
        // full string is what gets resolved.
        String country = locale.toString();
        LocaleUtil.resolveLocale(country);

        titleView.setText(R.string.sign_in);
        notesView.setText(R.string.prefill_email_dialog_content);
        // Masks the part before "@": one character becomes "*", two keep the first, and longer
        // ones keep the first two plus "***", so "abcdef@host" shows as "ab***@host".
        if (!"".equals(accountName)) {
            String[] accountFields = accountName.split("@");
            String hiddenAccount;
            if (accountFields[0].length() == 1) {
                hiddenAccount = "*" + "@" + accountName.split("@")[1];
            } else if (accountFields[0].length() == 2) {
                hiddenAccount = accountFields[0].substring(0, 1) + "*" + "@" + accountName.split("@")[1];
            } else {
                hiddenAccount = accountFields[0].substring(0, 2) + "***" + "@" + accountName.split("@")[1];
            }
            accountView.setText(hiddenAccount);
        }

        okButton.setText(R.string.sign_in);

        // The forgot-password string is a format filled with a URL for this account, then parsed
        // as HTML so LinkMovementMethod makes the link tappable.
        String forget_password = String.format(getResources().getString(R.string.forgot_password), ServiceUtil.getForgetPwdUrl(this, accountName));
        forgetPasswordLink.setText(Html.fromHtml(forget_password));
        forgetPasswordLink.setMovementMethod(LinkMovementMethod.getInstance());

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // Result code 102 marks a cancelled sign-in; the back key returns the same code.
                setResult(102, getIntent());
                finish();
            }
        });

        ViewUtil.showSoftInputDelayed(passwordEdit, 300);

    }

    private void showProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.wait));
        progressDialog.setIndeterminate(true);
        // Cancelling the dialog cancels the login request and closes this screen without setting a
        // result here.
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (jobManager != null) {
                    jobManager.cancelLogin(credentialRequestId);
                }
                finish();
            }
        });
        // Any exception from show is ignored, so the request keeps running without a visible
        // dialog.
        try {
            progressDialog.show();
        } catch (Exception e) {
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                    // The field is cleared only after a showing dialog is dismissed without an
                    // exception.
                    progressDialog = null;
                } catch (Exception e) {
                }
            }
        }
    }


    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            // Any non-null action dismisses the progress dialog before the result is looked at.
            dismissProgressDialog();

            if ("com.pelsavio.tmmssuite.GenerateAccessTokenRequest.succ".equals(action)) {
                JobResult result = JobResult.getJobResult(intent.getExtras());
                if (result == null) {
                    return;
                }
                // On success the payload is cast to license information, which is only logged.
                NetworkJobManager.LicenseInformation licenseInfo = (NetworkJobManager.LicenseInformation) result.result;

                Logger.info(logTag, "login sucess:status:" + licenseInfo.licenseStatus
                                + " ,expireDate:" + licenseInfo.expireDate
                                + " ,bizType:" + licenseInfo.bizType
                                + " ,autoRenew:" + licenseInfo.autoRenew
                );

                String accountID = jobManager.getAccountID();
                // The stored password is the SHA-256 hash of the typed password with the account
                // ID appended, so the same password hashes differently for different accounts.
                String encryptedPassword = HashUtil.hash(passwordEdit.getText().toString() + accountID, "SHA-256");
                jobManager.setHashedPassword(encryptedPassword);
                CampaignTracker.reportCampaign(SignInPopupActivity.this);

                AppPrefs.init(getApplicationContext());
                AppPrefs.setSignIn(true);
                AppPrefs.setAccount(accountName);
                AppPrefs.setEncryptedPassword(encryptedPassword);

                // Returns 103 for a full license and 100 otherwise, so the caller can tell the two
                // apart.
                if (jobManager.isFullLicense()) {
                    SignInPopupActivity.this.setResult(103, getIntent());
                } else {
                    SignInPopupActivity.this.setResult(100, getIntent());
                }
                finish();

                //after sign in successfully, then check the input AK has availale seat? the AK type is AC or GK?
                Logger.info(logTag, "in sign in pop up, after sign in successfully, then check the input AK has availale seat? the AK type is AC or GK?");
            } else if ("com.pelsavio.tmmssuite.GenerateAccessTokenRequest.erro".equals(action)) {
                Logger.error(logTag, "receive ServiceConfig.JOB_GENERNATE_ACCESS_TOKEN_REQUEST_ERRO_INTENT");
                JobResult result = JobResult.getJobResult(intent.getExtras());
                if (result == null) {
                    return;
                }
                int err = (Integer) result.result;
                Logger.error(logTag, "err:" + err);

                // 1001 opens the server-unavailable dialog, 95000505 shows an inline error and
                // keeps the screen open, the next three codes save the code and open dialog 274,
                // and any other code is only logged.
                if (err == 1001) {
                    showDialog(1016);
                    return;
                } else if (err == 95000505) {
                    errorView.setVisibility(View.VISIBLE);
                    errorView.setText(R.string.incorrect);
                } else if ((err == 95000606)
                        || (err == 95000518)
                        || (err == 95000519)) {
                        errorCode = err;
                        showDialog(274);
                }
            }
        }
    };

    private void registerResultReceiver() {
        IntentFilter resultFilter = new IntentFilter();
        resultFilter.addAction("com.pelsavio.tmmssuite.GenerateAccessTokenRequest.succ");
        resultFilter.addAction("com.pelsavio.tmmssuite.GenerateAccessTokenRequest.erro");
        resultFilter.addCategory(getPackageName());
        ViewUtil.registerLocalReceiver(this, resultReceiver, resultFilter);
    }

    private void unregisterResultReceiver() {
        // Any exception while unregistering is ignored, so onDestroy still completes.
        try {
            ViewUtil.unregisterLocalReceiver(this, resultReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * Validates the entered password and starts signing in the account.
     * If the password is missing or invalid, the error is shown and no
     * actual sign-in attempt is made.
     */
    public void attemptSignIn() {
        // Store values at the time of the login attempt.
        String pwd = passwordEdit.getText().toString();

        // Empty input shows the required message and input that fails isValidPassword shows the
        // incorrect message; neither case starts a request.
        if (passwordEdit.getText().toString().length() < 1) {
            errorView.setVisibility(View.VISIBLE);
            errorView.setText(R.string.text_required);
        } else if (!isValidPassword(pwd)) {
            errorView.setVisibility(View.VISIBLE);
            errorView.setText(R.string.incorrect);
        } else {
            // check netowrk status
            if (!isNetworkAvailable(SignInPopupActivity.this)) {
                // With no connection, dialog 1017 is shown and no request starts.
                showDialog(1017);
            } else {
                // The request id is stored before the progress dialog appears, so cancelling the
                // dialog targets this request.
                credentialRequestId = jobManager.startCreateCredential(false, accountName, passwordEdit.getText().toString());
                showProgressDialog();
            }
        }
    }

    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connMgr =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and the lack of an active network both count as offline.
        if (connMgr == null) {
            return false;
        }
        NetworkInfo info = connMgr.getActiveNetworkInfo();
        if (info != null) {
            boolean result = info.isConnected();
            Logger.debug(logTag, "Netowrk status is " + result);
            return result;
        } else {
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        setResult(102, getIntent());
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // jobManager must be set before any sign-in attempt, since attemptSignIn and the receiver
        // both use it.
        jobManager = NetworkJobManager.getInstance(getApplicationContext());

        Intent intent = getIntent();
        accountName = intent.getStringExtra("account");

        // The receiver is registered before any request can start and stays registered until
        // onDestroy.
        registerResultReceiver();
        initViews();
        ViewUtil.initActivity(this);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        Dialog2.AlertDialogBuilder builder = null;

        switch (dialogId) {
            case 1016: {

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                    }
                };
                builder = new Dialog2.AlertDialogBuilder(this)
                        .setTitle(R.string.unable_contact_tm)
                        .setMessage(R.string.server_unavailable_msg);

                builder.setPositiveButton(R.string.ok, listener);

                dialog = builder.create();
            }
            break;
            case 1017: {

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                    }
                };
                builder = new Dialog2.AlertDialogBuilder(this)
                        .setTitle(R.string.unable_contact_tm)
                        .setMessage(R.string.unable_connect_internet);

                builder.setPositiveButton(R.string.ok, listener);

                dialog = builder.create();
            }
            break;

            case 274: {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                        SignInPopupActivity.this.finish();
                    }
                };

                View body = getLayoutInflater().inflate(R.layout.ikb_dialog_message, null);
                ((TextView) body.findViewById(R.id.tv_dialog_message)).setText(R.string.server_eol_desc);
                // Maps the saved error code to the support code added to the help link, so
                // 95000519 gives "SI2" and any other value gives "".
                String eolCode = errorCode == 95000518 ? "SI1" : 
                        errorCode == 95000519 ? "SI2" : 
                            errorCode == 95000606 ? "SI3" : "";
                SupportDetailLink supportLink = (SupportDetailLink)body.
                        findViewById(R.id.ikb_support_link);
                supportLink.setSupportURL(IkbUrlBuilder.
                        buildIkbUrl(this, "SignIn", eolCode));
                builder = new Dialog2.AlertDialogBuilder(this)
                        .setTitle(R.string.server_eol_title)
                        .setView(body)
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok, listener);
                dialog = builder.create();
            }
                break;
            default:
                dialog = null;
        }

        return dialog;
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is removed after super.onDestroy, so results can arrive until this screen
        // is destroyed.
        unregisterResultReceiver();
    }
}
