/*
 * Lets a user pick one of the sign-in credentials saved in AppPrefs as a JSON array and sign in
 * with it. From the same screen the user can delete saved entries, switch to the plain Login
 * screen, or start account creation. A row click starts credential-based jobs on
 * NetworkJobManager, and results come back as broadcasts to resultReceiver. On success the
 * receiver picks the next screen from the from_page extra and the license state, then stores a
 * SHA-256 hash of password plus account ID in AppPrefs; on failure it maps error codes to managed
 * dialogs built in onCreateDialog. The list adapter reads accountList, which deletes edit in
 * place, and an action-bar view toggles its edit mode.
 */
package com.pelsavio.tmmssuite.consumer.main.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.ProviderConfig;
import com.pelsavio.tmmssuite.consumer.antitheft.ui.LostDeviceProtectionActivity;
import com.pelsavio.tmmssuite.consumer.createaccount.ui.CreateAccountBaseInfoPageActivity;
import com.pelsavio.tmmssuite.consumer.login.ui.Login;
import com.pelsavio.tmmssuite.consumer.parentalControls.ParentalControlsActivity;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.core.util.HashUtil;
import com.pelsavio.tmmssuite.ikb.IkbUrlBuilder;
import com.pelsavio.tmmssuite.ikb.SupportDetailLink;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.JobResult;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.tracker.TrackedActivity;
import com.pelsavio.tmmssuite.tracker.TrackedLauncher;
import com.pelsavio.tmmssuite.uninstallprotection.UninstallProtectionActivity;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.ProgressHelper;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.uicomponent.Dialog2;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state is set in onCreate: fromPage and inputAccessKey come from the launching intent and
 * decide both which views show and where a successful login leads.
 */
public class SsoLoginActivity extends TrackedActivity {
    private static final String logTag = LogTagUtil.getTag(SsoLoginActivity.class);
    private ListView credentialListView;
    private CredentialListAdapter credentialAdapter;
    TextView signInAnotherView;
    TextView createAccountView;
    TextView editMenuView;
    private NetworkJobManager networkJobManager;
    /**
     * Static, so one value is shared by every instance of this activity; the success branch of
     * resultReceiver writes accountName into AppPrefs and hashes password, so whatever they hold
     * at that moment is what gets stored.
     */
    static String accountName;
    static String password;
    /**
     * Holds the code that led to dialog 101; onCreateDialog reads it to choose the support-link
     * suffix, which is why the receiver assigns it before calling showDialog(101).
     */
    public int errorCode = -1;
    /**
     * Only cancelled and cleared through cancelCountDown, which runs on every broadcast the
     * receiver gets.
     */
    CountDownTimer countDownTimer = null;
    /**
     * Stays -1 when the launching intent carries no from_page extra; on login success -1 is
     * handled the same as 107 and 103.
     */
    int fromPage = -1;
    String inputAccessKey;
    /**
     * Rows shown by the adapter; filled from savedAccounts in loadAccountList and shrunk in place
     * by the delete dialog.
     */
    List<JSONObject> accountList = new ArrayList<JSONObject>();
    /**
     * Created at field initialization, so it posts to the looper of the thread that builds the
     * activity; used for the delayed purchase start in goBackToOriginalPage.
     */
    private Handler handler = new Handler();
    /**
     * Parsed from AppPrefs.getCredentialList(); stays null when the stored list is absent or fails
     * to parse.
     */
    private JSONArray savedAccounts;

