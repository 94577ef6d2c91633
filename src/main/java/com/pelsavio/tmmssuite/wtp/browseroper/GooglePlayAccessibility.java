/*
 * Watches Google Play windows, works out which app title and developer an app page shows, and asks
 * showOrHidePopUpWindow to show a pop-up for that pair or hide it. needToHandleEvent filters
 * events by type and package, and drops scrolls that come too soon after an accepted event.
 * onAccessibilityEvent looks up the title, creator and subtitle nodes by view ID, walks the tree
 * with scanNodes, and then uses the isSamePage flag to choose between showing and dismissing.
 * scanNodes reports only through instance fields, so it must finish before that choice is made on
 * each event. The install keywords and the Play Store resources are static and shared by every
 * instance.
 */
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GooglePlayAccessibility extends BaseAccessibility implements AccessibilityEventHandler{
    /**
     * Index 0 is also the package whose resources supply the localized install and uninstall
     * words.
     */
    public static String[] targetPackages = new String[] { "com.android.vending" };
    // 监听事件配置
    private static int eventMask = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED |
            AccessibilityEvent.TYPE_VIEW_SCROLLED |
            AccessibilityEvent.TYPE_VIEW_CLICKED;
    /**
     * These static sizes are rewritten by each constructor and bound the top-left region where a
     * leaf showing shownAppName counts as the page whose pop-up is up.
     */
    private static int marginPx = 0;
    private static int editBoxTopPx = 0;
    /**
     * Half the screen width, so on a 1080 px wide screen a matching leaf may start up to 540 px
     * right of the root's left edge.
     */
    private static int editBoxLeftPx = 0;
    /**
     * Install and uninstall labels used only on the pre-JELLY_BEAN_MR2 path; it is a synchronized
     * set because the background loader adds words while scans read it.
     */
    private static Set<String> installKeywords = null;
    /**
     * Loaded at most once, under the class lock, by the thread started in initKeywords.
     */
    private static Resources appResources = null;
    // same page detector
    private boolean isSamePage = false;
    // 当前系统语言
    private String locale = null;
    /**
     * The current and previous fields hold the last two text leaves seen on the older-SDK path,
     * with their screen left and right edges, and they carry over between events.
     */
    private String currentText;
    private int currentLeft;
    private int currentRight;
    private String previousText;
    private int previousLeft;
    private int previousRight;
    private String appName;
    private String appDeveloper;
    private String appNewDeveloper;
    /**
     * The pair last passed to the pop-up; it is reset to empty on every dismiss so the same pair
     * can be shown again.
     */
    private String shownAppName;
    private String shownDeveloper;
    /**
     * Only ever set to true here, so only the first event where exactly one of appName and
     * appDeveloper is empty passes true for reallyDismiss.
     */
    private boolean dismissPending = false;
    /**
     * Reset to true before each scan and cleared when title_creator supplies the developer, which
     * decides whether subtitle_text text replaces it afterwards.
     */
    private boolean needsNewDeveloper  = true;
    /**
     * Static, so the 300 ms scroll throttle is shared by all instances.
     */
    private static long lastEventTime = 0;


    /**
     * The pixel sizes must be set before any scan uses them, and the locale is recorded so that
     * onAccessibilityEvent can detect a language change.
     */
    public GooglePlayAccessibility(AccessibilityService service, AccessibilityServiceInfo info) {
        super(service,Build.VERSION_CODES.JELLY_BEAN);
        marginPx = dp2px(10f);
        editBoxTopPx = dp2px(70f);
        editBoxLeftPx = m_Service.getResources().getDisplayMetrics().widthPixels / 2;
        Logger.debug("GooglePlayAccessibility", "URL_EDIT_BOX_TOP_IN_PX: " + editBoxTopPx);
        Logger.debug("GooglePlayAccessibility", "URL_EDIT_BOX_LEFT_IN_PX: " + editBoxLeftPx);
        configureService(info);

        locale = m_Service.getResources().getConfiguration().locale.toString();
        initKeywords();
    }

    /**
     * 按ID查找节点
     */
    private List<AccessibilityNodeInfo> findNodesById(AccessibilityNodeInfo source, String id) {
        // View-ID lookup needs API 18; below that an empty list makes the ID loops in scanNodes do
        // nothing.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
            return source.findAccessibilityNodeInfosByViewId(id);
        }else{
            return new ArrayList<>();
        }
    }

    /**
     * 递归扫描节点
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void scanNodes(final AccessibilityNodeInfo root, Rect rootBounds, final float windowScale, List<AccessibilityNodeInfo> appNameNodes, List<AccessibilityNodeInfo> appDevNodes, List<AccessibilityNodeInfo> appNewDevNodes) {
        // Walks the tree depth-first and acts only on leaves with text, recursing through inner
        // nodes until reachMaxDepth. At JELLY_BEAN_MR2 and above, each text leaf re-reads the ID
        // lookup lists, so the last TextView in each list wins. Below that level, name and
        // developer are inferred from the leaves' positions.
        if (root == null){
            return;
        }
        if (root.getChildCount() == 0) {
            if (TextUtils.isEmpty(root.getText())) {
                return;
            }
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
                for (AccessibilityNodeInfo node : appNameNodes) {
                    if (node.getClassName().equals("android.widget.TextView")) {
                        appName = node.getText().toString();
                        Logger.debug("GooglePlayAccessibility", "appName info:" + appName);
                    }
                }
                for (AccessibilityNodeInfo node : appDevNodes) {
                    if (node.getClassName().equals("android.widget.TextView")) {
                        appDeveloper = node.getText().toString();
                        isSamePage = true;
                        // A title_creator match means subtitle_text is not used as the developer
                        // for this event.
                        needsNewDeveloper = false;
                        Logger.debug("GooglePlayAccessibility", "appDev info:" + appDeveloper + ";is same page:" + isSamePage);
                    }
                }
                // Returning after a subtitle match skips the shown-name position check for this
                // leaf.
                for (AccessibilityNodeInfo node : appNewDevNodes) {
                    if (node.getClassName().equals("android.widget.TextView")) {
                        appNewDeveloper= node.getText().toString();
                        isSamePage = true;
                        Logger.debug("GooglePlayAccessibility", "appNewDev info:" + appNewDeveloper + ";is same page:" + isSamePage);
                        return;
                    }
                }
                Rect boundsInScreen = new Rect();
                root.getBoundsInScreen(boundsInScreen);
                // A leaf equal to the shown name, near the window's top-left as measured from the
                // root bounds and scaled by windowScale, keeps the page marked as the same one.
                // For example, with marginPx 30, editBoxTopPx 210 and a scale of 1, its top may be
                // up to 240 px below the root's top.
                if (root.getText().toString().equals(shownAppName)
                        && (boundsInScreen.top - rootBounds.top) <= (marginPx + editBoxTopPx * windowScale)
                        && (boundsInScreen.left - rootBounds.left) <= editBoxLeftPx * windowScale) {
                    this.isSamePage = true;
                }
            }else{
                // Appending "" turns a null class name into "null" rather than throwing.
                String className = root.getClassName() + "";
                // The label is matched exactly, so a localized word matches only in the upper case
                // it was stored in. A price such as "US$4.99" also qualifies, and then the two
                // previous leaves are taken as name and developer if they start at the same
                // nonzero left edge.
                if(root.isClickable()&&className.contains("Button")){
                    if(installKeywords.contains(root.getText().toString())||isPriceString(root.getText().toString())){
                        if(currentLeft == previousLeft && currentLeft != 0
                                && (!previousText.equals(currentText) || currentRight != previousRight)){
                            appName = previousText;
                            appDeveloper = currentText;
                            isSamePage = true;
                        }
                    }
                }
                Rect boundsInScreen = new Rect();
                root.getBoundsInScreen(boundsInScreen);
                if (root.getText().toString().equals(shownAppName)
                        && (boundsInScreen.top - rootBounds.top) <= (marginPx + editBoxTopPx * windowScale)
                        && (boundsInScreen.left - rootBounds.left) <= editBoxLeftPx * windowScale) {
                    this.isSamePage = true;
                }
                //判断上一个text是否已保存,如果是则将current赋值给previous,否则将当前text赋值给previous
                if(!TextUtils.isEmpty(previousText) && !TextUtils.isEmpty(currentText)){
                    previousText = currentText;
                    previousLeft = currentLeft;
                    previousRight = currentRight;
                }else if(TextUtils.isEmpty(previousText)){
                    previousText = root.getText().toString();
                    previousLeft = boundsInScreen.left;
                    previousRight = boundsInScreen.right;
                    return;
                }
                currentText = root.getText().toString();
                currentLeft = boundsInScreen.left;
                currentRight = boundsInScreen.right;
            }
        } else if (!reachMaxDepth()) {
            final Rect boundsInScreen = new Rect();

            if (!TextUtils.isEmpty(root.getText())) {
                root.getBoundsInScreen(boundsInScreen);
            }

            for (int i = 0; i < root.getChildCount(); i++) {
                // Each child is recycled after its subtree is scanned, and the depth counter
                // brackets the recursion so that reachMaxDepth can bound it.
                AccessibilityNodeInfo nodeInfo = root.getChild(i);
                if (nodeInfo != null) {
                    increaseDepth();
                    scanNodes(nodeInfo, rootBounds, windowScale, appNameNodes, appDevNodes, appNewDevNodes);
                    decreaseDepth();
                    nodeInfo.recycle();
                }
            }
        }
    }


    private void addLocalizedKeyword(Set<String> keywords, String key) {
        // A missing or empty resource string adds nothing; found words are upper-cased in the
        // service's current locale before they are stored.
        String word = PackageUtils.getPackageString(targetPackages[0], appResources, key);
        Logger.debug("GooglePlayAccessibility", "Current local:" + word);
        if (!TextUtils.isEmpty(word)) {
            word = word.toUpperCase(m_Service.getResources().getConfiguration().locale);
            if (!keywords.contains(word)) {
                keywords.add(word);
            }
        }
    }

    /**
     * The match is exact, and null or empty names return false.
     */
    public static boolean isTargetPackage(String pkg) {
        if (TextUtils.isEmpty(pkg)) {
            return false;
        }
        for (String targetPkg : targetPackages) {
            if (pkg.equals(targetPkg)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The fixed words are added at once so that matching works before the localized words arrive
     * from the background thread.
     */
    private void initKeywords() {
        if (installKeywords == null) {
            installKeywords = Collections.synchronizedSet(new HashSet<String>());
        }
        //各个语言的install和uninstall关键词
        installKeywords.add("INSTALL");
        installKeywords.add("安装");
        installKeywords.add("安裝");
        installKeywords.add("UNINSTALL");
        installKeywords.add("卸载");
        installKeywords.add("解除安裝");
        installKeywords.add("Installieren");
        installKeywords.add("Instalar");
        installKeywords.add("Installer");
        installKeywords.add("Pasang");
        installKeywords.add("Installa");
        installKeywords.add("インストール");
        installKeywords.add("설치");
        installKeywords.add("Installeren");
        installKeywords.add("Установить");
        installKeywords.add("ติดตั้ง");
        installKeywords.add("Yükle");
        installKeywords.add("Cài đặt");

        // Uses the same class lock as the locale reload in onAccessibilityEvent, so the two loads
        // never interleave.
        new Thread(new Runnable() {
            public void run() {
                synchronized (GooglePlayAccessibility.class) {
                    if (appResources == null) {
                        appResources = PackageUtils.getPackageResources(targetPackages[0]);
                    }
                    loadLocalizedKeywords();
                }
            }
        }).start();
    }

    /**
     * Matches optional capital letters, a dollar sign, digits, a dot and digits, spanning the
     * whole string: "$0.99" and "US$4.99" match, while "FREE" and "4,99 €" do not.
     */
    private boolean isPriceString(String s){
        Pattern pattern = Pattern.compile("(^[A-Z]*\\$[0-9]*\\.[0-9]*$)");
        Matcher matcher = pattern.matcher(s);
        return matcher.matches();
    }

    /**
     * Words from earlier locales stay in the set, because nothing here removes them.
     */
    private void loadLocalizedKeywords() {
        addLocalizedKeyword(installKeywords, "install");
        addLocalizedKeyword(installKeywords, "uninstall");
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void configureService(AccessibilityServiceInfo serviceInfo) {
        // The settings are ORed in so that other handlers' settings on the same info object are
        // kept.
        serviceInfo.eventTypes |= eventMask;
        // 通用属性配置
        serviceInfo.feedbackType |= AccessibilityServiceInfo.FEEDBACK_GENERIC;
        serviceInfo.flags |= AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            serviceInfo.flags |= AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;
        }
        preparePackage(targetPackages, A11Y_PKG_FOR_GOOGLEPLAY, serviceInfo);
    }

    @Override
    public boolean needToHandleEvent(AccessibilityEvent event) {
        if (!super.needToHandleEvent(event)) {
            return false;
        }

        int eventType = event.getEventType();
        String packageName = event.getPackageName() + "";

        // tryShowToast runs before the throttle, so throttled scrolls still reach it.
        if ((eventMask & eventType) == 0) {
            return false;
        }

        if (!isMyPkg(packageName, targetPackages)) {
            return false;
        }

        //delay timer
        tryShowToast(packageName);
        long currentTime = System.currentTimeMillis();
        // Dropped scrolls do not update lastEventTime: after an accept at 0 ms, a scroll at 200 ms
        // is dropped and one at 350 ms passes.
        if (currentTime - lastEventTime < 300 && eventType == TYPE_VIEW_SCROLLED) {
            return false;
        }
        lastEventTime = currentTime;

        return true;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onAccessibilityEvent(AccessibilityEvent event) {
        String eventTypeName = AccessibilityEvent.eventTypeToString(event.getEventType()) + "";
        String packageName = event.getPackageName() + "";
        Logger.debug("GooglePlayAccessibility", "Received: " + packageName + ", " + eventTypeName);

        String newLocal = m_Service.getResources().getConfiguration().locale.toString();
        // A language change reloads the localized words on the event thread, under the class lock.
        if (!newLocal.equals(locale)) {
            synchronized (GooglePlayAccessibility.class) {
                loadLocalizedKeywords();
            }
            locale = newLocal;
        }

        // With no active window the pop-up is hidden without a real dismiss.
        AccessibilityNodeInfo root = m_Service.getRootInActiveWindow();
        if (root != null ) {
            final Rect rootBounds = new Rect();
            root.getBoundsInScreen(rootBounds);

            final float windowScale = getWindowScale(root);

            List<AccessibilityNodeInfo> appNameInfo = findNodesById(root, "com.android.vending:id/title_title");
            List<AccessibilityNodeInfo> appDevInfo = findNodesById(root, "com.android.vending:id/title_creator");
            List<AccessibilityNodeInfo> appNewDevInfo = findNodesById(root, "com.android.vending:id/subtitle_text");
            // Reset before the scan; see scanNodes.
            needsNewDeveloper = true;
            // scan nodes
            initializeDepth();
            scanNodes(root, rootBounds, windowScale,appNameInfo,appDevInfo,appNewDevInfo);
            finalizeDepth();
            // The lists are recycled only after scanNodes has finished reading them.
            recycleNodes(appNameInfo);
            recycleNodes(appDevInfo);
            recycleNodes(appNewDevInfo);
            root.recycle();

            // The flag is consumed here. A pop-up is shown only when both values are non-empty and
            // each differs from the shown one, so going from ("A","Dev") to ("B","Dev") shows
            // nothing.
            if (isSamePage) {
                Logger.debug("GooglePlayAccessibility", "in the same page?" + isSamePage);
                isSamePage = false;
                // 未找到title_creator时使用subtitle_text作为开发者
                if(needsNewDeveloper){
                    appDeveloper = appNewDeveloper;
                }
                if (!TextUtils.isEmpty(appName) && !appName.equals(shownAppName) && !TextUtils.isEmpty(appDeveloper) && !appDeveloper.equals(shownDeveloper)) {
                    shownAppName = appName;
                    shownDeveloper = appDeveloper;
                    showOrHidePopUpWindow(shownAppName, shownDeveloper, true,false);
                    Logger.debug("GooglePlayAccessibility","show popUp:"+ appName +";"+appDeveloper);
                }
            } else {
                // reallyDismiss is true only on the first one-sided result, as described for
                // dismissPending.
                boolean reallyDismiss = true;
                if (!dismissPending && ((!TextUtils.isEmpty(appName) && TextUtils.isEmpty(appDeveloper))
                || (TextUtils.isEmpty(appName) && !TextUtils.isEmpty(appDeveloper)))) {
                    dismissPending = true;
                } else {
                    reallyDismiss = false;
                }
                showOrHidePopUpWindow(appName, appDeveloper, false,reallyDismiss);
                shownAppName = "";
                shownDeveloper = "";
                Logger.debug("GooglePlayAccessibility","dismiss popUp:"+ reallyDismiss);
            }
        } else {
            showOrHidePopUpWindow(appName,appDeveloper,false,false);
            shownAppName = "";
            shownDeveloper = "";
            Logger.debug("GooglePlayAccessibility","dismiss popUp.");
        }
    }
}
