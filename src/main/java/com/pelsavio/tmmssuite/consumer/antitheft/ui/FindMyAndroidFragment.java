/*
 * Drives a settings screen that turns a locate feature on and off and gates the related controls:
 * SIM watch, device name, lock message, remote wipe and an uninstall-protection switch that
 * depends on device admin. The host activity is stored in onAttach, views are bound in
 * onCreateView, preferences and listeners are wired once in onActivityCreated, and onResume
 * re-syncs everything against login, permissions and admin state. State is shared through AppPrefs
 * and the static UninstallGuard status, which lets later onResume calls continue a flow started
 * before the user left for a tutorial, login or admin screen.
 */
package com.pelsavio.tmmssuite.consumer.antitheft.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.ProviderConfig;
import com.pelsavio.tmmssuite.consumer.antitheft.location.AntitheftHelper;
import com.pelsavio.tmmssuite.consumer.main.ui.Tutorial.PermissionAlertDialog;
import com.pelsavio.tmmssuite.consumer.main.ui.Tutorial.PermissionTutorialActivity;
import com.pelsavio.tmmssuite.consumer.main.ui.permission.AllowPermissionsActivity;
import com.pelsavio.tmmssuite.consumer.uicomponent.Switcher;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.deviceadmin.DeviceAdminUtil;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.tracker.CampaignTracker;
import com.pelsavio.tmmssuite.tracker.EventReporter;
import com.pelsavio.tmmssuite.uninstallprotection.EnableAlertDialog;
import com.pelsavio.tmmssuite.uninstallprotection.UninstallGuard;
import com.pelsavio.tmmssuite.util.CheckBoxRow;
import com.pelsavio.tmmssuite.util.LegalUrls;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.PermissionUtil;
import com.pelsavio.tmmssuite.util.PhoneUtil;
import com.pelsavio.tmmssuite.util.SubscriberInfo;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.uicomponent.Dialog2.AlertDialogBuilder;

public class FindMyAndroidFragment extends Fragment {
    /**
     * Tag passed to every Logger.debug call in this fragment.
     */
    private static final String logTag = LogTagUtil
            .makeTag(FindMyAndroidFragment.class);

    /**
     * Host activity, set in onAttach and null before it; refreshFeatureStates and the onResume
     * checks skip their work when it is null.
     */
    private LostDeviceProtectionActivity activity = null;
    /**
     * Mirrors AppPrefs.getLocate(); setFindMyAndroidEnabled writes the pref and reports an event
     * only when the new value differs from this one.
     */
    private boolean findMyAndroidEnabled = false;
    /**
     * Mirrors the SIM-watch pref; setSimLockEnabled uses it to detect a real change before
     * touching prefs and the description text.
     */
    private boolean simLockEnabled = false;
    private boolean adminRequestPending = false;
    /**
     * True while the user has asked for uninstall protection but the feature pref has not yet been
     * switched on after admin activation. It is set when the switch is turned on or when admin is
     * inactive at creation, and cleared by the admin dialog's button, by turning the switch off,
     * or once the pref is enabled.
     */
    private boolean adminEnablePending = false;

    private Switcher findMyAndroidSwitcher = null;
    private RelativeLayout switcherLayout = null;
    private TextView expireDaysText = null;
    private TextView deviceNameText = null;
    private TextView lockMessageText = null;
    private TextView simLockDescText = null;
    private TextView portalLinkText = null;
    private CheckBox simLockCheckBox = null;
    private LinearLayout simLockLayout = null;
    private LinearLayout editDeviceNameLayout = null;
    private LinearLayout editMessageLayout = null;
    private LinearLayout remoteWipeLayout = null;
    private FrameLayout contentLayout = null;
    private Button editMessageButton = null;
	private LinearLayout uninstallProtectionLayout = null;
	private Switcher uninstallProtectionSwitcher = null;
    private AlertDialogBuilder locateDialog = null;
    private RelativeLayout permAlertBar = null;
    private LinearLayout permTipBar = null;
    private ImageView tipCloseIcon = null;
    private ImageView arrowUpImage = null;
    /**
     * Created with the fragment and used only for the delayed admin re-check in
     * checkPermissionStatus.
     */
    private Handler handler = new Handler();
    /**
     * Last observed device-admin state; updateAfterAdminChanged compares it with the live state to
     * detect activation or loss.
     */
    private boolean mDeviceAdminActivated = false;

