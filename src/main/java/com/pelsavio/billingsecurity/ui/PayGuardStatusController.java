/*
 * Drives the status area of a payment-protection screen hosted by an Activity, with its views
 * looked up once at construction. updateStatusViews, run from onResume, chooses between a
 * permission alert, a no-network bar and the status panel. refreshStatus picks the OK, risk or
 * incomplete panel from the host's Wi-Fi status, device flag and virus app count, then starts a
 * ripple animation. Outside shortcut mode, a count of closed prompt bars kept in AppPrefs decides
 * which prompt bar shows. onDestroy clears the shared Handler and drops the activity, so later
 * calls have no activity to use.
 */
package com.pelsavio.billingsecurity.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.support.v7.widget.AppCompatTextView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelsavio.billingsecurity.launcher.AppUtils;
import com.pelsavio.billingsecurity.launcher.BillingAppHelper;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.MainService;
import com.pelsavio.tmmssuite.consumer.main.ui.permission.AllowPermissionsActivity;
import com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.WifiSecurityState;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;

public class PayGuardStatusController {
    private static final String logTag = LogTagUtil.makeLogTag(PayGuardStatusController.class);
    private Activity activity;
    /**
     * Counts closed prompt bars: 0 shows the first bar, 1 or 2 the second, 3 or more neither; both
     * close buttons increment it and persist it.
     */
    private int promptState;
    private RelativeLayout permAlertBar;
    private RelativeLayout noInternetBar;
    private LinearLayout statusOkLayout;
    private LinearLayout statusRiskLayout;
    private LinearLayout statusIncompleteLayout;
    private ImageView arrowIncompleteImage;
    private RelativeLayout payGuardPromptBar;
    private RelativeLayout payGuardPrompt2Bar;
    private RelativeLayout payGuardStatusLayout;
    private ImageView promptTipClose;
    private ImageView prompt2TipClose;
    private TextView addShortcutTipText;
    private AppCompatTextView statusOkText;
    private AppCompatTextView statusRiskText;
    private AppCompatTextView statusIncompleteText;
    private TextView checkingRiskText;
    private TextView riskNumText;
    private ImageView rippleImage1;
    private ImageView rippleImage2;
    private ImageView rippleImage3;
    /**
     * Set by startRippleAnim and cleared by any stopping RippleRunnable, so repeated refreshes do
     * not post extra runnable sets while one is running.
     */
    private boolean rippleAnimating = false;
    /**
     * Written by refreshStatus and read by each RippleRunnable to decide whether to keep pulsing.
     */
    private int riskCount = 0;
    /**
     * Chooses the host Activity class refreshStatus casts to and the narrower text width, and
     * skips the prompt bars, whose fields then stay null.
     */
    boolean isShortcut = false;
    /**
     * Shared by the three ripple runnables and emptied in onDestroy.
     */
    protected Handler handler = new Handler();

    /**
     * The host's layout must already be set, since initViews finds and casts its views here.
     */
    public PayGuardStatusController(Activity activity, boolean isShort) {
        this.activity = activity;
        isShortcut = isShort;
        initViews();
    }

    private Activity getActivity() {
        return activity;
    }

