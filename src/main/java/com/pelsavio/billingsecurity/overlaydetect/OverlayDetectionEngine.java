/*
 * Watches accessibility events for windows that appear over a monitored billing app and, when the
 * window's package is on the unsafe or unknown list, shows a warning overlay. handleEvent filters
 * each event through shouldCheckPackage, which also stores the foreground package in
 * currentProcess, then hands the comparison to a worker pool. checkForOverlay records the finding
 * in the shared overlayState under its lock and posts a CodedItem on the event bus. onMessageEvent
 * receives that item on the main thread, builds the alert window and wires its buttons, which
 * clear overlayState again. The three package sets are static and reloaded from BillingAppHelper,
 * and each reload re-registers the unsafe and unknown sets with the accessibility service.
 */
package com.pelsavio.billingsecurity.overlaydetect;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavio.billingsecurity.payguard.PayGuardAlertManager;
import com.pelsavio.billingsecurity.launcher.AppUtils;
import com.pelsavio.billingsecurity.launcher.BillingAppHelper;
import com.pelsavio.billingsecurity.launcher.CodedItem;
import com.pelsavio.billingsecurity.launcher.PayGuardDataLayer;
import com.pelsavio.billingsecurity.model.AppResult;
import com.pelsavio.billingsecurity.model.ApprovedApp;
import com.pelsavio.optimizer.ui.RunningAppsActivity;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.tracker.FirebaseEventTracker;
import com.pelsavio.tmmssuite.util.LegalUrls;
import com.pelsavio.tmmssuite.util.ViewUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The overlay detection engine. This relies on a monitor to post events from accessibility service that
 * indicate that the window has changed. The engine responds to this event by examining the state of the
 * system and deducing whether there is an overlay from a potentially malicious app showing up over the
 * existing foreground/base app.
 */
public class OverlayDetectionEngine implements PayGuardDataLayer.TrustListener {

    /**
     * The state of the overlay.
     */
    private final OverlayState overlayState = new OverlayState();

    private static final String LOG_TAG = "a";

    /**
     * Worker pool for event processing; release sets it to null, after which submitTask drops
     * every task.
     */
    private ExecutorService executor = null;

    private Context context;

    /**
     * Written by each shouldCheckPackage call and read later by queued tasks, so a task sees the
     * value current when it runs, which may come from a later event than its own.
     */
    private String currentProcess = "";

    /**
     * Trusted packages, replaced as a whole by onTrustedAppsChanged; shouldCheckPackage returns
     * false for any package in this set.
     */
    private HashSet<String> ignoredProcesses = new HashSet<>();

    /**
     * When the foreground package is one of these, a queued task stops before any overlay check.
     */
    private List<String> baseProcesses = new ArrayList<>(Arrays.asList(
            "com.google.android.googlequicksearchbox",
            "com.sec.android.app.launcher",
            "com.google.android.apps.nexuslauncher"
            ));

    /**
     * Overlay checks run only while one of these packages is in the foreground, as the queued task
     * tests before calling checkForOverlay.
     */
    public static Set<String> monitoredPackages = new HashSet<>();

    /**
     * Packages here lead to a CodedItem.TYPE_ONE alert; when a package is in both this and the
     * unknown set, the unknown set wins.
     */
    public static Set<String> unsafePackages = new HashSet<>();

    /**
     * Packages here lead to a CodedItem.TYPE_TWO alert.
     */
    public static Set<String> unknownPackages = new HashSet<>();

    /**
     * Creates a new Overlay detection engine.
     * @param v_context The android application context
     */
    public OverlayDetectionEngine(Context v_context) {
        this.context = v_context;
        // Registration comes first so onMessageEvent can receive the items checkForOverlay posts;
        // the three loads replace static sets shared by every instance.
        EventBus.getDefault().register(this);
        loadMonitoredPackages();
        loadUnsafePackages();
        loadUnknownPackages();
        executor = Executors.newFixedThreadPool(5); // max 5 thread instances
    }

    /**
     * The task is dropped silently when the runnable is null or the executor is missing or shut
     * down, for example after release.
     */
    private void submitTask(Runnable r) {
        if (r == null) {
            return;
        }
        if (executor == null) {
            return;
        }
        if (executor.isShutdown()) {
            return;
        }
        executor.execute(r);
    }

