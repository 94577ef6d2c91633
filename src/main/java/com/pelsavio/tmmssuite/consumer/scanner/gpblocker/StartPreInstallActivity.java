/*
 * Screen for turning the pre-install blocker on, with a switch whose state is stored in AppPrefs.
 * On resume it shows a permission banner and forces the switch off when accessibility is missing,
 * or, above Android N, drawing over apps is missing too. It also forces the switch off when the
 * locale is unsupported, and it finishes when the license is valid. Turning the switch on either
 * opens AllowPermissionsActivity or, with permissions present, saves it on and warns about an
 * unsupported language. Turning it off saves the state and applies the reboot lock.
 */
package com.pelsavio.tmmssuite.consumer.scanner.gpblocker;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.ProviderConfig;
import com.pelsavio.tmmssuite.consumer.main.ui.permission.AllowPermissionsActivity;
import com.pelsavio.tmmssuite.consumer.menu.MenuCommonOperation;
import com.pelsavio.tmmssuite.consumer.uicomponent.Switcher;
import com.pelsavio.tmmssuite.license.LicenseFacade;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.tracker.TrackedActivity;
import com.pelsavio.tmmssuite.util.PermissionUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.tmmssuite.core.sys.Logger;

public class StartPreInstallActivity extends TrackedActivity implements Switcher.OnCheckedChangeListener{
	private MenuCommonOperation optionsHelper;
	RelativeLayout permissionAlertBar;
	private Switcher gpSwitcher;
	private String locale;
	RelativeLayout rebootLayout;
	LinearLayout controlLayout;
	/**
	 * Matched by prefix in isSupportedLocale, so locale strings with extra suffixes after a listed
	 * entry still match.
	 */
	private static final String[] supportedLocales = new String[]{"ja_JP",
		"en_US","en_AU","zh_TW", "en_NZ","en_GB","de_DE","pt_BR","tr_TR","fr_FR","hi_IN"};
	
	private boolean pendingResume = false;
    private boolean resumeHandled = false;

	/**
	 * Runs on every onPrepareOptionsMenu; updateExtendMenu goes last, so for CESSP2 its title and
	 * visibility override the ones set here.
	 */
	private void updateMenu(Menu menu) {
        menu.findItem(R.id.item_fbaccount).setVisible(false);

        if (ProviderConfig.isEnabledAndCessp() || ProviderConfig.isShareHidden()) {
            menu.findItem(R.id.item_share).setVisible(false);
        } else {
            menu.findItem(R.id.item_share).setVisible(true);
        }

        if (ProviderConfig.isNotCessp() || ProviderConfig.isRateSupported()) {
            menu.findItem(R.id.item_rate).setVisible(true);
        } else {
            menu.findItem(R.id.item_rate).setVisible(false);
        }

        menu.findItem(R.id.item_uninstall).setVisible(false);

        if (NetworkJobManager.getInstance(this).isTrial()){
            menu.findItem(R.id.item_extend).setTitle(R.string.buy_activite);
        } else {
            menu.findItem(R.id.item_extend).setTitle(R.string.renew_activite);
        }

		// The extend item is hidden when auto renew is on and the license is not valid.
		if ((NetworkJobManager.getInstance(this).isAutoRenew()) && (!LicenseFacade.isLicenseValid(this))) {
			menu.findItem(R.id.item_extend).setVisible(false);
		} else {
			menu.findItem(R.id.item_extend).setVisible(true);
		}

        // update the menu of cessp2
        updateExtendMenu(menu);
    }
	
	/**
	 * Stores the switch state, then reads AppPrefs.getYamatoRebootDevice. When that flag is set,
	 * the reboot notice is shown and the switch is locked; otherwise the notice is hidden and the
	 * switch is unlocked.
	 */
	private void applyGpBlockerState(boolean gpBlockerState)
	{
		if (gpBlockerState)
		{
			AppPrefs.setPreInstallSwitchStatus(true);
		}else
		{
			AppPrefs.setPreInstallSwitchStatus(false);
		}
		AppPrefs.init(getApplicationContext());
		if(AppPrefs.getYamatoRebootDevice()){
			rebootLayout.setVisibility(View.VISIBLE);
			gpSwitcher.setCanChange(false);
		}else{
			rebootLayout.setVisibility(View.GONE);
			gpSwitcher.setCanChange(true);
		}
	}
	
	/**
	 * Prefix test: en_US and en_US_POSIX match, while en_CA does not. A null locale throws, so
	 * callers must run after onResume has set it.
	 */
	public static boolean isSupportedLocale (String curLocale) {

		for (int i = 0; i < supportedLocales.length; i++) {
			if (curLocale.startsWith(supportedLocales[i])) {
				return true;
			}
		}
		return false;
	}
	
	private void updateExtendMenu(Menu menu) {
        // to hide buy
        if (ProviderConfig.isCESSP2()) {
            MenuItem item = null;
            item = menu.findItem(R.id.item_extend);
            if (item != null) {
                item.setTitle(R.string.activate);
                // The activate item is hidden when the license is invalid and either auto renew is
                // on or the user is not on trial.
                if (!LicenseFacade.isLicenseValid(this) && (NetworkJobManager.getInstance(this).isAutoRenew() ||
                        !NetworkJobManager.getInstance(this).isTrial())) {
                    // If the Buy menu visible, set it to invisible
                    item.setVisible(false);
                } else {
                    item.setVisible(true);
                }
            }
            item = menu.findItem(R.id.item_share);
            if (item != null) {
                item.setVisible(false);
            }
            item = menu.findItem(R.id.item_rate);
            if (item != null) {
                item.setVisible(false);
            }
        }
    }
	
