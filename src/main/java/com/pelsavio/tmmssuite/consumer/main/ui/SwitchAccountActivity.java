/*
 * Lets the user sign in to a linked account by entering its password, then either opens the main
 * screen or starts a license extension or transfer. The sign-in button checks the password and
 * connectivity and shows confirmation dialog 1101. Confirming starts the credential job and a
 * progress dialog, and resultReceiver handles the GenerateAccessTokenRequest success and error
 * actions. On success it stores the hashed password and sign-in state, then calls goToMainEntry or
 * startLicenseExtension, which picks dialog 1105 or 1106 from overSeat and activateCodeType.
 * Intent extras read in onCreate feed the receiver and the dialogs, and the receiver stays
 * registered from onCreate until onDestroy.
 */
package com.pelsavio.tmmssuite.consumer.main.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.ProviderConfig;
import com.pelsavio.tmmssuite.consumer.license.ui.InputAKActivity;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.core.util.HashUtil;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.JobResult;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.service.ServiceUtil;
import com.pelsavio.tmmssuite.tracker.CampaignTracker;
import com.pelsavio.tmmssuite.tracker.RemoteConfigManager;
import com.pelsavio.tmmssuite.tracker.TrackedActivity;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.uicomponent.Dialog2;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SwitchAccountActivity extends TrackedActivity {

    TextView linkedAccountView;
    EditText passwordInput;
    Button signInButton;
    Button cancelButton;
    TextView forgetPasswordView;
    /**
     * Plaintext password captured when sign-in is clicked; dialog 1101 passes it to the credential
     * job and the receiver hashes it on success.
     */
    String password;
    /**
     * Message for dialog 1101, formatted once in onCreate from the current and linked accounts.
     */
    String dialogDescription;
    String linkedAccount;
    String inputAk;
    /**
     * Only read when overSeat is true: exactly "AK" selects dialog 1106, any other value selects
     * 1105.
     */
    String activateCodeType;
    boolean overSeat;
    NetworkJobManager jobManager;
    TextView pwdErrorHint;
    ProgressDialog progressDialog;

    private static final String TAG = LogTagUtil.makeLogTag(SwitchAccountActivity.class);

    /**
     * Accepts 4 to 50 characters of any kind; for example "abc" fails and "abcd" passes. Because
     * '.' does not match line terminators by default, a password containing a newline fails.
     */
    public static boolean isPasswordValid(final String password) {
        String pwValidExp = "^.{4,50}$";

        Pattern pattern = Pattern.compile(pwValidExp);
        Matcher matcher = pattern.matcher(password);
        return matcher.matches();
    }

    /**
     * Replaces the field with a new dialog on every call. Cancelable, so back closes it without
     * stopping the job. Any exception from show() is swallowed so the caller continues.
     */
    private void showProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        try {
            progressDialog.show();
        }
        catch (Exception e) {
        }
    }

    /**
     * Can be called when no dialog exists or it is already hidden. The field is cleared only after
     * dismiss() returns normally.
     */
    private void dismissProgressDialog() {
        if ((progressDialog != null) && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
                progressDialog = null;
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Uses the application context for the toast because this activity is finished right after.
     * finish() keeps back from returning here from the main screen.
     */
    private void goToMainEntry() {
        Toast.makeText(getApplicationContext(), getString(R.string.subscription_updated),
                Toast.LENGTH_LONG).show();
        Intent mainEntryIntent = new Intent(SwitchAccountActivity.this, TmmsSuiteComMainEntry.class);
        startActivity(mainEntryIntent);
        finish();
    }

    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent without an action is ignored and leaves the progress dialog showing. Any
            // other action, even an unmatched one, dismisses it first.
            String action = intent.getAction();
            if (action == null)
                return;
            dismissProgressDialog();
            // switch account success, go to transfer license flow

            if ("com.pelsavio.tmmssuite.GenerateAccessTokenRequest.succ".equals(action)) {
                JobResult jr = JobResult.getJobResult(intent.getExtras());
                // A missing JobResult returns quietly after the progress dialog is already gone,
                // so nothing further is shown.
                if (jr == null) {
                    return;
                }
                NetworkJobManager.LicenseInformation licenseInfo = (NetworkJobManager.LicenseInformation) jr.result;
                Logger.info(TAG, "login sucess:" + "status:" + licenseInfo.licenseStatus + " ,expireDate:" + licenseInfo.expireDate
                        + " ,bizType:" + licenseInfo.bizType + " ,autoRenew:" + licenseInfo.autoRenew);
                String linkedGuid = jobManager.getAccountID();
                // The account ID is appended to the plaintext password before SHA-256 hashing, so
                // the same password hashes differently for different accounts. The same hash goes
                // to the job manager and to AppPrefs.
                String hashedPassword = HashUtil.hash(password + linkedGuid, "SHA-256");
                jobManager.setHashedPassword(hashedPassword);
                CampaignTracker.reportCampaign(SwitchAccountActivity.this);

                // AppPrefs is initialised before its setters are used.
                AppPrefs.init(getApplicationContext());
                AppPrefs.setSignIn(true);
                AppPrefs.setAccount(linkedAccount);
                AppPrefs.setEncryptedPassword(hashedPassword);

                Logger.info(TAG, "go to transfer license flow");
                // A full license needs no AK step. Otherwise startLicenseExtension decides between
                // extending directly and asking about a transfer.
                if (jobManager.isFullLicense()) {
                    Logger.info(TAG, "this account is full license, go to main UI directly");
                    goToMainEntry();
                }
                else {
                    Logger.info(TAG, "this account is not full license");
                    startLicenseExtension();
                }

            } else if ("com.pelsavio.tmmssuite.GenerateAccessTokenRequest.erro".equals(action)) {
                Logger.error(TAG, "receive ServiceConfig.JOB_GENERNATE_ACCESS_TOKEN_REQUEST_ERRO_INTENT");
                JobResult jr = JobResult.getJobResult(intent.getExtras());
                if (jr == null) {
                    return;
                }
                // The error result is cast to Integer. Code 1001 shows dialog 1102, 95000505 shows
                // the incorrect-password hint, and any other code is only logged.
                int err = (Integer) jr.result;
                Logger.error(TAG, "err:" + err);

                if (err == 1001) {
                    showDialog(1102);
                    return;
                }
                else if (err == 95000505) {
                    pwdErrorHint.setVisibility(View.VISIBLE);
                    pwdErrorHint.setText(R.string.incorrect);
                    return;
                }
            }
        }
    };

    /**
     * Listens for both outcomes of the access-token request. Because IntentFilter matching
     * requires every category on an intent to be in the filter, a broadcast that carries a
     * category matches only if it is this package name.
     */
    private void registerResultReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelsavio.tmmssuite.GenerateAccessTokenRequest.succ");
        filter.addAction("com.pelsavio.tmmssuite.GenerateAccessTokenRequest.erro");

        filter.addCategory(getPackageName());

        ViewUtil.registerLocalReceiver(this, resultReceiver, filter);
    }

    /**
     * Any exception from unregistering is ignored so onDestroy still finishes.
     */
    private void unregisterResultReceiver() {
        try {
            ViewUtil.unregisterLocalReceiver(SwitchAccountActivity.this, resultReceiver);
        }
        catch (Exception e) {
        }
    }

    /**
     * Reopens the AK input page with from_page 111 and finishes this activity.
     * onOptionsItemSelected builds the same intent.
     */
    public void goToInputAk() {
        Intent intent = new Intent(this, InputAKActivity.class);
        intent.putExtra("from_page", 111);
        startActivity(intent);
        finish();
    }

    /**
     * Returns false when there is no connectivity service or no active network. Otherwise it
     * returns the active network's connected state.
     */
    public boolean isNetworkConnected(Context oContext) {
        ConnectivityManager connMgr = (ConnectivityManager) oContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr == null)
            return false;

        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null) {
            boolean isConnected = networkInfo.isConnected();
            Logger.debug(TAG, "Netowrk status is " + isConnected);
            return (isConnected);
        } else {
            return false;
        }
    }

    /**
     * Without an over-seat condition, the AK extension job is started and the main screen opens at
     * once, without waiting for the job.
     */
    public void startLicenseExtension() {
        if (!overSeat) {
            jobManager.startExtendLicenseByAK(true, inputAk);
            goToMainEntry();
        }
        else {
            // Over seat: an "AK" code asks to confirm a transfer (1106), and any other type shows
            // the over-seat choices (1105).
            if (activateCodeType.equals("AK")) {
                showDialog(1106);
            } else {
                showDialog(1105);
            }
        }
    }

    /**
     * Back never returns to the previous activity. It always reopens the AK page and finishes this
     * one.
     */
    @Override
    public void onBackPressed() {
        // Go back to the input AK page
        goToInputAk();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, true);

        setContentView(R.layout.switch_account);

        getSupportActionBar().setTitle(getString(R.string.switch_account_title));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ViewUtil.setupWindow(this);
        // The receiver is registered before jobManager is assigned. Its handler reads jobManager,
        // which is set a line later in this same method.
        registerResultReceiver();
        jobManager = NetworkJobManager.getInstance(getApplicationContext());
        linkedAccount = getIntent().getStringExtra("linked_account");
        inputAk = getIntent().getStringExtra("input_ak");
        activateCodeType = getIntent().getStringExtra("ActivateCodeType");
        overSeat = getIntent().getBooleanExtra("isOverSeat", false);

        linkedAccountView = (TextView) findViewById(R.id.linked_account);
        // Masks the part before '@': one character becomes "*", two keep the first and add "*",
        // and longer ones keep the first two and add "***". For example, a five-letter local part
        // shows two letters then "***@" and the domain. The account must contain '@', since index
        // 1 of the split is read.
        if (linkedAccount != null && !linkedAccount.equals("")) {
            // show the account with its local part masked
            String partAccount = linkedAccount.split("@")[0];
            String maskedAccount;
            if (partAccount.length() == 1) {
                maskedAccount = "*@" + linkedAccount.split("@")[1];
            }
            else if (partAccount.length() == 2) {
                maskedAccount = partAccount.substring(0, 1) + "*@" + linkedAccount.split("@")[1];
            }
            else {
                maskedAccount = partAccount.substring(0, 2) + "***@" + linkedAccount.split("@")[1];
            }
            linkedAccountView.setText(maskedAccount);
        }

        forgetPasswordView = (TextView) findViewById(R.id.forget_password);
        // Opens the forgot-password URL for the linked account in any app that handles browsable
        // ACTION_VIEW intents.
        forgetPasswordView.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri forgetPwURL = Uri.parse(ServiceUtil.getForgetPwdUrl(SwitchAccountActivity.this,linkedAccount));
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(forgetPwURL);

                // 跳转
                startActivity(intent);
            }
        });
        passwordInput = (EditText) findViewById(R.id.linked_password);
        pwdErrorHint = (TextView) findViewById(R.id.tv_pwd_error_hint);

        signInButton = (Button) findViewById(R.id.sign_in);
        signInButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: empty, then length, then network. An empty password would
                // also fail isPasswordValid, so the first check exists to show the separate
                // no_data message.
                password = passwordInput.getText().toString();
                if (password.equals("")) {
                    // show error message
                    pwdErrorHint.setVisibility(View.VISIBLE);
                    pwdErrorHint.setText(R.string.no_data);

                } else if (!isPasswordValid(password)) {
                    pwdErrorHint.setVisibility(View.VISIBLE);
                    pwdErrorHint.setText(R.string.invalid_password);
                } else {
                    if (!isNetworkConnected(SwitchAccountActivity.this)) {
                        showDialog(1107);    //prompt network error
                    } else {
                        // Only when every check passes is the hint hidden and confirmation dialog
                        // 1101 shown.
                        pwdErrorHint.setVisibility(View.INVISIBLE);
                        showDialog(1101);
                    }
                }
            }
        });

        cancelButton = (Button) findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToInputAk();
            }
        });

        String currentAccount = jobManager.getAccount();

        // The current account from the job manager is the first format argument and the linked
        // account the second. Since showDialog reuses a dialog once created, 1101 keeps this
        // message.
        dialogDescription = String.format(getResources().getString(R.string.confirm_switch_dialog_des), currentAccount, linkedAccount);

    }

    /**
     * Builds each dialog the first time its id is passed to showDialog. An unknown id returns
     * null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // switch account confirmation dialog
            case 1101: {
                Dialog2.AlertDialogBuilder builder = new Dialog2.AlertDialogBuilder(this)
                        .setTitle(R.string.switch_account_title)
                        .setMessage(dialogDescription)
                        .setPositiveButton(R.string.continue_scan, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                // The confirmation dialog closes before the job starts, and the
                                // progress dialog stays until resultReceiver handles a result or
                                // the user cancels it.
                                jobManager.startCreateCredential(false, linkedAccount, password);
                                showProgressDialog();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });

                // Returns true for every key, so all key events are consumed and only back has an
                // effect, which is to dismiss.
                builder = builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dialog.dismiss();
                        }
                        return true;
                    }
                });

                return builder.create();
            }
            case 1102: {
                Dialog2.AlertDialogBuilder builder = new Dialog2.AlertDialogBuilder(this)
                        .setTitle(R.string.unable_contact_tm)
                        .setMessage(R.string.server_unavailable_msg)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                return builder.create();
            }
            case 1104: {
                Dialog2.AlertDialogBuilder builder = new Dialog2.AlertDialogBuilder(this)
                        .setTitle(R.string.normal_error)
                        .setMessage(R.string.server_unavailable)
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                return builder.create();
            }
            case 1107: {                    // network error dialog
                Dialog2.AlertDialogBuilder builder = new Dialog2.AlertDialogBuilder(this)
                        .setTitle(R.string.unable_contact_tm)
                        .setMessage(R.string.unable_connect_internet)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                return builder.create();
            }
            case 1105: {
                Dialog2.AlertDialogBuilder builder = new Dialog2.AlertDialogBuilder(this)
                        .setTitle(R.string.over_seat_title)
                        .setMessage(getResources().getString(
                                ProviderConfig.isCESSP() ? R.string.over_seat_content4cessp
                                        : R.string.over_seat_content))
                        .setPositiveButton(R.string.over_seat_left, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent intent = new Intent();
                                // Passes the entered AK to TransferLicense. This activity is not
                                // finished, so back from there returns here.
                                intent.putExtra("GK_KEY", inputAk);
                                intent.setClass(SwitchAccountActivity.this,
                                        TransferLicense.class);
                                startActivity(intent);
                            }
                        })
                        .setNeutralButton(ProviderConfig.isCESSP() ? R.string.over_seat_right_cessp
                                : R.string.over_seat_right, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // When ProviderConfig.isCESSP() is true, this button only closes
                                // the dialog.
                                if (!ProviderConfig.isCESSP()) {
                                    // Opens the premium purchase page during a free trial and the
                                    // protection extension page otherwise.
                                    Intent intent = new Intent(SwitchAccountActivity.this,
                                                    RemoteConfigManager
                                                            .isInFreeTrial(SwitchAccountActivity.this)
                                                            ? PremiumFeaturesPurchaseActivity.class
                                                            : ExtendProtection.class);
                                    startActivity(intent);
                                }
                            }
                        })
                        .setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode,
                    			KeyEvent event) {
	                            // As with dialog 1101, every key is consumed and back only
	                            // dismisses.
	                            if (keyCode == KeyEvent.KEYCODE_BACK) {
	                                dialog.dismiss();
	                            }
	                            return true;
                            }
                        });
                return builder.create();
            }
            case 1106: {
                Dialog2.AlertDialogBuilder builder = new Dialog2.AlertDialogBuilder(this)
                        .setTitle(R.string.confirm_transfer_popup_title)
                        .setMessage(R.string.confirm_transfer_popup_content)
                        .setCancelable(true)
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
                                // Starts the transfer job and opens the main screen at once
                                // without waiting for its result.
                                jobManager.startTransferLicenseByAK(true, inputAk);
                                goToMainEntry();
                            }
                        })
                        .setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelling a transfer returns to the AK page, which also
                                // finishes this activity.
                                goToInputAk();
                                dialog.dismiss();
                            }
                        })
                        .setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode,
                    			KeyEvent event) {
	                            // Back dismisses without going through the cancel listener or the
	                            // negative button, so the user stays on this screen.
	                            if (keyCode == KeyEvent.KEYCODE_BACK) {
	                                dialog.dismiss();
	                            }
	                            return true;
                            }
                        });
                return builder.create();
            }
            default:
                break;
        }

        return null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy(). Closing the progress dialog and unregistering the receiver
        // keeps late results from reaching a destroyed activity.
        dismissProgressDialog();
        unregisterResultReceiver();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including the up arrow enabled in onCreate, returns to the AK page and
        // finishes this activity.
        Intent intent = new Intent(this, InputAKActivity.class);
        intent.putExtra("from_page", 111);
        startActivity(intent);
        finish();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