    /**
     * Reports an overlay when the event package does not start with the base package, so a name
     * extending the base, such as com.example.pay.extra over com.example.pay, counts as the same
     * app. The activity argument is not compared. A package on neither list is still marked
     * detected but posts no alert.
     */
    private void checkForOverlay(String p_base_process, String p_event_activity, String p_event_process) {
        if (p_base_process == null || p_base_process.isEmpty()
                || p_event_process == null || p_event_process.isEmpty()) {
            Log.d(LOG_TAG, "checkForOverlay: Process is empty");
            return;
        }
        Log.d(LOG_TAG, String.format("Comparing %s with process %s", p_event_process, p_base_process));
        if (!p_event_process.startsWith(p_base_process)) {
            Log.i(LOG_TAG, String.format("Overlay found by package %s over %s", p_event_process, p_base_process));
            // The lock makes check-and-set atomic across the pool's threads, so among concurrent
            // events only the first records a finding and posts an item.
            synchronized (overlayState) {
                if (overlayState.isDetected() || overlayState.isAlertShowing()) {
                    return;
                }
                overlayState.setPackageName(p_event_process);
                overlayState.setLabel(AppUtils.getAppLabel(context, p_event_process));
                overlayState.setBaseProcess(p_base_process);
                overlayState.setDetected(true);
                Log.d(LOG_TAG, "UNKNOWN_PKG:" + unknownPackages.toString());
                Log.d(LOG_TAG, "UNSAFE_PKG:" + unsafePackages.toString());
                if (unknownPackages.contains(p_event_process)) {
                    EventBus.getDefault().post(new CodedItem(CodedItem.TYPE_TWO, p_event_process));
                } else if (unsafePackages.contains(p_event_process)) {
                    EventBus.getDefault().post(new CodedItem(CodedItem.TYPE_ONE, p_event_process));
                }
            }
        }
    }

    /**
     * Loads the package names of the monitored billing apps.
     */
    public static void loadMonitoredPackages() {

        // Replaces the set reference rather than filling it in place.
        monitoredPackages = BillingAppHelper.getInstance().getBillingPackageNames();
    }

    /**
     * Loads the unsafe package names and registers them with the accessibility service.
     */
    public static void loadUnsafePackages() {

        unsafePackages = BillingAppHelper.getInstance().getVirusPackageNames();
        registerPayGuardPackages();
    }

    /**
     * Loads the unknown package names and registers them with the accessibility service.
     */
    public static void loadUnknownPackages() {

        unknownPackages = BillingAppHelper.getInstance().getThreatPackageNames();
        registerPayGuardPackages();
    }

