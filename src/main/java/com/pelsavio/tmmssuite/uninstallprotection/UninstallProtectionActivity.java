/*
 * Runs the settings screen that switches uninstall protection, which rests on this app being a
 * device admin. Turning the switch on opens EnableAlertDialog. On OK the flow goes to login when
 * signed out, then requires overlay and usage-access permissions, then requests device admin. Each
 * step leaves the activity, so progress is recorded in UninstallGuard's status, and onResume calls
 * checkProtectionProcess to continue from it. 500 ms later, updateAfterAdminChanged turns the
 * feature preference on once admin is active. Turning the switch off asks for the password unless
 * one was already accepted, then removes admin.
 */
package com.pelsavio.tmmssuite.uninstallprotection;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.login.ui.Login;
import com.pelsavio.tmmssuite.consumer.main.ui.SsoLoginActivity;
import com.pelsavio.tmmssuite.consumer.main.ui.Tutorial.PermissionAlertDialog;
import com.pelsavio.tmmssuite.consumer.main.ui.Tutorial.PermissionTutorialActivity;
import com.pelsavio.tmmssuite.consumer.uicomponent.Switcher;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.deviceadmin.DeviceAdminUtil;
import com.pelsavio.tmmssuite.password.ui.PasswordCheckActivity;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.sso.SsoTokenStore;
import com.pelsavio.tmmssuite.tracker.TrackedActivity;
import com.pelsavio.tmmssuite.util.PermissionUtil;
import com.pelsavio.uicomponent.Dialog2;

public class UninstallProtectionActivity extends TrackedActivity {
    private Switcher switcher = null;
    private NetworkJobManager jobManager;

    /**
     * Holds the last admin state this screen saw, which updateAfterAdminChanged compares with the
     * live state to detect a change.
     */
    private boolean deviceAdminActive = false;
    /**
     * Becomes true after any password check returns 100. From then on, switching off deactivates
     * without asking again, until onCreate resets it.
     */
    private boolean resultOk = false;
    
    private RelativeLayout permAlertBar = null;
    private ImageView dropdownIcon = null;
    private String fromSource = "fromSettings";
    /**
     * Marks that the user switched on, so the feature preference should be turned on once admin is
     * active. It is cleared when that happens.
     */
    private boolean enablePending = false;

    /**
     * Created with no looper argument while the activity is constructed, so posted runnables run
     * on the main thread.
     */
    private Handler handler = new Handler();

    
    /**
     * With both permissions granted, admin is requested straight away. Otherwise the tutorial
     * opens, and status 2 lets the next onResume continue.
     */
    private void checkPermissions() {
        boolean isAlertWindow = PermissionUtil.isAlertWindowGranted(this);
        boolean isUsageAccess = PermissionUtil.isUsageAccessGranted(this);
        if (isAlertWindow && isUsageAccess) {
            startAdminActivation();
        } else {
            handlePermissionState(isAlertWindow, isUsageAccess);
        }
    }

    /**
     * mode is the request code: 0 when re-checking an already active admin after login, and 1 when
     * switching off, where a result of 100 then deactivates.
     */
    private void startPasswordCheck(int mode) {
        Intent intent = new Intent(UninstallProtectionActivity.this, PasswordCheckActivity.class);
        Bundle args   = new Bundle();
        args.putInt("uninstall", 0);
        intent.putExtras(args);
        startActivityForResult(intent, mode);
    }

    private void handlePermissionState(boolean isAlertWindow, boolean isUsageAccess) {
        UninstallGuard.setStatus(2);
        showPermissionTutorial(isAlertWindow, isUsageAccess);
    }

