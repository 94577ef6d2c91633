/*
 * Runs an Android screen that shows memory use, battery level and CPU temperature, starts a memory
 * boost or a rescan, and controls two battery-saving switches. Work from listeners, other
 * components and a background loop reaches the UI as numbered messages handled by MainHandler: 10
 * for battery state, 11 for the controller's switch state, 1009 for periodic refresh, 1001 to 1004
 * for the progress dialog, and 500 and 2101 for the optimized and scanning flags. Click listeners
 * and handler cases share those flags, and updateOptimizeButton reads them to choose what the
 * button shows. onCreate must build the handler and fetch BatteryModel before initViews and
 * initSwitchers use them. It also publishes a weak static instance, which onDestroy clears along
 * with the handler, and clearing the handler ends the refresh loop.
 */
package com.pelsavio.optimizer.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavio.optimizer.battery.BatteryModel;
import com.pelsavio.optimizer.batterystatus.business.BatteryInfoManager;
import com.pelsavio.optimizer.batterystatus.business.BatteryState;
import com.pelsavio.optimizer.batterystatus.business.BatteryTimeEstimate;
import com.pelsavio.optimizer.preferences.PreferenceManager2;
import com.pelsavio.optimizer.alert.QueryLauncher;
import com.pelsavio.optimizer.estimate.OptimizerController;
import com.pelsavio.optimizer.manager.OptimizerManager;
import com.pelsavio.optimizer.settings.text.MemoryUtil;
import com.pelsavio.optimizer.settings.text.PhoneStrings;
import com.pelsavio.optimizer.widget.CircleProgressMemory;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.ProviderConfig;
import com.pelsavio.tmmssuite.consumer.license.ui.InputAKActivity;
import com.pelsavio.tmmssuite.consumer.main.ui.ExtendProtection;
import com.pelsavio.tmmssuite.consumer.main.ui.PremiumFeaturesPurchaseActivity;
import com.pelsavio.tmmssuite.consumer.main.ui.permission.AllowPermissionsActivity;
import com.pelsavio.tmmssuite.consumer.uicomponent.Switcher;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.feature.FeatureGate;
import com.pelsavio.tmmssuite.tracker.FirebaseEventTracker;
import com.pelsavio.tmmssuite.tracker.RemoteConfigManager;
import com.pelsavio.tmmssuite.tracker.ScreenMode;
import com.pelsavio.tmmssuite.tracker.TrackedMenuActivity;
import com.pelsavio.tmmssuite.util.PermissionUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.uicomponent.Dialog2;

import java.lang.ref.WeakReference;

public class OptimizerMainEntry extends TrackedMenuActivity {
    /**
     * Weak static handle to the live screen, so static callers such as getHandler can reach it
     * without keeping it from being collected; every read and write locks on the
     * "OptimizerMainEntry" literal.
     */
    private static WeakReference<OptimizerMainEntry> instance;

    private CircleProgressMemory memoryCircle;
    private TextView memoryInfoText;

    private Button optimizeButton;

    private ImageView batteryIcon;
    private TextView batteryText;

    private ImageView cpuIcon;
    private TextView cpuText;

    /**
     * Created in onCreate and set to null in onDestroy; the refresh thread treats null as its
     * signal to stop.
     */
    private MainHandler handler;

    /**
     * Shared battery model that supplies battery state, the controller and the saver config; the
     * two listeners added to it in onCreate are removed in onDestroy.
     */
    private BatteryModel optimizerCore;
    /**
     * Holds the last dialog made by showProgressDialog, which replaces it on each call;
     * dismissProgressDialog resets it to null only after a successful dismiss.
     */
    private ProgressDialog progressDialog = null;

    private Switcher autoSwitcher;
    private Switcher smartSaverSwitcher;

