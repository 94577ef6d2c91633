/*
 * Scans the visible text of messaging windows for URLs and passes each new URL to
 * BrowserHistoryChecker for checking. needToHandleEvent gates events on settings, a license
 * lookup, the event type, the target package and per-package enablement. Window changes are
 * scanned at once, while scrolls are counted per package and a pooled task scans only when no
 * later scroll for that package is still pending. A URL seen again in the same package within ten
 * minutes is not sent again. Only nodes whose package is in the static filter are scanned.
 */
package com.pelsavio.tmmssuite.wtp.browseroper;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.TargetApi;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.wtp.browseroper.kindle.BrowserHistoryChecker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImAccessibility extends BaseAccessibility implements AccessibilityEventHandler {
    /**
     * Runs DelayedScrollCheck tasks on ten threads and is shut down in onDestroy.
     */
    private ExecutorService executor;
    private static int eventMask = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED | AccessibilityEvent.TYPE_VIEW_SCROLLED;

    /**
     * Debounces scrolls: three quick scrolls raise the count to 3, and the three tasks decrement
     * it to 2, 1 and 0, so only the last one scans. After a reset to 0, tasks still pending go
     * negative and also scan.
     */
    class DelayedScrollCheck implements Runnable {
        private String packageName;

        public DelayedScrollCheck(String pkg) {
            packageName = pkg;
        }

        public void run() {
            try {
                Thread.sleep(300);
                int eventCount = addScrollCount(packageName, -1);
                Logger.info("IMAccessibility", packageName + ", delayed ScrollEventCount: " + eventCount);
                if (eventCount <= 0) {
                    scanActiveWindow();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keys are the package name joined to the URL. Both maps are static and are guarded by locking
     * on the map itself.
     */
    private static Map<String, Long> lastSentTimes = new HashMap<String, Long>();
    private static Map<String, Integer> scrollCounts = new HashMap<String, Integer>();
    /**
     * While this is null, isInPackageFilter rejects every package and nothing is scanned.
     */
    private static String[] packageFilter;
    public static String whatsAppPackage = "com.whatsapp";
    public static String messengerPackage = "com.facebook.orca";
    // 监听事件配置
    private static String[] targetPackages = new String[] {
            whatsAppPackage
    };

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public ImAccessibility(AccessibilityService service, AccessibilityServiceInfo info) {
        super(service,Build.VERSION_CODES.JELLY_BEAN);
        configureService(info);
        executor = Executors.newFixedThreadPool(10);
    }

    /**
     * A read-modify-write under the map lock that treats a missing entry as 0 and returns the new
     * count.
     */
    private int addScrollCount(String packageName, int add) {
        synchronized (scrollCounts) {
            Integer count = scrollCounts.get(packageName);
            if (count == null) {
                count = 0;
            }
            scrollCounts.put(packageName, count + add);
            return count + add;
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void scanActiveWindow() {
        try {
            AccessibilityNodeInfo root = m_Service.getRootInActiveWindow();
            if (root != null ) {
                synchronized (lastSentTimes) {
                    initializeDepth();
                    scanNode(root);
                    finalizeDepth();
                }
                root.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void scanNode(final AccessibilityNodeInfo root) {
        Logger.debug("IMAccessibility", "Current SearchDepth: " + getCurrentDepth());
        if (root != null) {
            String packageName = root.getPackageName() + "";
            if (isInPackageFilter(packageName)) {
                if (root.getChildCount() == 0 || root.getClassName().toString().contains("TextView")) {
                    if (!TextUtils.isEmpty(root.getText()) && root.isVisibleToUser()) {
                        Rect rootBounds = new Rect();
                        root.getBoundsInScreen(rootBounds);
                        if (root.isVisibleToUser()) {
                            String pkgName = root.getPackageName().toString();

                            // Safe IM
                            List<String> urls = UrlExtractor.extractUrls(root.getText() + "");
                            for (String url : urls) {
                                Long lastSendTime = lastSentTimes.get(pkgName + url);
                                long currTime = System.currentTimeMillis();
                                // 600000 ms is ten minutes, so a URL last sent 5 minutes ago is
                                // skipped.
                                if (lastSendTime != null && currTime - lastSendTime < 600000L) {
                                    Logger.verbose("IMAccessibility", url + ", elapse " + (currTime - lastSendTime));
                                } else {
                                    // The time is recorded before sending, so a failed send still
                                    // blocks resends for ten minutes.
                                    lastSentTimes.put(pkgName + url, currTime);
                                    Logger.verbose("IMAccessibility", "sendMsg2: " + url);
                                    // Safe IM 发送msg
                                    BrowserHistoryChecker.getInstance().sendUrlMessage(BrowserHistoryChecker.MessageType.MSG_CHECK_URL_1FOR1, url, root.getPackageName().toString());
                                }
                            }
                        }
                    }
                } else if (!reachMaxDepth()) {
                    for (int i = 0; i < root.getChildCount(); i++) {
                        AccessibilityNodeInfo nodeInfo = root.getChild(i);
                        if (nodeInfo != null) {
                            increaseDepth();
                            scanNode(nodeInfo);
                            nodeInfo.recycle();
                            decreaseDepth();
                        }
                    }
                }
            }
        }
    }

    public static void setPackageFilter(String[] pkgs) {
        packageFilter = pkgs;
    }

    public static boolean isInPackageFilter(String pkg) {
        if (!TextUtils.isEmpty(pkg) && packageFilter != null) {
            for (String fixedPkg : packageFilter) {
                if (pkg.equals(fixedPkg)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void resetScrollCount(String packageName) {
        synchronized (scrollCounts) {
            scrollCounts.put(packageName, 0);
        }
    }

    /**
     * configureService runs in the constructor, so a later change affects only the isMyPkg check
     * in needToHandleEvent.
     */
    public static void setTargetPackages(String[] packages) {
        targetPackages = packages;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void configureService(AccessibilityServiceInfo serviceInfo){
        // The settings are ORed in, so existing settings on the info object are kept.
        serviceInfo.eventTypes |= eventMask;
        // 通用属性配置
        serviceInfo.feedbackType |= AccessibilityServiceInfo.FEEDBACK_GENERIC;
        serviceInfo.flags |= AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
        preparePackage(targetPackages, A11Y_PKG_FOR_IM, serviceInfo);
    }

    @Override
    public boolean needToHandleEvent(AccessibilityEvent event) {
        if (!super.needToHandleEvent(event)) {
            return false;
        }

        // The cheaper settings and license checks come before the event type and package checks.
        if (!m_WtpSettings.isWrsStatus()) {
            return false;
        }

        if (!BrowserHistoryChecker.getInstance().isBlockedUrl("LicenseCheck4Im")) {
            return false;
        }

        int eventType = event.getEventType();
        String packageName = event.getPackageName() + "";

        if ((eventType & eventMask) == 0) {
            return false;
        }

        if (!isMyPkg(packageName, targetPackages)) {
            return false;
        }

        if (!m_WtpSettings.isEnabled(packageName)) {
            Logger.info("IMAccessibility", "SafeIm " + packageName + " is turned off");
            return false;
        }

        tryShowToast(packageName);
        return true;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onAccessibilityEvent(AccessibilityEvent event) {
        int eventType = event.getEventType();
        String eventTypeName = AccessibilityEvent.eventTypeToString(eventType) + "";
        String packageName = event.getPackageName() + "";
        Logger.debug("IMAccessibility", "Received: " + packageName + ", " + eventTypeName);

        // Scrolls are deferred to the executor, while any other accepted event resets the
        // package's count and scans on this thread.
        if (eventType == AccessibilityEvent.TYPE_VIEW_SCROLLED) {
            addScrollCount(packageName, 1);

            executor.execute(new DelayedScrollCheck(packageName));
        } else {
            resetScrollCount(packageName);
            scanActiveWindow();
        }
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts sleeping tasks; their catch prints the exception and they skip
        // the scan.
        Logger.info("IMAccessibility", "onDestroy");
        super.onDestroy();
        if (executor != null) {
            try {
                executor.shutdownNow();
            } catch (Exception e) {
                e.printStackTrace();
            }
            executor = null;
        }
    }
}
