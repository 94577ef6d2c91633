/*
 * Offers a choice between entering an activation code and skipping to the main screen, with
 * description text tailored to the license and provider type. onCreate checks for a device GUID,
 * fills the views, adjusts the texts and registers a receiver. That receiver closes the screen
 * when a login or account creation succeeds elsewhere. The skip path itself broadcasts login
 * success, and onDestroy unregisters the receiver.
 */
package com.pelsavio.tmmssuite.consumer.login.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.ProviderConfig;
import com.pelsavio.tmmssuite.consumer.license.ui.InputAKActivity;
import com.pelsavio.tmmssuite.consumer.main.ui.TmmsSuiteComMainEntry;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.license.LicenseFacade;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.service.PreferenceHelper;
import com.pelsavio.tmmssuite.tracker.CampaignTracker;
import com.pelsavio.tmmssuite.tracker.TrackedActivity;
import com.pelsavio.tmmssuite.util.DeviceIdUtil;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;

import java.util.Date;

public class ActivatePremiumActivity extends TrackedActivity {

    private static final String TAG = LogTagUtil.getTag(ActivatePremiumActivity.class);
    private boolean pendingFlag = false;
    private Button btn_activate;
    private Button btn_skip;
    private TextView tv_activate_desc1;
    private TextView tv_activate_desc2;
    private TextView tv_account;
    private TextView tv_activate_desc3;
    private NetworkJobManager networkJobManager;
    private PreferenceHelper preferenceHelper;

    /**
     * Either success action closes this screen; any other action is ignored.
     */
    private BroadcastReceiver loginReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.tmmssuite.consumer.login.success")) {
                finish();
                return;
            } else if (action.equals("com.tmmssuite.consumer.createaccount.success")) {
                finish();
                return;
            }
        }
    };

    private void registerLoginReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.tmmssuite.consumer.createaccount.success");
        intentFilter.addAction("com.tmmssuite.consumer.login.success");
        // The filter also lists the package name as a category.
        intentFilter.addCategory(getPackageName());
        ViewUtil.registerNotExportedReceiver(this, loginReceiver, intentFilter);
    }

    private void unregisterLoginReceiver() {
        try {
            // Exceptions are swallowed because onCreate may finish without registering when no
            // GUID exists, and unregistering an unknown receiver throws.
            unregisterReceiver(loginReceiver);
        } catch (Exception e) {

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterLoginReceiver();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // CESSP2 providers get their own title; every other provider shares one.
        getSupportActionBar().setTitle(
                (ProviderConfig.isCESSP2())? R.string.activate_premium_subs4cessp : R.string.activate_premium_subs);
        setContentView(R.layout.activate_premium);
        networkJobManager = NetworkJobManager.getInstance(this);
        preferenceHelper = PreferenceHelper.getInstance(this);

        // With no GUID the screen closes before views are set up or the receiver is registered.
        if (DeviceIdUtil.getGuid(getApplicationContext()) == null) {
            Logger.error(TAG, "can not get guid");
            finish();
        } else {
            initViews();

            // The BBY text takes precedence over the Ti-bundle text, which applies only when a
            // prefill email is non-empty; a CESSP2 provider then overwrites the third description.
            if (networkJobManager.isBBY()) {
                Logger.info(TAG, "is BBY");
                setBbyDescription();
            } else if (!"".equals(networkJobManager.prefillEmail())) {
                Logger.info(TAG, "is Ti bundle");
                setTiDescription();
            }
            if (ProviderConfig.isCESSP2()) {
                setCesspDescription();
            }
            registerLoginReceiver();
        }
    }

    private void initViews() {
        tv_activate_desc1 = (TextView) findViewById(R.id.tv_activate_desc1);
        tv_activate_desc2 = (TextView) findViewById(R.id.tv_activate_desc2);
        tv_account = (TextView) findViewById(R.id.tv_account);
        tv_activate_desc3 = (TextView) findViewById(R.id.tv_activate_desc3);
        btn_activate = (Button) findViewById(R.id.btn_activate_now);
        btn_skip = (Button) findViewById(R.id.btn_skip);

        final boolean isFreeLicense = LicenseFacade.isFreeLicense(networkJobManager);
        // A free license labels the action as renew, any other as buy; CESSP2 below replaces the
        // label with the plain activate string and renames the skip button.
        String activity_name = getString(isFreeLicense ? R.string.renew_activite : R.string.buy_activite);

        if (ProviderConfig.isCESSP2()) {
            activity_name = getString(R.string.activate);
            btn_skip.setText(R.string.activate_later);
        }

        // The chosen action name is inserted into the format placeholder of the third description.
        String text_desc3 = String.format(getString(R.string.activate_desc3), activity_name);
        tv_activate_desc3.setText(text_desc3);
        btn_activate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Activate records the campaign, marks the EULA accepted and starts the fake
                // sign-in before opening code entry with origin 107. It does not finish, so this
                // screen stays until the receiver sees a success broadcast.
                CampaignTracker.setCampaign(ActivatePremiumActivity.this, "fromActivatePrem");
                preferenceHelper.setEulaAccepted(true);
                networkJobManager.startFakeSignIn(true);

                Intent intent = new Intent(ActivatePremiumActivity.this, InputAKActivity.class);
                intent.putExtra("from_page", 107);
                startActivity(intent);
            }
        });

        btn_skip.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only the first skip without an accepted EULA does the setup, and the first
                // log-on time is stored only while it still holds the -1 unset marker.
                if (!preferenceHelper.getEulaAccepted()) {
                    preferenceHelper.setEulaAccepted(true);
                    networkJobManager.startFakeSignIn(true);
                    if (AppPrefs.getFirstLogOnTime() == -1) {
                        AppPrefs.setFirstLogOnTime(new Date().getTime());
                    }
                }
                // This broadcast also reaches this screen's own receiver, besides any other
                // listeners; finish is still called explicitly after starting the main screen.
                sendBroadcast(new Intent("com.tmmssuite.consumer.login.success"));

                Intent intent = new Intent(ActivatePremiumActivity.this,
                        TmmsSuiteComMainEntry.class);
                startActivity(intent);
                finish();
            }
        });
    }

    private void setTiDescription() {
        tv_activate_desc2.setText(R.string.activate_desc2_for_ti);
    }

    private void setBbyDescription() {
        tv_activate_desc2.setText(R.string.activate_desc2_for_bby);
    }

    private void setCesspDescription() {
        tv_activate_desc3.setText(String.format(getString(R.string.activate_desc3_for_cessp),getString(R.string.activate)));
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
