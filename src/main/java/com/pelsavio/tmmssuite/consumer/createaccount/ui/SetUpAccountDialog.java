/*
 * Screen shown in place of an account prompt that offers signing in, creating an account, or
 * opening help; the back key is disabled and, on Honeycomb and later, touches outside it do not
 * close it. Sign-in first checks the network. With a stored access token it asks the server for
 * saved credentials, and otherwise it opens the regular login page. The reply comes back as a
 * broadcast: a non-empty JSON array opens the SSO login page, and anything else, or a
 * token-generation error, falls back to the regular login page. A separate finish broadcast closes
 * the screen. The receiver is registered in onCreate and removed in onDestroy.
 */
package com.pelsavio.tmmssuite.consumer.createaccount.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.login.ui.Login;
import com.pelsavio.tmmssuite.consumer.main.ui.SsoLoginActivity;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.JobResult;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.sso.SsoTokenStore;
import com.pelsavio.tmmssuite.tracker.BaseActivity;
import com.pelsavio.tmmssuite.util.LegalUrls;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.ProgressHelper;
import com.pelsavio.tmmssuite.util.ViewUtil;

import org.json.JSONArray;
import org.json.JSONException;

public class SetUpAccountDialog extends BaseActivity {
    private Button signInButton;
    private Button createAccountButton;
    private TextView helpView;
    private static final String TAG = LogTagUtil.tagFor(SetUpAccountDialog.class);

    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this runs before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.setup_account_dialog);

        signInButton = (Button) this.findViewById(R.id.btn_sign_in);
        createAccountButton = (Button) this.findViewById(R.id.btn_create_account);

        signInButton.setOnClickListener(clickListener);
        createAccountButton.setOnClickListener(clickListener);

        // Disable touch outside to finish this activity on older Android platform,
		// which doesn't support setFinishOnTouchOutside yet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setFinishOnTouchOutside(false);
		}
		
		String createLabel1 = getString(R.string.setup_account_sign_in_first);
		String createLabel2 = getString(R.string.setup_account_sign_in_second);
		
        // Each button label is two strings on separate lines, with the second resource placed
        // first. The bold span runs from 0 to the length of that first part, so the newline and
        // the second line stay regular.
        SpannableStringBuilder builder = new SpannableStringBuilder(createLabel2 + "\n" + createLabel1);
        builder.setSpan(new StyleSpan(Typeface.BOLD), 0, createLabel2.length(), 0);
        
        createLabel1 = getString(R.string.setup_account_create_an_account_first);
        createLabel2 = getString(R.string.setup_account_create_an_account_second);
        
        SpannableStringBuilder builder1 = new SpannableStringBuilder(createLabel2 + "\n" + createLabel1);
        builder1.setSpan(new StyleSpan(Typeface.BOLD), 0, createLabel2.length(), 0);
        
        createAccountButton.setText(builder1);
        signInButton.setText(builder);

        helpView = (TextView) this.findViewById(R.id.tv_help);

        helpView.setOnClickListener(clickListener);
        registerResultReceiver();
    }

    @Override
    public void onBackPressed() {
        // Disable the back button on this setup account dialog.
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_sign_in: {
                    startSignIn();
                    break;
                }

                case R.id.btn_create_account: {
                    openCreateAccount();
                    break;
                }

                case R.id.tv_help: {
                    LegalUrls.openUrl(SetUpAccountDialog.this, "Full", "IAPHELP");
                    break;
                }
            }
        }
    };

    /**
     * Handles three actions. The finish action closes the screen. A credential-query success saves
     * the list and opens the SSO page when the result parses as a non-empty JSON array. The
     * token-error action falls through to the regular login page, and any other action is ignored.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.d("SetUpAccountDialog", "receive action " + action);
            if ("com.pelsavio.tmmssuite.setupaccount.finish".equals(action)) {
                Logger.info("finish setup account dialog");
                finish();
                return;
            } else if (action.equals("com.pelsavio.tmmssuite.QueryCredentialFromSetupAccountDialog.succ")) {
                JobResult jobResult = JobResult.getJobResult(intent.getExtras());
                if (jobResult == null) {
                    return;
                }
                String ssolist = (String) jobResult.result;
                Log.d(TAG, "SSOList: " + ssolist);
                try {
                    JSONArray array = new JSONArray(ssolist);
                    // An empty array or text that is not JSON falls through to the progress
                    // dismiss and the regular login page below.
                    if (array.length() > 0) {
                        AppPrefs.setCredentialList(ssolist);
                        ProgressHelper.dismiss();
                        openSsoLoginPage();
                        return;
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "server returned wrong json format");
                    // load login page for fallback
                }
            } else if (!action.equals("com.pelsavio.tmmssuite.GenerateAccessTokenRequest.erro")) {
                return;
            }
            ProgressHelper.dismiss();
            openLoginPage();
        }
    };

    private void startSignIn() {
        checkSsoLogin();
    }

    private void checkSsoLogin() {
        // With no network, dialog 1016 is shown and no request is made.
        if (!ViewUtil.isNetworkAvailable(this)) {
            showDialog(1016);
            return;
        }
        String accessToken = SsoTokenStore.getToken(getApplicationContext());
        // An empty token means there is no stored SSO session, so the regular login page opens
        // directly. Otherwise the success action name is passed with the query so that the reply
        // reaches this activity's receiver.
        if (!accessToken.equals("")) {
            ProgressHelper.show(this);
            NetworkJobManager.getInstance(this).startQueryCredentialWithClientToken(accessToken,
                    "com.pelsavio.tmmssuite.QueryCredentialFromSetupAccountDialog.succ");
        } else {
            openLoginPage();
        }
    }

    private void openLoginPage() {
        Intent intent = new Intent(this, Login.class);
        // Both login paths pass the same from_page value, 112.
        intent.putExtra("from_page", 112);
        startActivity(intent);
    }

    private void openSsoLoginPage() {
        Intent intent = new Intent(this, SsoLoginActivity.class);
        intent.putExtra("from_page", 112);
        startActivity(intent);
    }

    private void openCreateAccount() {
        // This screen is not finished here. It stays underneath until the finish broadcast
        // arrives.
        Intent intent = new Intent(this, CreateAccountBaseInfoPageActivity.class);
        startActivity(intent);
    }

    /**
     * The same receiver is registered locally and with the system, limited to this package's
     * category. On Android 13 and later the system registration is not exported.
     */
    private void registerResultReceiver() {
        IntentFilter errorFilter = new IntentFilter();
        errorFilter.addAction("com.pelsavio.tmmssuite.setupaccount.finish");
        errorFilter.addAction("com.pelsavio.tmmssuite.QueryCredentialFromSetupAccountDialog.succ");
        errorFilter.addAction("com.pelsavio.tmmssuite.GenerateAccessTokenRequest.erro");
        errorFilter.addCategory(getPackageName());
        ViewUtil.registerLocalReceiver(this, resultReceiver, errorFilter);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(resultReceiver, errorFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(resultReceiver, errorFilter);
        }
    }

    private void unregisterResultReceiver() {
        try {
            ViewUtil.unregisterLocalReceiver(this, resultReceiver);
            unregisterReceiver(resultReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        switch (id) {
            case 1016:
                return new AlertDialog.Builder(this).setTitle(R.string.unable_contact_tm)
                        .setMessage(R.string.unable_connect_internet).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).create();
        }

        return null;
    }

    @Override
    protected void onDestroy() {
        // The receiver is removed after super.onDestroy; a failure to unregister is ignored by
        // unregisterResultReceiver.
        super.onDestroy();
        Logger.info("setupaccount dialog destory");
        unregisterResultReceiver();
    }
}
