/*
 * Lists running apps and lets the user choose which ones to optimize or, in force-stop mode, stop
 * through an accessibility-driven worker. onCreate reads the launch extras, decides the mode, and
 * builds the handler before initViews so the ProcessKillThread receives it; onStart then kicks off
 * the first scan. Scan and clean results arrive as messages on MessageHandler, which fills the
 * shared item list, moves ScanState through applyState and feeds progress to the BoastOverlay.
 * Screen and call-state events can hide or cancel a force-stop run. Auto-optimize launches stay
 * invisible and press optimize as soon as the scan finishes.
 */
package com.pelsavio.optimizer.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavio.optimizer.alert.NetworkHelper;
import com.pelsavio.optimizer.preferences.PreferenceManager2;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.core.util.PackageUtils;
import com.pelsavio.tmmssuite.tracker.FirebaseEventTracker;
import com.pelsavio.tmmssuite.tracker.TrackedMenuActivity;
import com.pelsavio.tmmssuite.util.PermissionUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.tmmssuite.wtp.browseroper.ForceStopAccessibility;
import com.pelsavio.tmmssuite.wtp.browseroper.WTPService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class RunningAppsActivity extends TrackedMenuActivity {

    /**
     * These are the screen phases. applyState reacts only to SCANNING, FINISHED_SCAN and
     * UN_OPTIMIZEABLE; the others only record where the flow is.
     */
    public enum ScanState {
        WAITING,
        SCANNING,
        FINISHED_SCAN,
        CLEANNING,
        FINISHED_CLEAN,
        UN_OPTIMIZEABLE
    }

    private static final String TAG = "RunningAppsActivity";
    private static final String EXTRA_USE_FORCE_STOP = "use_force_stop";
    private static final String EXTRA_FINISHED_TOAST = "checking_finished_toast";

    private static final String EXTRA_CHECKING_PKG = "checking_pkg";
    // set to true to auto optimize after just be launched
    private static final String EXTRA_AUTO_OPTIMIZE = "auto_optimize";

    /**
     * The final value is decided once in onCreate from the extra, the accessibility state and the
     * permission. onDestroy relies on it being unchanged to decide whether to unregister the
     * receiver.
     */
    private boolean forceStop = false;
    private boolean autoOptimize = false;
    private ScanState state = ScanState.WAITING;
    /**
     * When set, only this package is loaded instead of collecting all running apps.
     */
    private String checkingPkg = null;
    /**
     * Shown as a long toast when an auto-optimize run ends or finds nothing to optimize.
     */
    private String checkingFinishedToast = null;
    private Button optimizeButton;
    private AppListAdapter adapter;
    private List<AppInfo> items;
    /**
     * freedBytes and cleanedCount grow with each MESSAGE_UPDATE_CLEARED_PROCESS. totalCount is the
     * number of checked apps at the moment optimize was pressed.
     */
    private long freedBytes = 0;
    private int cleanedCount = 0;
    private int totalCount = 0;
    private ListView listView;
    /**
     * Holds the overlay fraction. It goes from 0 to 0.9 as apps are counted off, then rises by
     * 0.01 for each extra update.
     */
    private float progress = 0;
    private MessageHandler handler;
    private PhoneStateListener phoneListener;
    private View emptyView;
    /**
     * Keeps optimizeClick from starting a second run. It is cleared only when a non-auto clean
     * finishes.
     */
    private boolean cleaning = false;

    /**
     * Holds the last seen call state so that repeated callbacks for the same state are ignored.
     */
    private int callState = TelephonyManager.CALL_STATE_IDLE;
    private ProcessKillThread cleaner = null;
    private BoastOverlay reporter = new BoastOverlay();

    /**
     * Weak, so the static field never keeps a destroyed activity alive; it is cleared in
     * onDestroy.
     */
    private static WeakReference<RunningAppsActivity> instance;

    /**
     * Plain launch with a full scan where the user chooses the apps. It sets no NEW_TASK flag, so
     * the context should be an Activity.
     */
    public static void launch(Context context, boolean useForceStop) {
        Intent intent = new Intent(context, RunningAppsActivity.class);
        intent.putExtra(EXTRA_USE_FORCE_STOP, useForceStop);
        context.startActivity(intent);
    }

    /**
     * Starts in a new task so a non-activity context can launch it. It scans only pkg and shows
     * toast when done; auto-optimize makes the window transparent and optimizes without user
     * input.
     */
    public static void launchAutoOptimize(
            Context context, boolean useForceStop, String pkg, String toast) {
        Intent intent = new Intent(context, RunningAppsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_USE_FORCE_STOP, useForceStop);
        intent.putExtra(EXTRA_AUTO_OPTIMIZE, true);
        intent.putExtra(EXTRA_CHECKING_PKG, pkg);
        intent.putExtra(EXTRA_FINISHED_TOAST, toast);
        context.startActivity(intent);
    }

    /**
     * Works like launchAutoOptimize but passes no package or toast, so the whole running-app list
     * is scanned. isHibernate maps to the force-stop extra.
     */
    public static void launchOptimize(Context context, boolean isHibernate, boolean isAutoOptimize) {
        Intent intent = new Intent(context, RunningAppsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_USE_FORCE_STOP, isHibernate);
        intent.putExtra(EXTRA_AUTO_OPTIMIZE, isAutoOptimize);
        context.startActivity(intent);
    }

    private View.OnClickListener optimizeClick = new View.OnClickListener() {

        // In force-stop mode the clean runs here in ProcessKillThread with the overlay shown.
        // Otherwise the checked list is handed to BoastActivity and this screen finishes, so no
        // clean messages arrive on that path.
        @Override
        public void onClick(View aV) {
            if (cleaning) return;
            cleaning = true;

            List<AppInfo> apps = adapter.getCheckedApps();
            // Captured now as the denominator for progress in MESSAGE_UPDATE_CLEARED_PROCESS.
            totalCount = apps.size();
            if (forceStop) {
                // A negative progress value means show the overlay rather than update it.
                showOverlay(true, -1, null);
                // Without a translucent status bar, the bar is turned black 200 ms later. This
                // step is skipped if the handler is already gone.
                if (!ViewUtil.hasTranslucentStatusBar() && handler != null) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ViewUtil.setStatusBarColor(RunningAppsActivity.this, false,R.color.black, false);
                        }
                    }, 200);
                }

                // cleaner is created in initViews, so this path depends on that having run first.
                cleaner.setAppList(apps);
                cleaner.start();
                // send hibernate count tracking
                FirebaseEventTracker.getInstance(RunningAppsActivity.this).onAppFreezeClick();
            } else {
                BoastActivity.launch(
                        RunningAppsActivity.this, OptimizerMainEntry.getHandler(), apps);
                FirebaseEventTracker.getInstance(RunningAppsActivity.this).onOptimizeClick();
                RunningAppsActivity.this.finish();
            }
        }
    };

    private View.OnClickListener scanClick = new View.OnClickListener() {
        @Override
        public void onClick(View aV) {
            scan();
        }
    };

    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context aContext, Intent aIntent) {
            // Ignores broadcasts that carry no action.
            if (aContext == null || aIntent == null || aIntent.getAction() == null) {
                return;
            }
            String action = aIntent.getAction();
            // Screen off ends accessibility watching and hides the overlay. Unlocking brings the
            // overlay back only while a force stop is still active. SCREEN_ON is registered but
            // matches neither branch.
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                ForceStopAccessibility.stopWatching();
                showOverlay(false, 100, null);

            } else if (Intent.ACTION_USER_PRESENT.equals(action) && ForceStopAccessibility.isForceStopActive()) {
                showOverlay(true, -1, null);
            }

        }
    };


    /**
     * Updates the button and list for the given phase. It does not store the state, so callers
     * pair it with setState. FINISHED_CLEAN and WAITING fall to the no-op default.
     */
    private void applyState(ScanState state) {
        Logger.info(TAG, "Memory State:" + state.toString());

        switch (state) {
            case UN_OPTIMIZEABLE:
                // An auto run with nothing to do closes at once and shows the pending toast. The
                // button below is still updated on the finishing activity.
                if (autoOptimize) {
                    finish();
                    showPendingToast();
                }
                optimizeButton.setEnabled(false);
                optimizeButton.setText(forceStop ? R.string.stop_apps : R.string.optimize);
                optimizeButton.setTextColor(getResources().getColor(R.color.optimizer_common_text_disable_color));
                break;
            case SCANNING:
                // While scanning, the button carries scanClick but stays disabled.
                optimizeButton.setOnClickListener(scanClick);
                optimizeButton.setEnabled(false);
                optimizeButton.setTextColor(getResources().getColor(R.color.optimizer_common_text_disable_color));
                optimizeButton.setText(R.string.optimizer_scanning);
                listView.setAdapter(adapter);
                break;
            case FINISHED_SCAN:
                // The button is enabled only if at least one app is checked, the same rule the
                // item click listener applies.
                if (adapter.getCheckedApps().size() <= 0) {
                    optimizeButton.setEnabled(false);
                    optimizeButton.setTextColor(getResources().getColor(R.color.optimizer_common_text_disable_color));
                } else {
                    optimizeButton.setEnabled(true);
                    optimizeButton.setTextColor(getResources().getColor(R.color.charcoal));
                }
                optimizeButton.setText(forceStop ? R.string.stop_apps : R.string.optimize);
                optimizeButton.setOnClickListener(optimizeClick);
                listView.setAdapter(adapter);

                // Auto-optimize skips the user and presses optimize as soon as the results are in.
                // Every item was already forced to checked in MESSAGE_UPDATE_PROCESS.
                if (autoOptimize) {
                    optimizeClick.onClick(optimizeButton);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clears the previous results and locks the checkboxes until MESSAGE_FINISH_SCAN. It then
     * either collects all running apps asynchronously or, when checkingPkg is set, loads that one
     * package synchronously.
     */
    private void startScan() {
        items.clear();
        adapter.setCheckboxesDisabled(true);
        adapter.notifyDataSetChanged();

        setState(ScanState.SCANNING);
        applyState(ScanState.SCANNING);

        if (TextUtils.isEmpty(checkingPkg)) {
            cleaner.collectRunningAppsAsync(true);
        } else {
            // The three messages are queued to the main-thread handler and handled in this order
            // after startScan returns, following the same message path as a full scan.
            handler.obtainMessage(MessageHandler.MESSAGE_START_SCAN, null).sendToTarget();

            AppInfo info = cleaner.loadAppInfo(checkingPkg, false);
            handler.obtainMessage(MessageHandler.MESSAGE_UPDATE_PROCESS, info).sendToTarget();
            handler.obtainMessage(MessageHandler.MESSAGE_FINISH_SCAN, info).sendToTarget();
        }
    }

    private void showPendingToast() {
        if (!TextUtils.isEmpty(checkingFinishedToast)) {
            Toast.makeText(getApplicationContext(), checkingFinishedToast, Toast.LENGTH_LONG).show();
        }
    }

    public ScanState getState() {
        return this.state;
    }
    
    /**
     * Only stores the phase; applyState does the UI work.
     */
    public void setState(ScanState state) {
        this.state = state;
    }

    /**
     * Acts only in force-stop mode with the accessibility service usable. show true with a
     * negative aProgress opens the overlay, and with aProgress of 0 or more it updates the
     * progress and text; show false dismisses the overlay. The work goes through runOnUiThread, so
     * this can be called from any thread.
     */
    public void showOverlay(boolean show, float aProgress, String aText) {
        if (Build.VERSION.SDK_INT <= 100000 && forceStop && WTPService.isSdkSupported() && WTPService.isAccessibilityEnabled()) {
            try {
                final boolean overlayShow = show;
                final String overlayText = aText;
                final float overlayProgress = aProgress;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (overlayShow) {
                            if (overlayProgress < 0) {
                                reporter.show(RunningAppsActivity.this);
                            } else {
                                // The last argument tells the overlay whether this is a full scan
                                // rather than a check of a single package.
                                reporter.updateProgress(overlayProgress, overlayText, TextUtils.isEmpty(checkingPkg));
                            }
                        } else {
                            reporter.dismiss();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Must run after handler exists, because the cleaner is built with it. Force-stop mode uses
     * the activity-bound factory and makes the cleaner the overlay's listener; optimize mode uses
     * the context-bound one.
     */
    public void initViews() {
        setContentView(R.layout.optimizer_memory_fragment);
        getSupportActionBar().setTitle(forceStop ? R.string.hibernate : R.string.running_apps);

        TextView desc = findViewById(R.id.tv_desc);
        desc.setText(forceStop ? R.string.hibernate_desc : R.string.optimize_desc);
        // The description stays visible only in force-stop mode.
        if (!forceStop) {
            desc.setVisibility(View.GONE);
        }

        optimizeButton = findViewById(R.id.button_memory_optimize);
        emptyView = findViewById(R.id.tv_no_apps);
        listView = findViewById(R.id.listview_running_process);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> aParent, View aView,
                                    int aPosition, long aId) {

                // Selections are frozen once a clean has finished.
                if (getState() == ScanState.FINISHED_CLEAN) {
                    return;
                }

                AppInfo app = (AppInfo) adapter.getItem(aPosition);
                CheckBox cb = aView.findViewById(R.id.process_checkbox);

                // In optimize mode, checking an app removes it from the network whitelist and
                // unchecking adds it. That choice carries over to the initial checked state in
                // later scans.
                if (!cb.isChecked()) {
                    adapter.setAppChecked(aPosition, true);
                    if (!forceStop) {
                        NetworkHelper.removeFromWhitelist(app.getPackageName());
                    }
                } else {
                    adapter.setAppChecked(aPosition, false);
                    if (!forceStop) {
                        NetworkHelper.addToWhitelist(app.getPackageName());
                    }
                }

                if (adapter.getCheckedApps().size() <= 0) {
                    optimizeButton.setEnabled(false);
                    optimizeButton.setTextColor(getResources().getColor(R.color.optimizer_common_text_disable_color));
                } else {
                    optimizeButton.setEnabled(true);
                    optimizeButton.setTextColor(getResources().getColor(R.color.charcoal));
                }
            }
        });

        if (forceStop) {
            cleaner = ProcessKillThread.createForActivity(
                    this, null, handler);
            reporter.setListener(this.cleaner);
        } else {
            cleaner = ProcessKillThread.createForContext(this, null, handler);
        }

        cleaner.setOpenMainEntry(!autoOptimize);
    }

    public void scan() {
        try {
            // Any exception while starting marks the screen un-optimizable instead of crashing.
            startScan();
        } catch (Exception e) {
            Logger.info(TAG, "scan failed: " + e);
            setState(ScanState.UN_OPTIMIZEABLE);
            applyState(ScanState.UN_OPTIMIZEABLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created first, because initViews hands it to the cleaner and startScan posts to it.
        handler = new MessageHandler();

        setState(ScanState.WAITING);
        items = new ArrayList<>();
        adapter = new AppListAdapter(this, items);

        checkingPkg = getIntent().getStringExtra(EXTRA_CHECKING_PKG);
        checkingFinishedToast = getIntent().getStringExtra(EXTRA_FINISHED_TOAST);
        autoOptimize = getIntent().getBooleanExtra(EXTRA_AUTO_OPTIMIZE, false);
        forceStop = getIntent().getBooleanExtra(EXTRA_USE_FORCE_STOP, false);
        // Force-stop mode needs the accessibility service. Outside auto runs on releases newer
        // than Android M it also needs the force-stop permission; otherwise the screen falls back
        // to plain optimize mode.
        forceStop = forceStop && WTPService.isAccessibilityEnabled();
        if (!autoOptimize && Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            forceStop = forceStop && PermissionUtil.hasForceStopPermission(this);
        }

        // The receiver is registered only in force-stop mode, and onDestroy unregisters it under
        // the same condition.
        if (forceStop) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            registerReceiver(screenReceiver, filter);
        }

        initViews();

        if (autoOptimize) {
            // Auto runs keep the window fully transparent, and the run finishes the activity by
            // itself.
            getWindow().getDecorView().setAlpha(0f);
        }

        instance = new WeakReference<>(this);

        // Listen call state
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Each branch ignores a repeat of the current state. Only a new ringing state sends
        // MESSAGE_CALL_STATE_CHANGED, which cancels a force-stop run.
        phoneListener = new PhoneStateListener() {

            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                super.onCallStateChanged(state, incomingNumber);
                switch (state) {
                    case TelephonyManager.CALL_STATE_RINGING:
                        Logger.info(TAG, "CALL_STATE_RINGING received");
                        if (callState == TelephonyManager.CALL_STATE_RINGING) return;
                        callState = TelephonyManager.CALL_STATE_RINGING;
                        handler.sendEmptyMessage(MessageHandler.MESSAGE_CALL_STATE_CHANGED);
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        Logger.info(TAG, "CALL_STATE_OFFHOOK received");
                        if (callState == TelephonyManager.CALL_STATE_OFFHOOK) return;
                        callState = TelephonyManager.CALL_STATE_OFFHOOK;
                        break;
                    case TelephonyManager.CALL_STATE_IDLE:
                        Logger.info(TAG, "CALL_STATE_IDLE received");
                        if (callState == TelephonyManager.CALL_STATE_IDLE) return;
                        callState = TelephonyManager.CALL_STATE_IDLE;
                        break;
                    default:
                        Logger.info(TAG, "unknown call state");
                }
            }
        };
        manager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.info(TAG, "onDestroy");
        instance = null;
        if (forceStop) {
            unregisterReceiver(screenReceiver);
        }

        // Removing pending messages and nulling handler keeps queued scan messages, clean messages
        // and delayed runnables from touching the destroyed activity. The delayed post in
        // optimizeClick checks handler for null.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        // Stop listen call state
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        manager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
    }

    @Override
    public boolean onKeyDown(int aKeyCode, KeyEvent aEvent) {
        // The back key is swallowed while the force-stop thread is alive, so the user cannot leave
        // in the middle of a run.
        if (aKeyCode == KeyEvent.KEYCODE_BACK && forceStop && cleaner != null && cleaner.isAlive()) {
            Logger.debug(TAG, "Force Stopping, ignore the back key");
            return true;
        }
        return super.onKeyDown(aKeyCode, aEvent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The first start after onCreate runs a scan. Later starts, such as returning from the
        // background, only rebind the existing results.
        if (getState() == ScanState.WAITING) {
            scan();

        } else {
            listView.setAdapter(adapter);
        }
    }

    @SuppressLint("HandlerLeak")
    private class MessageHandler extends Handler {

        public static final int MESSAGE_START_SCAN = 100;
        public static final int MESSAGE_UPDATE_PROCESS = 200;
        public static final int MESSAGE_FINISH_SCAN = 300;

        public static final int MESSAGE_START_CLEAN = 401;
        public static final int MESSAGE_UPDATE_CLEARED_PROCESS = 402;
        public static final int MESSAGE_FINISH_CLEAN = 500;

        public static final int MESSAGE_FORCE_STOP_TIEMOUT = 600;

        public static final int MESSAGE_CALL_STATE_CHANGED = 605;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_START_SCAN:
                    break;
                case MESSAGE_UPDATE_PROCESS:
                    // Optimize mode checks apps that are not whitelisted, and force-stop mode
                    // starts them unchecked. Dev mode then reapplies the whitelist rule, and
                    // auto-optimize overrides everything with checked. Excluded packages are never
                    // added.
                    AppInfo info = (AppInfo) msg.obj;
                    if (!forceStop) {
                        info.checked = !NetworkHelper.isWhitelisted(
                                info.getPackageName());
                    } else {
                        info.checked = false;
                    }

                    if (PreferenceManager2.isDevMode()) {
                        info.checked = !NetworkHelper.isWhitelisted(info.getPackageName());
                    }

                    if (autoOptimize) {
                        info.checked = true;
                    }

                    if (!PackageUtils.isExcluded(RunningAppsActivity.this, info.getPackageName())) {
                        items.add(info);
                        adapter.notifyDataSetChanged();
                    }
                    break;
                case MESSAGE_FINISH_SCAN:

                    // FINISHED_SCAN is stored first and replaced by UN_OPTIMIZEABLE when the
                    // adapter is empty; in an auto run that finishes the activity.
                    setState(ScanState.FINISHED_SCAN);
                    adapter.setCheckboxesDisabled(false);
                    adapter.notifyDataSetChanged();
                    listView.setSelection(0);
                    if (adapter.getCount() > 0) {
                        applyState(ScanState.FINISHED_SCAN);
                    } else {
                        setState(ScanState.UN_OPTIMIZEABLE);
                        applyState(ScanState.UN_OPTIMIZEABLE);
                    }

                    // An empty result swaps the list for the empty-state text.
                    if (items.size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }

                    break;
                case MESSAGE_START_CLEAN:
                    AppInfo toClean = (AppInfo) msg.obj;
                    Logger.info(TAG, "cleaning " + toClean.getPackageName());
                    // progress still holds the value from the previous update, so the overlay
                    // shows the fraction done before this app.
                    showOverlay(true, progress, toClean.toString());
                    break;

                case MESSAGE_UPDATE_CLEARED_PROCESS:
                    long freed = (Long) msg.obj;

                    // Example: with 4 checked apps, the second update gives 2 × 0.9 / 4 = 0.45 and
                    // the fourth reaches 0.9. Any further update only adds 0.01 without counting
                    // bytes. With totalCount 0 the first branch is never taken, so no division
                    // occurs.
                    if (cleanedCount < totalCount) {
                        cleanedCount++;
                        freedBytes += freed;
                        progress = cleanedCount * 0.9f / totalCount;
                    } else {
                        progress += 0.01;
                    }
                    break;

                case MESSAGE_FINISH_CLEAN:
                    // Auto runs close silently and show the toast. Otherwise the overlay shows the
                    // final count and freed bytes, and the screen locks into FINISHED_CLEAN with
                    // the button disabled.
                    if (autoOptimize) {
                        reporter.dismiss();
                        finish();
                        showPendingToast();
                    } else {
                        reporter.finishStopping(cleanedCount, freedBytes);
                        setState(ScanState.FINISHED_CLEAN);
                        applyState(ScanState.FINISHED_CLEAN);
                        optimizeButton.setEnabled(false);
                        optimizeButton.setTextColor(getResources().getColor(R.color.optimizer_common_text_disable_color));
                        cleaning = false;
                    }
                    break;

                case MESSAGE_FORCE_STOP_TIEMOUT:
                    // Cancels the run and stops watching, then shows a long toast about the
                    // accessibility service 5 seconds later.
                    cleaner.cancel();
                    ForceStopAccessibility.stopWatching();
                    try {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(RunningAppsActivity.this, R.string.accessibility_abnormal, Toast.LENGTH_LONG).show();
                            }
                        }, 5 * 1000);
                    }catch (Exception aE) {
                        aE.printStackTrace();
                    }
                    break;

                case MESSAGE_CALL_STATE_CHANGED:
                    // A ringing call cancels a force-stop run and closes the screen and overlay 2
                    // seconds later. In optimize mode the message is ignored.
                    if (forceStop) {
                        cleaner.cancel();
                        handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    finish();
                                                    showOverlay(false, 100, null);
                                                }
                                            }, 1000 * 2);
                    }
                    break;
            }
        }
    }
}