	/**
	 * Above Android N both the accessibility and overlay permissions are required, otherwise only
	 * accessibility. With them, the switch state is saved on and an unsupported locale gets the
	 * language notice. Without them, AllowPermissionsActivity opens, tagged from_pre_install.
	 */
	public void startNextScreen() {
		Intent i;
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
			if (PermissionUtil.isAccessibilityEnabled() && PermissionUtil.canDrawOverlays(StartPreInstallActivity.this)) {
				AppPrefs.setPreInstallSwitchStatus(true);
				if (isSupportedLocale(locale) == false) {
					i = new Intent(StartPreInstallActivity.this, LanguageNotSupportDialog.class);
					startActivity(i);
				}
			} else {
				i = new Intent(StartPreInstallActivity.this, AllowPermissionsActivity.class);
				i.putExtra("is_source", "from_pre_install");
				startActivity(i);
				
			}
		}else {
			if (PermissionUtil.isAccessibilityEnabled()) {
				AppPrefs.setPreInstallSwitchStatus(true);
				if (isSupportedLocale(locale) == false) {
					i = new Intent(StartPreInstallActivity.this, LanguageNotSupportDialog.class);
					startActivity(i);
				}
			} else {
				i = new Intent(StartPreInstallActivity.this, AllowPermissionsActivity.class);
				i.putExtra("is_source", "from_pre_install");
				startActivity(i);
				
			}
		}
	}
	
	@Override
	public void onCheckedChanged(View view, boolean isChecked) {
		if(view.getId() == R.id.sw_gp){
			if(isChecked){
				// While the permission banner is visible, turning on still saves the on state
				// before sending the user to grant permissions; onResume forces the switch back
				// off if permissions are still missing.
				if(permissionAlertBar.isShown()){
					AppPrefs.setPreInstallSwitchStatus(true);
					Intent i = new Intent(StartPreInstallActivity.this, AllowPermissionsActivity.class);
					i.putExtra("is_source", "from_pre_install");
					startActivity(i);	
				}else{
					startNextScreen();
				}
			}else{
				// Only turning off goes through applyGpBlockerState and its reboot lock.
				applyGpBlockerState(isChecked);
			}
		}
		Logger.log("PLUG_TMMS", "before leaving onStatusChanged, switcher status is: " + isChecked);
	}

    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_vpn);
        ViewUtil.applyActivityStyle(StartPreInstallActivity.this);
		rebootLayout = (RelativeLayout)  findViewById(R.id.rl_reboot);
		controlLayout = (LinearLayout)  findViewById(R.id.ll_control);
        permissionAlertBar = (RelativeLayout) findViewById(R.id.perm_alert_bar);
        TextView permAlertText = (TextView) permissionAlertBar.findViewById(R.id.alert_msg);
		// The banner text names the permissions that the check needs on this Android version.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
			permAlertText.setText(R.string.gp_blocker_permission_banner);
		}else {
			permAlertText.setText(R.string.gp_blocker_accessibility_banner);
		}
        permissionAlertBar.setOnClickListener(
        		new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent i = new Intent(StartPreInstallActivity.this, AllowPermissionsActivity.class);
						i.putExtra("is_source", "from_pre_install");
						startActivity(i);
					}
				});
        gpSwitcher = (Switcher) findViewById(R.id.sw_gp);
        // Starts from the stored state; onResume then corrects it against permissions and locale.
        gpSwitcher.setChecked(AppPrefs.getPreInstallSwitchStatus());
        gpSwitcher.setOnCheckedChangeListener(this);

        optionsHelper = new MenuCommonOperation(this);
        
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.main_page_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        if (optionsHelper.handleMenuItem(id)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        updateMenu(menu);
        return super.onPrepareOptionsMenu(menu);
    }
   
   @Override
   protected void onResume() {
       super.onResume();
    // Reset the variables.
       if (pendingResume) {
           // With pendingResume set, a resume that finds resumeHandled set only clears that flag,
           // and the following resume clears pendingResume.
           if (resumeHandled) {
               resumeHandled = false;
           } else {
               pendingResume = false;
           }
       }

       // Re-read on each resume, so startNextScreen and the checks below use the current locale.
       locale = getResources().getConfiguration().locale.toString();

       // Missing permissions show the banner and uncheck the switch. With permissions present, the
       // switch is rechecked only when the stored state is on, and is never unchecked in that
       // branch.
       if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
    	   if (!(PermissionUtil.isAccessibilityEnabled() && PermissionUtil.canDrawOverlays(StartPreInstallActivity.this))) {
    		   permissionAlertBar.setVisibility(View.VISIBLE);
    		   gpSwitcher.setChecked(false);
    	   }else {
    		   permissionAlertBar.setVisibility(View.GONE);
    		   if (AppPrefs.getPreInstallSwitchStatus()) {
    			   gpSwitcher.setChecked(true);
    		   }
    	   }
    }else {
    	if (!PermissionUtil.isAccessibilityEnabled()) {
    		permissionAlertBar.setVisibility(View.VISIBLE);
    		gpSwitcher.setChecked(false);
    	}else {
    		permissionAlertBar.setVisibility(View.GONE);	
    		if (AppPrefs.getPreInstallSwitchStatus()) {
    			gpSwitcher.setChecked(true);
    		}
    	}
    }
       // Runs after the permission check, so an unsupported locale turns the switch off even when
       // permissions are granted.
       if (!isSupportedLocale(locale)) {
    	   gpSwitcher.setChecked(false);
       }

       // A valid license closes this screen. Otherwise it also closes below API 14, and on newer
       // versions AppPrefs is initialised.
       if (LicenseFacade.isLicenseValid(this))
       {
         finish();
       }
       else
       {
         if (Build.VERSION.SDK_INT < 14)
         {
           finish();
           return;
         }
         
         AppPrefs.init(this.getApplicationContext());
       }
     }
}
