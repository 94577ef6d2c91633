/*
 * Shows a password prompt in a popup window for an account passed in by the launching intent, and
 * signs that account in through the shared NetworkJobManager. onCreate reads the intent extras,
 * registers a local broadcast receiver and then builds the views. attemptSignIn validates the
 * input, checks connectivity, starts a login job and shows a progress dialog. The receiver later
 * reports success or failure: success stores a salted hash and sign-in state in AppPrefs and
 * finishes with a result code, while failures show inline text or a numbered dialog built in
 * onCreateDialog.
 */
package com.pelsavio.tmmssuite.consumer.main.ui;

import android.app.AlertDialog;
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

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SignInTiPopupActivity extends BaseActivity{

	private static final String TAG = LogTagUtil.makeLogTag(SignInTiPopupActivity.class);
	
	/**
	 * Created anew by each showProgress call and set to null once dismissed.
	 */
	ProgressDialog progressDialog;

	private TextView accountLabel;
	private EditText passwordEdit;
	private Button okButton;
	private Button cancelButton;
	private TextView forgotPasswordLink;
	private TextView errorMessage;
	private TextView notesView;
    /**
     * Holds the last server error that leads to dialog 274, so onCreateDialog can pick the support
     * code for it.
     */
    public int errorCode = -1;
	private TextView titleView;
	private String account;
	
	/**
	 * Copied from the "from_page" extra; 4 switches the layout to the prefill-account title and
	 * hides the notes.
	 */
	int fromPage = -1;
	
	/**
	 * Id returned by startCreateCredential, passed to cancelLogin if the progress dialog is
	 * cancelled.
	 */
	String loginJobId = null;
	private NetworkJobManager jobManager = null;
	
    /**
     * Checks whether password is valid or not.
     *
     * @param password The Password string.
     * @return Returns true if password is valid, else returns false.
     */
    public static boolean isValidPassword(String password) {
        // Accepts 4 to 50 characters on one line, since '.' does not match line breaks: "abc"
        // fails with 3 characters, "abcd" passes.
        final Pattern pattern = Pattern.compile("^.{4,50}$");
        Matcher matcher = pattern.matcher(password);
        return matcher.matches();
    }

	/**
	 * Needs account, fromPage and jobManager already set by onCreate, because the masking, the
	 * forgot-password link and the cancel listener read them.
	 */
	private void initViews() {

		setContentView(R.layout.activity_ti_signin_popup);
		
		titleView = (TextView) findViewById(android.support.design.R.id.alertTitle);
		
		accountLabel = (TextView) findViewById(R.id.signin_account);
		passwordEdit = (EditText) findViewById(R.id.password_chk_edit);
		okButton = (Button) findViewById(R.id.password_chk_ok);
		cancelButton = (Button) findViewById(R.id.password_chk_cancel);
		forgotPasswordLink = (TextView) findViewById(R.id.forget_password_link);
		errorMessage = (TextView) findViewById(R.id.tv_error_msg);
		notesView = (TextView) findViewById(R.id.password_chk_notes);
		
		// modify layout for prefill account
		if (fromPage == 4)
		{
			notesView.setVisibility(View.GONE);
			titleView.setText(R.string.signin_popup_prefill_account_title);
		}
		else 
		{
			notesView.setText(R.string.prefill_email_dialog_content);
			notesView.setVisibility(View.VISIBLE);
		}
		
		okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				attemptSignIn();
			}
		});
		
		passwordEdit.setHint(R.string.password);	
		passwordEdit.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
					// hide keyboard
					InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if (mgr != null) {
						mgr.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
					}
					attemptSignIn();
					return true;
				}
				return false;
			}
		});
					
		AppPrefs.init(getApplicationContext());
		final String locale = getResources().getConfiguration().locale.toString();
		LocaleUtil.setLocale(locale);
		
		
		if(!"".equals(account))
		{
			// mask the account name
			String prefix = account.split("@")[0];
			String suffix;
			if(prefix.length() == 1)
			{
				suffix="*@"+account.split("@")[1];
			}
			else if(prefix.length() == 2)
			{
				suffix=account.split("@")[0].substring(0,1)+"*@"+account.split("@")[1];
			}
			else
			{
				suffix=account.split("@")[0].substring(0,2)+"***@"+account.split("@")[1];
			}
			
			accountLabel.setText(suffix);
		}
		// The string resource is a format pattern; the URL is inserted into it and the result is
		// parsed as HTML, so LinkMovementMethod makes the link open when tapped.
		String urlLinkParam = ServiceUtil.getForgetPwdUrl(this, account);
		String formatString = getResources().getString(R.string.forgot_password);
		String forgotLinkHtml = String.format(formatString, urlLinkParam);
		forgotPasswordLink.setText(Html.fromHtml(forgotLinkHtml));
		forgotPasswordLink.setMovementMethod(LinkMovementMethod.getInstance());
						
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelling reports 102 to the caller after asking the job manager for
				// startFakeSignIn(false).
				jobManager.startFakeSignIn(false);
				setResult(102, getIntent());				
				finish();
			}
		});
		
		// Opens the keyboard on the password field after a 300 ms delay.
		ViewUtil.showSoftInputDelayed(passwordEdit, 300);
		
	}
	
	private void showProgress() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getString(R.string.wait));
		progressDialog.setIndeterminate(true);
		// A cancel by back key or outside touch also cancels the running login job and closes the
		// activity without calling setResult.
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				if(jobManager != null)
					jobManager.cancelLogin(loginJobId);			
				finish();
			}
		});
		// Any exception from show is caught and ignored, so the login job keeps running even if no
		// dialog appears.
		try{
			progressDialog.show();
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * The field is cleared only after dismiss succeeds; a failed dismiss leaves the reference in
	 * place.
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
     * Receives the two GenerateAccessTokenRequest actions registered in registerResultReceiver,
     * both tagged with this package's category.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {	
			String action = intent.getAction();
			if(action == null)
				return;			
			// Runs for both actions before any branch, so the spinner goes away whatever the
			// outcome.
			dismissProgress();
			if("com.pelsavio.tmmssuite.GenerateAccessTokenRequest.succ".equals(action))
			{
				JobResult jobResult = JobResult.getJobResult(intent.getExtras());
				if (jobResult == null)
					return;
				
				NetworkJobManager.LicenseInformation license = (NetworkJobManager.LicenseInformation) jobResult.result;
				Logger.info(TAG, "login sucess:" + "status:" + license.licenseStatus 
						+ " ,expireDate:" + license.expireDate + " ,bizType:" + license.bizType 
						+ " ,autoRenew:" + license.autoRenew);
				
				// The account id from the job manager serves as the salt: the hash is SHA-256 over
				// the typed password followed by that id, and the same value goes to the job
				// manager and to AppPrefs.
				String salt = jobManager.getAccountID();
				String hash = HashUtil.hash(passwordEdit.getText().toString() + salt, "SHA-256");		
				jobManager.setHashedPassword(hash);
				CampaignTracker.reportCampaign(SignInTiPopupActivity.this);
				
				AppPrefs.init(getApplicationContext());
				AppPrefs.setSignIn(true);
				AppPrefs.setAccount(account);
				AppPrefs.setEncryptedPassword(hash);

				// The caller tells the two success cases apart by result code: 103 when
				// isFullLicense is true, otherwise 100.
				if (jobManager.isFullLicense())
				{
					SignInTiPopupActivity.this.setResult(103, getIntent());	
					finish();
				}
				else
				{
					SignInTiPopupActivity.this.setResult(100, getIntent());	
					finish();
				}
				
				Logger.info(TAG, "in sign in pop up, after sign in successfully, then check the input AK has availale seat? the AK type is AC or GK?");
				
			}else if("com.pelsavio.tmmssuite.GenerateAccessTokenRequest.erro".equals(action))
			{

				Logger.warn(TAG, "receive ServiceConfig.JOB_GENERNATE_ACCESS_TOKEN_REQUEST_ERRO_INTENT");
				JobResult jobResult = JobResult.getJobResult(intent.getExtras());
				if (jobResult == null)
					return;
				// The error result is unboxed as an Integer; codes other than those below are only
				// logged.
				int err = (Integer) jobResult.result;
				Logger.warn(TAG, "err:" + err);
				// 1001 shows the server-unavailable dialog, and 95000505 shows the "incorrect"
				// text under the field.
				if (err == 1001) {
					showDialog(1016);				
				}
				else if(err == 95000505)
				{
					errorMessage.setVisibility(View.VISIBLE);
					errorMessage.setText(R.string.incorrect);				
				}
				else if ((err == 95000606)	||
						(err == 95000518) ||
						(err == 95000519))
				{
					// Set before showDialog because onCreateDialog reads it to choose the support
					// code.
					errorCode = err;
					showDialog(274);
				}
			}
			}		
	};
		
	private void registerResultReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.pelsavio.tmmssuite.GenerateAccessTokenRequest.succ");
		filter.addAction("com.pelsavio.tmmssuite.GenerateAccessTokenRequest.erro");
		filter.addCategory(this.getPackageName());
		ViewUtil.registerLocalReceiver(this, resultReceiver, filter);
	}
	
	/**
	 * Any exception from unregistering is swallowed, so onDestroy can always complete.
	 */
	private void unregisterResultReceiver() {
		try {
			ViewUtil.unregisterLocalReceiver(this, resultReceiver);
		}
		catch (Exception e) {
		}
	
	}

	/**
	 * Called from the OK button and from Enter or D-pad center on the password field. Empty input
	 * shows "required", input failing isValidPassword shows "incorrect", and a lost network shows
	 * dialog 1017; only otherwise is a login job started, with the spinner shown after the job id
	 * is stored.
	 */
	public void attemptSignIn()
	{
		String passwordInput = passwordEdit.getText().toString();
		if (passwordEdit.getText().toString().length() < 1)
		{
			errorMessage.setVisibility(View.VISIBLE);
			errorMessage.setText(R.string.text_required);	
		}
		else if (!isValidPassword(passwordInput))
		{
			errorMessage.setVisibility(View.VISIBLE);
			errorMessage.setText(R.string.incorrect);	
		}
		else
		{
			if (!isNetworkAvailable(this))
			{
				showDialog(1017);
			}
			else
			{
				loginJobId = jobManager.startCreateCredential(false, account, passwordEdit.getText().toString());			
				showProgress();
			}
		}

	}
	
	/**
	 * Returns false when there is no ConnectivityManager or no active network, otherwise the
	 * active network's connected state.
	 */
	public boolean isNetworkAvailable(Context context) {
		boolean result = false;
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (null == connectivity) {
			result = false;
		} else {
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			if (info != null) {
				result = info.isConnected();
				Logger.debug(TAG, "Netowrk status is " + result);
			}
		}
		return result;
	}
	
	/**
	 * Back reports 102, the same code as the cancel button.
	 */
	@Override
	public void onBackPressed() {
		setResult(102, getIntent());	
	    super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must come before super.onCreate and setContentView, since the window feature cannot be
		// requested once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		jobManager = NetworkJobManager.getInstance(this.getApplicationContext());
		Intent intent = new Intent();
		intent = getIntent();
		account = intent.getStringExtra("account");  
		fromPage = intent.getIntExtra("from_page", -1);
		
		// Registered before initViews, so the receiver is in place before the user can start any
		// sign-in.
		registerResultReceiver();
		initViews();
		ViewUtil.setupWindow(this);

	}
	
	/**
	 * Builds the dialogs for ids 1017 (no network), 1016 (server unavailable) and 274 (server
	 * error with a support link); other ids get null. With this managed-dialog API each id is
	 * built once and then reused, so the support code in 274 comes from errorCode when it is first
	 * shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id){
		case 1017:
			return new AlertDialog.Builder(SignInTiPopupActivity.this)
			.setTitle(R.string.unable_contact_tm)
			.setMessage(R.string.unable_connect_internet)
			.setPositiveButton(R.string.ok,new  DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
				}
			})
			.create();		
		case 1016:
			return new AlertDialog.Builder(SignInTiPopupActivity.this)
			.setTitle(R.string.unable_contact_tm)
			.setMessage(R.string.server_unavailable_msg)
			.setPositiveButton(R.string.ok,new  DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
				}
			})
			.create();
		case 274:
			
			View errorDialog = getLayoutInflater().inflate(R.layout.ikb_dialog_message, null);
			TextView errorMessage = (TextView)errorDialog.findViewById(R.id.tv_dialog_message);
			errorMessage.setText(R.string.server_eol_desc);
			SupportDetailLink link = (SupportDetailLink) errorDialog.findViewById(R.id.ikb_support_link);
			// Maps 95000518, 95000519 and 95000606 to "SI1", "SI2" and "SI3"; any other value
			// leaves the string empty.
			String errorCodeStr ="";
			if (errorCode == 95000518)
			{
				errorCodeStr = "SI1";
			}
			else if (errorCode == 95000519)
			{
				errorCodeStr = "SI2";
			}
			else if (errorCode == 95000606)
			{
				errorCodeStr = "SI3";
			}
			

			link.setSupportURL(IkbUrlBuilder.buildIkbUrl(this,"SignIn",errorCodeStr));
		
			return new AlertDialog.Builder(SignInTiPopupActivity.this)
			.setTitle(R.string.server_eol_title)
			.setView(errorDialog)
			.setCancelable(true)
			.setPositiveButton(R.string.ok,new  DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Unlike the other two dialogs, confirming this one also closes the activity
					// without setting a result.
					finish();
					
				}
			})
			.create();
		}
		return null;
	}

	/**
	 * Dismisses the spinner and unregisters the receiver, so no broadcast reaches views of a
	 * destroyed activity.
	 */
	@Override
	protected void onDestroy(){
		super.onDestroy();
		dismissProgress();
		unregisterResultReceiver();
	}


}