    /**
     * Drops every pay guard package registration, then re-adds the current unsafe and unknown sets.
     * Any exception is printed and swallowed, which leaves the registration wherever it stopped.
     */
    private static void registerPayGuardPackages() {
        try {
            PayguardAccessibility sAccessibilityInstance = PayguardAccessibility.getInstance();
            // With no live accessibility instance nothing is registered here;
            // PayguardAccessibility.setServiceConfig registers the sets when the service is
            // created.
            if (sAccessibilityInstance != null) {
                sAccessibilityInstance.unregisterPackage(PayguardAccessibility.A11Y_PKG_FOR_PAYGUARD);
                sAccessibilityInstance.registerPackage(unsafePackages, PayguardAccessibility.A11Y_PKG_FOR_PAYGUARD);
                sAccessibilityInstance.registerPackage(unknownPackages, PayguardAccessibility.A11Y_PKG_FOR_PAYGUARD);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Register TrustListener
     */
    public void registerTrustListener() {
        // This engine becomes the data layer's listener, which delivers changes through
        // onTrustedAppsChanged.
        PayGuardDataLayer.getInstance().setTrustListener(this);
    }

    /**
     * Handles accessibility events.
     *
     * @param i_Event accessibility event
     */
    public void handleEvent(AccessibilityEvent i_Event) {
        // Events rejected here are never queued; once a finding is recorded, every event is
        // dropped until a button on the alert resets overlayState.
        if (ViewUtil.shouldSkipDetection(context)) {
            return;
        } else if (overlayState.isDetected()) {
            Log.d(LOG_TAG, "checkForOverlay: Overlay already detected, skipping check");
            return;
        }
        String event_process = i_Event.getPackageName() != null ? i_Event.getPackageName().toString() : null;
        final int eventType = i_Event.getEventType();
        // Besides filtering, this call refreshes currentProcess, which the queued task reads.
        if (shouldCheckPackage(event_process)) {
            String msg = i_Event.toString();
            // The source node's class name is only used for logging and passed through to
            // checkForOverlay.
            final AccessibilityNodeInfo d_source_info = i_Event.getSource();
            String d_event_activity = "";
            if (d_source_info != null) {
                d_event_activity = d_source_info.getClassName().toString();
            }
            event_process = event_process != null ? event_process : "";
            Log.d(LOG_TAG, String.format("event %d from %s, %s", eventType, d_event_activity, msg));
            // Event data is copied into finals so the task uses this event's values; only
            // currentProcess is read live when the task runs.
            final String event_activity = d_event_activity;
            final String event_pkg = event_process;
            // Enqueue the processing of the event
            submitTask(new Runnable() {
                public void run() {
                    // The base-process test runs first; otherwise only a monitored foreground
                    // package lets the task go on.
                    if (baseProcesses.contains(currentProcess)) {
                        Log.d(LOG_TAG, String.format("Event %s processing aborted since its base process %s since its a base process", eventType, currentProcess));
                        return;
                    } else {
                        if (!monitoredPackages.contains(currentProcess)) {
                            return;
                        }
                    }

                    // Only the two window events are compared; TYPE_VIEW_CLICKED, which the
                    // service also subscribes to, falls through to the log.
                    if (eventType == AccessibilityEvent.TYPE_WINDOWS_CHANGED) {
                        Log.d(LOG_TAG, "*** WINDOW CHANGED! ***");
                        Log.i(LOG_TAG, String.format("Checking %s for overlay: %s, %s", currentProcess, event_activity, event_pkg));
                        checkForOverlay(currentProcess, event_activity, event_pkg);
                    } else if (eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
                        Log.d(LOG_TAG, "***PopupWindow, Menu or Dialog opened***");
                        checkForOverlay(currentProcess, event_activity, event_pkg);
                    } else {
                        Log.d(LOG_TAG, String.format("***Unknown event %d***", eventType));
                    }

                    Log.i(LOG_TAG, String.format("Event %d, %s", eventType, msg));
                    Log.i(LOG_TAG, String.format("Finished processing event %d", eventType));
                }
            });
        }
    }

    @Override
    public void onTrustedAppsChanged(HashSet<String> processes) {
        // Replace the set of trusted packages that are ignored
        if (processes != null && !processes.isEmpty()) {
            ignoredProcesses = new HashSet<>(processes);
        } else {
            ignoredProcesses.clear();
        }
    }

    /**
     * Checks to see whether the package should be checked.
     *
     * @param i_ProcessName package name
     * @return true if the package should be checked
     */
    public boolean shouldCheckPackage(String i_ProcessName) {
        // Returns true only for a package on the unknown or unsafe list that is not trusted, and
        // only when the foreground package is empty or monitored. Example: an unsafe package over
        // a monitored billing app gives true; the same package over an unmonitored app gives
        // false.
        if (TextUtils.isEmpty(i_ProcessName)) {
            return false;
        } else if (ignoredProcesses.contains(i_ProcessName)) {
            return  false;
        }

        // Stored before the remaining checks, so it changes even when this call returns false.
        currentProcess = PayGuardAlertManager.foregroundPackage;
        Log.d("Overlay Detect Engin ", "current process:" + currentProcess);
        // With an empty foreground package this gate is skipped and the lists alone decide.
        if (!TextUtils.isEmpty(currentProcess)) {
            if (!monitoredPackages.contains(currentProcess)) {
                return false;
            }
        }

        if (unknownPackages.contains(i_ProcessName) || unsafePackages.contains(i_ProcessName)) {
            return true;
        }
        return false;
    }



    /**
     * Removes the trust listener, unregisters from the event bus and stops the executor.
     */
    public void release() {
        PayGuardDataLayer.getInstance().clearTrustListener();
        EventBus.getDefault().unregister(this);

        // shutdownNow discards queued events and interrupts running ones; the field is then nulled
        // so later submitTask calls return.
        if (executor != null) {
            try {
                executor.shutdownNow();
            } catch (Exception e) {
                e.printStackTrace();
            }
            executor = null;
        }
    }

    /**
     * Shows the overlay warning for the posted item.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CodedItem item) {
        // Runs on the main thread because it adds a window; package and label come from
        // overlayState, not from the item, so the state must be filled before posting, as
        // checkForOverlay does under its lock.
        final int code = item.getCode();
        Log.i(LOG_TAG, "onMessageEvent: " + code);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();

        // System alert window based on SDK
        params.type = ViewUtil.isAndroidOOrLater() ?
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        params.format = PixelFormat.TRANSLUCENT;
        // Ninety percent of the screen width, truncated: a 1080-pixel-wide display gives 972.
        params.width = (int) ((double) context.getResources().getDisplayMetrics().widthPixels * 0.90);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;


        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final View overlayView = View.inflate(context, R.layout.overlay_alert, null);
        TextView tv_trust = (TextView) overlayView.findViewById(R.id.tv_trust_link);
        TextView tv_desc = (TextView) overlayView.findViewById(R.id.tv_overlay_desc);
        TextView tv_detail_desc = (TextView) overlayView.findViewById(R.id.tv_detail_desc);
        TextView tv_adware = (TextView) overlayView.findViewById(R.id.tv_adware_link);
        final Button btnRemove = (Button) overlayView.findViewById(R.id.btn_realtime_remove);
        final Button btnClose = (Button) overlayView.findViewById(R.id.btn_close);
        ImageView imgIcon = (ImageView) overlayView.findViewById(R.id.img_icon);
        final String packageName = overlayState.getPackageName();
        final String label = overlayState.getLabel();

        // Approves the app, closes the alert and resets state at once, so detection resumes on the
        // next event.
        tv_trust.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PayGuardDataLayer.getInstance().addApprovedApp(new ApprovedApp(label, packageName));
                FirebaseEventTracker.getInstance(context).logPayGuardOverlayTrust(label, packageName);
                try {
                    windowManager.removeView(overlayView);
                } catch (Exception ex) {
                    Log.d("Overlay Detect Engin", "exception to remove view." + ex.getMessage());
                }
                String toastMsg = String.format(context.getResources().getString(R.string.payguard_overlay_toast_trust), label);
                Toast.makeText(context, toastMsg, Toast.LENGTH_LONG).show();
                overlayState.reset();
            }
        });

        // TYPE_ONE opens the system uninstall screen for the package; TYPE_TWO starts the
        // auto-optimize screen for it with a stopped message; any other code only closes the
        // alert.
        btnRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (code == CodedItem.TYPE_ONE) {
                    Uri packageUri = Uri.parse("package:" + packageName);
                    Intent intent = new Intent(Intent.ACTION_DELETE, packageUri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } else if (code == CodedItem.TYPE_TWO) {
                    String message = String.format(context.getResources().getString(R.string.payguard_overlay_toast_stopped), label);
                    RunningAppsActivity.launchAutoOptimize(context, true, packageName, message);
                }
                try {
                    windowManager.removeView(overlayView);
                } catch (Exception ex) {
                    Log.d("Overlay Detect Engin", "exception to remove view." + ex.getMessage());
                }
                overlayState.reset();
            }
        });

        tv_adware.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(LegalUrls.getPgmUrl(context)));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });

        // Unlike the other buttons, close does not reset state at once; the reset is posted on the
        // button with a 10000 ms delay, and until it runs handleEvent keeps skipping events.
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    windowManager.removeView(overlayView);
                } catch (Exception ex) {
                    Log.d("Overlay Detect Engin", "exception to remove view." + ex.getMessage());
                }
                // Remove overlay state after 10 seconds...
                btnClose.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        overlayState.reset();
                    }
                }, 10000);
            }
        });

        AppResult app = new AppResult(packageName, label);
        // TYPE_ONE hides the trust link and records a malware count of 2; any other code switches
        // to the unknown texts and icon, relabels the button as force stop and records 1.
        if (code == CodedItem.TYPE_ONE) {
            tv_trust.setVisibility(View.GONE);
            app.setMalwareCount(2);
        } else {
            imgIcon.setImageResource(R.drawable.ico_preinstall_result_yellow);
            tv_desc.setText(R.string.payguard_overlay_unknown);
            tv_detail_desc.setText(R.string.payguard_overlay_unknown_desc);
            btnRemove.setText(R.string.payguard_overlay_button_forcestop);
            app.setMalwareCount(1);
        }
        if (overlayView != null) {
            TextView tv_app = (TextView) overlayView.findViewById(R.id.tv_app_name);
            String appName = String.format(context.getResources().getString(R.string.payguard_overlay_app), label);
            tv_app.setText(appName);
        }
        Log.i(LOG_TAG, "!!!  OVERLAY WARNING VIEW ADDED !!!");
        // Once the view is added, alertShowing is set so checkForOverlay ignores further findings
        // until a button resets the state.
        windowManager.addView(overlayView, params);
        overlayState.setAlertShowing(true);

        //Record History in RealTime Detection
        PayGuardDataLayer.getInstance().addHistoryItem(app);
        FirebaseEventTracker.getInstance(context).logPayGuardOverlayDetect(label, packageName, AppUtils.getVersionCode(context, packageName));
    }
}
