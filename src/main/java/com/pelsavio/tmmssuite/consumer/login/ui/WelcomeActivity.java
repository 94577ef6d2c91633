/*
 * Shows the license acceptance screen and routes the user onward once it is accepted. onCreate
 * binds the views, fills the policy text with links chosen by provider configuration, opens
 * DataEulaCheckActivity on top and flags a new user. Accepting starts OptimizerService and, if the
 * user opted in, MPA. routeNextScreen then picks activation, a fake sign-in or the main entry, and
 * starts loading billing on a background thread. onResume closes this screen once the license is
 * recorded as accepted.
 */
package com.pelsavio.tmmssuite.consumer.login.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelsavio.billingsecurity.launcher.BillingAppHelper;
import com.pelsavio.optimizer.service.OptimizerService;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.MpaHelper;
import com.pelsavio.tmmssuite.consumer.ProviderConfig;
import com.pelsavio.tmmssuite.consumer.main.ui.TmmsSuiteComMainEntry;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.service.PreferenceHelper;
import com.pelsavio.tmmssuite.sso.SsoMigrationHelper;
import com.pelsavio.tmmssuite.tracker.FirebaseEventTracker;
import com.pelsavio.tmmssuite.tracker.TrackedActivity;
import com.pelsavio.tmmssuite.util.LegalUrls;

import java.util.Date;

public class WelcomeActivity extends TrackedActivity implements
        View.OnClickListener {
    Button acceptButton;
    TextView policyView;
    TextView closeView;
    private PreferenceHelper preferenceHelper;
    private NetworkJobManager jobManager;
    private void openDataEulaCheck() {
        Intent intent = new Intent(this, DataEulaCheckActivity.class);
        startActivity(intent);
    }
    private int getLayoutId() {
        return R.layout.activity_welcome_new;
    }

    private void bindViews() {
        acceptButton = (Button) findViewById(R.id.btn_welcome_accept);
        policyView = (TextView) findViewById(R.id.welcome_policy);
        closeView = (TextView) findViewById(R.id.welcome_close);
    }

    private void setListeners() {
        acceptButton.setOnClickListener(this);
        closeView.setOnClickListener(this);
    }

    private void setupPolicyLink() {
    	preferenceHelper = PreferenceHelper.getInstance(this);
    	jobManager = NetworkJobManager.getInstance(getApplicationContext());
        // CESSP2 builds get their own text, and when the enabled-and-CESSP check also holds that
        // text carries both the license and privacy URLs; other builds show only the license link.
        if (ProviderConfig.isCESSP2()) {
        	if (ProviderConfig.isEnabledAndCessp()) {
        		policyView.setText(Html.fromHtml(getString(R.string.accept_eula_link4cessp_jp,
                        LegalUrls.getEulaUrl(this), LegalUrls.getPrivacyUrl(this))));
        	} else {
        		policyView.setText(Html.fromHtml(getString(R.string.accept_eula_link4cessp, LegalUrls.getEulaUrl(this))));
        	}
        } else {
        	policyView.setText(Html.fromHtml(getString(R.string.accept_eula_link, LegalUrls.getEulaUrl(this))));
        }
        policyView.setMovementMethod(LinkMovementMethod.getInstance());
    }
    
    private void acceptEula(){
    	FirebaseEventTracker.getInstance(this).onEulaAcceptClick();
        // MPA starts only if the user opted in.
        if (AppPrefs.getHelpImproveTmms()) {
            MpaHelper.startMpa(getApplicationContext());
            Logger.info("mpa start, license popup OK");
        }
        routeNextScreen();
    }

    private void gotoMainEntry() {
    	Logger.info("in WelcomeActivity, start sso check");
    	// The acceptance flag and first log-on time are written only on first acceptance, and a
    	// stored -1 means no first log-on time has been recorded yet.
    	if(!preferenceHelper.getEulaAccepted()) {
    		preferenceHelper.setEulaAccepted(true);
    	    if (AppPrefs.getFirstLogOnTime() == -1) {
    	        AppPrefs.setFirstLogOnTime(new Date().getTime());
    	    }
    	}
        Intent intent = new Intent(this, TmmsSuiteComMainEntry.class);
        
        // 115 is the default origin, and any non-empty easy-activation value switches it to 4.
        int activationOrigin = 115;
        if(!TextUtils.isEmpty(AppPrefs.getEasyActivation())) {
            activationOrigin = 4;
        }
        intent.putExtra("from_page", activationOrigin);
        startActivity(intent);
        finish();
    }
    
    private void routeNextScreen() {
        // The activation screen opens when activation is required but not pre-activated, or on any
        // CESSP2 build; this branch does not finish the activity itself.
        if ((ProviderConfig.isActivationRequired() && !ProviderConfig.isPreActivated()) || ProviderConfig.isCESSP2()) {
    		Logger.info("in WelcomeActivity, start ActivatePremiumActivity");
        	Intent intent = new Intent();
            intent.setClass(this, ActivatePremiumActivity.class);
            startActivity(intent);
    	} else if (TextUtils.isEmpty(jobManager.prefillEmail())
    	        && !jobManager.isBBY()) {
    		fakeSignInAndEnter();
    	} else {
    		gotoMainEntry();
    	}
        
        // Billing loading runs on a new thread after whichever screen was started.
        new Thread(new Runnable() {
			@Override
			public void run() {
				BillingAppHelper.getInstance().ensureLoaded();
			}
        }).start();
    }
    
    private void fakeSignInAndEnter() {
    	Logger.info("in WelcomeActivity, start fake sign");
    	if(!preferenceHelper.getEulaAccepted()) {
    		preferenceHelper.setEulaAccepted(true);
        	// Fake sign-in starts only on first acceptance, together with the acceptance flag.
        	jobManager.startFakeSignIn(true);
    	    if (AppPrefs.getFirstLogOnTime() == -1) {
    	        AppPrefs.setFirstLogOnTime(new Date().getTime());
    	    }
    	}
        Intent intent = new Intent(this, TmmsSuiteComMainEntry.class);
        
        // The CESSP token is checked first and the JP token after it; if either is non-empty,
        // origin 117 is passed.
        String token = SsoMigrationHelper.getCesspToken(this);
        if (token.isEmpty()) {
        	token = SsoMigrationHelper.getJpToken(this);
        }
        
        if(!token.isEmpty()) {
        	intent.putExtra("from_page", 117);
        }
        
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            // There is no break here, so accepting falls through to the close case and this
            // activity finishes after routing.
            case R.id.btn_welcome_accept:
            	Context context = getApplicationContext();
            	context.startService(new Intent(context, OptimizerService.class));
                acceptEula();
        	case R.id.welcome_close:
            finish();
            break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        Logger.info("WelcomeActivity onCreate");
        bindViews();
        setListeners();
        setupPolicyLink();
        openDataEulaCheck();
        AppPrefs.setTmmsNewUser(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Search and Back are consumed by returning true, so Back cannot leave this screen; all
        // other keys get the default handling.
        boolean result = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_SEARCH:
                // do nothing here
                break;
            case KeyEvent.KEYCODE_BACK:
                // do nothing here
                break;
            default:
                result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.info("WelcomeActivity onDestroy");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.info("WelcomeActivity onResume");
        // preferenceHelper is set by setupPolicyLink during onCreate, so it exists before the
        // first onResume.
        if(preferenceHelper.getEulaAccepted()) {
        	finish();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);        
    }
}