    /**
     * Available memory read just before BoastActivity is launched from the optimize button.
     */
    private long availableMemoryBeforeBoost = 0;
    /**
     * True after message 500 or after a launch with KEY_RESUME; while true, a button tap starts a
     * rescan instead of a boost.
     */
    private boolean optimized = false;
    /**
     * While true the button is disabled and refreshCpuTemperature leaves the circle's progress
     * alone; message 2101 clears it.
     */
    private boolean scanning;
    /**
     * Starts true; onCreate clears it on an orientation change or a resume launch, otherwise the
     * first onResume runs one sweep and clears it.
     */
    private boolean autoScanPending = true;
    private boolean resumeRequested = false;

    private View autoEntry;
    private View smartSaverEntry;
    private TextView autoExpiredText;
    private TextView smartSaverExpiredText;
    private ImageView horizontalShadow;
    private ImageView verticalShadow;
    private TextView justAPhoneText;
    private TextView autoJafText;
    private RelativeLayout permAlertBar;

    /**
     * Counts taps on the battery area; it returns to 0 only on reaching 10, so the taps may be
     * spread over any length of time.
     */
    private int devModeTapCount = 0;

    // Mirrors the estimator's state changes onto the switcher via the UI handler.
    private OptimizerController.StateListener switchStateCallback = new OptimizerController.StateListener() {
        @Override
        public void onStateChanged(boolean on) {
            // The message carries the new state as a boxed Boolean, and case 11 of MainHandler
            // applies it to autoSwitcher on the handler's thread.
            OptimizerMainEntry.this.handler.sendMessage(OptimizerMainEntry.this.handler.obtainMessage(11, Boolean.valueOf(on)));
        }
    };
    /**
     * Forwards battery state changes to the handler as message 10.
     */
    private BatteryInfoListener batteryListener = new BatteryInfoListener();

    /**
     * Returns null when no live instance is published, so callers must check before sending.
     */
    public static Handler getHandler() {
        OptimizerMainEntry instance = OptimizerMainEntry.getInstance();

        return (instance != null) ? instance.handler : null;
    }

