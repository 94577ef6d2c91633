/*
 * Password prompt that gates uninstall and account sign-out. onCreate reads the "uninstall" mode
 * from the intent, builds views whose note text and OK label depend on that mode, and may start a
 * password sync. Submitting, through the OK button or Enter/D-pad centre, checks the typed
 * password locally against the stored hash or super key. On success it returns result 100 and
 * starts a super-key change; on failure it shows an error and may resync the password; Cancel
 * returns 102.
 */
package com.pelsavio.tmmssuite.password.ui;

import android.content.Context;
import android.content.Intent;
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
import com.pelsavio.tmmssuite.consumer.ProviderConfig;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.core.util.HashUtil;
import com.pelsavio.tmmssuite.license.LicenseFacade;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.service.ServiceUtil;
import com.pelsavio.tmmssuite.tracker.BaseActivity;
import com.pelsavio.tmmssuite.uninstallprotection.UninstallCheckWrapper;
import com.pelsavio.tmmssuite.util.GoogleAppUtil;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;

public class PasswordCheckActivity extends BaseActivity {
    private static final String TAG = LogTagUtil.makeTag(PasswordCheckActivity.class);
    
    private TextView accountLabel = null;
    private EditText passwordInput = null;
    private Button okButton = null;
    private Button cancelButton = null;
    private TextView notesView = null;
    private TextView forgetLink = null;
    private TextView errorView = null;
    private NetworkJobManager jobManager = null;
    /**
     * Modes 1 and 2 show the uninstall note, 3 shows the unlink note with a sign-out button, and
     * anything else shows the plain prompt; mode 2 also closes the screen when the user leaves it.
     */
    private int uninstallMode = 0;

    
	private NetworkJobManager syncJobManager = null;
	
	private boolean verifyPassword(String password) {
		boolean ret = true;
		
		String passwordFromServer = jobManager.getHashedPassword();
		String superKey = jobManager.getSuperKey();
		
		// get superKey by calling jobManager.getSuperKey() after password encryption. 
		if (superKey == null || superKey.length() == 0) {
			Logger.error(TAG, "get null superKey after encryption");
		}
		
		// When a stored hash exists, the password passes if SHA-256 of password plus account ID
		// equals that hash, or if SHA-256 of password plus the MD5 device hash equals the super
		// key.
		if (!passwordFromServer.equals("")) {
			// first check the sha-256(password + accountID)
			String localHashedPassword = HashUtil.digest(password + jobManager.getAccountID(), "SHA-256");
			
			// second check the sha-256(password + deviceHash)
			String superKeyFromApp = HashUtil.digest(password + getDeviceHash(getApplicationContext()), "SHA-256");
						
			// A null account digest rejects the password even if the super-key comparison would
			// match.
			if (localHashedPassword == null) {
				ret = false;
			} else if (localHashedPassword.equals(passwordFromServer)
					|| ( (superKeyFromApp != null) && superKeyFromApp.equals(superKey) ) ) {
				ret = true;
			} else {
				ret = false;
                Logger.debug(TAG, "password wrong");
			}
		} 
		
		return ret;
	}
	
