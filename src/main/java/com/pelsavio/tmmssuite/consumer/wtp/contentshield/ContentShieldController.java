/*
 * Drives a content-protection on/off screen inside a host Activity. It binds that Activity's views
 * and mirrors ContentShieldUtil.isEnabled() and the VPN state in texts and images.
 * setProtectionEnabled stores the choice through WtpSettings, then either opens the permission
 * screen or plays the turning-on or turning-off animations. The animation listeners start or stop
 * the VPN at a fixed point, using pendingVpnStart, and clear `animating` so updateStatus can
 * refresh the views. A VPN-state receiver is registered in the constructor, so the host must
 * forward onResume and call onDestroy to unregister it.
 */
package com.pelsavio.tmmssuite.consumer.wtp.contentshield;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.main.ui.permission.AllowPermissionsActivity;
import com.pelsavio.tmmssuite.consumer.vpn.VpnUtil;
import com.pelsavio.tmmssuite.consumer.wtp.common.WifiCheckEvent;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.tracker.TrackedActivity;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.PermissionUtil;
import com.pelsavio.tmmssuite.wtp.settings.WtpSettings;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

public class ContentShieldController {

    private static final String logTag = LogTagUtil.getTag(ContentShieldController.class);

    /**
     * Static, so it outlives one controller instance. It is set whenever the permission screen is
     * launched and cleared only by updatePermissionAlert once permissions are granted. onResume
     * reads it to start the VPN after the user comes back.
     */
    private static boolean permissionRequested = false;

    private RelativeLayout permAlertBar;
    private WtpSettings shieldManager;
    private Activity activity;
    private TextView tvOn, tvOff, tvStatus;
    private ImageView imgController, imgSpin, imgProtection, imgCsOn, imgCsOff;
    private Animation turningOnAnim, turningOffAnim, loadingAnim, protectionAnim;
    /**
     * Only the turning-on path sets this, and only the protection fade-in end clears it. While it
     * is true, updateStatus(false) leaves every view untouched so the running animation is not
     * overwritten.
     */
    private boolean animating = false;
    // set when the VPN should be started or stopped once the running animation reaches its point
    private boolean pendingVpnStart = false;

    /**
     * Refreshes the views without animation and tells EventBus subscribers the VPN changed. It is
     * registered with this instance's filter in registerVpnStateReceiver.
     */
    private BroadcastReceiver vpnStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            VpnUtil.VpnState curState = toVpnState(intent.getIntExtra(
                    "EXTRA_VPN_STATE", 0));
            VpnUtil.VpnState preState = toVpnState(intent.getIntExtra(
                    "EXTRA_VPN_PREVIOUS_STATE", 0));
            Logger.info(logTag, "onReceive: " + intent.getAction() + ", State: " + preState + " --> "
                    + curState);