    /**
     * The cancel listener is empty, so cancelling only closes the dialog; any exception from show
     * is swallowed and the dialog just does not appear.
     */
    private void showProgressDialog(int stringId) {
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setCancelable(true);
        this.progressDialog.setMessage(getString(stringId));
        this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        try
        {
            this.progressDialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Null when nothing has been published yet or the activity has been collected.
     */
    public static OptimizerMainEntry getInstance() {
        synchronized ("OptimizerMainEntry")
        {
            return instance == null ? null : instance.get();
        }
    }

    /**
     * KEY_RESUME makes handleIntent set optimized and, in onCreate, stops the automatic sweep;
     * with SINGLE_TOP, a screen already on top gets the intent in onNewIntent instead of a new
     * instance.
     */
    public static void launchOptimized(Context context) {
        Intent intent = new Intent(context, OptimizerMainEntry.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        intent.putExtra("KEY_RESUME", true);

        context.startActivity(intent);
    }

    /**
     * trackFrom ends up in ScreenMode.setMode through handleIntent.
     */
    public static void launch(Context context, int trackFrom) {
        Intent intent = new Intent(context, OptimizerMainEntry.class);

        intent.putExtra("OptimizerTriggerFrom", trackFrom);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        context.startActivity(intent);
    }

    /**
     * A missing KEY_RESUME sets resumeRequested to false but never resets optimized, and a missing
     * OptimizerTriggerFrom resets the screen mode to 0.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        this.resumeRequested = intent.getBooleanExtra("KEY_RESUME", false);
        if (this.resumeRequested) {
            this.optimized = true;
        }

        ScreenMode.setMode(intent.getIntExtra("OptimizerTriggerFrom", 0));
    }

    /**
     * Charging always takes the charging icon; otherwise level 20 gives the critical icon and 21
     * the normal one, and a null state leaves the views as they are.
     */
    private void updateBatteryInfo(BatteryState state) {
        if (state == null) {
            return;
        }

        int level = state.getLevel();
        batteryText.setText(level + "%");

        int icon;

        if (state.isCharging())
            icon = R.drawable.ico_battery_charging;
        else {
            if (level <= 20)
                icon = R.drawable.ico_battery_critical;
            else {
                icon = R.drawable.ico_battery_normal;
            }
        }

        batteryIcon.setImageResource(icon);
    }

    /**
     * The enabled argument is forced to false while scanning; the text and colours depend on which
     * of scanning, optimized or neither holds.
     */
    private void updateOptimizeButton(boolean enabled) {
        int btnDrawable;
        boolean canShowMemInfo = false;

        if (this.scanning) {
            optimizeButton.setText(R.string.optimizer_scanning);

            enabled = false;
        }
        else if (this.optimized) {
            optimizeButton.setText(R.string.optimizer_rescan);
            memoryInfoText.setText(R.string.already_optimized);
            memoryInfoText.setTextColor(getResources().getColor(R.color.charcoal));
        }
        else {
            optimizeButton.setText(R.string.optimize);
            memoryInfoText.setTextColor(getResources().getColor(R.color.uniform_link));
            memoryInfoText.setText(Html.fromHtml("<u>" + getString(R.string.running_apps) + "</u>"));
            // The running-apps link is clickable only in this plain state and only when enabled is
            // true.
            canShowMemInfo = true;
        }

        memoryInfoText.setClickable((canShowMemInfo) && (enabled));
        optimizeButton.setClickable(enabled);

        // Button colour follows used memory: 85% gives red, 60% yellow, 59.9% green.
        if (enabled) {
            float usedPercent = MemoryUtil.getUsedPercent(this);
            if (usedPercent >= 80)
                btnDrawable = R.drawable.btn_things_scan_red;
            else if (usedPercent >= 60)
                btnDrawable = R.drawable.btn_things_scan_yellow;
            else {
                btnDrawable = R.drawable.btn_things_scan_green;
            }
            optimizeButton.setBackgroundResource(btnDrawable);
            optimizeButton.setTextColor(getResources().getColor(R.color.charcoal));
        }
        else {
            // Replaces the link colour set above with charcoal, so a disabled screen never shows
            // the link colour.
            memoryInfoText.setTextColor(getResources().getColor(R.color.charcoal));
            optimizeButton.setTextColor(getResources().getColor(R.color.optimizer_common_text_disable_color));
            optimizeButton.setBackgroundResource(R.drawable.btn_things_scan_gray);
        }
    }

    // Periodically asks the UI to refresh until the activity's handler is gone.
    private void startRefreshThread(final int interval) {
        // The loop stops only when this activity's handler is null, which happens after onDestroy
        // clears it. While the activity is in the background it keeps waking every
        // interval ms but sends nothing. Message 1009 drives refreshCpuTemperature.
        new Thread(new Runnable() {
            public void run() {
                while (true) {
                    ViewUtil.sleep(interval);
                    Handler handler = OptimizerMainEntry.this.handler;

                    if (handler != null) {
                        // In the background the loop keeps waking but sends nothing, and it ends
                        // only when the handler is null.
                        if (OptimizerMainEntry.this.isForeground()) {
                            handler.sendEmptyMessage(1009);
                        }
                    }
                    else {
                        break;
                    }
                }
                Logger.info("OptimizerMainEntry", "Refresh thread exit.");
            }
        }).start();
    }

    /**
     * Must run after handler and optimizerCore are set, since it passes the handler to the circle
     * and reads the battery state.
     */
    private void initViews() {
        this.permAlertBar = ((RelativeLayout)findViewById(R.id.perm_alert_bar));
        this.memoryInfoText = ((TextView)findViewById(R.id.tv_memory_info_2));
        this.memoryInfoText.setText(Html.fromHtml("<u>" + getString(R.string.running_apps) + "</u>"));
        this.memoryCircle = ((CircleProgressMemory)findViewById(R.id.imageview_memory_circle));

        this.batteryIcon = ((ImageView)findViewById(R.id.sinking_battery));
        this.cpuIcon = ((ImageView)findViewById(R.id.sinking_cpu));
        this.batteryText = ((TextView)findViewById(R.id.tv_battery));
        this.cpuText = ((TextView)findViewById(R.id.tv_cpu));
        this.optimizeButton = ((Button)findViewById(R.id.button_memory_optimize));
        // Gives the circle this screen's handler so it can post messages here.
        this.memoryCircle.setTransHandler(this.handler);

        updateBatteryInfo(this.optimizerCore.getBatteryState());

        // Tapping the battery area ten times toggles the developer mode.
        findViewById(R.id.ly_sinking_battery).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                OptimizerMainEntry.this.devModeTapCount += 1;
                if (OptimizerMainEntry.this.devModeTapCount >= 10)
                {
                    OptimizerMainEntry.this.devModeTapCount = 0;
                    // Flips the stored flag, so each group of ten taps switches dev mode on or
                    // off.
                    PreferenceManager2.setDevMode(!PreferenceManager2.isDevMode());
                    Logger.debug("OptimizerMainEntry", "Change dev mode to " + PreferenceManager2.isDevMode());

                    String status;
                    if (PreferenceManager2.isDevMode())
                        status = "On";
                    else {
                        status = "Off";
                    }
                    Toast.makeText(OptimizerMainEntry.this, "SystemTuner Dev Mode " + status, Toast.LENGTH_LONG).show();
                }
            }
        });
        findViewById(R.id.ly_sinking_cpu).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The developer link opens only in dev mode and while the permission bar is hidden.
                if ((PreferenceManager2.isDevMode()) && (OptimizerMainEntry.this.permAlertBar != null) && (OptimizerMainEntry.this.permAlertBar.getVisibility() == View.GONE))
                    RunningAppsActivity.launch(OptimizerMainEntry.this, true);
            }
        });
        this.optimizeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // On an optimized screen, a tap rescans: the button is disabled and the circle
                // animation starts. Otherwise the click is tracked, the available-memory reading
                // is stored in availableMemoryBeforeBoost, and BoastActivity gets this handler.
                if (OptimizerMainEntry.this.optimized) {
                    OptimizerMainEntry.this.scanning = true;
                    OptimizerMainEntry.this.optimized = false;
                    OptimizerMainEntry.this.updateOptimizeButton(false);
                    OptimizerMainEntry.this.memoryCircle.startSweep(MemoryUtil.getUsedPercent(OptimizerMainEntry.this));
                }
                else {
                    FirebaseEventTracker.getInstance(OptimizerMainEntry.this).onOptimizeClick();
                    // The reading is taken before the launch, so it reflects memory before the
                    // boost.
                    OptimizerMainEntry.this.availableMemoryBeforeBoost = MemoryUtil.getAvailableMemory(OptimizerMainEntry.this);

                    // BoastActivity receives this screen's handler; the third argument is null.
                    BoastActivity.launch(OptimizerMainEntry.this, OptimizerMainEntry.this.handler, null);
                }
            }
        });
        // setOnClickListener makes the view clickable, so from the first refresh onward
        // updateOptimizeButton's setClickable decides whether this listener can fire.
        this.memoryInfoText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                RunningAppsActivity.launch(OptimizerMainEntry.this, false);
            }
        });
    }

    /**
     * Refreshes more than the CPU reading: memory progress when not scanning, temperature, battery
     * and the permission check that decides whether the button is enabled.
     */
    private void refreshCpuTemperature() {
        if (!this.scanning) {
            this.memoryCircle.setProgress(MemoryUtil.getUsedPercent(this));
        }

        double temperature = ViewUtil.getCpuTemperature();

        // A negative reading means no sensor value, so the temperature is estimated from battery
        // voltage instead.
        if (temperature < 0.0D)
        {
            temperature = ViewUtil.estimateTemperature(this.optimizerCore.getBatteryState().getVoltage());
        }
        // 50.0 keeps the normal icon and 50.1 shows the critical one; the int cast truncates, so
        // 49.9 is shown as 49°C.
        cpuIcon.setImageResource(temperature > 50.0D ? R.drawable.ico_thermometer_critical : R.drawable.ico_thermometer_normal);
        cpuText.setText((int)temperature + "°C");

        updateBatteryInfo(this.optimizerCore.getBatteryState());

        updatePermissionStatus();
    }

    /**
     * Initial switch positions come from the controller's working state and the saver config;
     * listeners are attached afterward.
     */
    private void initSwitchers() {
        this.autoEntry = findViewById(R.id.layout_battery_jaf);
        this.autoSwitcher = ((Switcher)findViewById(R.id.jaf_switcher));
        this.autoSwitcher.setChecked(this.optimizerCore.getController().isWorking());

        this.smartSaverEntry = findViewById(R.id.layout_battery_smart_power_saver);
        this.smartSaverSwitcher = ((Switcher)findViewById(R.id.smart_power_saver_switcher));
        this.smartSaverSwitcher.setChecked(this.optimizerCore.getOptimizerConfig().isEnabled());

        this.autoExpiredText = ((TextView)findViewById(R.id.textivew_jaf_expired));
        this.smartSaverExpiredText = ((TextView)findViewById(R.id.textivew_smart_power_expired));

        this.horizontalShadow = ((ImageView)findViewById(R.id.horizontal_drop_shadow));
        this.verticalShadow = ((ImageView)findViewById(R.id.vertical_drop_shadow));
        PhoneStrings.applyOrientationVisibility(getResources().getConfiguration(), this.horizontalShadow, this.verticalShadow);

        this.justAPhoneText = ((TextView)findViewById(R.id.textview_just_a_phone));
        this.autoJafText = ((TextView)findViewById(R.id.textview_auto_jaf));
        updateJafTexts();

        // Turning on shows the confirmation dialog unless the user has turned it off; both on and
        // off go through QueryLauncher with this handler.
        this.autoSwitcher.setOnCheckedChangeListener(new Switcher.OnCheckedChangeListener() {
            public void onCheckedChanged(View v, boolean on) {
                if (on) {
                    if (PreferenceManager2.isShowTurnOnJafAlert())
                        OptimizerMainEntry.this.showJafAlert();
                    else {
                        QueryLauncher.turnOn(OptimizerMainEntry.this, OptimizerMainEntry.this.handler);
                    }
                }
                else
                    QueryLauncher.turnOff(OptimizerMainEntry.this, OptimizerMainEntry.this.handler);
            }
        });
        this.smartSaverSwitcher.setOnCheckedChangeListener(new Switcher.OnCheckedChangeListener() {
            public void onCheckedChanged(View v, boolean on) {
                // The enabled flag is saved first, and battery modes are refreshed only when the
                // switch goes on.
                OptimizerManager.getInstance(OptimizerMainEntry.this).setAutoSaverEnabled(on);
                if (on) {
                    OptimizerManager.getInstance(OptimizerMainEntry.this).refreshBatteryModes();
                }
            }
        });
        this.autoEntry.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Without the feature the row opens the premium page instead of the settings
                // screen.
                if (FeatureGate.isFeatureEnabled(OptimizerMainEntry.this, FeatureGate.FeatureType.OPTIMIZER_JUST_A_PHONE)) {
                    Intent fullEntry = new Intent(OptimizerMainEntry.this, AdvancedJAFActivity.class);
                    OptimizerMainEntry.this.startActivity(fullEntry);
                }
                else {
                    OptimizerMainEntry.this.openPremiumPage();
                }
            }
        });
        this.smartSaverEntry.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (FeatureGate.isFeatureEnabled(OptimizerMainEntry.this, FeatureGate.FeatureType.OPTIMIZER_SMART_POWER_SAVER)) {
                    Intent saverEntry = new Intent(OptimizerMainEntry.this, AutoSaverActivity.class);
                    OptimizerMainEntry.this.startActivity(saverEntry);
                }
                else {
                    OptimizerMainEntry.this.openPremiumPage();
                }
            }
        });
        findViewById(R.id.ly_create_shortcut).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ViewUtil.createShortcut(OptimizerMainEntry.this);
                // On API 26 and later no toast is shown here.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                    Toast.makeText(OptimizerMainEntry.this, R.string.create_shortcut_success, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Runs on every resume so feature-gate changes show up; without the smart saver feature, its
     * switch is unchecked and locked.
     */
    private void updatePremiumState() {
        if (FeatureGate.isFeatureEnabled(this, FeatureGate.FeatureType.OPTIMIZER_JUST_A_PHONE)) {
            this.autoExpiredText.setVisibility(View.GONE);
        }
        else {
            // CESSP builds show their own expiry string; other builds show the trial message
            // chosen by remote config.
            this.autoExpiredText.setText(ProviderConfig.isCESSP() ? R.string.premium_expired4cessp : RemoteConfigManager.getTrialMessageRes(this));
            this.autoExpiredText.setVisibility(View.VISIBLE);
        }

        if (FeatureGate.isFeatureEnabled(this, FeatureGate.FeatureType.OPTIMIZER_SMART_POWER_SAVER)) {
            this.smartSaverExpiredText.setVisibility(View.GONE);
            this.smartSaverSwitcher.setCanChange(true);
            this.smartSaverSwitcher.setChecked(this.optimizerCore.getOptimizerConfig().isEnabled());
        }
        else {
            this.smartSaverExpiredText.setText(ProviderConfig.isCESSP() ? R.string.premium_expired4cessp : RemoteConfigManager.getTrialMessageRes(this));
            this.smartSaverExpiredText.setVisibility(View.VISIBLE);
            this.smartSaverSwitcher.setChecked(false);
            this.smartSaverSwitcher.setCanChange(false);
        }
    }

    /**
     * During a free trial this opens the purchase screen; otherwise CESSP builds open key entry
     * and others open ExtendProtection, both flagged as coming from premium features.
     */
    private void openPremiumPage() {
        Intent intent;
        if (RemoteConfigManager.isInFreeTrial(this)) {
            intent = new Intent(this, PremiumFeaturesPurchaseActivity.class);
        }
        else {
            intent = new Intent(this, ProviderConfig.isCESSP() ? InputAKActivity.class : ExtendProtection.class);
            intent.putExtra("intent_extra_from_premium_features", true);
        }

        startActivity(intent);
    }

    private void updateJafTexts() {
        this.justAPhoneText.setText(PhoneStrings.getInstance(this).getPhoneOnlyModeText());
        this.autoJafText.setText(PhoneStrings.getInstance(this).getAutoJafText());
    }

    /**
     * Enable turns the feature on and Cancel turns the switch back off; both save the inverse of
     * the checkbox, so a checked box stops this dialog from appearing again.
     */
    private void showJafAlert() {
        View content = LayoutInflater.from(this).inflate(R.layout.optimizer_jaf_alert_layout, null);
        final CheckBox checkBox = (CheckBox)content.findViewById(R.id.checkbox_ignore_jaf_alert);

        ((TextView)content.findViewById(R.id.tv_jaf_alrt_title)).setText(PhoneStrings.getInstance(this).getJafAlertMessageText());

        new Dialog2.AlertDialogBuilder(this).setView(content).setTitle(PhoneStrings.getInstance(this).getJafAlertTitleText()).setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                QueryLauncher.turnOn(OptimizerMainEntry.this, OptimizerMainEntry.this.handler);
                dialog.dismiss();
                PreferenceManager2.setShowTurnOnJafAlert(!checkBox.isChecked());
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                OptimizerMainEntry.this.autoSwitcher.setChecked(false);
                dialog.dismiss();
                PreferenceManager2.setShowTurnOnJafAlert(!checkBox.isChecked());
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            // Back or an outside tap also turns the switch off but leaves the preference
            // unchanged.
            public void onCancel(DialogInterface dialog) {
                OptimizerMainEntry.this.autoSwitcher.setChecked(false);
            }
        }).create().show();
    }

    private void dismissProgressDialog() {
        // A dialog that is not showing keeps its reference, and if dismiss throws, the reference
        // is kept as well.
        if ((this.progressDialog != null) && (this.progressDialog.isShowing())) {
            try {
                this.progressDialog.dismiss();
                this.progressDialog = null;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Counts missing permissions; the optimize button is only enabled when none are missing.
    private void updatePermissionStatus() {
        int alertCount = 0;

        // Phone-only checks, skipped entirely on devices that ViewUtil does not report as phones.
        if (ViewUtil.isPhone()) {
            if (!PermissionUtil.hasPermission(this, "android.permission.CALL_PHONE")) {
                alertCount++;
            }

            if (!PermissionUtil.isPhonePermissionReady()) {
                alertCount++;
            }
        }

        // Applies from API 24 upward; for example, a non-phone device on API 23 always ends with a
        // count of 0.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            if (!PermissionUtil.isAppAccessGranted(this)) {
                alertCount++;
            }

            if ((ViewUtil.isPhone()) &&
                    (!PermissionUtil.isPhoneAccessGranted(this))) {
                alertCount++;
            }

        }

        if (alertCount > 0)
            showPermissionAlert();
        else {
            this.permAlertBar.setVisibility(View.GONE);
        }
        // Any missing permission disables the button, and updateOptimizeButton still forces it off
        // while scanning.
        updateOptimizeButton(alertCount == 0);
    }

    private void showPermissionAlert() {
        // The click listener is attached again on every call and opens the permission screen
        // tagged as coming from the system tuner.
        this.permAlertBar.setVisibility(View.VISIBLE);

        ((TextView)this.permAlertBar.findViewById(R.id.alert_msg)).setText(R.string.optimizer_permission);

        this.permAlertBar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(OptimizerMainEntry.this, AllowPermissionsActivity.class);
                intent.putExtra("is_source", "from_system_tuner");
                OptimizerMainEntry.this.startActivity(intent);
            }
        });
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.optimizer_main_fragment);

        getSupportActionBar().setTitle(R.string.optimizer_title);

        handleIntent(getIntent());

        // After a rotation or a resume launch no automatic sweep runs, and scanning then starts
        // false.
        this.autoScanPending &= !isScreenOrientationChanged();
        this.autoScanPending &= !this.resumeRequested;

        this.scanning = this.autoScanPending;

        // The handler is created here on the main thread, so its messages are handled there.
        this.handler = new MainHandler(this);
        this.optimizerCore = BatteryModel.getInstance(this);
        this.optimizerCore.getController().addListener(this.switchStateCallback);
        this.optimizerCore.addBatteryChangeListener(this.batteryListener);

        initViews();
        initSwitchers();

        // Published only after the views are built, so getHandler never returns a handler for a
        // screen that is half set up.
        synchronized ("OptimizerMainEntry") {
            instance = new WeakReference(this);
        }
        // One refresh message every 5000 ms while the screen is in the foreground.
        startRefreshThread(5000);
    }

    /**
     * Removes listeners before dropping the handler, so later callbacks are not routed to this
     * screen.
     */
    public void onDestroy() {
        super.onDestroy();
        this.optimizerCore.getController().removeListener(this.switchStateCallback);
        this.optimizerCore.removeBatteryChangeListener(this.batteryListener);

        dismissProgressDialog();

        synchronized ("OptimizerMainEntry")
        {
            // Only this activity's own handle is cleared; a newer instance's handle stays
            // published.
            if (instance != null && instance.get() == this) {
                instance.clear();
                instance = null;
            }
        }

        if (this.handler != null) {
            // Pending messages and the delayed sweep are discarded; setting the handler to null
            // then lets the refresh thread exit on its next wake.
            this.handler.removeCallbacksAndMessages(null);

            this.handler = null;
        }

        this.memoryCircle.stop();
    }

    /**
     * The new intent only updates flags and screen mode; setIntent is not called, so getIntent
     * still returns the launching intent, and the button changes on the next refresh.
     */
    public void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

    public void onResume() {
        super.onResume();
        refreshCpuTemperature();

        updatePremiumState();

        // The 200 ms delay runs the sweep after the first refresh; it disables the button and
        // starts the circle at the current used percent.
        if (this.autoScanPending) {
            this.autoScanPending = false;
            this.handler.postDelayed(new Runnable() {
                public void run() {
                    OptimizerMainEntry.this.updateOptimizeButton(false);
                    OptimizerMainEntry.this.memoryCircle.startSweep(MemoryUtil.getUsedPercent(OptimizerMainEntry.this));
                }
            }
                    , 200L);
        }
    }

    /**
     * Only state changes are forwarded; the remaining-time and estimate callbacks do nothing.
     */
    public class BatteryInfoListener
            implements BatteryInfoManager.BatteryChangeListener {
        public void onStateChanged(BatteryState state) {
            Message msg = Message.obtain(null, 10, state);

            OptimizerMainEntry.this.handler.sendMessage(msg);
        }

        public void onRemainingTimeChanged(long remaingTime) {
        }

        public void onTimeEstimateChanged(BatteryTimeEstimate timeEstimate) {
        }
    }

    /**
     * Holds the screen weakly, so queued messages do not keep it alive, and messages that arrive
     * after it is collected are dropped.
     */
    static class MainHandler extends Handler {
        private final WeakReference<OptimizerMainEntry> entryRef;

        public MainHandler(OptimizerMainEntry instance) {
            this.entryRef = new WeakReference(instance);
        }

        public void handleMessage(Message msg)
        {
            OptimizerMainEntry thiz = this.entryRef.get();

            if (thiz == null) {
                return;
            }

            switch (msg.what) {
                case 11:
                    // A message without a value leaves the switcher unchanged.
                    if (msg.obj != null) {
                        boolean state = ((Boolean)msg.obj).booleanValue();

                        thiz.autoSwitcher.setChecked(state);
                    }
                    break;
                case 1009:
                    thiz.refreshCpuTemperature();
                    break;
                case 10:
                    thiz.updateBatteryInfo((BatteryState)msg.obj);
                    break;
                // 1001 and 1003 show the start and stop progress text; 1002 and 1004 both dismiss
                // the dialog.
                case 1001:
                    thiz.showProgressDialog(PhoneStrings.getInstance(thiz).getStartDialogText());
                    break;
                case 1003:
                    thiz.showProgressDialog(PhoneStrings.getInstance(thiz).getStopDialogText());
                    break;
                case 1002:
                case 1004:
                    thiz.dismissProgressDialog();
                    return;
                // Marks the screen optimized and enables the button, which then reads as rescan,
                // before refreshing the readings.
                case 500:
                    thiz.optimized = true;
                    thiz.updateOptimizeButton(true);
                    thiz.refreshCpuTemperature();
                    thiz.refreshCpuTemperature();
                    break;
                // Ends the scan with both flags cleared, so the button returns to its plain
                // optimize state.
                case 2101:
                    thiz.scanning = false;
                    thiz.optimized = false;

                    thiz.updateOptimizeButton(true);
                    thiz.refreshCpuTemperature();
                    break;
            }
        }
    }
}