    /**
     * Registered in onCreate and removed in onDestroy, so results are handled only while this
     * activity exists.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.debug(logTag, "receive action "+action);
            // Runs for every delivered action before any branching, so even
            // GenerateAccessTokenRequest.succ, which has no branch of its own, clears the progress
            // spinner and the timer and then returns.
            ProgressHelper.dismiss();
            cancelCountDown();
            if(action.equals("com.pelsavio.GetAuthKeyByCredentialRequest.succ")){
                JobResult result = JobResult.getJobResult(intent.getExtras());
                // A missing JobResult ends handling silently; the spinner was already dismissed
                // above.
                if(result==null)
                    return;
                // The succ action carries a NetworkJobManager.LicenseInformation as its result
                // object.
                NetworkJobManager.LicenseInformation li = (NetworkJobManager.LicenseInformation)result.result;

                Logger.debug(logTag,"login sucess:status:" + li.licenseStatus + " ,expireDate:" + li.expireDate + " ,bizType:" + li.bizType + " ,autoRenew:" + li.autoRenew);
                ProgressHelper.dismiss();
                Logger.debug(logTag,"from page is "+fromPage);
                // These three from-page values, including the default -1, skip the license checks:
                // the license is extended with the access key passed in as input_ak, and
                // navigateAfterLogin starts TrackedLauncher with Trigger set to 1.
                if (fromPage == 107 || fromPage == 103 || fromPage == -1){
                    Logger.debug(logTag, "Login -> startExtendLicenseByAK : "+inputAccessKey);
                    networkJobManager.startExtendLicenseByAK(true, inputAccessKey);
                    // The toast is shown before navigateAfterLogin finishes this screen.
                    Toast.makeText(getApplicationContext(), getString(R.string.subscription_updated), Toast.LENGTH_LONG).show();
                    Logger.debug(logTag, "Login -> goToMainUI");
                    navigateAfterLogin(li.isNeedFurtherSign,true);
                } else {
                    // These three reads feed the log line and the branches below.
                    boolean isTransferable = networkJobManager.isTranserable();
                    String availableTMMSLicense = networkJobManager.availableTMMSLicense();
                    String availableTiLicense = networkJobManager.aviableTiLicense();
                    Logger.debug(logTag,"isTransferable: "+ isTransferable +", AvailableTMMSLicense: "+ availableTMMSLicense +", AvailableTiLicense: "+availableTiLicense );

                    Logger.debug(logTag,"Dismiss IAP notification now");

                    // A full license goes straight to the main entry screen, whatever fromPage or
                    // transferability is.
                    if(networkJobManager.isFullLicense()){
                        //hasFullLicense -> LOGIN SUCCESS
                        Logger.debug(logTag,"this account has full license, go to main UI direclty");
                        goToMainUI();
                    }else{
                        // Transfer handling applies only when the license is transferable and the
                        // caller is neither 112 nor 113; otherwise goBackToOriginalPage routes by
                        // fromPage. Example: fromPage 109, transferable, both available-license
                        // strings empty, leads to goToTransferPage; the same case from 105 shows
                        // dialog 1019 instead.
                        if (isTransferable && fromPage != 112 && fromPage != 113) {
                            if(TextUtils.isEmpty(availableTMMSLicense)&&TextUtils.isEmpty(availableTiLicense)){
                                Logger.debug(logTag,"Login: No AvailableTMMSLicense and no AvailableTiLicense");
                                if (fromPage == 109) {
                                    Logger.debug(logTag, "Login -> goToTransferPage");
                                    goToTransferPage();
                                } else {
                                    Logger.debug(logTag, "Login -> show TRANSFER_LICENSE_POPUP");
                                    showDialog(1019);
                                }

                            } else if(!TextUtils.isEmpty(availableTiLicense)){
                                // An available Ti license is checked before a TMMS one, so when
                                // both are non-empty the existing-license registration wins and
                                // the user lands on the main entry screen with
                                // NOT_DISPLAY_FIRSTTIP set.
                                Logger.debug(logTag,"Login AvailableTiLicense: "+availableTiLicense);
                                Logger.debug(logTag, "Login -> startRegisterWithExistLicense");
                                networkJobManager.startRegisterWithExistLicense(true, false, true);
                                Toast.makeText(getApplicationContext(), getString(R.string.subscription_updated), Toast.LENGTH_LONG).show();
                                Logger.debug(logTag, "Login -> goToMainUI");
                                navigateAfterLogin(false,false);
                            }else if(!TextUtils.isEmpty(availableTMMSLicense)){
                                // Reached only when the TMMS license string is the only non-empty
                                // one; 109 goes to the transfer screen directly, every other
                                // caller gets dialog 1020 first.
                                if (fromPage == 109) {
                                    Logger.debug(logTag,"Login -> goToTransferPage");
                                    goToTransferPage();
                                } else {
                                    Logger.debug(logTag,"Login -> show AVAILABLE_LICENSE_POPUP");
                                    showDialog(1020);
                                }
                            }
                        } else { // no transfering
                            Logger.debug(logTag, "is not transferable , goBackToOriginalPage"+fromPage);
                            goBackToOriginalPage();
                        }
                    }
                }
                // The code below runs after whichever navigation call was made above, because
                // finish() and startActivity() only schedule work; the credentials are stored
                // whatever screen was chosen.
                String account = networkJobManager.getAccountID();
                // A missing account ID or password is only logged; hashing still goes ahead with
                // the values as they are.
                if(account==null || account.length() == 0){
                    Logger.error(logTag, "login account is null");
                }
                if(password == null || password.length() == 0){
                    Logger.error(logTag, "login password is null");
                }
                // The stored hash is SHA-256 over password followed by account ID; for example
                // password p and account a hash the string "pa".
                String hashPassword = HashUtil.hash(password + account, "SHA-256");
                networkJobManager.setHashedPassword(hashPassword);
                // without a known password, fall back to a random one and sync it
                if(password == null || password.length() == 0){
                    Logger.error(logTag, "login hashPassword is null");
                    // generateRandomPassword gives 32 hex characters; the hash built from them
                    // replaces the one set just above, and a password sync job is started.
                    hashPassword = HashUtil.hash(generateRandomPassword() + account, "SHA-256");
                    networkJobManager.setHashedPassword(hashPassword);
                    networkJobManager.startSyncPasword(true);
                }
                // AppPrefs is initialized before the three setters, which write the sign-in flag,
                // accountName and the hash in that order.
                AppPrefs.init(getApplicationContext());
                AppPrefs.setSignIn(true);
                AppPrefs.setAccount(accountName);
                AppPrefs.setEncryptedPassword(hashPassword);
            }else if(action.equals("com.pelsavio.GetAuthKeyByCredentialRequest.erro")){
                JobResult result = JobResult.getJobResult(intent.getExtras());
                if(result==null)
                    return;
                // The erro action carries an Integer error code as its result object; each listed
                // code opens its own managed dialog.
                int errCode = (Integer)result.result;
                Logger.error(logTag, "err:" + errCode);
                // Code 1001 reuses dialog 10031, the same one shown when no network is found
                // before a request.
                if(errCode == 1001){
                    ProgressHelper.dismiss();
                    showDialog(10031);
                }else if (errCode == 95000505) {
                    ProgressHelper.dismiss();
                    showDialog(1015);
                } else if (errCode == 95000630) {
                    ProgressHelper.dismiss();
                    showDialog(1040);
                } else if(errCode == 95000606 || errCode == 95000518 || errCode == 95000519) {
                    errorCode = errCode;
                    ProgressHelper.dismiss();
                    showDialog(101);
                } else {
                    // Any other code only shows a toast and leaves the user on the list.
                    Toast.makeText(getApplicationContext(), getString(R.string.normal_error), Toast.LENGTH_LONG).show();
                    ProgressHelper.dismiss();
                }
            }else if(action.equals("com.pelsavio.tmmssuite.GenerateAccessTokenRequest.erro")){
                // A token-generation failure only clears the progress spinner, without any
                // message.
                ProgressHelper.dismiss();
            }else{
                // Actions without a branch of their own end here after the common dismiss and
                // cancel at the top.
                return;
            }

        }
    };

    /**
     * Draws 16 bytes from SecureRandom and writes each as two lowercase hex digits, giving a
     * 32-character string; %02x on a byte argument prints negative values in unsigned two-digit
     * form, so each byte adds exactly two characters.
     */
    private static String generateRandomPassword() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Returns true only when ConnectivityManager exists and the active network reports connected;
     * no service or no active network gives false. The log line uses a fixed tag rather than
     * logTag.
     */
    public boolean isNetworkAvailable(Context context) {

        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        if (networkInfo != null) {
            boolean isNetworkAvailble = networkInfo.isConnected();

            Logger.info("TransferLicenseList" , "Netowrk status is " + isNetworkAvailble);
            return isNetworkAvailble;
        } else {
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 and null are the defaults when the extras are missing; both fields are set before the
        // views below read them.
        fromPage = getIntent().getIntExtra("from_page", -1);
        inputAccessKey = getIntent().getStringExtra("input_ak");
        networkJobManager = NetworkJobManager.getInstance(SsoLoginActivity.this);
        getSupportActionBar().setTitle(getString(R.string.sso_activity_choose_account_title));

        setContentView(R.layout.activity_sso_login);
        credentialListView = (ListView) findViewById(R.id.sso_list);

        signInAnotherView = (TextView) findViewById(R.id.sign_in_another);
        // Always opens Login with from_page 105, whatever fromPage this screen got.
        signInAnotherView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(SsoLoginActivity.this, Login.class);
                intent.putExtra("from_page", 105);
                startActivity(intent);
            }
        });

        createAccountView = (TextView) findViewById(R.id.create_account);
        // && binds tighter than ||, so 107 hides the create-account link only when prefillEmail()
        // is non-empty, while 109, 112 and 113 hide it unconditionally.
        if (fromPage == 107 &&
                !"".equals(networkJobManager.prefillEmail()) ||
                fromPage == 109 ||
                fromPage == 112 ||
                fromPage == 113){
            createAccountView.setVisibility(View.GONE);
        }
        createAccountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offline taps show dialog 10031 instead; online taps forward fromPage, the access
                // key, and the productID and productType extras from this screen's own intent.
                if(isNetworkAvailable(SsoLoginActivity.this)) {
                    Intent intent = new Intent();
                    intent.setClass(SsoLoginActivity.this, CreateAccountBaseInfoPageActivity.class);
                    intent.putExtra("from_page",fromPage);
                    intent.putExtra("input_ak", inputAccessKey);
                    intent.putExtra("productID", getIntent().getStringExtra("productID"));
                    intent.putExtra("productType", getIntent().getStringExtra("productType"));
                    startActivity(intent);
                } else {
                    showDialog(10031);
                }
            }
        });

        registerResultReceiver();

        try {
            String tempCredentials = AppPrefs.getCredentialList();
            // A null stored list leaves savedAccounts null and no adapter set, so the list stays
            // empty; a JSONException while parsing is only printed and has the same result.
            if (tempCredentials != null) {
                savedAccounts = new JSONArray(tempCredentials);
                loadAccountList();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        LayoutInflater inflater = getLayoutInflater();
        switch (id) {
            // Uses the ikb_dialog_message layout so a help link built with code 95000630 sits
            // under the message; OK closes the dialog and finishes this activity.
            case 1040:
                View onfalcon = inflater.inflate(R.layout.ikb_dialog_message, null);
                ((TextView) onfalcon.findViewById(R.id.tv_dialog_message)).setText(R.string.could_not_sign_in_account);
                SupportDetailLink supportDetailLinkOnFalcon =  ((SupportDetailLink) onfalcon.findViewById(R.id.ikb_support_link));

                supportDetailLinkOnFalcon.setLinkText(R.string.need_help, IkbUrlBuilder.buildIkbUrl(this, "Full", "95000630"));

                return new Dialog2.AlertDialogBuilder(this)
                        .setTitle(R.string.server_eol_title)
                        .setView(onfalcon)
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                })
                        .create();
            case 101:
                View view = inflater.inflate(R.layout.ikb_dialog_message, null);
                ((TextView) view.findViewById(R.id.tv_dialog_message)).setText(R.string.server_eol_desc);
                SupportDetailLink supportDetailLink = (SupportDetailLink) view.findViewById(R.id.ikb_support_link);

                String serverEolSn = "";
                // Maps errorCode to a support-link suffix; the three cases are the same codes the
                // receiver routes to dialog 101.
                switch(errorCode){
                    case 95000518:
                        serverEolSn = "SI1";
                        break;
                    case 95000519:
                        serverEolSn = "SI2";
                        break;
                    case 95000606:
                        serverEolSn = "SI3";
                        break;
                }
                supportDetailLink.setSupportURL(IkbUrlBuilder.buildIkbUrl(this,"SignIn",serverEolSn));

                return new Dialog2.AlertDialogBuilder(this)
                        .setTitle(R.string.server_eol_title)
                        .setView(view)
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // OK closes both the dialog and this activity.
                                        finish();
                                    }
                                })
                        .create();
            // Shared by the offline checks and by error code 1001; the key listener consumes
            // Search and Back, so those keys do not close it and OK does.
            case 10031:
                return new Dialog2.AlertDialogBuilder(this)
                        .setTitle(R.string.unable_contact_tm)
                        .setMessage(R.string.unable_connect_internet)
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setOnKeyListener(new DialogInterface.OnKeyListener() {

                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                // swallow search and back keys
                                return event.getKeyCode() == KeyEvent.KEYCODE_SEARCH || event.getKeyCode() == KeyEvent.KEYCODE_BACK;
                            }
                        })
                        .create();
            // Shown for error code 95000505; OK only closes the dialog, leaving the list for
            // another attempt.
            case 1015:
                return new Dialog2.AlertDialogBuilder(this)
                        .setTitle(R.string.server_eol_title)
                        .setMessage(R.string.address_or_password_wrong)
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                        .create();
            // Next goes to the transfer screen and Cancel returns to the caller's page; both paths
            // finish this activity.
            case 1019:
                return new Dialog2.AlertDialogBuilder(this)
                          .setTitle(R.string.transfer_license_popup_title)
                          .setMessage(R.string.transfer_license_popup_content)
                          .setCancelable(true)
                          .setPositiveButton(R.string.next,new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                goToTransferPage();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.cancel_button,new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        goBackToOriginalPage();
                                        dialog.dismiss();
                                    }
                                })
                        .setOnKeyListener(new DialogInterface.OnKeyListener() {

                            @Override
                            public boolean onKey(DialogInterface dialog,
                                                 int keyCode, KeyEvent event) {
                                // Back closes the dialog without calling goBackToOriginalPage, so
                                // the user stays on the list; returning true consumes every other
                                // key too.
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    dialog.dismiss();
                                }
                                return true;
                            }
                        })
                        .create();
            // Same buttons and flow as 1019 with different text; shown when only a TMMS license is
            // available and the caller is not 109.
            case 1020:

                return new Dialog2.AlertDialogBuilder(this)
                        .setTitle(R.string.available_license_popup_title)
                        .setMessage(R.string.available_license_popup_content)
                        .setCancelable(true)
                        .setPositiveButton(R.string.next,new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                goToTransferPage();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.cancel_button,new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        goBackToOriginalPage();
                                        dialog.dismiss();
                                    }
                                })
                        .setOnKeyListener(new DialogInterface.OnKeyListener() {

                            @Override
                            public boolean onKey(DialogInterface dialog,
                                                 int keyCode, KeyEvent event) {
                                // As in dialog 1019, Back only dismisses and every key is
                                // consumed.
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    dialog.dismiss();
                                }
                                return true;
                            }
                        })
                        .create();
            default:
                break;
        }
        return null;
    }
    
    /**
     * position indexes accountList as it stood when the row was bound; the row is removed before
     * the delete job starts.
     */
    private void showDeleteCredentialDialog(final String deleteID, final String email, final int position){
        String message = String.format(getString(R.string.sso_delete_credential_message), email);
        Dialog alertDialog = new Dialog2.AlertDialogBuilder(this)
                .setTitle(R.string.sso_delete_credential_title)
                .setMessage(message)
                .setNegativeButton(R.string.cancel_button,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.must_button_remove,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Removing first updates the list at once; when the last entry goes,
                        // goToLoginPage replaces this screen instead of showing an empty list.
                        accountList.remove(position);
                        if(accountList.size()>0){
                            credentialAdapter.notifyDataSetChanged();
                        }else{
                            goToLoginPage();
                        }
                        // The delete job is started even after goToLoginPage has run, since
                        // finish() does not stop this method.
                        NetworkJobManager.getInstance(SsoLoginActivity.this).startDeleteAccountCredentials(deleteID);
                    }
                })
                .create();
        alertDialog.show();
    }

    /**
     * Sends the login-success broadcast, then starts TrackedLauncher with Trigger 1 when
     * needtrigger is true, or the main entry screen with NOT_DISPLAY_FIRSTTIP otherwise, and
     * finishes.
     */
    private void navigateAfterLogin(boolean isNeedFurtherSign, boolean needtrigger) {
        sendBroadcast(new Intent("com.tmmssuite.consumer.login.success"));
        Intent triggerIntent;
        if(needtrigger) {
            triggerIntent = new Intent(this, TrackedLauncher.class);
            triggerIntent.putExtra("Trigger", 1);
        } else {
            triggerIntent = new Intent(this, TmmsSuiteComMainEntry.class);
            triggerIntent.putExtra("NOT_DISPLAY_FIRSTTIP", true);
        }
        startActivity(triggerIntent);
        finish();
    }

    /**
     * Broadcasts login success with fromPage attached, opens the screen matching fromPage and
     * finishes; from-page values with no branch here only finish.
     */
    private void goBackToOriginalPage() {
        sendBroadcast(new Intent("com.tmmssuite.consumer.login.success").putExtra("from_page",fromPage));
        if (fromPage == 102){
            Intent intent = new Intent();
            intent.setClass(this, LostDeviceProtectionActivity.class);
            startActivity(intent);
        }else if (fromPage == 101){
            Intent intent = new Intent(this, ParentalControlsActivity.class);
            startActivity(intent);
        } else if (fromPage == 105){
            Intent intent = new Intent(this, TmmsSuiteComMainEntry.class);
            startActivity(intent);
        } else if (fromPage == 109){
            Toast.makeText(getApplicationContext(), getString(R.string.cannot_update_subscription), Toast.LENGTH_LONG).show();
            Intent intent = new Intent();
            intent.setClass(this, TmmsSuiteComMainEntry.class);
            startActivity(intent);
        } else if (fromPage == 104) {
            Intent intent = new Intent(this, TmmsSuiteComMainEntry.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            intent.putExtra("from_page", 104);
            startActivity(intent);
            // After 500 ms, the purchase starts only if getRunningInstance() returns non-null;
            // otherwise it is only logged. The product extras come from this activity's intent,
            // which stays readable after finish().
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (TmmsSuiteComMainEntry.getRunningInstance() != null) {
                        String product_id = getIntent().getStringExtra("productID");
                        String product_type = getIntent().getStringExtra("productType");
                        TmmsSuiteComMainEntry.getRunningInstance().startLicensePurchase(product_id, product_type);
                    } else {
                        Logger.debug(logTag, "MainUI instance is null");
                    }
                }
            },500);
        } else if (fromPage == 106){
            Intent intent = new Intent();
            intent.setClass(this, LicenseExtend.class);
            startActivity(intent);
        } else if (fromPage == 112 ||
                fromPage == 113) {
            Intent intent = new Intent(this, TmmsSuiteComMainEntry.class);
            startActivity(intent);
        } else if (fromPage == 114){
            // CLEAR_TOP with SINGLE_TOP reuses an existing UninstallProtectionActivity in the task
            // and clears activities above it rather than stacking a new one.
            final Intent intent = new Intent(this, UninstallProtectionActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        // Runs for every fromPage, including values with no matching branch.
        finish();
    }

    /**
     * finish() is called before startActivity, which still launches TransferLicense because
     * finishing takes effect after this method returns.
     */
    private void goToTransferPage() {
        Intent intent = new Intent();
        intent.setClass(this, TransferLicense.class);
        finish();
        startActivity(intent);
    }

    /**
     * Shows the subscription-updated toast and opens the main entry screen without the
     * NOT_DISPLAY_FIRSTTIP extra, then finishes.
     */
    private void goToMainUI(){
        Toast.makeText(getApplicationContext(), getString(R.string.subscription_updated), Toast.LENGTH_LONG).show();
        Intent intent = new Intent(this,TmmsSuiteComMainEntry.class);
        startActivity(intent);
        finish();
    }
    
    /**
     * Copies each array entry into accountList, skipping entries whose read throws, then attaches
     * a new adapter; it relies on credentialListView having been found in onCreate.
     */
    private void loadAccountList(){
        for (int i = 0; i < savedAccounts.length(); i++) {
            try {
                JSONObject account = (JSONObject) savedAccounts.get(i);
                accountList.add(account);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        credentialAdapter = new CredentialListAdapter(this);
        credentialListView.setAdapter(credentialAdapter);
    }
    
    /**
     * Used when the last saved credential is deleted; opens Login with from_page 105 and closes
     * this screen.
     */
    private void goToLoginPage(){
        Intent intent = new Intent(this,Login.class);
        intent.putExtra("from_page",105);
        startActivity(intent);
        finish();
    }
    
   /**
    * Listens for token-generation and credential-login results in both outcomes;
    * ViewUtil.useLocalBroadcast() picks local or global registration, and unregisterResultReceiver
    * makes the same choice.
    */
   private void registerResultReceiver(){
        IntentFilter filter=new IntentFilter();
        filter.addAction("com.pelsavio.tmmssuite.GenerateAccessTokenRequest.succ");
        filter.addAction("com.pelsavio.tmmssuite.GenerateAccessTokenRequest.erro");
        filter.addAction("com.pelsavio.GetAuthKeyByCredentialRequest.succ");
        filter.addAction("com.pelsavio.GetAuthKeyByCredentialRequest.erro");
        filter.addCategory(getPackageName());

        if( ViewUtil.useLocalBroadcast() ){
            LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, filter);
        }else{
            registerReceiver(resultReceiver, filter);
        }
    }

    /**
     * Exceptions are swallowed, so a call when the receiver is not registered has no visible
     * effect.
     */
    private void unregisterResultReceiver() {
        try {
            if( ViewUtil.useLocalBroadcast() ){
                LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
            }else{
                unregisterReceiver(resultReceiver);
            }
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * The field is nulled after cancel, so a second call finds nothing to cancel.
     */
    private void cancelCountDown() {
        try {
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sso_action_menu, menu);
        MenuItem menuItem = menu.getItem(0);
        editMenuView = (TextView) LayoutInflater.from(this).inflate(R.layout.sso_action, null);
        editMenuView.setText(R.string.sso_menu_edit);
        editMenuView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Without a readable credential list no adapter was made, and there is nothing to edit.
                if (credentialAdapter == null) {
                    return;
                }
                String menuItemText = editMenuView.getText().toString();
                // Example: with the text reading Edit, a tap sets Done and mode 2 so delete icons
                // show; the next tap restores Edit and mode 1.
                if(!TextUtils.isEmpty(menuItemText) && menuItemText.equals(getResources().getString(R.string.sso_menu_edit))){
                    editMenuView.setText(R.string.sso_menu_done);
                    credentialAdapter.setMode(2);
                }else{
                    editMenuView.setText(R.string.sso_menu_edit);
                    credentialAdapter.setMode(1);
                }
                // Redraws rows so getView applies the new delete-button visibility.
                credentialAdapter.notifyDataSetChanged();
            }
            
        });
        menuItem.setActionView(editMenuView);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // The receiver is released after super.onDestroy(); any failure there is ignored by
        // unregisterResultReceiver.
        super.onDestroy();
        unregisterResultReceiver();
    }

    /**
     * Inner class, so it reads the activity's accountList and savedAccounts and calls its dialogs
     * and network helpers directly.
     */
    public class CredentialListAdapter extends BaseAdapter implements View.OnClickListener{
        private LayoutInflater inflater;
        /**
         * Only 2 shows the delete buttons; any other value hides them.
         */
        private int mode = 1; //value 1 means NORMAL, value 2 means EDIT
        
        /**
         * Cached on each row view through setTag so recycled rows skip findViewById.
         */
        private class CredentialViewHolder {
            TextView titleView;
            TextView idView;
            ImageView deleteButton;
            
            public CredentialViewHolder(TextView titleView, TextView idView, ImageView deleteButton) {
                this.titleView = titleView;
                this.idView = idView;
                this.deleteButton = deleteButton;
            }
        }
        
        public CredentialListAdapter(Context context){
            inflater = LayoutInflater.from(context);
        }
        
        public void setMode(int mode){
            this.mode = mode;
        }

        @Override
        public int getCount() {
            // Count follows accountList, which shrinks on delete.
            return accountList.size();
        }

        @Override
        public Object getItem(int position) {
            try {
                // Returns the entry at position from savedAccounts; a JSONException gives an empty
                // string instead of a JSONObject.
                return savedAccounts.getJSONObject(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            CredentialViewHolder holder = null;
            final JSONObject account;
            try {
                Logger.debug(logTag, "position: " + position);
                account = accountList.get(position);
                // New rows are inflated and get a holder; recycled rows reuse theirs, so every
                // view below is reset for the current entry.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.item_sso_list, null);
                    holder = new CredentialViewHolder((TextView)convertView.findViewById(R.id.title),
                            (TextView)convertView.findViewById(R.id.credential_id),
                            (ImageView)convertView.findViewById(R.id.iv_delete));
                    convertView.setTag(holder);
                } else {
                    holder = (CredentialViewHolder) convertView.getTag();
                }
    
                if(mode == 1){
                    holder.deleteButton.setVisibility(View.GONE);
                }else{
                    holder.deleteButton.setVisibility(View.VISIBLE);
                }
                JSONObject accountInfo = account.getJSONObject("account_info");
                String firstNameTemp = accountInfo.getString("first_name");
                final String lastNameTemp = accountInfo.getString("last_name");
                String accountName = "";

                // The title joins trimmed first and last names, and the first name is left out
                // when ProviderConfig.isFeatureEDisabled() is true. Example: first X, last Y gives
                // "X Y"; with the first name left out, " Y" trims to "Y"; both blank hides the
                // title.
                if (!ProviderConfig.isFeatureEDisabled() && firstNameTemp != null && !firstNameTemp.trim().isEmpty()) {
                    accountName += firstNameTemp.trim();
                }

                if (lastNameTemp != null && !lastNameTemp.trim().isEmpty()) {
                    accountName += " " + lastNameTemp.trim();
                }

                if (!accountName.trim().isEmpty()) {
                    holder.titleView.setText(accountName.trim());
                    holder.titleView.setVisibility(View.VISIBLE);
                } else {
                    holder.titleView.setVisibility(View.GONE);
                }
                // The email is shown as the second line of each row.
                holder.idView.setText(accountInfo.getString("email"));
                
                // Listeners are set on every bind, replacing those left from the row's previous
                // entry.
                convertView.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        try {
                            Logger.debug(logTag, "credential_id:" + account.getString("credential_id"));
                            if(isNetworkAvailable(SsoLoginActivity.this)){
                                ProgressHelper.show(SsoLoginActivity.this);
                                // Two jobs start back to back with the same credential_id; the
                                // spinner shown above stays until resultReceiver dismisses it on a
                                // received broadcast.
                                networkJobManager.startSetCredentialByApplicationID(false, account.getString("credential_id"));
                                networkJobManager.startLoginByCrendential(false, account.getString("credential_id"),false);
                            }else{
                                showDialog(10031);
                                return;
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    
                });
                final String email = accountInfo.getString("email");
                holder.deleteButton.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        try {
                            Logger.debug(logTag, "delete credential_id:" + account.getString("credential_id"));
                            // The captured position and email belong to this bind; the dialog
                            // removes that index from accountList.
                            showDeleteCredentialDialog(account.getString("credential_id"), email, position);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    
                });
            } catch (JSONException e) {
                // A missing JSON field ends binding early; the row is returned with whatever was
                // already set.
                e.printStackTrace();
            }
            return convertView;
        }

        @Override
        public void onClick(View v) {
            
        }
        
    }

}
