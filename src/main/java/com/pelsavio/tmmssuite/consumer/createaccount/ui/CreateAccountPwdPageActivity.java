/*
 * Second page of account creation: it shows the email carried in from the previous page, collects
 * a password and its confirmation, and sends the registration request. While the user types, the
 * focused field's text is scored with zxcvbn and turned into a strength level, which drives an
 * icon and a coloured hint under that field. When a field loses focus, or the create button is
 * pressed, each field is checked for emptiness, length and allowed characters, and the two must
 * match before anything is sent. Sending starts a network job and shows a blocking progress
 * dialog. The outcome returns as a broadcast, which dismisses the progress and either announces
 * success and closes the page, or shows an error dialog chosen by the error code.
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
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nulabinc.zxcvbn.Strength;
import com.nulabinc.zxcvbn.Zxcvbn;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.service.JobResult;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.service.ServiceConfig;
import com.pelsavio.tmmssuite.tracker.TrackedActivity;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.uicomponent.Dialog2;

public class CreateAccountPwdPageActivity extends TrackedActivity {
    private TextView emailView;
    private EditText pwdInput;
    private EditText repwdInput;
    private TextView pwdErrorView;
    private TextView repwdErrorView;
    private ImageView pwdHintIcon, repwdHintIcon;
    private ImageView pwdHintImage, repwdHintImage;
    private CheckBox receiveMsgCheckBox;
    private Button createAccountButton;
    /**
     * Static, so every instance of this activity shares one checker; measure is called on each
     * keystroke in a focused password field.
     */
    private static final Zxcvbn strengthChecker = new Zxcvbn();
    /**
     * A new dialog is created by each showProgress call, and dismissProgress sets this back to
     * null after a successful dismiss.
     */
    ProgressDialog progressDialog;
    String placeholder = null;
    /**
     * Last level computed by checkPasswordStrength, one of "short", "weak", "good" or "strong". It
     * starts as "short", so pwdStrengthDialog gives the short-password hint before any typing.
     * Both fields write it, so it reflects whichever field was edited last.
     */
    private String strengthLevel = "short";

    /**
     * Read from the "account_info" intent extra. initViews and submitRegistration both read it, so
     * it must be loaded before initViews runs.
     */
    private AccountInfo accountInfo;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account_second);
        getSupportActionBar().setTitle(getString(R.string.create_an_account));

        // This order matters: initViews puts the email from accountInfo into emailView.
        loadAccountInfo();
        initViews();

        // The receivers stay registered for the whole life of the activity and are removed in
        // onDestroy.
        registerResultReceivers();

    }

    private void loadAccountInfo() {
        Intent intent = this.getIntent();
        // The extra is read as a Serializable and cast; when it is absent the result is null.
        accountInfo = (AccountInfo) intent.getSerializableExtra("account_info");

        if (accountInfo == null) {
        }
    }

    /**
     * Fills a format resource with a link string and the error code, then renders it as HTML with
     * LinkMovementMethod so the link can be tapped. For example, code 1234 is inserted as the text
     * "1234" after the link argument.
     */
    private void showServerErrorDialog(int errorCode) {
    	View contentView = getLayoutInflater().inflate(R.layout.iap_dialog_message, null);
    	TextView tv_message = (TextView)contentView.findViewById(R.id.tv_dialog_message);
    	String messageString = String.format(getResources().getString(R.string.iap_common_server_error_code), getString(R.string.iap_contact_trend_link), "" + errorCode);
    	tv_message.setMovementMethod(LinkMovementMethod.getInstance());
    	tv_message.setText(Html.fromHtml(messageString));
    	new Dialog2.AlertDialogBuilder(this).setTitle("")
    	.setView(contentView)
    	.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();
    		}
    	})
    	.create().show(); 
    }

    /**
     * Scores the given field's text, stores the level in strengthLevel, and repaints the given
     * hint views. Length is tested before the score, so a 7-character password is "short" whatever
     * its zxcvbn score. From 8 characters up, scores 0 to 2 give "weak", 3 gives "good" and 4
     * gives "strong"; since zxcvbn scores run 0 to 4, one branch always matches.
     */
    private void checkPasswordStrength(EditText newPwdEditText, ImageView pwdHintImage, TextView pwdErrorView, ImageView pwdHintIcon) {
        String password = newPwdEditText.getText().toString();
        Strength strength = strengthChecker.measure(password);
        if (password.length() < 8) {
            strengthLevel = "short";
        } else if (strength.getScore() == 0 || strength.getScore() == 1 || strength.getScore() == 2) {
            strengthLevel = "weak";
        } else if (strength.getScore() == 3) {
            strengthLevel = "good";
        } else if (strength.getScore() == 4) {
            strengthLevel = "strong";
        }
        updateStrengthHint(pwdHintImage, pwdErrorView, pwdHintIcon);
        Logger.log("create account", "Score:" + strength.getScore());
    }

    /**
     * Makes the icon and image visible, then sets the icon, text colour and text for the current
     * level. An empty level leaves the views untouched. The four branches cover every value
     * checkPasswordStrength assigns.
     */
    private void updateStrengthHint(ImageView hintImage, TextView hintText, ImageView hintIcon) {
        if (!TextUtils.isEmpty(strengthLevel)) {
            int resourceId;
            hintIcon.setVisibility(View.VISIBLE);
            hintImage.setVisibility(View.VISIBLE);
            if (strengthLevel.equals("short")) {
                hintIcon.setImageResource(R.drawable.img_pw_short);
                hintText.setTextColor(getResources().getColor(R.color.status_red));
                resourceId = R.string.pwd_remainder_short;
                hintText.setText(resourceId);
            } else if (strengthLevel.equals("weak")) {
                hintIcon.setImageResource(R.drawable.img_pw_weak);
                hintText.setTextColor(getResources().getColor(R.color.pwd_reminder_weak));
                resourceId = R.string.pwd_remainder_weak;
                hintText.setText(resourceId);
            } else if (strengthLevel.equals("good")) {
                hintIcon.setImageResource(R.drawable.img_pw_good);
                hintText.setTextColor(getResources().getColor(R.color.pwd_reminder_good));
                resourceId = R.string.pwd_remainder_good;
                hintText.setText(resourceId);
            } else if (strengthLevel.equals("strong")) {
                hintIcon.setImageResource(R.drawable.img_pw_strong);
                hintText.setTextColor(getResources().getColor(R.color.pwd_reminder_strong));
                resourceId = R.string.pwd_remainder_strong;
                hintText.setText(resourceId);
            }
        }
    }

    /**
     * Looks up the views and wires the listeners. Both password fields share one focus listener,
     * which tells them apart by id, and one text watcher, which tells them apart by focus.
     */
    private void initViews() {
        emailView = (TextView) this.findViewById(R.id.tv_email);

        pwdInput = (EditText) this.findViewById(R.id.et_pwd);
        repwdInput = (EditText) this.findViewById(R.id.et_repwd);

        pwdErrorView = (TextView) this.findViewById(R.id.tv_pwd_error_msg);
        repwdErrorView = (TextView) this.findViewById(R.id.tv_repwd_error_msg);

        pwdHintIcon = (ImageView) this.findViewById(R.id.icon_pwd_hint);
        repwdHintIcon = (ImageView) this.findViewById(R.id.icon_repwd_hint);

        pwdHintImage = (ImageView) this.findViewById(R.id.img_pwd_hint);

        repwdHintImage = (ImageView) this.findViewById(R.id.img_repwd_hint);

        receiveMsgCheckBox = (CheckBox) this.findViewById(R.id.cb_receive_msg);
        createAccountButton = (Button) this.findViewById(R.id.btn_create_account);

        // Tapping the email is a way back: clickListener finishes this page for tv_email.
        emailView.setOnClickListener(clickListener);
        emailView.setText(accountInfo.getEmail());

        createAccountButton.setOnClickListener(clickListener);

        pwdInput.setOnFocusChangeListener(focusListener);
        pwdInput.addTextChangedListener(passwordTextWatcher);

        repwdInput.setOnFocusChangeListener(focusListener);
        repwdInput.addTextChangedListener(passwordTextWatcher);

    }

    /**
     * Hides the strength hint and reuses pwdErrorView as a red error line. It then checks, in
     * order, for empty text, fewer than 8 characters, and characters outside the pattern, and
     * stops at the first failure. Because pwdErrorView also carries the strength text, losing
     * focus replaces the strength hint with an error or an empty line.
     */
    private boolean validatePassword() {
        pwdHintImage.setVisibility(View.GONE);
        pwdHintIcon.setVisibility(View.GONE);
        pwdErrorView.setText("");
        pwdErrorView.setTextColor(getResources().getColor(R.color.red));
        String password = pwdInput.getText().toString();
        if (TextUtils.isEmpty(password)) {
            // If the confirmation field already shows the empty-input message, it is not repeated
            // here.
            String repwdString = repwdErrorView.getText().toString();
            if (!getString(R.string.input_empty).equals(repwdString)) {
                pwdErrorView.setText(R.string.input_empty);
            }
            return false;
        }
        if (password.length() < 8) {
            pwdErrorView.setText(R.string.pwd_remainder_short_hint);
            return false;
        }
        // The pattern allows letters, digits and the listed symbols, 8 to 50 characters. A
        // 51-character password passes the length check above but fails here with the character
        // error.
        if (!ViewUtil.matches(password, "^[a-zA-Z0-9~!\\\\@#$%+|()\\^*_\\-=\\[\\]{};:,./?]{8,50}$")) {
            pwdErrorView.setText(R.string.pwd_remainder_character_error);
            return false;
        }
        return true;
    }

    /**
     * Same checks as validatePassword, applied to the confirmation field and writing to its own
     * error and hint views.
     */
    private boolean validateRepassword() {
        repwdHintImage.setVisibility(View.GONE);
        repwdHintIcon.setVisibility(View.GONE);
        repwdErrorView.setText("");
        repwdErrorView.setTextColor(getResources().getColor(R.color.red));
        String repwd = repwdInput.getText().toString();
        if (TextUtils.isEmpty(repwd)) {
            // Skips the empty message when the password field already shows it. checkInputs runs
            // validatePassword first, so with both fields empty only the password field shows the
            // message.
            String pwdString = pwdErrorView.getText().toString();
            if (!getString(R.string.input_empty).equals(pwdString)) {
                repwdErrorView.setText(R.string.input_empty);
            }
            return false;
        }
        if (repwd.length() < 8) {
            repwdErrorView.setText(R.string.pwd_remainder_short_hint);
            return false;
        }
        if (!ViewUtil.matches(repwd, "^[a-zA-Z0-9~!\\\\@#$%+|()\\^*_\\-=\\[\\]{};:,./?]{8,50}$")) {
            repwdErrorView.setText(R.string.pwd_remainder_character_error);
            return false;
        }
        return true;
    }

    /**
     * Sends the typed password together with the details gathered on the previous page. The
     * message checkbox is sent as "Y" or "N". The result arrives later through resultReceiver.
     */
    private void submitRegistration() {
        Logger.info("Send register account request");

        String pwd = pwdInput.getText().toString();
        String email = accountInfo.getEmail();
        String firstName = accountInfo.getFirstName();
        String lastName = accountInfo.getLastName();
        String mobile = accountInfo.getMobile();

        String country = accountInfo.getCountry();
        String receiveBroadcast = receiveMsgCheckBox.isChecked() ? "Y" : "N";
        NetworkJobManager.getInstance(this).startRegisterWithNewAccount(false, email, pwd, firstName, lastName, mobile, country, receiveBroadcast);
        // The progress dialog cannot be cancelled with the back key, so it stays until
        // resultReceiver dismisses it or the activity is destroyed.
        showProgress();
    }

    /**
     * Both validators run every time, so each field shows its own error. The match test runs only
     * when both fields pass on their own, and a mismatch is reported on the confirmation field.
     */
    private boolean checkInputs() {
        boolean pwdValid = false;
        boolean repwdValid = false;
        pwdValid = validatePassword();
        repwdValid = validateRepassword();

        if (pwdValid && repwdValid) {
            String pwd = pwdInput.getText().toString();
            String repwd = repwdInput.getText().toString();

            if (pwd.equals(repwd)) {
                return true;
            } else {
                Logger.info("Password not match");
                repwdErrorView.setText(R.string.create_account_pwd_not_match);
                return false;
            }
        }

        return false;
    }

    /**
     * Only the focused field is scored again, so text placed into a field without focus does not
     * change any hint.
     */
    private TextWatcher passwordTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Logger.info("onTextChanged");
            // Each field repaints its own hint views, but both write the shared strengthLevel.
            if (pwdInput.isFocused()) {
                checkPasswordStrength(pwdInput, pwdHintImage, pwdErrorView, pwdHintIcon);
            } else if (repwdInput.isFocused()) {
                checkPasswordStrength(repwdInput, repwdHintImage, repwdErrorView, repwdHintIcon);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            Logger.info("beforeTextChanged");
        }

        @Override
        public void afterTextChanged(Editable s) {
            Logger.info("afterTextChanged");
        }
    };

    /**
     * Validation runs only when a field loses focus, so errors appear after the user leaves a
     * field, not while entering it.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                switch (v.getId()) {
                    case R.id.et_pwd: {
                        validatePassword();
                        break;
                    }
                    case R.id.et_repwd: {
                        validateRepassword();
                        break;
                    }
                }
            }
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.btn_create_account: {
                    if (checkInputs()) {
                        submitRegistration();
                    }
                    break;
                }
                case R.id.tv_email: {
                    finish();
                    break;
                }
            }
        }
    };

    /**
     * Every broadcast first dismisses the progress dialog, whatever follows. On success it resets
     * the account state, sends a creation-success broadcast and closes the page. On either error
     * action it reads an integer code from the JobResult in the extras.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            dismissProgress();

            if ("com.pelsavio.tmmssuite.start.ExtRegisterWithNewAccountRequest.succ".equals(action)) {
    			Logger.info("Create account succ");
    			AccountHelper.resetAccountState(CreateAccountPwdPageActivity.this.getApplicationContext());

    			// Tells any receiver of this action that the account now exists.
    			Intent createSuccessIntent = new Intent("com.pelsavio.tmmssuite.createaccount.success");

    			CreateAccountPwdPageActivity.this.sendBroadcast(createSuccessIntent);

                // close the create account page
                 CreateAccountPwdPageActivity.this.finish();
    		} else if ("com.pelsavio.tmmssuite.start.ExtRegisterWithNewAccountRequest.erro".equals(action)) {
    			
    			Logger.debug("receive ServiceConfig.JOB_EXT_REGISTER_WITH_NEW_ACCOUNT_ERROR_INTENT");
    			// A missing JobResult ends handling here, with the progress already dismissed.
    			JobResult jobResult = JobResult.getJobResult(intent.getExtras());
    			if (jobResult == null) {
    				return;
    			}
    			
    			@SuppressWarnings("unchecked")
                int errCode = (Integer) jobResult.result;

    			Logger.debug("err:" + errCode);

    			// Code 1001 is checked before the set lookup and is shown through managed dialog
    			// 1016, built in onCreateDialog.
    			if (errCode == 1001) {
    				// server unavailable, inform the user
    				showDialog(1016);
    				return;
    			}

    			// A code outside NEW_IAP_ERROR_CODE_SET gets no dialog; only the earlier debug log
    			// records it.
    			if (ServiceConfig.NEW_IAP_ERROR_CODE_SET.contains(Integer.valueOf(errCode))) {
    				Logger.info("errorCode:" + errCode);
    				showServerErrorDialog(errCode);    			
    			}
    		} else if ("com.pelsavio.tmmssuite.RetrieveSuperKeyRequest.erro".equals(action)) {
    			// Handled the same way as the registration error branch above, for the error
    			// action of this other request.
    			JobResult jobResult = JobResult.getJobResult(intent.getExtras());
    			if (jobResult == null) {
    				return;
                }

    			@SuppressWarnings("unchecked")
                int errCode = (Integer) jobResult.result;

    			if (errCode == 1001) {
    				// server unavailable, inform the user
    				showDialog(1016);
    				return;
    			}

    			if (ServiceConfig.NEW_IAP_ERROR_CODE_SET.contains(Integer.valueOf(errCode))) {
    				Logger.info("errorCode:" + errCode);
    				showServerErrorDialog(errCode);    			
    			}
    		}
        }
    };

    /**
     * One filter covers the success action and both error actions, and the package-name category
     * restricts matches to intents that carry it. The same receiver is registered both locally and
     * with the system. On Android 13 and later the system registration uses RECEIVER_NOT_EXPORTED,
     * so other apps cannot deliver to it.
     */
    private void registerResultReceivers() {
        IntentFilter err_iFilter = new IntentFilter();
        err_iFilter.addAction("com.pelsavio.tmmssuite.start.ExtRegisterWithNewAccountRequest.succ");
        err_iFilter.addAction("com.pelsavio.tmmssuite.start.ExtRegisterWithNewAccountRequest.erro");
        err_iFilter.addAction("com.pelsavio.tmmssuite.RetrieveSuperKeyRequest.erro");
        err_iFilter.addCategory(getPackageName());
        ViewUtil.registerLocalReceiver(this, resultReceiver, err_iFilter);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(resultReceiver, err_iFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(resultReceiver, err_iFilter);
        }
    }

    /**
     * Any exception thrown while unregistering, such as for a receiver that is not registered, is
     * ignored so onDestroy can complete.
     */
    private void unregisterResultReceivers() {
        try {
            ViewUtil.unregisterLocalReceiver(this, resultReceiver);
            unregisterReceiver(resultReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * The cancel listener finishes the page if the dialog is ever cancelled. With
     * setCancelable(false), the back key does not cancel it.
     */
    private void showProgress() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // exit the creating account page
                finish();
            }
        });
        // A failed show is ignored; the registration job has already been started by the time this
        // runs.
        try {
            progressDialog.show();
        } catch (Exception e) {
            // Do nothing, show progress dialog failed.
        }
    }

    private void dismissProgress() {
        // After the first successful dismiss the field is null, so further calls do nothing.
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
                progressDialog = null;
            } catch (Exception e) {
                // Do nothing
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 1016:
                return new Dialog2.AlertDialogBuilder(this).setTitle(R.string.unable_contact_tm).setMessage(R.string.server_unavailable_msg)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onDestroy() {
        // The progress dialog is dismissed before the window goes away, and the receivers are
        // removed after super.onDestroy.
        dismissProgress();
        super.onDestroy();
        unregisterResultReceivers();
    }
    
    /**
     * Public with a single View parameter, which is the form used by an XML onClick handler. It
     * maps the last strengthLevel to a longer explanation: an empty level or "short" gives the
     * short-password hint, which is also the default.
     */
    public void pwdStrengthDialog(View view) {
        int message = R.string.pwd_remainder_short_hint;
        if (TextUtils.isEmpty(strengthLevel) || strengthLevel.equals("short")) {
            message = R.string.pwd_remainder_short_hint;
        } else if (strengthLevel.equals("weak")) {
            message = R.string.pwd_remainder_weak_hint;
        } else if (strengthLevel.equals("good")) {
            message = R.string.pwd_remainder_good_hint;
        } else if (strengthLevel.equals("strong")) {
            message = R.string.pwd_remainder_strong_hint;
        }
        
        new Dialog2.AlertDialogBuilder(this)
        .setMessage(message)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        })
        .create().show();
        
    }
}
