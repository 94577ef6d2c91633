/*
 * Shows an overlay window at the bottom of the screen while an app package is checked. It first
 * plays a scan spinner, then shows a green, yellow or red verdict, an error panel, or closes.
 * showPopupWindow inflates the layout, builds overlay parameters with createPopupLayoutParams and
 * sends the view through setUpView with no result, which starts the spinner. When the spinner
 * ends, the result is queried by package name and SHA-1 and passed through updatePopupWindow and
 * setUpView into showScanResult. All state sits in static fields shared by every call: the window
 * manager, the attached view, the showing flag, the scanning sub-views and the last package name.
 * registerDismissReceiver arms a receiver that closes the popup on the home key, the recent-apps
 * key or screen off.
 */
package com.pelsavio.tmmssuite.consumer.scanner.gpblocker;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.antimalware.MarsScanHelper;
import com.pelsavio.tmmssuite.antimalware.factory.ScanViewModelFactory;
import com.pelsavio.tmmssuite.antimalware.scaninfo.ThreatLabel;
import com.pelsavio.tmmssuite.antimalware.scan.ScanResult2;
import com.pelsavio.tmmssuite.consumer.util.usagedata.UsageRepositoryFactory;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.tracker.FirebaseEventTracker;
import com.pelsavio.tmmssuite.util.ViewUtil;

/**
 * 用于展示弹窗界面的工具方法封装类
 */
public class WindowUtils {
    /**
     * Application context set by showPopupWindow; both animation loaders use it, so
     * showPopupWindow must run before startSpinnerAnimation or showScanResult.
     */
    private static Context appContext = null;
    /**
     * Obtained in showPopupWindow and reused by hidePopupWindow and updatePopupWindow, which
     * therefore assume a popup has been shown at least once.
     */
    private static WindowManager windowManager = null;
    /**
     * The view most recently attached; the spinner callback compares its own view against this
     * field to ignore callbacks from a popup that has since been replaced.
     */
    private static View popupView = null;
    /**
     * True from showPopupWindow until hidePopupWindow removes the view, so a second hide does not
     * call removeView again.
     */
    public static Boolean popupShowing = false;
    /**
     * Spinner icon and scanning panel of the latest popup, looked up in setUpView; showScanResult
     * fades scanningBodyView, so setUpView must have run with a null result first.
     */
    private static View scanningIconView;
    private static View scanningBodyView;
    private static Activity activity = null;
    /**
     * Lets unregisterDismissReceiver run once per registration, e.g. when both the close button
     * and a broadcast try to unregister.
     */
    private static Boolean receiverRegistered = false;
    /**
     * Package of the most recently shown popup; the delayed auto-dismiss of a safe verdict checks
     * it so it does not close a newer popup for a different package.
     */
    private static String lastPackageName;

    private final static String TAG = "WindowUtils";