	/**
	 * When true, overlay permission is treated as granted in both permission checks; set at the
	 * end of onActivityCreated, before the first onResume.
	 */
	private boolean mIsSpecialDevice = false;
   
	/**
	 * Assigned in onActivityCreated before loadSettings, which needs it through updateDeviceName.
	 */
	NetworkJobManager networkJobManager;
    
    /**
     * Takes the flags from activity.getAllPermissionFlags(), and the host's isPermissionGranted
     * decides what they mean. The alert bar depends on permissions alone, while enabling the
     * controls needs both permissions and the locate pref. Example: permissions granted but locate
     * off hides the bar yet still disables every control and draws the mask.
     */
    private void refreshFeatureStates(int allPermissionGranted) {
        if (activity == null) {
            return;
        }

        boolean disable = false;
        if (!activity.isPermissionGranted(allPermissionGranted)) {
            disable = true;
            findMyAndroidSwitcher.setChecked(false);
        }

        if (disable) {
            permAlertBar.setVisibility(View.VISIBLE);
            TextView alertMsg = (TextView) permAlertBar.findViewById(R.id.alert_msg);
            alertMsg.setText(R.string.perm_alert_msg_ldp);

            // A new listener is set on each refresh, replacing the previous one, so the bar always
            // opens the permission screen.
            permAlertBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAllowPermissions();
                }
            });
        } else {
            permAlertBar.setVisibility(View.GONE);
        }


        // Wipe, lock and scream capabilities are granted together only in this branch and revoked
        // together in the other.
        if (activity.isPermissionGranted(allPermissionGranted) && AppPrefs.getLocate()) {

            AppPrefs.init(ProviderConfig.getAppContext());
            AppPrefs.setCanWipe(true);
            AppPrefs.setCanLock(true);
            AppPrefs.setScream(true);

            // The checkbox is restored from the stored SIM-watch value, and that value is then
            // written back along with the matching description.
            simLockCheckBox.setChecked(AppPrefs.isSimWatchOn());

            simLockCheckBox.setClickable(true);
            simLockCheckBox.setEnabled(true);

            simLockLayout.setClickable(true);
            simLockLayout.setEnabled(true);
            if ( simLockCheckBox.isChecked() ) {
                AppPrefs.setSimWatch(true);                    
                simLockDescText.setText(R.string.sim_monitor_hint);
            } else {
                AppPrefs.setSimWatch(false);
                simLockDescText.setText(R.string.disabled);
            }
            

            
            editDeviceNameLayout.setClickable(true);
            editDeviceNameLayout.setEnabled(true);

            editMessageButton.setEnabled(true);
            editMessageButton.setClickable(true);

            editMessageLayout.setEnabled(true);
            editMessageLayout.setClickable(true);
            
            remoteWipeLayout.setEnabled(true);

            // A null foreground removes the disable mask that the other branch draws.
            contentLayout.setForeground(null);
            contentLayout.setEnabled(true);

            
            uninstallProtectionSwitcher.setChangeStatus(true);

        } else {

            // SIM watch is cleared here as well. If the feature is later re-enabled, the checkbox
            // reads the pref as false and stays unticked until the user ticks it again.
            AppPrefs.setCanWipe(false);
            AppPrefs.setCanLock(false);
            AppPrefs.setScream(false);
            
            AppPrefs.setSimWatch(false);
            simLockEnabled = false;
            simLockCheckBox.setChecked(false);

            simLockCheckBox.setClickable(false);
            simLockCheckBox.setEnabled(false);

            simLockLayout.setClickable(false);
            simLockLayout.setEnabled(false);
            
            simLockDescText.setText(R.string.disabled);

            editDeviceNameLayout.setClickable(false);
            editDeviceNameLayout.setEnabled(false);

            editMessageButton.setEnabled(false);
            editMessageButton.setClickable(false);

            editMessageLayout.setEnabled(false);
            editMessageLayout.setClickable(false);

            remoteWipeLayout.setEnabled(false);

            contentLayout.setForeground(getResources().getDrawable(R.drawable.img_disable_mask));
            contentLayout.setEnabled(false);

            uninstallProtectionSwitcher.setChangeStatus(false);
        }
    }
    
    /**
     * Unchecks the given switch first, so it shows protection as off until admin becomes active.
     * The only button dismisses the dialog and drops the pending enable request.
     */
    private void showDeviceAdminDialog(Context context, Switcher swt) {
        swt.setChecked(false);
       
        new AlertDialogBuilder(context).
        setTitle(R.string.device_admin_title).
        setMessage(R.string.device_admin_content).
        setNegativeButton(R.string.permission_device_admin_hint, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                dlg.dismiss();
                adminEnablePending = false;
            }
        }).create().show();
    }

    /**
     * The checkbox always follows the argument, but the pref, the description and the subscriber
     * check run only on an actual change. When enabling, the stored IMSI is compared null-safely
     * with the current subscriber id and saved if they differ: stored null with current "x" saves,
     * and both null saves nothing.
     */
    private void setSimLockEnabled(boolean enabled) {
        
        simLockCheckBox.setChecked(enabled);
        if (simLockEnabled != enabled) {
            simLockEnabled = enabled;
            AppPrefs.setSimWatch(enabled);
            simLockDescText.setText(simLockEnabled ? R.string.sim_monitor_hint
                    : R.string.disabled);
            
            // Requires the fragment to be attached, since it dereferences getActivity().
            Context ctx = getActivity().getApplicationContext();
            if(enabled) {
                AppPrefs.init(ctx);
                String sim = AppPrefs.getSimImsi();
                String imsi = SubscriberInfo.getSubscriberId(ctx);
                if (!(sim == null ? imsi == null : sim.equals(imsi))) {
                    SubscriberInfo.saveSubscriberId(ctx, false, imsi);
                }
            }
        }
    }
    /**
     * Status 2 is recorded before the tutorial starts, so the status-2 branch of
     * checkPermissionStatus on the next onResume re-checks both permissions and starts admin
     * activation if both are now granted.
     */
    private void handlePermissionState(boolean isAlertWindow, boolean isUsageAccess) {
        UninstallGuard.setStatus(2);
        showPermissionTutorial(isAlertWindow, isUsageAccess);
    }

    /**
     * The switch always follows the argument; the pref write and the "on"/"off" event happen only
     * on a change, so repeated calls with the same value report nothing.
     */
    private void setFindMyAndroidEnabled(boolean enabled) {
        findMyAndroidSwitcher.setChecked(enabled);
        if ( adminRequestPending ) {
            adminRequestPending = false;
        }

        if (findMyAndroidEnabled != enabled) {
            findMyAndroidEnabled = enabled;
            AppPrefs.setLocate(findMyAndroidEnabled);

            EventReporter.reportLdpSwitch(getContext(), enabled ? "on" : "off");
        }
    }

   /**
    * Overlay missing alone leads to the overlay tutorial, and usage access missing alone leads to
    * the usage tutorial. Both callers reach this only when the two are not both granted, so the
    * last branch handles both permissions missing.
    */
   private void showPermissionTutorial(boolean isAlertWindow, boolean isUsageAccess) {
       if (!isAlertWindow && isUsageAccess) {
           PermissionTutorialActivity.startOverlayTutorial(getActivity());
       } else if (!isUsageAccess && isAlertWindow) {
           PermissionTutorialActivity.startUsageAccessTutorial(getActivity());
       } else {
           Intent intent = new Intent(getActivity(),
                   PermissionAlertDialog.class);
           startActivity(intent);

       }
   }
   
    /**
     * Copies the locate and SIM-watch prefs into the fields and views. It needs inflated views and
     * networkJobManager already assigned.
     */
    private void loadSettings() {
    	
    	
        findMyAndroidEnabled = AppPrefs.getLocate(); 
        simLockEnabled = AppPrefs.isSimWatchOn();

        findMyAndroidSwitcher.setChecked(findMyAndroidEnabled);        
        simLockDescText.setText(simLockEnabled ? R.string.sim_monitor_hint : R.string.disabled);
        simLockCheckBox.setChecked(simLockEnabled);

        updateDeviceName();
        
        ViewUtil.setLinkText(portalLinkText, getResources().getString(R.string.ldp_link));
    }

    /**
     * Child positions are only known after layout, so a one-shot global layout listener places the
     * arrow and the tip bar under the switch. Example: switch layout at left 16, top 40, switch
     * left 200, controller width 60, top 8, height 32, alert bar hidden gives x = 16 + 200 + 30 =
     * 246 and y = 40 + 8 + 32 = 80; the arrow is centred on x = 246.
     */
    private void positionArrows() {
        expireDaysText.setText(R.string.feature_first_enter_hint);
        try {
           ViewTreeObserver obs =  getActivity().getWindow().getDecorView().getViewTreeObserver();

           if ( obs != null && obs.isAlive()) {
               final ViewTreeObserver observer = obs;

               observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                   @Override
                   public void onGlobalLayout() {
                       int x = 0;
                       int y = 0;

                       // The alert bar's top is added only when it is shown, because only then
                       // does it push the switch down.
                       if ( permAlertBar.isShown() ) {
                           y += permAlertBar.getTop();
                       }

                       if ( switcherLayout != null ) {
                           x += switcherLayout.getLeft();
                           y += switcherLayout.getTop();
                       }

                       // move to the middle of the switcher
                       if ( findMyAndroidSwitcher != null ) {
                           x += findMyAndroidSwitcher.getLeft() + findMyAndroidSwitcher.getControllerWidth() / 2;
                           y += findMyAndroidSwitcher.getTop() + findMyAndroidSwitcher.getHeight();
                       }

                       if ( arrowUpImage != null ) {
                           arrowUpImage.setX(x - arrowUpImage.getWidth() / 2);
                       }
                        
                       if ( permTipBar != null ) {
                           permTipBar.setY(y);
                       }
                       
                       

                       // The listener removes itself after its first run, so later layouts do not
                       // move the tip again.
                       if ( observer.isAlive()) {
                           observer.removeGlobalOnLayoutListener(this);
                       }
                   }
               });
           }
       } catch ( Exception e ) {
           // Failures are printed and swallowed, which leaves the tip at its layout position.
           e.printStackTrace();
       }
    }
    
    /**
     * Called once from onActivityCreated; every listener uses views bound in onCreateView.
     */
    private void setupListeners() {
    	uninstallProtectionLayout.setClickable(false);
        editDeviceNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Request code 2; onActivityResult refreshes the name whenever the result code is
                // 200, whatever the request code.
                startActivityForResult(new Intent(getActivity(), EditDeviceNameActivity.class), 2);
            }
        });


        findMyAndroidSwitcher
        .setOnCheckedChangeListener(new Switcher.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(View view, boolean checked) {
                // if the user turns on the switch, check permission and login status
                int allPermissionGranted = activity.getAllPermissionFlags();
                // The change goes ahead when permissions are granted or the user is switching off;
                // switching on without permissions only opens the permission screen.
                if (activity.isPermissionGranted(allPermissionGranted) || !checked) {
                    // Without a login, the requested state is not applied: the locate pref is set
                    // to true and a campaign tag is recorded before the host asks for credentials.
                    if (!NetworkJobManager.getInstance(activity).isLogin()) {
                        CampaignTracker.setCampaign(activity, "fromLDP");
                        AppPrefs.setLocate(true);
                        activity.queryCredentials();
                        return;
                    } else if (AntitheftHelper.isPremiumLdpActive()&&!checked) {
                        getLocateDialog().show();
                        return;
                    } 

                    // Reads the switch's current state rather than the callback argument.
                    setFindMyAndroidEnabled(findMyAndroidSwitcher.isChecked());

                    if (activity != null) {
                        int allPermission = activity.getAllPermissionFlags();
                        refreshFeatureStates(allPermission);
                    }

                }else {
                	openAllowPermissions();
                }

                // if user turns on the switch, hide the tip bar
                if (checked) {
                    permTipBar.setVisibility(View.GONE);
                }
            }
        });

        // Clearing the first-enter pref stops onResume from showing the tip again.
        tipCloseIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                permTipBar.setVisibility(View.GONE);
                AppPrefs.setFindMyAndroidFirstEnter(false);
            }
        });

        portalLinkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LegalUrls.openLink(getActivity(), "LDP");
            }
        });
        
        // One listener serves both the row and its button.
        View.OnClickListener editMsgListenr = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), EditLockMessage.class);
                getActivity().startActivity(intent);
            }
            
        };

        editMessageLayout.setOnClickListener(editMsgListenr);
        editMessageButton.setOnClickListener(editMsgListenr);

        // A tap on the CheckBox itself has already toggled it, so only a tap on the row toggles it
        // here. Both paths then apply the resulting state.
        View.OnClickListener simLockListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if ( v.getId() == R.id.ll_sim_lock) {
                    simLockCheckBox.setChecked(!simLockCheckBox.isChecked() );
                }

                setSimLockEnabled(simLockCheckBox.isChecked());
            }
        };
        
        new CheckBoxRow(simLockLayout, simLockCheckBox).setClickListener(simLockListener);
        simLockCheckBox.setOnClickListener(simLockListener);
        
        // Turning on marks the request as pending, starts admin activation and also opens the
        // enable alert screen, whichever way activation goes. Turning off clears the request and
        // deactivates protection.
        uninstallProtectionSwitcher.setOnCheckedChangeListener(new Switcher.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(View view, boolean checked) {
				AppPrefs.setFirstUseUninstallProtection(false);
				
				Logger.debug(logTag,"press status to:"+checked);
				if(checked){
					adminEnablePending = true;
					startAdminActivation();
                	Intent intent = new Intent(getActivity(), EnableAlertDialog.class);
                	FindMyAndroidFragment.this.startActivity(intent);
				}else{
					adminEnablePending = false;
					deactivateUninstallProtection();
				}
			}
        	
        });

    }
    
    
    private void checkPermissionStatus() {
    	boolean isAlertWindow = false; 
		// Overlay permission counts as granted on special devices without asking PermissionUtil.
		if (mIsSpecialDevice || PermissionUtil.canDrawOverlays(getActivity())) {
			isAlertWindow = true;
        }

    	boolean isUsageAccess = PermissionUtil.hasUsageAccess(getActivity());
    	Logger.debug(logTag,"checkUninstallProtectionProcess isAlertWindow="+isAlertWindow+", isUsageAccess="+isUsageAccess);
        // status 1: back from login, the permissions still need to be checked
    	if( 1 == UninstallGuard.getStatus()){
    		Logger.debug(logTag,"back from login");
    		UninstallGuard.setStatus(0);
	        Logger.debug(logTag,"back from login then check permission");
	        if(isAlertWindow && isUsageAccess){
	        	if(!DeviceAdminUtil.isAdminActive(getActivity())){
	    		      startAdminActiveProcess();
	            }
	        }else{
	        	handlePermissionState(isAlertWindow, isUsageAccess);
	        }
	        return ;
    	}else{
    		int status = UninstallGuard.getStatus();
    		Logger.debug(logTag,"status:"+status+"isAlertWindow:"+isAlertWindow+"isUsageAccess"+isUsageAccess);
    		// Status 2, set before a tutorial: if both permissions are now granted and admin is
    		// inactive, the admin flow starts and the refresh below is skipped.
    		if(2 ==status){
    			if(isAlertWindow && isUsageAccess){
    				if(!DeviceAdminUtil.isAdminActive(getActivity())){
    				    startAdminActiveProcess();
    				    return;
    				}
    			}
    			
    		}else if(4 ==status){
    			if(adminEnablePending && !AppPrefs.getUpFeatureEnabled()){
    				AppPrefs.setUpFeatureEnabled(true);
    				adminEnablePending = false;
    			}
    		}else if(5 ==status){
    			if(AppPrefs.getUpFeatureEnabled()){
    				AppPrefs.setUpFeatureEnabled(false);
    			}
    		}
    	}

    		Logger.debug(logTag,"post delay to check admin");
            // Admin state is re-checked 500 ms later; the isAdded/isDetached guard drops the run
            // if the fragment is no longer attached.
            handler.postDelayed(new Runnable() {
                
                @Override
                public void run() {
                    if(!isAdded() || isDetached()){
                        return;
                    }

                    updateAfterAdminChanged();
                    refreshUninstallSwitch();
                }
            }, 500 );

            refreshUninstallSwitch();
	}


	/**
	 * Display status 2 checks the switch and 0, 1 or 3 unchecks it; any other value leaves it
	 * unchanged.
	 */
	private void refreshUninstallSwitch(){
		if(getActivity()==null)
			return;
		int status =UninstallGuard.getDisplayStatus(getActivity(),false);
		
		Logger.debug(logTag,"refreshUI status:"+status);

		if(status == 2){
			uninstallProtectionSwitcher.setChecked(true);
		}else if(status == 0 || status == 1 ||
				status == 3){
			uninstallProtectionSwitcher.setChecked(false);
		}	
	}
	
	/**
	 * Records status 5, turns the feature pref off and forgets the admin flag so a later
	 * activation counts as a change. Nothing here calls DeviceAdminUtil.
	 */
	private void deactivateUninstallProtection() {

		Logger.debug(logTag, "deactiveUninstallProtetcion");
		UninstallGuard.setStatus(5);
		AppPrefs.setUpFeatureEnabled(false);
		mDeviceAdminActivated = false;
	}

	/**
	 * Acts on admin transitions. Inactive to active enables the pref, sets status 4 and shows the
	 * remote-wipe dialog, but only for a pending request with the pref off. Active to inactive
	 * just clears the flag. Active to active enables the pref for a pending request. When admin is
	 * inactive and was not marked active, nothing changes.
	 */
	private void updateAfterAdminChanged() {

		Logger.debug(logTag, "updateAfterAdminChanged,mDeviceAdminActivated:"
				+ mDeviceAdminActivated);

		if (getActivity() == null) {
			return;
		}
		if (!mDeviceAdminActivated
				&& DeviceAdminUtil.isAdminActive(getActivity())) {

			mDeviceAdminActivated = true;
			AppPrefs.init(getActivity().getApplicationContext());
			if(adminEnablePending && !AppPrefs.getUpFeatureEnabled()){
				AppPrefs.setUpFeatureEnabled(true);
				UninstallGuard.setStatus(4);
				showRemoteWipeDialog();
			}else {
				return; }

		} else if (mDeviceAdminActivated
				&& !DeviceAdminUtil.isAdminActive(getActivity())) {

			mDeviceAdminActivated = false;
			return;
		} else if (mDeviceAdminActivated
				&& DeviceAdminUtil.isAdminActive(getActivity())) {
			AppPrefs.init(getActivity().getApplicationContext());
			if(adminEnablePending && !AppPrefs.getUpFeatureEnabled()){
				AppPrefs.setUpFeatureEnabled(true);
			}else {
				return; }

		}else{
			return;
		}

		// Reached only after the pref was just enabled, which completes the pending request.
		adminEnablePending = false;
	}
   
	private void showRemoteWipeDialog() {
       new AlertDialogBuilder(getActivity()).
       setTitle(R.string.remote_wipe_popup_title).
       setMessage(R.string.remote_wipe_popup_desc).
		setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
        	   
			 @Override
        	  public void onClick(DialogInterface dialog, int which) {
                   dialog.dismiss();
        	   }
        	   
        }).create().show();
	}
	
    /**
     * Builds a non-cancelable confirmation, so the user must choose. Cancel puts the switch back
     * on, and continue turns it off and persists locate as off.
     */
    private AlertDialogBuilder getLocateDialog() {
        if (locateDialog != null)
            return locateDialog;

        FragmentActivity context = getActivity();
        AlertDialogBuilder adb = new AlertDialogBuilder(context);
        adb.setIcon(R.drawable.ic_launch);
        adb.setTitle(R.string.ldp_locate_dialog_titile);
        adb.setMessage(R.string.ldp_locate_dialog_text);
        adb.setCancelable(false);
        adb.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                findMyAndroidSwitcher.setChecked(true);
            }
        });
        adb.setPositiveButton(R.string.continue_scan, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                findMyAndroidSwitcher.setChecked(false);
                setFindMyAndroidEnabled(false);
            }

        });
        
        return adb;
    }

    /**
     * The name is replaced only by a non-empty server value, so the text already in the view stays
     * otherwise.
     */
    private void updateDeviceName() {
        
        String servDeviceName = networkJobManager.getDeviceName();
        if (!TextUtils.isEmpty(servDeviceName)) {
            deviceNameText.setText(servDeviceName);
        }
    }
    
    /**
     * Needs both permissions. If admin is already active, protection is marked on at once (status
     * 4 plus the pref); otherwise the admin flow starts. With a permission missing, the matching
     * tutorial is shown instead.
     */
    private void startAdminActivation() {
    	boolean isAlertWindow = false; 
		if (mIsSpecialDevice || PermissionUtil.canDrawOverlays(getActivity())) {
			isAlertWindow = true;
        }

    	boolean isUsageAccess = PermissionUtil.hasUsageAccess(getActivity());
         if (isAlertWindow && isUsageAccess) {
        	 if(!DeviceAdminUtil.isAdminActive(getActivity())){
    		      startAdminActiveProcess();
             }else{
                 UninstallGuard.setStatus(4);
                 AppPrefs.setUpFeatureEnabled(true);

                 Logger.debug(logTag, "startAdminActiveProcess:"+AppPrefs.getUpFeatureEnabled());

             }
         }else{
        	 handlePermissionState(isAlertWindow, isUsageAccess);
         }
    }
    
    /**
     * Status 3 marks the admin flow as started before the host's static dialog is shown for the
     * uninstall switch.
     */
    private void startAdminActiveProcess() {
		   Logger.debug(logTag,"startAdminActiveProcess");
		   UninstallGuard.setStatus(3);
		   LostDeviceProtectionActivity.showDeviceAdminDialog(getActivity(),uninstallProtectionSwitcher);
	}
    
    /**
     * Request code 3 makes onActivityResult re-apply the switch state on return.
     */
    public void openAllowPermissions() {
        Intent intent = new Intent(activity, AllowPermissionsActivity.class);
        intent.putExtra("is_source", "from_ldp");
        startActivityForResult(intent, 3);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Order matters: networkJobManager must exist before loadSettings, and listeners are
        // attached after the views hold their loaded values.
        super.onActivityCreated(savedInstanceState);
        networkJobManager = NetworkJobManager.getInstance(getActivity());
        loadSettings();
        setupListeners();
        
		mDeviceAdminActivated = DeviceAdminUtil.isAdminActive(getActivity()
				.getApplicationContext());
		
		// The SIM row is hidden when the phone has no SIM support and also on one specific device
		// model.
		if (!PhoneUtil.isSimSupported(getActivity())) {
			simLockLayout.setVisibility(View.GONE);
		}
		
		if( ViewUtil.isDeviceModel("LGE", "Nexus 4") ){
			simLockLayout.setVisibility(View.GONE);
		}

		// With admin inactive at creation, protection is marked as requested and the admin dialog
		// is shown.
		if (!DeviceAdminUtil.isAdminActive(getActivity())) {
			adminEnablePending = true;
			showDeviceAdminDialog(getActivity(), uninstallProtectionSwitcher);
		}
		if (ViewUtil.isSpecialDevice()) {
			mIsSpecialDevice = true;
		}

    }
  
	@Override
	public void onActivityResult(int requestCode, int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Returning from the permission screen applies whatever state the switch now shows.
		if (requestCode == 3) {
			setFindMyAndroidEnabled(findMyAndroidSwitcher.isChecked());
		}

		if (200 == resultCode) {
			updateDeviceName();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a LostDeviceProtectionActivity, or this cast throws ClassCastException.
		this.activity = (LostDeviceProtectionActivity) activity;
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Binds every view the other methods use. The description text and the down arrow are
        // always hidden.
        View view = inflater.inflate(R.layout.ldp_find_my_android, container, false);
        findMyAndroidSwitcher = (Switcher) view.findViewById(R.id.switcher_find_my_android);
        switcherLayout = (RelativeLayout) view.findViewById(R.id.layout_switcher);
        permTipBar = (LinearLayout) view.findViewById(R.id.perm_tip_bar);
        tipCloseIcon = (ImageView) view.findViewById(R.id.tip_close);
        expireDaysText = (TextView) view.findViewById(R.id.tv_expire_in_days);
        arrowUpImage = (ImageView) view.findViewById(R.id.img_arrow_up);
        view.findViewById(R.id.tv_desc).setVisibility(View.GONE);
        view.findViewById(R.id.img_arrow_down).setVisibility(View.GONE);
        permAlertBar = (RelativeLayout) view.findViewById(R.id.perm_alert_bar);
        portalLinkText = (TextView) view.findViewById(R.id.antitheft_portal_link);
        simLockLayout = (LinearLayout) view.findViewById(R.id.ll_sim_lock);
        simLockDescText = (TextView) view.findViewById(R.id.tv_sim_card_lock_desc);
        simLockCheckBox = (CheckBox) view.findViewById(R.id.cb_sim_card_lock);
        editDeviceNameLayout = (LinearLayout) view.findViewById(R.id.ll_edit_device_name);
        lockMessageText = (TextView) view.findViewById(R.id.tv_lock_message);
        editMessageButton = (Button) view.findViewById(R.id.btn_edit_message);
        editMessageLayout = (LinearLayout) view.findViewById(R.id.ly_edit_message);
        deviceNameText = (TextView) view.findViewById(R.id.tv_device_name_desc);
        remoteWipeLayout =(LinearLayout) view.findViewById(R.id.ll_remote_wipe);
        contentLayout = (FrameLayout) view.findViewById(R.id.layout_content);

        uninstallProtectionLayout =(LinearLayout)view.findViewById(R.id.rl_uninstall_protection);
        uninstallProtectionSwitcher = (Switcher)view.findViewById(R.id.up_switcher);
        return view;
    }

    /**
     * Set when onResume shows the tip; onDestroy then clears the first-enter pref, so the tip
     * appears in at most one fragment lifetime.
     */
    private boolean tipShown = false;

    @Override
    public void onDestroy() {
        super.onDestroy();
        if ( tipShown) {
            AppPrefs.setFindMyAndroidFirstEnter(false);
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        Logger.debug(logTag, "on Resume");
        
        lockMessageText.setText(AppPrefs.getMessage());

        
        // Without a login, locate is forced off, so the following refreshFeatureStates takes its
        // disabled branch.
        if(!NetworkJobManager.getInstance(activity).isLogin()) {
            findMyAndroidSwitcher.setChecked(false);
            AppPrefs.setLocate(false);
        }
        
        if (activity != null) {
            int allPermission = activity.getAllPermissionFlags();
            refreshFeatureStates(allPermission);
        }

        // check the admin active status, e.g. when back from the enable admin process
        checkPermissionStatus();
        
        
        // The first-use tip needs permissions granted, a login, the first-enter pref still set and
        // the switch off; otherwise it stays hidden.
        if (activity != null
                && activity.isPermissionGranted(activity.getAllPermissionFlags())
                && NetworkJobManager.getInstance(activity).isLogin()
                && AppPrefs.getFindMyAndroidFirstEnter() && !findMyAndroidSwitcher.isChecked()) {
            permTipBar.setVisibility(View.VISIBLE);
            // move the arrow to top of the switcher
            positionArrows();
            tipShown = true;
        } else {
            permTipBar.setVisibility(View.GONE);
        }


    }
}