    private void initViews() {
        setContentView(R.layout.password_check);
        
        accountLabel = (TextView)findViewById(R.id.signin_account);
        passwordInput = (EditText)findViewById(R.id.password_chk_edit);
        okButton = (Button)findViewById(R.id.password_chk_ok);
        cancelButton = (Button)findViewById(R.id.password_chk_cancel);
        notesView = (TextView)findViewById(R.id.password_chk_notes);
        forgetLink = (TextView)findViewById(R.id.forget_password_link);
        errorView = (TextView)findViewById(R.id.tv_error_msg);
        // set the content of notes according to the received uninstall mode
        int resourceId = R.string.password_enter_password;
        if (uninstallMode == 1) {
        	resourceId = R.string.password_uninstall;
        	notesView.setText(getString(resourceId));
        	
        } else if (uninstallMode == 2) {
        	
        	resourceId = R.string.password_uninstall;
        	notesView.setText(getString(resourceId));
        	
        } else if (uninstallMode == 3) {

            String notesText = getString(R.string.password_enter_password_unlink);

            // use different string to indicate CESSP2 mode unlink
            if (ProviderConfig.isCESSP2()) {
                notesText = getString(R.string.password_enter_password_unlink4cessp);
            }
            notesView.setText(notesText);
            okButton.setText(R.string.sign_out);
        	
        } else {
	        notesView.setText(getString(resourceId));
        }

        okButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
            	submitPassword();
            	
            }
            
        });
        
        passwordInput.setOnKeyListener(new View.OnKeyListener() {
			
			// On key-down, Enter or D-pad centre hides the keyboard and submits; returning true
			// consumes the event, while key-up and other keys fall through to the field.
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
	                    && ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER))) {
    	        	InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
    	            if (imm != null) {
    	                imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
                    }
    	            submitPassword();    	            
    	            return true;
    	        }
				return false;
			}
		});

        AppPrefs.init(getApplicationContext());

	    // only displaying account name in case of signed in, otherwise hide the view
        String account = NetworkJobManager.getInstance(getApplicationContext()).getAccount();
        // A null or empty account hides the label; the same account string is used to build the
        // forgot-password URL below.
        if (null != account && !account.equals("")) {
            accountLabel.setVisibility(View.VISIBLE);
            accountLabel.setText(account);
        } else {
            accountLabel.setVisibility(View.GONE);
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
            	// 102 tells the caller the prompt was cancelled, with the launching intent
            	// returned as result data.
            	setResult(102, getIntent());
            	finish();
            }
            
        });
        
	    String forgetLinkStringBody = getResources().getString(R.string.forgot_password);
	    // The forgot_password string is a format whose placeholder receives this account's URL;
	    // Html.fromHtml and LinkMovementMethod then make the link clickable.
	    String forgetLinkString = String.format(
        		forgetLinkStringBody,
        		ServiceUtil.getForgetPwdUrl(this, account));
	    forgetLink.setText(Html.fromHtml(forgetLinkString));
	    forgetLink.setMovementMethod(LinkMovementMethod.getInstance());
	    ViewUtil.showKeyboardDelayed(passwordInput, 300);
	}
	
	/**
	 * Returns the MD5 of LicenseFacade.getDeviceId; this is the salt for the super-key check, so a
	 * changed device id changes which password matches the super key.
	 */
	public String getDeviceHash(Context ctx) {
		String deviceHash = null;
		
		String deviceId = LicenseFacade.getDeviceId(ctx);
		if (deviceId != null) {
			deviceHash = HashUtil.digest(deviceId, "MD5");
		} 
		
		return deviceHash;
	}


    public void submitPassword(){
        String password = passwordInput.getText().toString();
        // Empty input only shows the required-field message and skips verification.
        if(passwordInput.getText().toString().length() < 1){
           errorView.setVisibility(View.VISIBLE);
       	   errorView.setText(R.string.text_required);
           return;
        }
                
    	if (verifyPassword(password)) {
    		// 100 tells the caller the password was accepted.
    		setResult(100, getIntent());
    		syncJobManager.startChangeSuperKey(true);
    		finish();
    	} else {
    		errorView.setVisibility(View.VISIBLE);
    		errorView.setText(R.string.incorrect_password);
    		
            // Uses the same condition as onCreate: with no Google account, or with C2DM and GCM
            // both unregistered, a wrong password triggers a resync because no push will bring a
            // changed password.
            if (!GoogleAppUtil.isGoogleAccountPresent(getApplicationContext())
                    || syncJobManager.isNeedToRegisterC2DM()
                    && syncJobManager.isNeedToRegisterGCM()) {
                syncJobManager.startSyncPasword(true);
            }
    	}
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, and initViews sets it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		jobManager = NetworkJobManager.getInstance(getApplicationContext());
        ViewUtil.initActivity(this);
		
		new Intent();
        // Read before initViews because the note text and OK label depend on it.
        uninstallMode = getIntent().getIntExtra("uninstall", 0);
		initViews();
		
		// Assigned after initViews; the submit paths that use it run only on user input after
		// onCreate returns.
		syncJobManager = NetworkJobManager.getInstance(getApplicationContext());
	    
        if (!GoogleAppUtil.isGoogleAccountPresent(getApplicationContext())
            || syncJobManager.isNeedToRegisterC2DM()
            && syncJobManager.isNeedToRegisterGCM()) {
            syncJobManager.startSyncPasword(true);
        }
	}


	@Override
	protected void onUserLeaveHint() {        
        super.onUserLeaveHint();
        
        // In mode 2, leaving the screen ends both the running uninstall check and this prompt.
        if (uninstallMode == 2) {
            UninstallCheckWrapper.finishIfRunning();
            finish();
        }
	}

}