    private void initViews() {
        // Read once for the close listeners; updateStatusViews reloads it on each resume.
        promptState = AppPrefs.getPayguardPromptTime();
        permAlertBar = (RelativeLayout) getActivity().findViewById(R.id.perm_alert_bar);
        ((TextView) permAlertBar.findViewById(R.id.alert_msg)).setText(R.string.allow_storage_permission_tip);

        noInternetBar = (RelativeLayout) getActivity().findViewById(R.id.no_internet_bar);

        statusOkLayout = (LinearLayout) getActivity().findViewById(R.id.ly_status_ok);
        statusRiskLayout = (LinearLayout) getActivity().findViewById(R.id.ly_status_risk);
        statusIncompleteLayout = (LinearLayout) getActivity().findViewById(R.id.ly_status_incomplete);

        rippleImage1 = (ImageView) getActivity().findViewById(R.id.img_ripple_1);
        rippleImage2 = (ImageView) getActivity().findViewById(R.id.img_ripple_2);
        rippleImage3 = (ImageView) getActivity().findViewById(R.id.img_ripple_3);
        riskNumText = (TextView) getActivity().findViewById(R.id.tv_risk_num);

        statusOkText = (AppCompatTextView) statusOkLayout.findViewById(R.id.tv_status_ok);
        statusRiskText = (AppCompatTextView) statusRiskLayout.findViewById(R.id.tv_status_risk);
        statusIncompleteText = (AppCompatTextView) statusIncompleteLayout.findViewById(R.id.tv_status_incomplete);

        checkingRiskText = (TextView) getActivity().findViewById(R.id.tv_checking_risk);
        // Example: if the screen is 1080 px and dp2px(55) returns 165, shortcut mode gives
        // (int)(864 - 165) = 699 and normal mode 915.
        if (isShortcut) {
            statusOkText.setMaxWidth((int) (0.8 * getScreenWidth() - ViewUtil.dp2px(getActivity(), 55.0F)));
            statusRiskText.setMaxWidth((int) (0.8 * getScreenWidth() - ViewUtil.dp2px(getActivity(), 55.0F)));
            statusIncompleteText.setMaxWidth((int) (0.8 * getScreenWidth() - ViewUtil.dp2px(getActivity(), 55.0F)));
        } else {
            statusOkText.setMaxWidth(getScreenWidth() - ViewUtil.dp2px(getActivity(), 55.0F));
            statusRiskText.setMaxWidth(getScreenWidth() - ViewUtil.dp2px(getActivity(), 55.0F));
            statusIncompleteText.setMaxWidth(getScreenWidth() - ViewUtil.dp2px(getActivity(), 55.0F));
        }

        arrowIncompleteImage = (ImageView) statusIncompleteLayout.findViewById(R.id.img_arrow_incomplete);

        payGuardStatusLayout = (RelativeLayout) getActivity().findViewById(R.id.payguard_status);
        // Opens the results screen when the service is available, otherwise the permission screen
        // tagged with its source extra.
        payGuardStatusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = null;
                if (AppUtils.isServiceAvailable(getActivity())) {
                    intent = new Intent(getActivity(), PayGuardResultActivity.class);
                } else {
                    intent = new Intent(getActivity(), AllowPermissionsActivity.class);
                    intent.putExtra("is_source", "from_pay_guard");
                }
                getActivity().startActivity(intent);
            }
        });

        if (!isShortcut) {
            payGuardPromptBar = (RelativeLayout) getActivity().findViewById(R.id.payguard_prompt_bar);
            promptTipClose = (ImageView) payGuardPromptBar.findViewById(R.id.tip_close);
            promptTipClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    payGuardPromptBar.setVisibility(View.GONE);
                    promptState++;
                    AppPrefs.setPayguardPromptTime(promptState);
                }
            });

            payGuardPrompt2Bar = (RelativeLayout) getActivity().findViewById(R.id.payguard_prompt2_bar);
            prompt2TipClose = (ImageView) payGuardPrompt2Bar.findViewById(R.id.tip_close);
            addShortcutTipText = (TextView) payGuardPrompt2Bar.findViewById(R.id.tv_add_shortcut_tip);
            prompt2TipClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    payGuardPrompt2Bar.setVisibility(View.GONE);
                    promptState++;
                    AppPrefs.setPayguardPromptTime(promptState);
                }
            });
        }
    }

    /**
     * Checks in priority order: service unavailable, then no network, then the normal state; only
     * the normal state can show a prompt bar.
     */
    private void updateStatusViews() {
        promptState = AppPrefs.getPayguardPromptTime();
        if (!AppUtils.isServiceAvailable(getActivity())) {
            permAlertBar.setVisibility(View.VISIBLE);
            noInternetBar.setVisibility(View.GONE);
            payGuardStatusLayout.setVisibility(View.GONE);
            // The listener is set again on each call and uses request code 1, so the result comes
            // back to the host's onActivityResult.
            permAlertBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), AllowPermissionsActivity.class);
                    intent.putExtra("is_source", "from_pay_guard");
                    getActivity().startActivityForResult(intent, 1);
                }
            });

            ((TextView) permAlertBar.findViewById(R.id.alert_msg)).setText(R.string.payguard_permission_tip);

            if (!isShortcut) {
                payGuardPromptBar.setVisibility(View.GONE);
                payGuardPrompt2Bar.setVisibility(View.GONE);
            }
        } else if (!ViewUtil.isNetworkConnected(getActivity())) {
            // Shows the incomplete panel without its arrow and disables the panel's click, so it
            // cannot open the result or permission screen.
            checkingRiskText.setVisibility(View.GONE);
            permAlertBar.setVisibility(View.GONE);
            noInternetBar.setVisibility(View.VISIBLE);
            statusOkLayout.setVisibility(View.GONE);
            statusRiskLayout.setVisibility(View.GONE);
            statusIncompleteLayout.setVisibility(View.VISIBLE);
            arrowIncompleteImage.setVisibility(View.GONE);
            payGuardStatusLayout.setVisibility(View.VISIBLE);
            payGuardStatusLayout.setEnabled(false);

            if (!isShortcut) {
                payGuardPromptBar.setVisibility(View.GONE);
                payGuardPrompt2Bar.setVisibility(View.GONE);
            }
        } else {
            permAlertBar.setVisibility(View.GONE);
            noInternetBar.setVisibility(View.GONE);
            payGuardStatusLayout.setVisibility(View.VISIBLE);
            if (!isShortcut) {
                // the number of closed prompts decides which prompt bar is shown
                if (promptState == 0) {
                    payGuardPromptBar.setVisibility(View.VISIBLE);
                    payGuardPrompt2Bar.setVisibility(View.GONE);
                } else if (promptState == 1 || promptState == 2) {
                    // Only state 2 swaps the second bar's tip text; state 1 keeps whatever text
                    // the view already has.
                    if (promptState == 2) {
                        addShortcutTipText.setText(R.string.payguard_add_shortcut_tip3);
                    }
                    payGuardPromptBar.setVisibility(View.GONE);
                    payGuardPrompt2Bar.setVisibility(View.VISIBLE);
                } else {
                    payGuardPromptBar.setVisibility(View.GONE);
                    payGuardPrompt2Bar.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Width in pixels of the default display, used for the status texts' maximum width.
     */
    private int getScreenWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    /**
     * Pulses one ripple image, then reposts itself every 2000 ms until the risk count is zero or
     * the risk panel is hidden.
     */
    private class RippleRunnable implements Runnable {
        View rippleView;

        public RippleRunnable(View view, boolean show) {
            rippleView = view;
        }

        @Override
        public void run() {
            if (riskCount == 0 || statusRiskLayout.getVisibility() != View.VISIBLE) {
                rippleAnimating = false;
                return;
            }
            // Reuses the animation already attached to the view, loading alpha_in only when none
            // is attached.
            Animation alphaAni = rippleView.getAnimation();
            if (alphaAni == null) {
                alphaAni = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_in);
            }
            rippleView.startAnimation(alphaAni);
            handler.postDelayed(this, 2000);
        }
    }

    private void startRippleAnim() {

        // Start offsets of 2000, 2100 and 2200 ms make the three images pulse in sequence; it does
        // nothing if already animating or the risk panel is not visible.
        if (!rippleAnimating && statusRiskLayout != null && statusRiskLayout.getVisibility() == View.VISIBLE) {
            rippleAnimating = true;

            com.pelsavio.tmmssuite.core.sys.Logger.log(logTag,"startRippleAnim");

            handler.postDelayed(new RippleRunnable(rippleImage1, true), 2000);
            handler.postDelayed(new RippleRunnable(rippleImage2, false), 2100);
            handler.postDelayed(new RippleRunnable(rippleImage3, false), 2200);
        }
    }

    /**
     * Only updates bars and visibility; risk figures change only through refreshStatus.
     */
    public void onResume() {

        Logger.log(logTag,"onResume");

        updateStatusViews();

    }

    public void onDestroy() {

        Logger.log(logTag,"onDestroy");

        // Drops all pending ripple runnables before the activity reference is cleared.
        handler.removeCallbacksAndMessages(null);
        activity = null;
    }

    /**
     * The host must be PayGuardShortCutActivity in shortcut mode and PayGuardActivity otherwise,
     * since its public fields are read through a cast.
     */
    public void refreshStatus() {
        if (!AppUtils.isServiceAvailable(getActivity())) {
            permAlertBar.setVisibility(View.VISIBLE);
            noInternetBar.setVisibility(View.GONE);
            payGuardStatusLayout.setVisibility(View.GONE);
        } else {
            permAlertBar.setVisibility(View.GONE);
            noInternetBar.setVisibility(View.GONE);
            payGuardStatusLayout.setVisibility(View.VISIBLE);
            // Runs on every refresh where the service is available, not just the first.
            MainService.setPayGuardEnabled(getActivity(),true);
        }

        int wifiSecurityStatus;
        boolean deviceInsecure;
        if(isShortcut){
            wifiSecurityStatus = ((PayGuardShortCutActivity) getActivity()).wifiSecurityStatus;
            deviceInsecure = ((PayGuardShortCutActivity) getActivity()).deviceInsecure;
        }else{
            wifiSecurityStatus = ((PayGuardActivity) getActivity()).wifiSecurityStatus;
            deviceInsecure = ((PayGuardActivity) getActivity()).deviceInsecure;
        }

        // True when BillingAppHelper reports at least one virus app.
        boolean virus = (BillingAppHelper.getInstance().getVirusAppCount()>0?true:false) ;

        // Without a network, the stored statuses are ignored and the panel stays incomplete and
        // not clickable.
        if (!ViewUtil.isNetworkConnected(getActivity())) {
            checkingRiskText.setVisibility(View.GONE);
            statusOkLayout.setVisibility(View.GONE);
            statusRiskLayout.setVisibility(View.GONE);
            statusIncompleteLayout.setVisibility(View.VISIBLE);
            payGuardStatusLayout.setEnabled(false);
            arrowIncompleteImage.setVisibility(View.GONE);
        } else {
            // Order matters: an insecure device or any virus app sends statuses 3 and 5 into the
            // risk branch too.
            if (((wifiSecurityStatus == 0 || wifiSecurityStatus == 4) && !deviceInsecure) && !virus) {
                // Reached only for statuses 0 or 4 with a secure device and no virus apps.
                checkingRiskText.setVisibility(View.GONE);
                statusOkText.setText(R.string.payguard_history_none_issue);
                statusOkLayout.setVisibility(View.VISIBLE);
                statusRiskLayout.setVisibility(View.GONE);
                statusIncompleteLayout.setVisibility(View.GONE);
                payGuardStatusLayout.setEnabled(true);
            } else if (wifiSecurityStatus == 1 || wifiSecurityStatus == 2 || deviceInsecure || virus) {

                // Reached for statuses 1 or 2, or for any status when the device is insecure or a
                // virus app exists.
                checkingRiskText.setVisibility(View.GONE);

                // Reset before summing so that repeated refreshes do not accumulate earlier
                // counts.
                riskCount = 0;
                // Status 3 adds the Wi-Fi count only when the insecure device or a virus app forced
                // this branch. Status 5 adds nothing.
                if (wifiSecurityStatus == 1 ||
                        wifiSecurityStatus == 2 ||
                        wifiSecurityStatus == 3) {
                    riskCount = riskCount + WifiSecurityState.getWifiStatus(getActivity());
                }
                if (deviceInsecure) {
                    riskCount++;
                }
                if(virus){
                    // Adds the actual number of virus apps, not just one, so three apps add three.
                    riskCount+=BillingAppHelper.getInstance().getVirusAppCount();
                }
                // Example: status 1 with a Wi-Fi count of 2, an insecure device, and 3 virus apps
                // gives 2 + 1 + 3 = 6.
                riskNumText.setText("" + riskCount);
                // Showing the risk panel here is what lets startRippleAnim below begin the pulses.
                statusRiskLayout.setVisibility(View.VISIBLE);
                statusOkLayout.setVisibility(View.GONE);
                statusIncompleteLayout.setVisibility(View.GONE);
                payGuardStatusLayout.setEnabled(true);
            } else if (wifiSecurityStatus == 3) {
                // Status 3 with a secure device and no virus apps gives the incomplete panel,
                // clickable and with its arrow.
                checkingRiskText.setVisibility(View.GONE);
                statusOkLayout.setVisibility(View.GONE);
                statusRiskLayout.setVisibility(View.GONE);
                statusIncompleteLayout.setVisibility(View.VISIBLE);
                arrowIncompleteImage.setVisibility(View.VISIBLE);
                payGuardStatusLayout.setEnabled(true);
            } else if (wifiSecurityStatus == 5) {
                // Status 5 shows the OK panel with different text. A status outside 0 to 5 with no
                // device or virus risk leaves all panels as they were.
                checkingRiskText.setVisibility(View.GONE);
                statusOkText.setText(R.string.payguard_status_pwp);
                statusOkLayout.setVisibility(View.VISIBLE);
                statusRiskLayout.setVisibility(View.GONE);
                statusIncompleteLayout.setVisibility(View.GONE);
                payGuardStatusLayout.setEnabled(true);
            }
        }
        // Runs on every refresh, but has an effect only when the risk panel is visible and no
        // ripple is already running.
        startRippleAnim();
    }
}
