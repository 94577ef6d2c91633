package com.pelsavio.tmmssuite.wtp.browseroper;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.core.util.PackageUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ForceStopAccessibility extends BaseAccessibility implements AccessibilityEventHandler {
    private static final Object lock = new Object();
    public static String[] targetPackages = new String[]{"com.android.settings", "com.miui.securitycenter"};
    private static int windowEventMask = ForceStopAccessibility.TYPE_WINDOW_STATE_CHANGED;
    private static boolean forceStopActive = false;
    private static int clickCount = 0;
    private static boolean forceStopSucceeded = true;
    private static boolean eventReceived = false;
    private static long startTime = 0;
    private static int closeButtonMaxBottom = 450;
    private static int clickedFlags = 0;
    private String currentLocale = null;

    /** Android resources in settings.apk */
    private static Resources resources = null;

    /** Localized string in settings.apk */
    private static Set<String> forceStopTexts = null;
    private static Set<String> confirmTexts = null;
    private static Set<String> backTexts = null;

    /** Id string in settings.apk */
    private static Set<String> forceStopIds = null;
    private static Set<String> confirmIds = null;

    private static String targetPackage;

    private static final int CLICK_TAG_FORCE_STOP = 1;
    /**
     * The two tags are separate bits, so both can be set in clickedFlags together.
     */
    private static final int CLICK_TAG_CONFIRM = 1 << 4;
    private static final int MAX_CLICK_COUNT = 5;

    public ForceStopAccessibility(AccessibilityService service, AccessibilityServiceInfo info) {
        super(service, Build.VERSION_CODES.JELLY_BEAN);
        configureServiceInfo(info);

        closeButtonMaxBottom = dp2px(150.0F);
        currentLocale = m_Service.getResources().getConfiguration().locale.toString();

        initTexts();
        initIds();
    }

    /**
     * This resets only the timer and the event flag. The click state is reset by setTargetPackage.
     */
    public static void startWatching() {
        forceStopActive = true;
        eventReceived = false;
        startTime = System.currentTimeMillis();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void traverseNode(AccessibilityNodeInfo root, AccessibilityNodeInfo info) {
        Logger.debug("SettingsAccessibility", "Current SearchDepth: " + getCurrentDepth());

        if (info == null)
            return;

        // The whole active window is searched by text at every visited node until the force stop
        // click succeeds. Returning after the click stops the rest of the walk for this event.
        if (forceStopActive) {
            if ((clickedFlags & CLICK_TAG_FORCE_STOP) == 0) {
                AccessibilityNodeInfo forceStopButton = findForceStopButton(root);
                if (forceStopButton != null) {
                    if (forceStopButton.isClickable()
                            && forceStopButton.isEnabled()) {
                        clickCount++;
                        if (performClick(forceStopButton, 3)) {
                            clickedFlags |= CLICK_TAG_FORCE_STOP;
                            Logger.info("SettingsAccessibility", "Succeeded to click ForceStop: "
                                            + forceStopButton.getText() + ", for "
                                            + targetPackage);
                            forceStopButton.recycle();
                            return;
                        } else {
                            Logger.error("SettingsAccessibility", "Failed to click ForceStop: "
                                    + forceStopButton.getText() + ", for "
                                    + targetPackage);
                        }
                    } else {
                        Logger.info("SettingsAccessibility", "Already force stopped: "
                                + targetPackage);
                        // A found button that is not clickable or enabled is taken to mean the app
                        // is already stopped, and 1000 is the sentinel that isForceStopFinished
                        // reads as done.
                        clickCount = 1000;
                    }
                    forceStopButton.recycle();
                }
            }
        }

        // Only leaf nodes are compared by label. Inner nodes are only descended into, up to the
        // base class depth limit.
        if (info.getChildCount() == 0) {
            if (!TextUtils.isEmpty(info.getText())
                    && info.getClassName().toString().contains("Button")) {
                Rect rect = new Rect();
                info.getBoundsInScreen(rect);
                String text = info.getText() + "";
                text = text.toUpperCase(m_Service.getResources().getConfiguration().locale);
                if (forceStopActive) {
                    if ((clickedFlags & CLICK_TAG_FORCE_STOP) == 0
                            && isForceStopButton(info)) {
                        clickCount++;
                        if (info.isClickable() && info.isEnabled()) {
                            if (performClick(info, 3)) {
                                clickedFlags |= CLICK_TAG_FORCE_STOP;
                                Logger.info("SettingsAccessibility", "Succeeded to click: "
                                                + info.getText() + ", for "
                                                + targetPackage);
                                return;
                            } else {
                                Logger.error("SettingsAccessibility", "Failed to click: "
                                        + info.getText() + ", for " + targetPackage);
                            }
                        } else {
                            Logger.info("SettingsAccessibility", "Already force stopped: "
                                    + targetPackage);
                            clickCount = 1000;
                        }
                    } else if ((clickedFlags & CLICK_TAG_CONFIRM) == 0 && isConfirmButton(info)) {
                        clickCount++;
                        if (info.isClickable() && info.isEnabled()) {
                            if (performClick(info, 3)) {
                                clickedFlags |= CLICK_TAG_CONFIRM;
                                // A confirmed click marks the whole force stop as finished: 1000
                                // is always at least 1000, and at most 5 never holds.
                                clickCount = 1000;
                                Logger.info("SettingsAccessibility", "Succeeded to click: "
                                                + info.getText() + ", for "
                                                + targetPackage);
                                return;
                            } else {
                                Logger.error("SettingsAccessibility", "Failed to click: "
                                        + info.getText() + ", for " + targetPackage);
                                // If the confirm click fails, the dialog is dismissed with BACK
                                // instead.
                                performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK, 2);
                            }
                        }
                    }

                    // setTargetPackage starts the count at 1, so this fires on the sixth counted
                    // attempt. The count grows even when a click fails, so repeated failures end
                    // here.
                    if (clickCount > MAX_CLICK_COUNT) {
                        // The check below 1000 keeps a finished run from being reported as a
                        // failure. Reaching this block with clickCount at 1000 or more still
                        // closes the screen and resets the count.
                        if (!TextUtils.isEmpty(targetPackage) && clickCount < 1000) {
                            forceStopSucceeded = false;
                            Logger.error("SettingsAccessibility", "Time out to force stop: "
                                    + targetPackage);
                        }
                        if (clickCloseButtons(root)) {
                            Logger.info("SettingsAccessibility", "Succeeded to click the close button: "
                                            + targetPackage);
                        } else {
                            Logger.error("SettingsAccessibility", "Failed to click the close button: "
                                    + targetPackage);
                            if (!performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK, 5)) {
                                Logger.error("SettingsAccessibility", "Failed to perform GLOBAL_ACTION_BACK: " + targetPackage);
                            } else {
                                Logger.info("SettingsAccessibility", "Succeeded to perform GLOBAL_ACTION_BACK: "
                                        + targetPackage);
                            }
                        }
                        clickCount = 0;
                    }
                }
            }
        } else if (!reachMaxDepth()) {
            for (int i = 0; i < info.getChildCount(); i++) {
                AccessibilityNodeInfo child = info.getChild(i);
                if (child != null) {
                    increaseDepth();
                    traverseNode(root, child);
                    decreaseDepth();
                    child.recycle();
                }
            }
        }
    }

    /**
     * Sets the package to force stop and resets the click state.
     *
     * @param pkgName The target package name
     */
    public static void setTargetPackage(String pkgName) {
        targetPackage = pkgName;

        // Counting starts at 1, not 0, and the flags are cleared so both the force stop click and
        // the confirm click can happen again for the new package.
        clickCount = 1;
        forceStopSucceeded = true;
        clickedFlags = 0;
    }

    private void addLocalizedText(Set<String> textSet, String key) {
        // Labels are read from the first target package's resources and stored in upper case.
        // Lookups also upper-case with the current locale, so both sides must use the same case.
        String text = PackageUtils.getResourceString(targetPackages[0], resources, key);
        if (!TextUtils.isEmpty(text)) {
            text = text.toUpperCase(m_Service.getResources().getConfiguration().locale);
            if (!textSet.contains(text)) {
                textSet.add(text);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private boolean clickCloseButton(AccessibilityNodeInfo root, boolean checkText) {
        boolean result;

        if (root == null) {
            Logger.warn("SettingsAccessibility", "clickCloseButton null");
            return false;
        }

        // A clickable node that fails the text or position test does not stop the search. Its
        // children are still checked.
        if (root.isClickable()) {
            if (checkText) {
                String text = root.getText() + "";
                text = text.toUpperCase(m_Service.getResources().getConfiguration().locale);
                result = backTexts.contains(text);
            } else {
                Rect rect = new Rect();
                root.getBoundsInScreen(rect);
                // This position test picks clickable nodes near the top of the screen. The limit
                // is set from 150 dp in the constructor.
                result = rect.bottom < closeButtonMaxBottom;
            }

            if (result) {
                result = root.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                Logger.debug("SettingsAccessibility", "click : " + root.getClassName() + ", "
                                + root.getText() + ", " + root.getContentDescription() + ", return: "
                                + result);
                return result;
            }
        }

        if (root.getChildCount() > 0) {
            for (int i = 0; i < root.getChildCount(); i++) {
                AccessibilityNodeInfo child = root.getChild(i);
                if (child != null) {
                    Boolean ret = clickCloseButton(child, checkText);
                    child.recycle();

                    if (ret) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public static void stopWatching() {
        forceStopActive = false;
        startTime = 0;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private boolean clickCloseButtons(AccessibilityNodeInfo root) {
        // both searches always run: by text first, then by position
        boolean byText = clickCloseButton(root, true);
        boolean byPosition = clickCloseButton(root, false);

        return byText || byPosition;
    }

    public static boolean isTimeoutReached() {
        // after 5 seconds of watching, reports whether any event has arrived
        if (forceStopActive && (System.currentTimeMillis() - startTime) > 5000) {
            return eventReceived;
        }
        return true;
    }

    private boolean isForceStopButton(AccessibilityNodeInfo button) {
        boolean result = false;

        if (button == null)
            return result;

        String text = button.getText() + "";
        text = text.toUpperCase(m_Service.getResources().getConfiguration().locale);
        if (forceStopTexts.contains(text)) {
            return true;
        }

        // getViewIdResourceName exists only from API 18, so on older devices only the text is
        // compared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            result = forceStopIds.contains(button.getViewIdResourceName());
        }

        return result;
    }

    public static boolean isForceStopActive() {
        return forceStopActive;
    }

    private boolean isConfirmButton(AccessibilityNodeInfo button) {
        boolean result = false;

        if (button == null)
            return result;

        String text = button.getText() + "";
        text = text.toUpperCase(m_Service.getResources().getConfiguration().locale);
        if (confirmTexts.contains(text)) {
            return true;
        }

        if (forceStopTexts.contains(text)) {
            return true;
        }

        // The id test needs FLAG_REPORT_VIEW_IDS, which configureServiceInfo sets on the same API
        // levels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            result = confirmIds.contains(button.getViewIdResourceName());
        }

        return result;
    }

    /**
     * getClickCount
     *
     * @return The count of the buttons clicked for the target package
     */
    public static int getClickCount() {
        return clickCount;
    }

    public static boolean isForceStopFinished() {
        // 1000 is the finished sentinel. For example, a count of 6 after a timeout gives false,
        // while 1000 after a confirm click gives true.
        return clickCount >= 1000 ? true : false;
    }

    public static boolean isForceStopSucceeded() {
        return forceStopSucceeded;
    }

    private void initTexts() {
        if (forceStopTexts == null) {
            forceStopTexts = new HashSet<>();
        }

        if (confirmTexts == null) {
            confirmTexts = new HashSet<>();
        }

        if (backTexts == null) {
            backTexts = new HashSet<>();
        }

        forceStopTexts.add("FORCE STOP");
        forceStopTexts.add("强制停止");
        forceStopTexts.add("强行停止");
        forceStopTexts.add("強制停止");
        forceStopTexts.add("強制終了");

        confirmTexts.add("OK");
        confirmTexts.add("YES");
        confirmTexts.add("确定");
        confirmTexts.add("確定");
        confirmTexts.add("是");

        backTexts.add("返回");
        backTexts.add("BACK");
        backTexts.add("戻る");

        // The settings package resources load off the calling thread. Until loading ends, only the
        // fixed labels above can match.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (ForceStopAccessibility.resources == null) {
                    ForceStopAccessibility.resources = PackageUtils.getResources(targetPackages[0]);
                }

                loadLocalizedTexts();
            }
        }).start();
    }

    private synchronized void initIds() {
        if (forceStopIds == null) {
            forceStopIds = new HashSet();
        }

        if (confirmIds == null) {
            confirmIds = new HashSet();
        }

        // This is the framework id of a dialog's positive button, so confirmation can match
        // without a localized label.
        confirmIds.add("android:id/button1");
    }

    private void loadLocalizedTexts() {
        //初始化force_stop、common_force_stop、dlg_ok和back四种，setting对应的语言词汇
        addLocalizedText(forceStopTexts, "force_stop");
        addLocalizedText(forceStopTexts, "common_force_stop");
        addLocalizedText(confirmTexts, "dlg_ok");
        addLocalizedText(backTexts, "back");
    }

    /**
     * The platform text search can return non-button nodes, so only the first node whose class
     * name contains Button is kept. Every other node is recycled here, and the caller must recycle
     * the returned one.
     */
    AccessibilityNodeInfo findForceStopButton(AccessibilityNodeInfo root) {
        AccessibilityNodeInfo button = null;
        for (String text : forceStopTexts) {
            List<AccessibilityNodeInfo> nodes = root.findAccessibilityNodeInfosByText(text);
            if (nodes == null || nodes.size() <= 0)
                continue;
            for (AccessibilityNodeInfo node : nodes) {
                Logger.debug("SettingsAccessibility", "Find force stop node: " + node.toString());
                if (node.getClassName() != null
                        && node.getClassName().toString().contains("Button")
                        && button == null) {
                    button = node;
                } else {
                    node.recycle();
                }
            }
        }
        return button;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void configureServiceInfo(AccessibilityServiceInfo info) {
        // Flags are added with OR, so settings made by other handlers for the same service are
        // kept.
        info.eventTypes |= windowEventMask;
        info.feedbackType |= AccessibilityServiceInfo.FEEDBACK_GENERIC;
        info.flags |= AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            info.flags |= AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            info.flags |= AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;
        }

        preparePackage(targetPackages, A11Y_PKG_FOR_FORCESTOP, info);
    }

    @Override
    public boolean needToHandleEvent(AccessibilityEvent event) {
        // Events are ignored while inactive, before the base filter, event type and package
        // checks.
        if (!forceStopActive) {
            return false;
        }

        if (!super.needToHandleEvent(event)) {
            return false;
        }

        int eventType = event.getEventType();
        String packageName = event.getPackageName() + "";

        if ((eventType & windowEventMask) == 0) {
            return false;
        }

        if (!isMyPkg(packageName, targetPackages)) {
            return false;
        }

        return true;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onAccessibilityEvent(AccessibilityEvent event) {
        String eventType = AccessibilityEvent.eventTypeToString(event.getEventType()) + "";
        String packageName = event.getPackageName() + "";
        Logger.info("SettingsAccessibility", "Received: " + packageName + ", "
                + eventType + ", top: " + event.getClassName() + "");

        // This is set before the active check, so any event that gets here counts for
        // isTimeoutReached.
        eventReceived = true;
        if (!forceStopActive) {
            return;
        }

        // A locale change adds the new labels to the static sets but never removes old ones. The
        // sets collect labels from every locale seen.
        String locale = m_Service.getResources().getConfiguration().locale.toString();
        if (!locale.equals(currentLocale)) {
            loadLocalizedTexts();
            currentLocale = locale;
        }

        // The static lock keeps depth tracking and click state consistent when more than one
        // instance walks a tree at once. The root is recycled after the walk.
        AccessibilityNodeInfo rootInfo = m_Service.getRootInActiveWindow();
        if (rootInfo != null) {
            synchronized (lock) {
                initializeDepth();
                traverseNode(rootInfo, rootInfo);
                finalizeDepth();
            }
            rootInfo.recycle();
        }
    }
}
