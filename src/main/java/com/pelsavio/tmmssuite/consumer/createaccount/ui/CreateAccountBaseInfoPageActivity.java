/*
 * Runs the first account-creation page, which collects an email address, first and last name, and
 * either a phone number or a chosen location, then checks with the server whether the account
 * already exists. Fields are checked as focus leaves them and all together on Next, which asks
 * NetworkJobManager to check the email and shows a progress dialog. Results come back as
 * broadcasts to resultReceiver, which is registered in onCreate and unregistered in onDestroy. A
 * "N" flag builds an AccountInfo and opens the password page, and any other flag marks the email
 * as taken. A later create-account success broadcast routes onward by the from_page extra through
 * navigateAfterCreate.
 */
package com.pelsavio.tmmssuite.consumer.createaccount.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.ProviderConfig;
import com.pelsavio.tmmssuite.consumer.antitheft.ui.LostDeviceProtectionActivity;
import com.pelsavio.tmmssuite.consumer.license.ui.InputAKActivity;
import com.pelsavio.tmmssuite.consumer.login.ui.Login;
import com.pelsavio.tmmssuite.consumer.main.ui.LicenseExtend;
import com.pelsavio.tmmssuite.consumer.main.ui.SettingsActivity;
import com.pelsavio.tmmssuite.consumer.main.ui.TmmsSuiteComMainEntry;
import com.pelsavio.tmmssuite.consumer.parentalControls.ParentalControlsActivity;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.feature.FeatureGate;
import com.pelsavio.tmmssuite.service.JobResult;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.service.PreferenceHelper;
import com.pelsavio.tmmssuite.service.ServiceConfig;
import com.pelsavio.tmmssuite.tracker.TrackedActivity;
import com.pelsavio.tmmssuite.tracker.TrackedLauncher;
import com.pelsavio.tmmssuite.uninstallprotection.UninstallProtectionActivity;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.uicomponent.Dialog2;

import java.util.Locale;

public class CreateAccountBaseInfoPageActivity extends TrackedActivity {
    private static final String LOG_TAG = LogTagUtil.tagOf(CreateAccountBaseInfoPageActivity.class);
    private EditText emailEdit, firstNameEdit, lastNameEdit, phoneEdit;
    private TextView emailErrorView, signInMsgView, phoneErrorView, firstNameErrorView, lastNameErrorView,
            locationView;
    private Button nextButton;
    private NetworkJobManager networkJobManager;
    /**
     * Set once the password page has been started and cleared again in onResume; while set,
     * RetrieveSuperKeyRequest error broadcasts are ignored.
     */
    public boolean registerRequested = false;
    private LinearLayout phoneLayout;
    /**
     * Read from ProviderConfig in onCreate before initViews; regionLocked or regionRestricted
     * being true shows the phone field, hides the location picker and makes the phone number
     * required.
     */
    private boolean regionLocked;
    private boolean regionRestricted;
    /**
     * Preset in onCreate when either region flag is set, otherwise written only by
     * updateLocationText; padded to three characters before going into AccountInfo.
     */
    private String countryId;
    /**
     * Index into both country_name_list and country_id_mapping_list; a tap in the location dialog
     * moves it, but countryId and the label follow only on OK.
     */
    int countryPosition = 0;
    String selectedCountry = null;

    /**
     * Taken from the "from_page" extra, -1 when absent; picks where the app goes after the account
     * is created.
     */
    private int fromPage;
    Handler handler = new Handler();
    ProgressDialog progressDialog;

    private Dialog2 locationDialog = null;
    /**
     * Captured when Next is clicked, so the result handler and the sign-in link use the address as
     * it was submitted, even if the field is edited afterwards.
     */
    private String accountEmail = "";
    private String inputAk;
    private boolean isOverSeat = false;