            // The cast requires the host Activity to be a TrackedActivity. Updates are skipped
            // while the VPN is mid-transition or the screen is in the background; onResume
            // refreshes later.
            if (!VpnUtil.isTransitioning() && ((TrackedActivity) getActivity()).isForeground()) {
                updateStatus(false);
                EventBus.getDefault().post(new WifiCheckEvent("EV_VPN_CHANGED"));
            }

        }
    };

    /**
     * Turns an int extra back into an enum constant. Any out-of-range value, such as -1 or
     * values().length, falls back to states[0]. A missing extra defaults to 0 and gives the same
     * constant.
     */
    private static VpnUtil.VpnState toVpnState(int ordinal) {
        VpnUtil.VpnState[] states = VpnUtil.VpnState.values();
        if (ordinal < 0 || ordinal >= states.length) {
            return states[0];
        }
        return states[ordinal];
    }

    /**
     * Order matters: activity must be set before findViews, which needs the layout already
     * inflated, or findViewById returns null and the click wiring fails.
     */
    public ContentShieldController(Activity activity) {
        super();
        this.activity = activity;
        shieldManager = WtpSettings.getInstance();
        findViews();
        registerVpnStateReceiver();
    }

    /**
     * With animation, the new state picks which animation to play, and the listeners later call
     * back here with false. Without animation, every view is set directly from the current enabled
     * flag.
     */
    private void updateStatus(boolean withAnimation) {
        boolean status = ContentShieldUtil.isEnabled();
        if (withAnimation) {
            if (status) {
                startTurningOnAnimation();
            } else {
                startTurningOffAnimation();
            }
        } else {
            if (!animating) {
                Logger.debug(logTag, "updateStatus");
                tvStatus.setTextColor(getResources()
                        .getColor(status ? R.color.green_9 : R.color.gray_9));
                tvStatus.setText(status ? R.string.protection_on : R.string.protection_off);
                tvOn.setTextColor(getResources()
                        .getColor(status ? R.color.green_9 : R.color.gray_9));
                imgSpin.setImageResource(status ? R.drawable.btn_spin_on : R.drawable.btn_spin_off);
                imgController.setAnimation(null);
                imgController.setImageResource(
                        status ? R.drawable.btn_spin_controller_on : R.drawable.btn_spin_controller_off);
                imgProtection.setImageResource(
                        status ? R.drawable.ico_protection_on : R.drawable.ico_protection_off);

                imgCsOff.setImageResource(
                        status ? R.drawable.img_cs_off_normal : R.drawable.img_cs_off_normal_focus);

                // When enabled, the on image has three cases. It shows VPN on if the VPN runs,
                // otherwise VPN off if any supported apps exist, otherwise the plain focused
                // image.
                if (status) {

                    if (VpnUtil.isVpnOn()) {
                        imgCsOn.setImageResource(R.drawable.img_cs_vpn_on);
                    } else if (VpnUtil.getSupportedAppNames(getActivity()).size() > 0) {
                        imgCsOn.setImageResource(R.drawable.img_cs_vpn_off);
                    } else {
                        imgCsOn.setImageResource(R.drawable.img_cs_on_normal_focus);
                    }
                } else {
                    imgCsOn.setImageResource(R.drawable.img_cs_on_normal);
                }
            }
        }
    }

    private Activity getActivity() {
        return activity;
    }

    private Resources getResources() {
        return activity.getResources();
    }

    private void findViews() {
        tvOn = (TextView) getActivity().findViewById(R.id.tv_on);
        tvOff = (TextView) getActivity().findViewById(R.id.tv_off);
        tvStatus = (TextView) getActivity().findViewById(R.id.tv_status);
        imgSpin = (ImageView) getActivity().findViewById(R.id.img_spin);
        imgController = (ImageView) getActivity().findViewById(R.id.img_controller);
        imgProtection = (ImageView) getActivity().findViewById(R.id.img_protection);
        imgCsOff = (ImageView) getActivity().findViewById(R.id.img_cs_off);
        imgCsOn = (ImageView) getActivity().findViewById(R.id.img_cs_on);
        permAlertBar = (RelativeLayout) getActivity().findViewById(R.id.perm_alert_bar);

        // The On label acts only if protection is off, or on with the VPN off. The second case
        // reaches the already-enabled branch of setProtectionEnabled, which starts the VPN with no
        // animation.
        tvOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ContentShieldUtil.isEnabled() || !VpnUtil.isVpnOn()) {
                    setProtectionEnabled(true);
                }
            }
        });

        imgProtection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The protection icon is a toggle, unlike the On and Off labels.
                setProtectionEnabled(!ContentShieldUtil.isEnabled());
            }
        });

        tvOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ContentShieldUtil.isEnabled()) {
                    setProtectionEnabled(false);
                }
            }
        });

        initAnimations();
    }

    private void initAnimations() {
        // Shared by both turning animations, so it checks the current enabled flag instead of
        // knowing which animation ended.
        final Animation.AnimationListener listener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                Logger.verbose(logTag, "mAnimTurning start");
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                imgController.setAnimation(null);
                Logger.verbose(logTag, "mAnimTurning end");

                if (ContentShieldUtil.isEnabled()) {
                    imgController.setImageResource(ContentShieldUtil.isEnabled()
                            ? R.drawable.btn_spin_controller_on : R.drawable.btn_spin_controller_off);
                } else {
                    // Here pendingVpnStart means "stop the VPN", set by
                    // setProtectionEnabled(false). It is consumed after the views switch to the
                    // off state.
                    updateStatus(false);
                    if (pendingVpnStart) {
                        pendingVpnStart = false;
                        VpnUtil.stopVpn(getActivity());
                    }
                }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

        };

        turningOnAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.cs_controller_turning_on);

        turningOffAnim = AnimationUtils.loadAnimation(getActivity(),
                R.anim.cs_controller_turning_off);
        this.turningOnAnim.setAnimationListener(listener);
        this.turningOffAnim.setAnimationListener(listener);

        this.protectionAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.cs_alpha_in);
        this.protectionAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                Logger.verbose(logTag, "mAnimProtection start");
                // On the turning-on path, pendingVpnStart means "start the VPN". That happens when
                // the icon begins fading in, and only if the VPN setting is on and at least one
                // blocked app exists.
                imgProtection.setImageResource(R.drawable.ico_protection_on);

                if (pendingVpnStart) {
                    pendingVpnStart = false;
                    if (shieldManager.isVpnStatus()) {
                        ArrayList<String> list = VpnUtil.getBlockedApps(getActivity());
                        if (list.size() > 0) {
                            VpnUtil.startVpn(getActivity(), list);
                        }
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Logger.verbose(logTag, "mAnimProtection end");
                // The turning-on sequence ends here. Clearing the flag first lets
                // updateStatus(false) draw the final state.
                animating = false;
                updateStatus(false);
            }

        });

        this.loadingAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.cs_loading);

        this.loadingAnim.setAnimationListener(new Animation.AnimationListener() {
            // Counts repeats of the current run and is reset at its end. That way each turning-on
            // counts from zero.
            private int repeatCounter = 0;

            @Override
            public void onAnimationStart(Animation animation) {
                Logger.verbose(logTag, "mAnimLoading start");
                imgSpin.setImageResource(R.drawable.btn_spin_on_loading);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                repeatCounter = 0;
                Logger.verbose(logTag, "mAnimLoading end");
                imgSpin.setImageResource(
                        ContentShieldUtil.isEnabled() ? R.drawable.btn_spin_on : R.drawable.btn_spin_off);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Example: with a repeat count of 3, calls here raise the counter to 1, 2 and 3,
                // and the fade starts on the third. The fade, and with it the reset of animating,
                // starts only from this method. So this relies on the loading animation repeating
                // at least once.
                repeatCounter++;

                Logger.verbose(logTag, "mAnimLoading getRepeatCount: " + repeatCounter + "/"
                        + animation.getRepeatCount());
                // fade in the protection icon on the last loading loop
                if (repeatCounter == animation.getRepeatCount()) {
                    imgProtection.startAnimation(protectionAnim);
                }
            }

        });
    }

    private void startTurningOnAnimation() {
        Logger.debug(logTag, "startTurningOnAnim");
        // Only turning on blocks plain refreshes; the turning-off listener refreshes on its own
        // once it ends.
        animating = true;
        imgSpin.startAnimation(loadingAnim);
        imgController.startAnimation(turningOnAnim);
    }

    private void startTurningOffAnimation() {
        Logger.debug(logTag, "startTurningOffAnim");
        imgController.startAnimation(turningOffAnim);
    }

    private void registerVpnStateReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_TMVPN_STATE_CHANGE");

        // With a category added, only intents carrying this package name as a category match the
        // filter.
        filter.addCategory(getActivity().getPackageName());

        getActivity().registerReceiver(vpnStateReceiver, filter);

    }

    private void unregisterVpnStateReceiver() {
        getActivity().unregisterReceiver(vpnStateReceiver);
    }

    /**
     * Shows the alert bar with a shortcut to the permission screen while permissions are missing.
     * Once they are granted, it hides the bar and clears permissionRequested.
     */
    private void updatePermissionAlert() {
        if (!PermissionUtil.hasRequiredPermissions()) {
            permAlertBar.setVisibility(View.VISIBLE);
            permAlertBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), AllowPermissionsActivity.class);
                    intent.putExtra("is_source", "from_content_shield");
                    getActivity().startActivity(intent);
                    permissionRequested = true;
                }
            });

            TextView msg = (TextView) permAlertBar.findViewById(R.id.alert_msg);
            msg.setText(R.string.main_action_accessibility);
        } else {
            permAlertBar.setVisibility(View.GONE);
            permissionRequested = false;
        }
    }

    /**
     * Called from activity's onResume()
     */
    public void onResume() {
        Logger.info(logTag, "onResume");

        // Covers the return from the permission screen. When setProtectionEnabled bailed out to
        // request permissions, the VPN was never started, so it is started here if the VPN setting
        // is on and no VPN is connected.
        if (permissionRequested && ContentShieldUtil.isEnabled()
                && shieldManager.isVpnStatus() && !VpnUtil.isVpnConnected(getActivity())) {
            ArrayList<String> list = VpnUtil.getBlockedApps(getActivity());
            VpnUtil.startVpn(getActivity(), list);
        }
        updatePermissionAlert();
        updateStatus(false);

    }

    /**
     * currentStatus is read before setWrsStatus writes the new choice, so the branches compare old
     * and requested states. The choice is stored even when the method then leaves to request
     * permissions; onResume later redraws from it.
     */
    public void setProtectionEnabled(boolean enable) {

        boolean currentStatus = ContentShieldUtil.isEnabled();

        shieldManager.setWrsStatus(enable);

        if (enable) {
            if (!currentStatus) {
                // Check Service Permission
                if (!PermissionUtil.hasRequiredPermissions()) {
                    Intent intent = new Intent(getActivity(), AllowPermissionsActivity.class);
                    intent.putExtra("is_source", "from_content_shield");
                    getActivity().startActivity(intent);
                    permissionRequested = true;
                    return;
                }
                // Defers the VPN start to the protection fade-in, rather than starting it before
                // the animation runs.
                if (shieldManager.isVpnStatus() && !VpnUtil.isVpnConnected(getActivity())
                        && VpnUtil.getBlockedApps(getActivity()).size() > 0) {
                    pendingVpnStart = true;
                }
                updateStatus(true);
                EventBus.getDefault().post(new WifiCheckEvent("EV_STATUS_CHANGED"));
            } else {
                // Already enabled: no animation runs. The VPN is started straight away with the
                // blocked apps, and the VPN setting is recorded as on.
                if (!VpnUtil.isVpnOn() && VpnUtil.getBlockedApps(getActivity()).size() > 0) {
                    VpnUtil.startVpn(getActivity(), VpnUtil.getBlockedApps(getActivity()));
                    shieldManager.setVpnStatus(true);
                }

            }
        } else {

            // Set on every disable, even with no VPN running. The turning-off listener then calls
            // stopVpn once the animation ends.
            pendingVpnStart = true;

            updateStatus(true);
            EventBus.getDefault().post(new WifiCheckEvent("EV_STATUS_CHANGED"));
        }
    }

    /**
     * After this call the Activity reference is gone, so nothing may use the controller again. A
     * second call would make Android throw on unregistering a receiver that is no longer
     * registered.
     */
    public void onDestroy() {
        Logger.info(logTag, "onDestroy");
        unregisterVpnStateReceiver();
        activity = null;
    }
}