    /**
     * Hides the popup and unregisters itself through the context the broadcast arrived on.
     */
    private static final BroadcastReceiver closeDialogReceiver = new BroadcastReceiver() {
        // Extra key read from the close-dialogs intent and the two reason values that dismiss the
        // popup.
        final String SYSTEM_REASON = "reason";
        final String SYSTEM_HOME_KEY = "homekey";
        final String SYSTEM_RECENT_APPS = "recentapps";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_REASON);
                Logger.info(TAG, "system dialog:" + reason);
                // Any other close reason, or a missing one, leaves the popup on screen.
                if (reason != null && (reason.equals(SYSTEM_HOME_KEY)
                        || reason.equals(SYSTEM_RECENT_APPS))) {
                    hidePopupWindow();
                    unregisterDismissReceiver(context);
                }
            }  else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                hidePopupWindow();
                unregisterDismissReceiver(context);
            }
        }
    };

    /**
     * Arms closeDialogReceiver for the close-system-dialogs and screen-off broadcasts and sets the
     * flag that unregisterDismissReceiver checks.
     */
    public static void registerDismissReceiver(Context context) {
        IntentFilter closeFilter = new IntentFilter();
        closeFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        closeFilter.addAction(Intent.ACTION_SCREEN_OFF);
        context.registerReceiver(closeDialogReceiver, closeFilter);
        receiverRegistered = true;
    }

    /**
     * Acts only if registerDismissReceiver ran since the last unregister; the flag is cleared
     * first so a failure is not retried, and an IllegalArgumentException from a context that never
     * registered the receiver is only printed.
     */
    public static void unregisterDismissReceiver(Context context) {
        if (closeDialogReceiver != null && receiverRegistered) {
            receiverRegistered = false;
            try {
                context.unregisterReceiver(closeDialogReceiver);
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        }
    }

    private static int dismissMode = 2;
    /**
     * Bound to the looper of the thread that loads this class; used to post the delayed dismissal
     * of a safe verdict.
     */
    private static Handler handler = new Handler();

    /**
     * 初始化弹窗内容：尚无扫描结果时播放扫描动画，否则展示扫描结果
     */
    private static View setUpView(final Context context, final ScanResult2 appInfo, final String packageName, final String sha1, final View popupView, final WindowManager.LayoutParams params) {
        Logger.debug(TAG, "setUp view");
        // A null result means the scan is still running: store this view's spinner and panel in
        // the static fields before the spinner starts, because both the spinner and the later fade
        // use them.
        if (appInfo == null) {
            scanningIconView = popupView.findViewById(R.id.img_scanning_icon);
            scanningBodyView = popupView.findViewById(R.id.ll_scanning_body);
            startSpinnerAnimation(context, packageName, sha1, popupView, params);
        } else {
            showScanResult(context, appInfo, packageName, popupView);
        }
        return popupView;
    }

    /**
     * Removes the view only while it is marked as showing; an IllegalArgumentException from a view
     * that is already detached is printed, and the flag is cleared in either case.
     */
    public static void hidePopupWindow() {
        Logger.debug(TAG, "hide " + popupShowing);
        if (popupShowing && popupView != null) {
            try {
                Logger.debug(TAG, "hidePopupWindow");
                windowManager.removeView(popupView);
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
            popupShowing = false;
        }
    }


    /**
     * Fades out the scanning panel, and when the fade ends fills in the verdict, wires the close
     * button and back key, saves history and records usage. Needs appContext and scanningBodyView
     * from an earlier showPopupWindow, and a non-null marsResult on the result.
     */
    public static void showScanResult(final Context context, final ScanResult2 appInfo, final String packageName, final View popupView) {
        Animation shade = AnimationUtils.loadAnimation(appContext, R.anim.scan_blocker_dismiss);
        shade.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                scanningBodyView.setVisibility(View.GONE);

                final RelativeLayout header = (RelativeLayout) popupView.findViewById(R.id.rl_pre_install_header);
                RelativeLayout body = (RelativeLayout) popupView.findViewById(R.id.rl_pre_install_body);
                RelativeLayout rl_scan_interrupt = (RelativeLayout) popupView.findViewById(R.id.rl_scan_interrupt);

                ImageView btnClose = (ImageView) popupView.findViewById(R.id.iv_close);
                ImageView resultView = (ImageView) popupView.findViewById(R.id.iv_pre_install_result_icon);
                TextView appView = (TextView) popupView.findViewById(R.id.tv_app_name);
                TextView statusView = (TextView) popupView.findViewById(R.id.tv_app_status);

                // The close button also unregisters the dismiss receiver, while the back key below
                // only hides the popup.
                btnClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hidePopupWindow();
                        unregisterDismissReceiver(context);
                        Logger.info(TAG, "on click!");
                    }
                });
                popupView.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View view, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK){
                            hidePopupWindow();
                            Logger.info(TAG, "press back!");
                            return true;
                        }
                        return false;
                    }
                });

                // Header and body start visible and are hidden again only for status codes 0 and
                // 404.
                header.setVisibility(View.VISIBLE);
                body.setVisibility(View.VISIBLE);
                rl_scan_interrupt.setVisibility(View.GONE);

                // Verdict trace with protection level 2: a virus name gives red; no virus and
                // privacy risk 3 or more gives red; risk 2 gives yellow because 2 is not below 2;
                // risk 0 or 1 falls through to the status code, where 0 shows the error panel, 404
                // closes the popup and any other code shows green.
                int currentLevel = AppPrefs.getScanProtectLevel();
                if (TextUtils.isEmpty(appInfo.virusName) && appInfo.marsResult.privacyRiskLevel < 3) {
                    if (appInfo.marsResult.privacyRiskLevel < currentLevel) {
                        if (appInfo.marsResult.statusCode == 0) {

                            header.setVisibility(View.GONE);
                            body.setVisibility(View.GONE);
                            rl_scan_interrupt.setVisibility(View.VISIBLE);

                            TextView interruptTitle = (TextView) popupView.findViewById(R.id.tv_scan_interrupt_title);
                            TextView interruptDesc = (TextView) popupView.findViewById(R.id.tv_scan_interrupt_desc);

                            // Each verdict string holds a title and a description separated by a
                            // newline; a string without a newline would make index 1 throw, here
                            // and in the green, yellow and red branches.
                            String[] interruptText = context.getString(R.string.pre_install_unknown_error).split("\\n");
                            interruptTitle.setText(interruptText[0]);
                            interruptDesc.setText(interruptText[1].trim());
                        } else if (appInfo.marsResult.statusCode == 404) {
                            header.setVisibility(View.GONE);
                            body.setVisibility(View.GONE);
                            // Status 404 closes the popup without showing a verdict, but the
                            // history and usage steps below still run.
                            hidePopupWindow();
                        } else {
                            header.setBackgroundResource(R.drawable.preinstall_scan_result_green_header);
                            resultView.setImageDrawable(context.getResources().getDrawable(R.drawable.ico_preinstall_result_green));
                            String[] appNameText = context.getString(R.string.pre_install_safe, packageName).split("\\n");
                            appView.setText(appNameText[0]);
                            statusView.setText(appNameText[1].trim());

                            // After 3000 ms a green verdict closes itself unless lastPackageName
                            // names another package, which means a popup for a different app has
                            // been shown since; an empty lastPackageName also lets it close.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Logger.info(TAG, "dismiss good:" + packageName + ";" + lastPackageName);
                                    if (TextUtils.isEmpty(lastPackageName)
                                            || !TextUtils.isEmpty(lastPackageName)
                                            && packageName.equals(lastPackageName)) {
                                        hidePopupWindow();
                                    }
                                }
                            }, 3000);
                        }
                    } else {
                        header.setBackgroundResource(R.drawable.preinstall_scan_result_yellow_header);
                        resultView.setImageDrawable(context.getResources().getDrawable(R.drawable.ico_preinstall_result_yellow));
                        String[] appNameText = context.getString(R.string.pre_install_unsafe, packageName).split("\\n");
                        appView.setText(appNameText[0]);
                        statusView.setText(appNameText[1].trim());
                    }
                } else {
                    // 有病毒
                    // 记录事件分析标签信息
                    FirebaseEventTracker tk = FirebaseEventTracker.getInstance(context);
                    // Only the red branch is logged to the event tracker, with a threat label
                    // derived from the result.
                    tk.logSecurityScanResult("preinstall_scan", ThreatLabel.fromScanResult(appInfo),
                            appInfo.pkgName, appInfo.versionName);

                    header.setBackgroundResource(R.drawable.preinstall_scan_result_red_header);
                    resultView.setImageDrawable(context.getResources().getDrawable(R.drawable.ico_preinstall_result_red));
                    String[] appNameText = context.getString(R.string.pre_install_dangerous, packageName).split("\\n");
                    appView.setText(appNameText[0]);
                    statusView.setText(appNameText[1].trim());
                }

                // Any virus name or nonzero privacy risk is saved, so besides yellow and red
                // results this keeps risk 1 or 2 results that fell below the protection level; the
                // argument after the time is 2 for an external file and 1 otherwise.
                if (!TextUtils.isEmpty(appInfo.virusName) || appInfo.marsResult.privacyRiskLevel > 0) {
                    // 保存历史
                    ScanViewModelFactory.createScanHistoryScanner(context).addHistory(appInfo.pkgName, packageName, appInfo.filePath,
                              System.currentTimeMillis(), appInfo.isExternal ? 2 : 1, 3,
                              appInfo.marsResult.leakBitmap, appInfo.marsResult.privacyRiskLevel, appInfo.virusName,
                              appInfo.marsResult.leakDetail, appInfo.marsResult.privacyDetail);
                }

                // 报告使用统计
                boolean malware = !TextUtils.isEmpty(appInfo.virusName);
                // Malware is judged by virus name and privacy by risk 3 or more, the same
                // thresholds that choose the red branch.
                boolean privacy = appInfo.marsResult.privacyRiskLevel >= 3;
                UsageRepositoryFactory.getScanRepository(context).recordUsage(System.currentTimeMillis(), 1, malware ? 1: 0, privacy ? 1 : 0, 0, "PREINSTALLSCAN");

                Logger.info("PreInstall:pkgName:" + appInfo.pkgName + " appName:" + packageName + " filePath:" + appInfo.filePath + " isExternal:" + appInfo.isExternal + " appName:" + appInfo.appName + " virusName:" + appInfo.virusName + " marsLeakBitmap:" + appInfo.marsResult.leakBitmap + " marsPrivacyRiskLevel:" + appInfo.marsResult.privacyRiskLevel);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        scanningBodyView.startAnimation(shade);
    }

    /**
     * 动态展示popup对话框
     */
    public static void showPopupWindow(final Context context, final String packageName, final String sha1) {
        //防止不必要的重复窗口show和hide
        if (popupShowing) {
            Logger.debug(TAG, "return cause already shown");
            // The earlier popup is removed and building continues, so the new view replaces it
            // instead of stacking on top.
            hidePopupWindow();
        }
        popupShowing = true;
        Logger.debug(TAG, "showPopupWindow");
        // Kept for the animation loaders and the window manager lookup; the application context
        // outlives the caller.
        appContext = context.getApplicationContext();
        windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        // Inflated with no parent because the window manager supplies the layout parameters
        // through addView.
        final View popupView = LayoutInflater.from(context).inflate(R.layout.googleplay_popupwindow, null);
        final WindowManager.LayoutParams params = createPopupLayoutParams();
        // A null result starts the spinner; the static field is set before addView so the spinner
        // callback's identity check matches this view.
        WindowUtils.popupView = setUpView(context, null, packageName, sha1, popupView, params);
        windowManager.addView(WindowUtils.popupView, params);
        // Read by the green verdict's delayed auto-dismiss in showScanResult.
        lastPackageName = packageName;
        Logger.debug(TAG, "add view");
    }

    /**
     * Re-runs setUpView with a result on the already attached view and then reapplies its layout;
     * an IllegalArgumentException means the view was removed in the meantime, for example by the
     * dismiss receiver, and is only logged.
     */
    public static void updatePopupWindow(Context context, ScanResult2 appInfo, String packageName, String sha1, WindowManager.LayoutParams params, View popupView) {
        WindowUtils.popupView = setUpView(context, appInfo, packageName, sha1, popupView, params);
        try {
            windowManager.updateViewLayout(WindowUtils.popupView, params);
        } catch (IllegalArgumentException e) {
            Logger.debug(TAG, "View not attached to window manager");
            e.printStackTrace();
        }
    }

    /**
     * Shows the scanning panel and spins the icon; the result is queried only when the spinner
     * animation ends, so that animation's length is the least time the spinner stays visible.
     */
    public static void startSpinnerAnimation(final Context context, final String packageName, final String sha1, final View popupView, final WindowManager.LayoutParams params) {

        scanningBodyView.setVisibility(View.VISIBLE);

        Animation spinner = AnimationUtils.loadAnimation(appContext, R.anim.scan_blocker_spinner);
        spinner.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                Logger.info(TAG, "onAnimationStart!");
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Logger.info(TAG, "onAnimationEnd!");
                // A callback from a popup that a newer showPopupWindow call has replaced stops
                // here, so it cannot query or overwrite the new popup.
                if (popupView != WindowUtils.popupView) {
                    return;
                }
                // No result for this package and hash closes the popup; a result is recorded as a
                // pre-install scan and drawn into the same view.
                ScanResult2 appInfo = MarsScanHelper.queryMarsApp(packageName, sha1);
                if (appInfo != null) {
                    com.pelsavio.tmmssuite.consumer.scanner.ScanRecordManager.getInstance()
                            .record(com.pelsavio.tmmssuite.consumer.scanner.ScanRecordManager.TYPE_PRE_INSTALL, appInfo.pkgName);
                    updatePopupWindow(context, appInfo, packageName, sha1, params, popupView);
                    Logger.debug(TAG, "appInfo:" + appInfo.toString());
                }else{
                    hidePopupWindow();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                Logger.info(TAG, "onAnimationEnd!");
            }
        });
        scanningIconView.startAnimation(spinner);
    }

    //设置浮动对话框
    private static WindowManager.LayoutParams createPopupLayoutParams() {
        // Full-width, content-high translucent window at the bottom of the screen that never takes
        // focus and lets touches outside it reach the app beneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.format = PixelFormat.TRANSLUCENT;
        params.gravity = Gravity.BOTTOM;
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        params.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // From KitKat on, keep-screen-on is dropped and the window type depends on the release:
        // the application-overlay type when isAtLeastOreo is true, the phone type above Nougat
        // otherwise, else the toast type; earlier releases keep the system-alert type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;

            if (ViewUtil.isAtLeastOreo()) {
                //oreo
                params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                params.type = WindowManager.LayoutParams.TYPE_PHONE;
            } else {
                params.type = WindowManager.LayoutParams.TYPE_TOAST;
            }
        }
        return params;
    }

}