    /**
     * One watcher is shared by all four edits; since it cannot tell which field fired, it uses the
     * focused field to decide which error label to clear as the user types.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (emailEdit.isFocused()) {
                emailErrorView.setText("");
                // Also hides the sign-in link that is shown when the server reports the email as
                // already registered.
                signInMsgView.setVisibility(View.GONE);
            } else if (firstNameEdit.isFocused()) {
                firstNameErrorView.setText("");
            } else if (lastNameEdit.isFocused()) {
                lastNameErrorView.setText("");
            } else if (phoneEdit.isFocused()) {
                phoneErrorView.setText("");
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            Logger.info("afterTextChanged");
        }

    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.btn_next:
                Logger.info("click next");
                // validateInputs fills in every failing field's error label before returning, so
                // one click reports all problems at once.
                if (!validateInputs()) {
                    return;
                }
                // The progress dialog stays up until resultReceiver gets the success or error
                // broadcast for this request.
                showProgress();
                accountEmail = emailEdit.getText().toString();
                NetworkJobManager.getInstance(CreateAccountBaseInfoPageActivity.this)
                        .startCheckAccountExists(false, accountEmail);
                break;
            case R.id.tv_email_sign_in_msg:
                if (accountEmail != null) {
                    // Leaves the submitted email in Login's static pendingVC fields, then opens
                    // Login with from_page 112 and closes this page.
                    Login.hasPendingVC = true;
                    Login.pendingVC = accountEmail;
                }
                Intent i = new Intent();
                i.setClass(CreateAccountBaseInfoPageActivity.this, Login.class);
                i.putExtra("from_page", 112);
                startActivity(i);
                finish();
                break;
            case R.id.sp_location:
                // The dialog is built only when neither region flag is set; otherwise it stays
                // null and the location view is hidden anyway.
                if (locationDialog != null) {
                    locationDialog.show();
                }
                break;
            }
        }
    };

    /**
     * Left-pads a country id with zeros to three characters: "7" becomes "007", "44" becomes
     * "044", and a three-character id is returned unchanged; null or empty input is returned as it
     * is.
     */
    private String padCountryId(String countryId) {
        if (TextUtils.isEmpty(countryId)) {
            return countryId;
        }
        int len = countryId.length();
        String resultId = "";
        if (len == 3) {
            return countryId;
        }
        if (len == 2) {
            resultId = "0" + countryId;
        }
        if (len == 1) {
            resultId = "00" + countryId;
        }
        return resultId;
    }

    /**
     * Formats the server error string with the contact link text and the numeric code, then shows
     * it in a single-button alert; for example, code 2005 is inserted as the text "2005".
     */
    private void showErrorDialog(int errorCode) {
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.iap_dialog_message, null);
        TextView text = (TextView) dialogView.findViewById(R.id.tv_dialog_message);
        Spanned spanText = null;
        String errorMsg = String.format(getResources().getString(R.string.iap_common_server_error_code),
                getString(R.string.iap_contact_trend_link),
                "" + errorCode);

        // Without LinkMovementMethod, links produced by Html.fromHtml would display but not
        // respond to taps.
        text.setMovementMethod(LinkMovementMethod.getInstance());
        spanText = Html.fromHtml(errorMsg);
        text.setText(spanText);