    private void setupViews() {
        deviceAdminActive = DeviceAdminUtil.isAdminActive(this);

        permAlertBar = (RelativeLayout) findViewById(R.id.perm_alert_bar);
        permAlertBar.setBackgroundColor(getResources().getColor(R.color.yellow2));

        TextView alertMsg = (TextView) findViewById(R.id.alert_msg);
        alertMsg.setText(R.string.uninstall_protection_perm_alert);

        ImageView alertTip = (ImageView) permAlertBar.findViewById(R.id.alert_tip);
        alertTip.setImageResource(R.drawable.icon_status_attention_medium);

        permAlertBar.setVisibility(View.GONE);
        permAlertBar.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isAlertWindow = PermissionUtil.isAlertWindowGranted(UninstallProtectionActivity.this);
                boolean isUsageAccess = PermissionUtil.isUsageAccessGranted(UninstallProtectionActivity.this);
                showPermissionTutorial(isAlertWindow, isUsageAccess);
            }
        });

        dropdownIcon = (ImageView) findViewById(R.id.icon_dropdown);
        switcher = (Switcher)findViewById(R.id.up_switcher);
        switcher.setOnCheckedChangeListener(new Switcher.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(View buttonView, boolean isChecked) {
                AppPrefs.setFirstUseUninstallProtection(false);
                Logger.log("--------------------", "press status to:" + isChecked);

                if(isChecked) {
                    // Set before the dialog opens so that the later admin activation knows to
                    // enable the feature preference.
                    enablePending = true;
                    showDialog(2);
                    Intent intent = new Intent(UninstallProtectionActivity.this, EnableAlertDialog.class);
                    startActivityForResult(intent, 2);
                } else {
                    if (resultOk) {
                        deactivateProtection();
                    } else {
                        // Request code 1 makes onActivityResult call deactivateProtection when the
                        // password check returns 100.
                        startPasswordCheck(1);
                    }
                }
            }
        });
        try {
            final View viewTreeObserverView = getWindow().getDecorView();
            final ViewTreeObserver observer = viewTreeObserverView.getViewTreeObserver();
            if (observer != null && observer.isAlive()) {
                // Runs once after layout to centre the dropdown arrow under the switch. For
                // example, container lefts of 16 and 24 plus a switch left of 200 and width 80
                // give 280, so a 20-wide icon is placed at x 270.
                observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        View rlUninstallProtection = UninstallProtectionActivity.this.findViewById(R.id.rl_uninstall_protection);
                        View layoutUninstallProtection = UninstallProtectionActivity.this.findViewById(R.id.layout_uninstall_protection);
                        int dropdownX = 0;
                        if (null != rlUninstallProtection) {
                            dropdownX += rlUninstallProtection.getLeft();
                        }
                        if (null != layoutUninstallProtection) {
                            dropdownX += layoutUninstallProtection.getLeft();
                        }
                        if (null != switcher) {
                            dropdownX += switcher.getLeft()+switcher.getWidth()/2;
                        }
                        if(null != dropdownIcon) {
                            dropdownIcon.setX(dropdownX - dropdownIcon.getWidth() / 2);
                        }
                        // Removing from an observer that is no longer alive throws
                        // IllegalStateException, so in that case the decor view's current observer
                        // is used.
                        if (observer.isAlive()) {
                            observer.removeGlobalOnLayoutListener(this);
                        } else {
                            ViewTreeObserver observer = viewTreeObserverView.getViewTreeObserver();
                            observer.removeGlobalOnLayoutListener(this);
                        }
                    }
                });
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        
    }
    
    /**
     * Only overlay missing opens the overlay tutorial, and only usage access missing opens the
     * usage tutorial. Any other combination, including both missing, shows PermissionAlertDialog.
     */
    private void showPermissionTutorial(boolean isAlertWindow, boolean isUsageAccess) {
        if (!isAlertWindow && isUsageAccess) {
            PermissionTutorialActivity.startOverlayTutorial(this);
        } else if (!isUsageAccess && isAlertWindow) {
            PermissionTutorialActivity.startUsageAccessTutorial(this);
        } else {
            startActivity(new Intent(this, PermissionAlertDialog.class));
        }
    }

    /**
     * Status 5 makes the next checkProtectionProcess clear the feature preference. Both the LDP
     * and the PC footer flags are set to true here.
     */
    private void deactivateProtection() {
        Logger.log("--------------------", "deactiveUninstallProtetcion");
        DeviceAdminUtil.removeAdmin(this);
        UninstallGuard.setStatus(5);
        AppPrefs.setLdpUninstallProtectionFootShouldOn(true);
        AppPrefs.setPcUninstallProtectionFootShouldOn(true);
        deviceAdminActive = false;
    }

    /**
     * Compares the remembered admin state with the live one. False to true records status 4 and,
     * if an enable is pending, turns the feature on and shows dialog 110. True to false only
     * updates the field. True to true turns a pending enable on without the dialog. False to false
     * changes nothing.
     */
    private void updateAfterAdminChanged() {
        Logger.log("--------------------", "updateAfterAdminChanged,mDeviceAdminActivated:"+deviceAdminActive);

        if(deviceAdminActive == false && DeviceAdminUtil.isAdminActive(this) == true ) {
            deviceAdminActive = true;
            UninstallGuard.setStatus(4);
            AppPrefs.init(this);
            if ( enablePending && !AppPrefs.getUpFeatureEnabled() ) {
                AppPrefs.setUpFeatureEnabled(true);
                showDialog(110);
                enablePending = false;
            }
        } else if(deviceAdminActive == true && DeviceAdminUtil.isAdminActive(this) == false) {
            deviceAdminActive = false;
        } else if(deviceAdminActive == true && DeviceAdminUtil.isAdminActive(this) == true) {
            AppPrefs.init(this);
            if ( enablePending && !AppPrefs.getUpFeatureEnabled() ) {
                AppPrefs.setUpFeatureEnabled(true);
                enablePending = false;
            }
        }
    }

    private void refreshUI() {
        // Display status 1 is the only case that shows the permission bar, and 2 the only one that
        // checks the switch. Values outside 0 to 3 leave the views unchanged.
        int displayStatus = UninstallGuard.getDisplayStatus(this, false);
        Logger.log("--------------------", "refreshUI status:" + displayStatus);
        switch (displayStatus) {
        case 0:
            permAlertBar.setVisibility(View.GONE);
            switcher.setChecked(false);
            break;
        case 1:
            permAlertBar.setVisibility(View.VISIBLE);
            switcher.setChecked(false);
            break;
        case 2:
            permAlertBar.setVisibility(View.GONE);
            switcher.setChecked(true);
            break;
        case 3:
            permAlertBar.setVisibility(View.GONE);
            switcher.setChecked(false);
            break;
        }
    }

    /**
     * Signed-in SSO users go to SsoLoginActivity and others go to Login. Status 1 tells
     * checkProtectionProcess on return that the login step was taken.
     */
    private void openLogin () {
        Intent intent = new Intent();
        boolean ssoSignedIn = SsoTokenStore.isSsoSignedIn(getApplicationContext());
        if (!ssoSignedIn) {
            intent.setClass(UninstallProtectionActivity.this, Login.class);
        } else {
            intent.setClass(UninstallProtectionActivity.this, SsoLoginActivity.class);
        }
        intent.putExtra("from_page", 114);
        startActivity(intent);

        UninstallGuard.setStatus(1);
    }

    private void startAdminActivation() {
        Logger.log("--------------------", "startAdminActiveProcess");
        // Status 3 is recorded before requestAdmin is called.
        UninstallGuard.setStatus(3);

        DeviceAdminUtil.requestAdmin(UninstallProtectionActivity.this);
    }

    private void checkProtectionProcess() {
        Logger.log("--------------------", "checkUninstallProtectionProcess");
        boolean isAlertWindow = PermissionUtil.isAlertWindowGranted(UninstallProtectionActivity.this);
        boolean isUsageAccess = PermissionUtil.isUsageAccessGranted(UninstallProtectionActivity.this);
        // Status 1 is reset to 0 first so that the post-login branch runs only once. When the user
        // is still signed out, the flow stops and only the UI refreshes.
        if (1 == UninstallGuard.getStatus()) {
            Logger.log("--------------------", "back from login");
            UninstallGuard.setStatus(0);

            // After login, an already active admin leads to a password check with request code 0
            // instead of a new activation.
            if (jobManager.isLogin()) {
                Logger.log("--------------------", "back from login then check permission");
                if (isAlertWindow && isUsageAccess) {
                    if (DeviceAdminUtil.isAdminActive(this)) {
                        startPasswordCheck(0);
                    } else {
                        startAdminActivation();
                    }
                } else {
                    handlePermissionState(isAlertWindow, isUsageAccess);
                }
            } else {
                refreshUI();
            }
            return;
        }

        int status = UninstallGuard.getStatus();
        AppPrefs.init(this);
        Logger.log("--------------------", "status:"+ status+"isAlertWindow:"+isAlertWindow+"isUsageAccess"+isUsageAccess);
        // Status 2 resumes the flow after the permission tutorial, 4 completes a pending enable,
        // and 5 makes the feature preference match a removed admin.
        if (status == 2) {
            if (isAlertWindow && isUsageAccess && !DeviceAdminUtil.isAdminActive(UninstallProtectionActivity.this)) {
                startAdminActivation();
                return;
            }
        } else if (status == 4){
            if (enablePending && !AppPrefs.getUpFeatureEnabled()) {
                AppPrefs.setUpFeatureEnabled(true);
                enablePending = false;
            }
        } else if (status == 5){
            if (AppPrefs.getUpFeatureEnabled()) {
                AppPrefs.setUpFeatureEnabled(false);
            }
        }

        Logger.log("--------------------", "post delay to check admin");
        // refreshUI runs now and again after updateAfterAdminChanged in 500 ms. The screen
        // therefore shows the current state first, then any change found by the delayed check.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                updateAfterAdminChanged();
                refreshUI();
            }
        }, 500);
        refreshUI();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Password result 100 deactivates only for request 1, but it sets resultOk for any request
        // code.
        if(100 == resultCode) {
            if (requestCode == 1) {
                deactivateProtection();
            }
            resultOk = true;
        }
        // Request 2 is EnableAlertDialog. OK continues to login when signed out, and otherwise to
        // the permission checks.
        if (requestCode == 2 && resultCode == RESULT_OK ) {
            if(!jobManager.isLogin()) {
                openLogin();
            } else {
                checkPermissions();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState, true);
        Logger.log("--------------------", "onCreate");

        AppPrefs.init(getApplicationContext());
        jobManager = NetworkJobManager.getInstance(this);

        this.setContentView(R.layout.uninstall_protection);
        getSupportActionBar().setTitle(getString(R.string.uninstall_protection));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = this.getIntent();
        if(intent != null) {
            // A missing extra defaults to 2 (fromSettings). 1 maps to fromLDP, 0 to fromPC and 3
            // to fromScanResult, while other values keep fromSettings.
            int featureNo = intent.getIntExtra("from_feature", 2);

            if(featureNo == 1) {
                fromSource = "fromLDP";
            } else if (featureNo == 0) {
                fromSource = "fromPC";
            } else if (featureNo == 3) {
                fromSource = "fromScanResult";
            } else if (featureNo == 2) {
                fromSource = "fromSettings";
            }
        }

        setupViews();
        // Each new instance requires the password again before switching off.
        resultOk = false;
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;
        switch (id) {
            // Shown from updateAfterAdminChanged when admin becomes active during a pending
            // enable. Any other id yields no dialog.
            case 110:
                dialog = new Dialog2.AlertDialogBuilder(this)
                        .setTitle(R.string.remote_wipe_popup_title)
                        .setMessage(R.string.remote_wipe_popup_desc)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();
                break;
            default:
                return null;
        }
        return dialog;
    }


    @Override
    protected void onDestroy() {
        Logger.log("--------------------", "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onResume(){
        Logger.log("--------------------", "onResume");
        super.onResume();
        checkProtectionProcess();
    }


}