        new Dialog2.AlertDialogBuilder(this).setTitle("").setView(dialogView).setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        }).create().show();
    }

    /**
     * Accepts any non-empty name with no '<', '>' or '&': "Ann" passes, "A&B" gets
     * invalid_username, and "" gets input_empty. The error goes to the first-name label only for
     * et_name_1; any other view writes to the last-name label.
     */
    private boolean validateName(View v) {
        String name = ((TextView) v).getText().toString();
        int errorMsgId;
        if (!TextUtils.isEmpty(name)) {
            if (ViewUtil.matchesPattern(name, "^[^<>&]*$")) {
                return true;
            } else {
                errorMsgId = R.string.invalid_username;
            }
        } else {
            errorMsgId = R.string.input_empty;
        }
        if (v.getId() == R.id.et_name_1) {
            firstNameErrorView.setText(errorMsgId);
        } else {
            lastNameErrorView.setText(errorMsgId);
        }

        return false;
    }

    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Validation runs only when a field loses focus, so the user is not told about errors
            // while still typing.
            if (!hasFocus) {
                switch (v.getId()) {
                case R.id.et_name_1:
                case R.id.et_name_2:
                    validateName(v);
                    break;
                case R.id.et_email:
                    Logger.info("Email lost focus");
                    validateEmail();
                    break;
                case R.id.et_phone:
                    validatePhone();
                    break;
                }
            }
        }
    };

    /**
     * Reads regionLocked and regionRestricted, so it must run after onCreate has set them.
     */
    private void initViews() {
        Logger.info("init view");
        emailEdit = (EditText) findViewById(R.id.et_email);
        firstNameEdit = (EditText) findViewById(R.id.et_name_1);
        lastNameEdit = (EditText) findViewById(R.id.et_name_2);
        phoneEdit = (EditText) findViewById(R.id.et_phone);
        emailEdit.addTextChangedListener(textWatcher);
        firstNameEdit.addTextChangedListener(textWatcher);
        lastNameEdit.addTextChangedListener(textWatcher);
        phoneEdit.addTextChangedListener(textWatcher);

        emailEdit.setOnFocusChangeListener(this.focusListener);
        firstNameEdit.setOnFocusChangeListener(this.focusListener);
        lastNameEdit.setOnFocusChangeListener(this.focusListener);
        phoneEdit.setOnFocusChangeListener(this.focusListener);

        emailErrorView = (TextView) findViewById(R.id.tv_email_error_msg);
        signInMsgView = (TextView) findViewById(R.id.tv_email_sign_in_msg);
        firstNameErrorView = (TextView) findViewById(R.id.tv_name_1_error_msg);
        lastNameErrorView = (TextView) findViewById(R.id.tv_name_2_error_msg);
        phoneErrorView = (TextView) findViewById(R.id.tv_phone_error_msg);
        signInMsgView.setOnClickListener(clickListener);
        phoneLayout = (LinearLayout) findViewById(R.id.ll_create_account_phone);
        locationView = (TextView) findViewById(R.id.sp_location);
        locationView.setOnClickListener(clickListener);
        nextButton = (Button) findViewById(R.id.btn_next);
        nextButton.setOnClickListener(clickListener);
        if (regionLocked || regionRestricted) {
            phoneLayout.setVisibility(View.VISIBLE);
            locationView.setVisibility(View.GONE);
        } else {
            showLocationDialog();
        }

    }

    /**
     * Starts from the resource default position and writes its label and countryId at once, so a
     * country is set even if the dialog is never opened. Tapping an item only updates
     * countryPosition; OK then applies it through updateLocationText, and Cancel does nothing.
     */
    private void showLocationDialog() {
        countryPosition = getResources().getInteger(R.integer.default_country_position);
        updateLocationText();
        locationDialog = new Dialog2.AlertDialogBuilder(this).setTitle(R.string.create_account_choose_location).setPositiveButton(
                R.string.choose_location_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateLocationText();
                    }
                }).setNegativeButton(R.string.choose_location_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setSingleChoiceItems(R.array.country_name_list, countryPosition,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String country = getResources().getStringArray(
                                R.array.country_name_list)[which];
                        String countryId = getResources().getStringArray(
                                R.array.country_id_mapping_list)[which];
                        countryPosition = which;
                    }

                }).create();
    }

    /**
     * Relies on the two arrays being parallel: the same index gives the display name and its id.
     */
    private void updateLocationText() {
        String country = getResources().getStringArray(R.array.country_name_list)[countryPosition];
        countryId = getResources().getStringArray(R.array.country_id_mapping_list)[countryPosition];

        locationView.setText(country);

    }

    /**
     * Requires 3 to 15 digits and nothing else: "0312345678" passes, while "12" (too short) and
     * "+8131234" (non-digit) get invalid_phone.
     */
    private boolean validatePhone() {
        String number = phoneEdit.getText().toString();
        if (!TextUtils.isEmpty(number)) {
            if (ViewUtil.matchesPattern(number, "^[0-9]{3,15}$")) {
                return true;
            } else {
                phoneErrorView.setText(R.string.invalid_phone);
            }
        } else {
            phoneErrorView.setText(R.string.input_empty);
        }

        return false;
    }

    /**
     * Checks the e-mail address: 6 to 80 characters in all, letters, digits, '_' and '-'
     * (dot-separated) on both sides of the '@', and a top-level domain that ends in two letters.
     */
    private boolean validateEmail() {
        String email = emailEdit.getText().toString();
        int errorMsgId;
        if (!TextUtils.isEmpty(email)) {
            if (ViewUtil.matchesPattern(
                    email,
                    "^(?=.{6,80}$)([A-Za-z0-9_\\-]+\\.)*[A-Za-z0-9_\\-]+@([A-Za-z0-9_\\-]+)\\.([A-Za-z0-9_\\-]+\\.)*([A-Za-z0-9_\\-]*[A-Za-z][A-Za-z])$")) {
                return true;
            } else {
                errorMsgId = R.string.invalid_account;
            }
        } else {
            Logger.info("Set email to empty");
            errorMsgId = R.string.input_empty;
        }
        emailErrorView.setText(errorMsgId);
        return false;
    }

    private boolean validateInputs() {
        // Each validator is called into its own variable instead of being chained with &&, so that
        // every one runs and sets its error label.
        boolean emailValid = validateEmail();
        boolean firstNameValid = validateName(firstNameEdit);
        boolean lastNameValid = validateName(lastNameEdit);
        // The phone field is hidden unless a region flag is set, so it counts as valid by default.
        boolean phoneValid = true;
        if (regionLocked || regionRestricted) {
            phoneValid = validatePhone();
        }

        return emailValid && firstNameValid && lastNameValid && phoneValid;
    }

    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(LOG_TAG, "receive action " + action);
            if ("com.pelsavio.tmmssuite.start.ExtCheckAccountExistRequest.succ".equals(action)) {
                dismissProgress();
                Logger.info("Check account exists request success");
                // The progress dialog is already dismissed; a missing result or empty flag ends
                // here with no further message.
                JobResult result = JobResult.getJobResult(intent.getExtras());
                if (result == null) {
                    return;
                }
                String flag = (String) result.result;
                if (TextUtils.isEmpty(flag)) {
                    return;
                }
                // Only "N" leads to the password page; any other non-empty flag is treated as an
                // existing account and offers the sign-in link.
                if ("N".equals(flag)) {
                    AccountInfo info = new AccountInfo();
                    info.setEmail(accountEmail);
                    info.setFirstName(firstNameEdit.getText().toString());
                    info.setLastName(lastNameEdit.getText().toString());
                    info.setPhone(phoneEdit.getText().toString());
                    // When neither region flag is set, countryId comes from the location picker
                    // and may be one or two characters, so it is padded here.
                    info.setCountryId(padCountryId(countryId));

                    Intent intent2 = new Intent(CreateAccountBaseInfoPageActivity.this,
                            CreateAccountPwdPageActivity.class);
                    intent2.putExtra("account_info", info);
                    startActivity(intent2);
                    registerRequested = true;
                } else {
                    emailErrorView.setText(R.string.account_exists);
                    signInMsgView.setVisibility(View.VISIBLE);
                }
            } else if ("com.pelsavio.tmmssuite.start.ExtCheckAccountExistRequest.erro".equals(action)) {
                Logger.info("Check account exists request failed");
                dismissProgress();
                final JobResult result = JobResult.getJobResult(intent.getExtras());
                if (result == null) {
                    return;
                }
                // Error 1001 opens the managed dialog 1016 built in onCreateDialog, and codes in
                // NEW_IAP_ERROR_CODE_SET open showErrorDialog. Any other code is only logged.
                int error = (Integer) result.result;
                Logger.error("err:" + error);
                dismissProgress();
                if (error == 1001) {
                    showDialog(1016);
                } else if (ServiceConfig.NEW_IAP_ERROR_CODE_SET.contains(error)) {
                    Logger.info("errorCode:" + error);
                    showErrorDialog(error);
                }

            } else if ("com.pelsavio.tmmssuite.RetrieveSuperKeyRequest.erro".equals(action)) {
                dismissProgress();

                // already moved on to the password page
                if (registerRequested)
                    return;

                // Same error handling as the account-check error branch, reached only while this
                // page has not yet handed off to the password page.
                final JobResult result = JobResult.getJobResult(intent.getExtras());
                if (result == null) {
                    return;
                }
                int error = (Integer) result.result;

                if (error == 1001) {
                    showDialog(1016);
                } else if (ServiceConfig.NEW_IAP_ERROR_CODE_SET.contains(error)) {
                    Logger.info("errorCode:" + error);
                    showErrorDialog(error);
                }

            } else if ("com.pelsavio.tmmssuite.createaccount.success".equals(action)) {
                // This broadcast can arrive while the password page is on top, because the
                // receiver stays registered until onDestroy. With no from_page extra (-1), the app
                // restarts through TrackedLauncher with Trigger 1; otherwise navigateAfterCreate
                // routes it.
                Logger.info("finish create account first page mFromPage=" + fromPage);
                sendBroadcast(new Intent("com.tmmssuite.consumer.login.success"));
                networkJobManager.setFinishRegister(true);

                if (fromPage == -1) {
                    Intent entryIntent = new Intent(CreateAccountBaseInfoPageActivity.this,
                            TrackedLauncher.class);
                    entryIntent.putExtra("Trigger", 1);
                    startActivity(entryIntent);
                } else {
                    navigateAfterCreate();
                }
                finish();
            }
        }
    };

    /**
     * Registers the same receiver both through ViewUtil's local path and as a system receiver
     * limited to this package's category. On Android 13 and later, RECEIVER_NOT_EXPORTED keeps
     * other apps from delivering to it.
     */
    private void registerResultReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelsavio.tmmssuite.start.ExtCheckAccountExistRequest.succ");
        filter.addAction("com.pelsavio.tmmssuite.start.ExtCheckAccountExistRequest.erro");
        filter.addAction("com.pelsavio.tmmssuite.RetrieveSuperKeyRequest.erro");
        filter.addAction("com.pelsavio.tmmssuite.createaccount.success");
        filter.addCategory(getPackageName());
        ViewUtil.registerLocalReceiver(this, resultReceiver, filter);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(resultReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(resultReceiver, filter);
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
     * swallowing it keeps onDestroy from failing.
     */
    private void unregisterResultReceiver() {
        try {
            ViewUtil.unregisterLocalReceiver(this, resultReceiver);
            unregisterReceiver(resultReceiver);
        } catch (Exception ex) {

        }
    }

    /**
     * Each call builds a new dialog and replaces the reference. It is not cancelable, so the page
     * stays blocked until a result broadcast dismisses it.
     */
    private void showProgress() {
        progressDialog = new ProgressDialog(CreateAccountBaseInfoPageActivity.this);
        progressDialog.setMessage(getResources().getString(R.string.wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                CreateAccountBaseInfoPageActivity.this.finish();

            }
        });
        // show can throw if the activity's window is already gone; the exception is dropped so the
        // click handler does not fail.
        try {
            progressDialog.show();
        } catch (Exception ex) {

        }
    }

    /**
     * Acts only on a dialog that is showing, and drops the reference afterwards so a second
     * dismiss is a no-op.
     */
    private void dismissProgress() {
        if (null != progressDialog && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
                progressDialog = null;
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Announces the creation with the from_page value, opens the screen that matches fromPage and
     * always finishes this page. A fromPage value not listed below only finishes.
     */
    private void navigateAfterCreate() {

        sendBroadcast(new Intent("com.tmmssuite.consumer.createaccount.success").putExtra("from_page",
                fromPage));

        if (fromPage == 103) {

            // For a CESSP2 build with an over-seat key, nothing is launched or extended here; only
            // the log line runs before finish.
            if (ProviderConfig.isCESSP2() && isOverSeat) {
                // overseat
                Log.d(LOG_TAG, "CreateAccount -> CESSP and AK is overseat, show TRANSFER_LICENSE_POPUP");

            } else {
                // extend the license with the entered activation key
                networkJobManager.startExtendLicenseByAK(true, inputAk);

                Toast.makeText(getApplicationContext(),
                        getString(R.string.subscription_updated), Toast.LENGTH_LONG).show();

                Intent i = new Intent();
                i.setClass(this, TmmsSuiteComMainEntry.class);
                startActivity(i);

                // Set after this page has shown its own subscription toast.
                InputAKActivity.suppressSubscriptionToast = true;
            }
        } else if (fromPage == 108) {
            Intent i = new Intent(this, TmmsSuiteComMainEntry.class);
            startActivity(i);
        } else if (fromPage == 106) {
            Intent i = new Intent();
            i.setClass(this, LicenseExtend.class);
            startActivity(i);
        } else if (fromPage == 104) {
            Intent i = new Intent(this, TmmsSuiteComMainEntry.class);
            i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            i.putExtra("from_page", 104);
            startActivity(i);
            // Waits 500 ms so the main entry screen can come up, then starts the purchase on its
            // running instance, using productID and productType from this page's intent. If no
            // instance is running by then, no purchase is started.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (TmmsSuiteComMainEntry.getRunningInstance() != null) {
                        TmmsSuiteComMainEntry.getRunningInstance().startLicensePurchase(
                                getIntent().getStringExtra("productID"),
                                getIntent().getStringExtra("productType"));
                    } else {
                        Log.d(LOG_TAG, "MainUI instance is null");
                    }
                }
            }, 500);

        } else if (fromPage == 102) {
            // Pages 102 and 105 send a second success broadcast without from_page, in addition to
            // the one at the top of this method.
            sendBroadcast(new Intent("com.tmmssuite.consumer.createaccount.success"));
            Intent i = new Intent();
            i.setClass(this, LostDeviceProtectionActivity.class);
            startActivity(i);
            finishWithFeatureSetup();
        } else if (fromPage == 101) {
            Intent i = new Intent(this, ParentalControlsActivity.class);
            startActivity(i);
            finishWithFeatureSetup();
        } else if (fromPage == 105) {
            sendBroadcast(new Intent("com.tmmssuite.consumer.createaccount.success"));
            Intent i = new Intent(this, SettingsActivity.class);
            startActivity(i);
            finishWithFeatureSetup();
        } else if (fromPage == 107) {
            PreferenceHelper.getInstance(this).setEulaAccepted(true);
            if (!ProviderConfig.isActivationKeyInputHidden()) {
                // The double negation means the key-input page opens only for the Japan edition or
                // when the default language is "ja".
                if (!(!ProviderConfig.isJapanEdition()
                        && !Locale.getDefault().getLanguage().equals("ja"))) {
                    Intent i = new Intent();
                    i.setClass(this, InputAKActivity.class);
                    startActivity(i);
                }
            }
        } else if (fromPage == 114) {
            Intent activationIntent = new Intent(this, UninstallProtectionActivity.class);
            startActivity(activationIntent);
            finishWithFeatureSetup();
        }

        finish();
    }

    /**
     * Only notifies FeatureGate; the activity itself is closed by the finish at the end of
     * navigateAfterCreate.
     */
    private void finishWithFeatureSetup() {
        FeatureGate.onFeatureSetup(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account_first);
        getSupportActionBar().setTitle(getString(R.string.create_an_account));

        regionLocked = ProviderConfig.isJapanEdition();
        regionRestricted = ProviderConfig.isEnabledAndCessp();
        if (regionRestricted || regionLocked) {
            // In region-limited builds there is no location picker, so the country id is fixed
            // here instead.
            countryId = "392";
        }
        networkJobManager = NetworkJobManager.getInstance(this);
        fromPage = getIntent().getIntExtra("from_page", -1);
        inputAk = getIntent().getStringExtra("input_ak");
        isOverSeat = getIntent().getBooleanExtra("isOverSeat", false);
        initViews();
        // Registered for the whole life of the activity, not only while resumed, so results still
        // arrive while the password page covers this one.
        registerResultReceiver();
    }

    /**
     * Builds the server-unavailable alert for showDialog(1016); the activity keeps managed
     * dialogs, so the same instance is reused on later calls.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {
        case 1016:
            return new Dialog2.AlertDialogBuilder(CreateAccountBaseInfoPageActivity.this)
                    .setTitle(R.string.unable_contact_tm)
                    .setMessage(R.string.server_unavailable_msg)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create();

        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.info("Create account base info page been destory");
        // Pairs with registerResultReceiver in onCreate; the swallowed exceptions there make a
        // second unregister harmless.
        unregisterResultReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back from the password page re-enables the RetrieveSuperKeyRequest error dialogs.
        registerRequested = false;
    }
}
