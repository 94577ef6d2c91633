/*
 * Static helpers for a per-app VPN content filter. Lifecycle state (OFF, STARTING, ON, STOPPING)
 * lives in shared static fields, and setState broadcasts every transition; startVpn and stopVpn
 * drive VpnManager, and onActivityResult finishes a start after the user's consent using the app
 * list saved by startVpn. The list of apps that can be filtered is built from browsers, a fixed
 * recommended list, sharing-capable apps and category-supported apps, then filtered by category
 * codes held in CategoryCache. Other helpers build block pages and notifications for blocked URLs,
 * read a domain from a server certificate, detect whether any VPN is up, and let initAppCategory
 * refresh the category cache and switch off filtering for apps whose codes now match.
 */
package com.pelsavio.tmmssuite.consumer.vpn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseArray;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.antimalware.MarsScanHelper;
import com.pelsavio.tmmssuite.consumer.ProviderConfig;
import com.pelsavio.tmmssuite.consumer.util.ForegroundTracker;
import com.pelsavio.tmmssuite.consumer.wtp.common.WtpHistoryActivity;
import com.pelsavio.tmmssuite.consumer.wtp.contentshield.ContentShieldUtil;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.core.util.PackageUtils;
import com.pelsavio.tmmssuite.ext.wtp.AlertPackageRegistry;
import com.pelsavio.tmmssuite.ext.wtp.ids.ResourceIds;
import com.pelsavio.tmmssuite.feature.FeatureGate;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.tmmssuite.service.PreferenceHelper;
import com.pelsavio.tmmssuite.wtp.settings.WtpSettings;
import com.pelsavio.tmmssuite.wtp.urlcheck.UrlCheckResult;
import com.pelsavio.trendvpn.IBlockRecord;
import com.pelsavio.trendvpn.core.VpnManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class VpnUtil {
    private static final String TAG = "VpnUtil";

    /**
     * Passed to VpnManager.start and matched again in onActivityResult to recognise the consent
     * result, so both uses must keep the same value.
     */
    private static int REQUEST_CODE = 3102;

    /**
     * Package list of the most recent start: startVpn sets it, onActivityResult hands it to
     * VpnManager.onVpnDataCallback after consent, and stopVpn clears it to null.
     */
    private static ArrayList<String> vpnAppList;
    /**
     * Cache from uid to package name. getUidName fills it lazily and getSupportedApps fills it
     * eagerly, and nothing here ever evicts an entry.
     */
    private static SparseArray<String> uidNames = new SparseArray<>();

    /**
     * Mutable and read by other code. refreshServerAddress replaces it from a background thread,
     * so readers see this initial value until a resolve succeeds.
     */
    public static String serverAddress = "203.0.113.10";

    public static int defaultPort = 1000;
    /**
     * Page name handed to IBlockRecord; buildBlockRecord supplies the values for its
     * *_TO_BE_REPLACED keys.
     */
    private static String blockPageName = "WTPBlockPage.html";

    /**
     * Changed only in setState, where previousState takes the value that the new state replaces.
     */
    private static VpnState previousState = VpnState.OFF;
    private static VpnState state = VpnState.OFF;

    /**
     * Written by the watchConnection thread. It remembers whether the last VPN seen was this app's
     * (TM) or some other one (OTHER), so a later watch that finds no VPN can tell that another
     * service went away.
     */
    private static TmVpnConnection connectionType = TmVpnConnection.OFF;
    private static boolean tmVpnEnabled = false;

    /**
     * Null until isAllowedByBlackList first runs. After that it holds the loaded lines, or stays
     * empty if the asset could not be read, and it is never reloaded.
     */
    private static ArrayList<String> blackVpnList = null;

    /**
     * Added as RECOMMENDED by getSupportedApps, but only those that ViewUtil.isAppAvailable
     * reports, because addApps is called with its flag set to true.
     */
    private static final String[] recommendedApps = new String[] {
            //Skype
            "com.skype.raider", "com.skype.m2",
            //WeChat, QQ
            "com.tencent.mm", "com.tencent.tim", "com.tencent.mobileqq", "com.tencent.qqlite",
            "com.tencent.mobileqqi", "com.tencent.minihd.qq",
            //Weibo
            "com.sina.weibo", "com.weico.international",
            //Jike
            "com.ruguoapp.jike",
            //Whisper
            "sh.whisper",
            //Tumblr
            "com.tumblr",
            //News apps
            "com.tencent.news", "com.myzaker.ZAKER_Phone", "flipboard.app",
            //Gmail
            "com.google.android.gm.lite", "com.google.android.apps.inbox",
    };

    /**
     * Removed from the supported map after every source has been merged, so these packages drop
     * out even when they entered as browsers or sharing apps.
     */
    private static final String[] excludedBrowserApps = new String[] {
            "com.opera.mini.native", "com.opera.mini.native.beta",
            "com.uc.browser.en",
            "com.google.android.gm", //Gmail
            "jp.softbank.mb.plusmessage",
            "com.kddi.android.cmail",
            "com.nttdocomo.android.msg",
    };

    public enum AppCategory {
        NORMAL, BROWSER, RECOMMENDED, SHARE;
    }

    /**
     * Exact code strings compared with List.contains, by isCategoryAllowed for SHARE apps and by
     * the sharing loop in getSupportedApps.
     */
    private static final String[] shareCodes = new String[] {
            "11000", "11001", "11002", "11003", "11004", "11005",
            "11006", "11007", "11008",
            "12003",
            "12014", "12017", "12018",
            "12022",
            "12025",
    };
    private static final List<String> shareCodeList = Arrays.asList(shareCodes);

    /**
     * Supported packages whose code is empty or in this list are added as NORMAL, and
     * isCategoryAllowed rejects NORMAL apps whose code is in it.
     */
    private static final String[] normalCodes = new String[] {
            "12004",
            "12015",
            "12020",
    };
    private static final List<String> normalCodeList = Arrays.asList(normalCodes);

    private static final String[] mailApps = new String[] {
            "jp.co.yahoo.android.ymail", // Yahoo mail
            "jp.co.rakuten.android.mailer", // Rakuten mail
    };

    /**
     * getAndSet(true) in initAppCategory lets a single caller run its body while other callers
     * return early; the body sets it back to false at the end.
     */
    private static AtomicBoolean initializing = new AtomicBoolean(false);

    /**
     * Maps a package name to the category under which it was first added. The helpers treat a
     * missing key differently from a stored one.
     */
    public static class AppCategoryMap extends HashMap<String, AppCategory> {
        public AppCategory getCategory(String name) {
            return get(name);
        }

        /**
         * False for absent keys.
         */
        public boolean isShared(String name) {
            return containsKey(name) && get(name) == AppCategory.SHARE;
        }

        /**
         * True for absent keys, so initAppCategory also checks packages outside the map;
         * getCategory then returns null, and isCategoryAllowed returns false for null.
         */
        public boolean isNormalOrMissing(String name) {
            return !containsKey(name) || get(name) == AppCategory.NORMAL;
        }
    }

    public enum TmVpnConnection {
        OFF, TM, OTHER
    }

    public enum VpnState {
        OFF, STARTING, ON, STOPPING
    }

    public static synchronized VpnState getState() {
        return state;
    }

    /**
     * Builds the block page for a blocked URL by mapping each *_TO_BE_REPLACED placeholder to
     * localized text or to the value "none".
     */
    public static IBlockRecord buildBlockRecord(Context context, int id, String domain,
            UrlCheckResult result) {
        int risk = result.risk;
        // Out-of-range risk values fall back to 0, so a risk of -1 or one equal to the array
        // length uses extraStringIds[0] rather than indexing outside the array.
        if (risk < 0 || risk >= ResourceIds.extraStringIds.length) {
            risk = 0;
        }

        int claim = result.isPcBlocked() ? R.string.vpn_pc_claim : R.string.vpn_block_claim;
        // PC-blocked or blacklisted results get the limited text. Otherwise the two ProviderConfig
        // checks choose the claim text over the risk-level text. Example: risk 2 with no flags and
        // both provider checks false gives extraStringIds[2].
        int rating = result.isPcBlocked() || result.isBlacklisted() ?
                R.string.vpn_pc_limited :
                ProviderConfig.isFeatureEDisabled() || ProviderConfig.isEnabledAndCessp() ?
                        claim : ResourceIds.extraStringIds[risk];

        Map<String, String> tags = new HashMap<>();
        tags.put("TITLE_TO_BE_REPLACED", context.getString(R.string.vpn_block_title));
        tags.put("RATE_TO_BE_REPLACED", context.getString(rating));
        tags.put("KEY_ADDR_TO_BE_REPLACED", context.getString(R.string.vpn_block_address));
        tags.put("URL_TO_BE_REPLACED", domain);
        tags.put("CLAIM_TO_BE_REPLACED", context.getString(claim));
        tags.put("CLOSE_TO_BE_REPLACED", context.getString(R.string.vpn_block_close));
        tags.put("RECHECK_TO_BE_REPLACED", context.getString(R.string.vpn_block_recheck));
        // Exactly one of the two icon-status tags is set to "none": the warn tag when risk is 1,
        // the alert tag for every other risk.
        if (risk == 1) {
            tags.put("ICON_WARN_STATUS_TO_BE_REPLACED", "none");
        } else {
            tags.put("ICON_ALERT_STATUS_TO_BE_REPLACED", "none");
        }
        if (result.isPcBlocked() || result.isBlacklisted()) {
            tags.put("RECHECK_STATUS_TO_BE_REPLACED", "none");
        }
        // Blacklisted or WRS-blocked results set the category status to "none" and omit the
        // category label and name; all other results carry both.
        if (result.isBlacklisted() || result.isWrsBlocked()) {
            tags.put("CATEGORY_STATUS_TO_BE_REPLACED", "none");
        } else {
            tags.put("KEY_CATEGORY_TO_BE_REPLACED", context.getString(R.string.vpn_block_category));
            tags.put("MSG_CATEGORY_TO_BE_REPLACED",
                    ViewUtil.getCategoryName(result.category, context));
        }
        return new IBlockRecord(true, blockPageName, tags);
    }

    /**
     * Negative uids return null. A miss asks PackageUtils and stores the answer, and an empty name
     * becomes "uid-" plus the number without being cached (uid 10123 gives "uid-10123").
     */
    public static String getUidName(int uid) {
        if (uid < 0) {
            return null;
        }
        String name = uidNames.get(uid);
        if (name == null) {
            name = PackageUtils.getUidName(uid);
            uidNames.put(uid, name);
        }
        if (TextUtils.isEmpty(name)) {
            name = "uid-" + uid;
        }
        return name;
    }

    /**
     * Tries the cached category first. On a miss it asks MarsScanHelper using the package info
     * with signatures and caches only a non-empty answer. Any failure, such as a package that is
     * not installed, is printed, and the cached value (possibly null or empty) is returned.
     */
    public static String getAppCategory(Context context, String packageName) {
        CategoryCache.init(context);
        String category = CategoryCache.getCategory(packageName, false);
        if (TextUtils.isEmpty(category)) {
            PackageManager pm = PackageUtils.getPackageManager();
            try {
                PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                category = MarsScanHelper.getAppCategory(context, packageInfo);
                if (!TextUtils.isEmpty(category)) {
                    CategoryCache.putCategory(packageName, category);
                    Logger.debug(TAG, packageName + ", save cached category: " + category);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Logger.debug(TAG, packageName + ", category: " + category);
        return category;
    }

    /**
     * Connects over TLS only to let CertNameTrustManager record the server certificate's common
     * name during the handshake. Hostname checks are turned off so a connection made by IP is not
     * rejected for a name mismatch. Any failure, including the 5-second connect or read timeout,
     * yields null.
     */
    public static String fetchCertCommonName(String ip, int port) {
        String cn = null;
        HttpsURLConnection conn = null;
        try {
            CertNameTrustManager trustManager = new CertNameTrustManager();
            TrustManager[] trustAllCerts = new TrustManager[]{trustManager};

            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustAllCerts, new SecureRandom());

            // An IPv6 literal contains ':' and must be wrapped in brackets before the port can be
            // added in a URL.
            URL url = ip.contains(":") ?
                    new URL("https://[" + ip + "]:" + port) :
                    new URL("https://" + ip + ":" + port);
            conn = (HttpsURLConnection) url.openConnection();
            conn.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
            conn.setSSLSocketFactory(sc.getSocketFactory());
            conn.setRequestMethod("GET");
            conn.setReadTimeout(5000);
            conn.setConnectTimeout(5000);
            conn.setRequestProperty("Connection", "close");
            // The handshake happens inside connect, so the common name is available only after
            // this call returns.
            conn.connect();

            cn = trustManager.getCommonName();
            Logger.info(TAG, "ip: " + ip + ", CN: " + cn);
        } catch (Exception e) {
        } finally {
            if (conn != null) {
                try {
                    // getInputStream can throw when the connection failed, hence the inner catch;
                    // disconnect still runs afterwards.
                    ViewUtil.closeQuietly(conn.getInputStream());
                } catch (Exception e) {
                }
                conn.disconnect();
            }
        }
        return cn;
    }

    /**
     * Rebuilds the whole supported map on every call, including the blacklist check and all
     * package queries.
     */
    public static Collection<String> getSupportedAppNames(Context context) {
        return getSupportedApps(context).keySet();
    }

    /**
     * Starts the tunnel only from OFF with a non-empty list; any other call does nothing. The
     * state becomes STARTING before VpnManager.start, so isTransitioning is true while consent is
     * pending, and the list is saved for onActivityResult. refreshServerAddress returns at once
     * and does not wait for its lookup to finish.
     */
    public static void startVpn(final Activity activity, final ArrayList<String> appList) {
        try {
            refreshServerAddress();

            VpnState currState = state;
            if (currState == VpnState.OFF && appList != null && appList.size() > 0) {
                setState(activity, VpnState.STARTING);
                VpnUtil.vpnAppList = appList;
                VpnManager.start(activity, REQUEST_CODE, activity.getString(R.string.content_shield),
                        appList, null, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Polls on a new thread: each attempt sleeps delay and then checks for a VPN. With 3 attempts
     * and a 1000 ms delay it gives up after about three seconds. On finding a VPN it records TM or
     * OTHER and stops polling.
     */
    public static void watchConnection(final Context context, final int attempts, final int delay,
                                       final String action) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int count = 0;
                for (; count < attempts; count++) {
                    ViewUtil.sleep(delay);
                    if (isVpnConnected(context)) {
                        Logger.warn(TAG, action + ", the device has been connected to " +
                                (isVpnOn() ? "TmVpn" : "another vpn service"));
                        connectionType = isVpnOn() ? TmVpnConnection.TM : TmVpnConnection.OTHER;
                        break;
                    }
                }

                // count equals attempts only when the loop ran to the end without a break, meaning
                // no VPN was found.
                if (count >= attempts) {
                    if (connectionType == TmVpnConnection.OTHER) {
                        Logger.warn(TAG, action + ", the device is disconnected from another vpn service");
                        // After another VPN disappears, this app's VPN is restarted only if all of
                        // these hold: Android N or later, the content-shield feature, the VPN
                        // setting and ContentShieldUtil are enabled, the VPN is neither on nor
                        // changing state, some app has filtering on, and the network is ready.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                                FeatureGate.isEnabled(context, FeatureGate.FeatureType.CONTENT_SHIELD) &&
                                WtpSettings.getInstance().isVpnStatus() &&
                                !isVpnOn() &&
                                !isTransitioning() &&
                                getBlockedApps(context).size() > 0 &&
                                ContentShieldUtil.isEnabled() &&
                                ViewUtil.isNetworkReady(context)) {
                            Logger.verbose(action + ", restart vpn service ...");
                            VpnAgentActivity.start(context, true);
                        }
                    }
                    connectionType = TmVpnConnection.OFF;

                    Logger.debug(TAG, action + ", the device is not connected to a vpn service");
                }
            }
        }).start();
    }

    /**
     * The first category stored wins because existing keys are never overwritten. The order of
     * calls in getSupportedApps therefore sets priority: BROWSER, then RECOMMENDED, then SHARE,
     * then NORMAL. When the flag is true, packages that ViewUtil.isAppAvailable rejects are
     * skipped.
     */
    private static void addApps(Context context, AppCategoryMap map,
                                List<String> packages, AppCategory category,
                                boolean isLoadedFromCache) {

        if (packages == null || map == null) {
            return;
        }

        for (String packageName : packages) {
            if (isLoadedFromCache && !ViewUtil.isAppAvailable(packageName, context)) {
                continue;
            }
            if (!map.containsKey(packageName)) {
                Logger.debug(TAG, "add app: " + packageName);

                map.put(packageName, category);
            }
        }
    }

    /**
     * The broadcast carries enum ordinals (OFF 0, STARTING 1, ON 2, STOPPING 3), so reordering
     * VpnState changes what receivers read. The category is the package name, so a receiver's
     * intent filter has to include it.
     */
    public static void setState(Context context, VpnState currState) {
        previousState = state;
        state = currState;

        Intent intent = new Intent("ACTION_TMVPN_STATE_CHANGE");
        intent.addCategory(context.getPackageName());
        intent.putExtra("EXTRA_VPN_PREVIOUS_STATE", previousState.ordinal());
        intent.putExtra("EXTRA_VPN_STATE", currState.ordinal());
        context.sendBroadcast(intent);
    }

    /**
     * Uses the same risk clamp and label choice as buildBlockRecord. The message is either the
     * bare domain or "label: domain". Tapping it opens WtpHistoryActivity, with type 1 for
     * PC-blocked results and 0 for all others; the notification id 8195 is separate from the 8190
     * used by the other notifications here.
     */
    public static void showBlockedNotification(Context context, String domain,
            UrlCheckResult result) {
        int risk = result.risk;
        if (risk < 0 || risk >= ResourceIds.extraStringIds.length) {
            risk = 0;
        }
        String msg = ProviderConfig.isFeatureEDisabled() || ProviderConfig.isEnabledAndCessp() ?
                domain :
                context.getString(result.isPcBlocked() || result.isBlacklisted() ?
                        R.string.vpn_pc_limited : ResourceIds.extraStringIds[risk]) +
                        ": " + domain;
        Logger.warn(TAG, "setBlockedNotification: " + msg);
        Intent intent = new Intent(context.getApplicationContext(), WtpHistoryActivity.class);
        intent.putExtra("WtpHistoryType", result.isPcBlocked() ? 1 : 0);
        ContentShieldUtil.showNotification(
                context, 8195,
                context.getString(R.string.vpn_block_notification_title),
                msg,
                intent);
    }

    public static void setTmVpnEnabled(boolean enabled) {
        tmVpnEnabled = enabled;
    }

    /**
     * Returns true only for REQUEST_CODE with RESULT_OK, after passing the saved vpnAppList to
     * VpnManager. A refusal resets the state to OFF, which broadcasts, and returns false; other
     * request codes are ignored.
     */
    public static boolean onActivityResult(final Activity activity, int requestCode, int resultCode) {
        if (requestCode == REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                VpnManager.onVpnDataCallback(activity,
                        activity.getString(R.string.content_shield), vpnAppList, null, true, true);
                return true;
            } else {
                VpnUtil.setState(activity, VpnUtil.VpnState.OFF);
            }
        }
        return false;
    }

    public static boolean isMailApp(String packageName) {
        if (packageName == null || packageName.isEmpty()) {
            return false;
        }

        for (String app : mailApps) {
            if (app.equals(packageName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * NORMAL is allowed when the code is empty or outside normalCodes, and SHARE only when the
     * code is in shareCodes; every other type, including null, gives false. Example: ("12004",
     * NORMAL) gives false, ("11003", SHARE) gives true.
     */
    public static boolean isCategoryAllowed(String codeStr, AppCategory type) {
        if (type == AppCategory.NORMAL) {
            return TextUtils.isEmpty(codeStr) || !normalCodeList.contains(codeStr);
        } else if (type == AppCategory.SHARE) {
            return !TextUtils.isEmpty(codeStr) && shareCodeList.contains(codeStr);
        }
        return false;
    }

    public static AppCategoryMap getSupportedApps(Context context) {
        AppCategoryMap map = new AppCategoryMap();

        // A device matched by the blacklist gets an empty map, so nothing can be filtered there.
        if (!isAllowedByBlackList()) {
            return map;
        }

        long start = System.currentTimeMillis();

        CategoryCache.init(context);

        Logger.debug(TAG, "Add browsers ...");
        addApps(context, map, PackageUtils.getBrowserPackages(false), AppCategory.BROWSER, false);

        Logger.debug(TAG, "Add recommended apps ...");
        addApps(context, map, Arrays.asList(recommendedApps), AppCategory.RECOMMENDED, true);

        Logger.debug(TAG, "Add apps which support sharing ...");
        // Sharing packages are added as SHARE when their cached code is empty or outside
        // shareCodes. For example, code "12004" is added while "11003" is not.
        List<String> sharePackages = PackageUtils.getSharingPackages(false, true);
        for (String packageName : sharePackages) {
            String codeStr = CategoryCache.getCategory(packageName, true);
            if (TextUtils.isEmpty(codeStr) || !shareCodeList.contains(codeStr)) {
                if (!map.containsKey(packageName)) {
                    map.put(packageName, AppCategory.SHARE);
                }
            }
        }

        Logger.debug(TAG, "Add supported category apps, may be checked later ...");
        // Supported packages are added as NORMAL only when their cached code is empty or in
        // normalCodes. For example, "12015" is added while "11000" is not.
        List<String> supportedPackages = PackageUtils.getSupportedPackages(context, false);
        for (String packageName : supportedPackages) {
            String codeStr = CategoryCache.getCategory(packageName, true);
            if (TextUtils.isEmpty(codeStr) || normalCodeList.contains(codeStr)) {
                if (!map.containsKey(packageName)) {
                    map.put(packageName, AppCategory.NORMAL);
                }
            }
        }

        //Exclude packages that monitored by content alert
        for (String packageName : AlertPackageRegistry.getMonitoredPackages(context)) {
            // This removal runs after every addition, so monitored packages are excluded whatever
            // category they entered with.
            map.remove(packageName);
        }

        for (String packageName : excludedBrowserApps) {
            map.remove(packageName);
        }

        // Preloads the uid cache so getUidName can answer for these apps without asking
        // PackageManager; negative uids, which getUid may return, are skipped.
        for (String app : map.keySet()) {
            int uid = PackageUtils.getUid(app);
            if (uid >= 0) {
                uidNames.put(uid, app);
            }
        }

        Logger.debug(TAG, "getSupportedAppsMap, cost: " + (System.currentTimeMillis() - start));

        return map;
    }

    public static synchronized VpnState getPreviousState() {
        return previousState;
    }

    public static String getProtocolPrefix(int port) {
        if (port == 80 || port == 3128 || port == 8080 || port == 8081 || port == 8090) {
            return "http://";
        } else if (port == 443 || port == 8443) {
            return "https://";
        }
        return "http://";
    }

    /**
     * Returns the certificate common name with any wildcard prefix stripped, or null when no name
     * was read. Since indexOf is used, everything up to and including "*." is dropped:
     * "*.example.com" becomes "example.com".
     */
    public static String getDomainFromCert(String ip, int port) {
        String domain = fetchCertCommonName(ip, port);
        Logger.debug(TAG, ip + ", cert CN: " + domain);
        if (!TextUtils.isEmpty(domain)) {
            int index = domain.indexOf("*.");
            if (index >= 0) {
                domain = domain.substring(index + 2);
            }
            Logger.warn(TAG, ip + ", use cert CN as domain: " + domain);
        } else {
            domain = null;
        }
        return domain;
    }

    private static boolean hasLaunchActivity(Context context, String packageName) {
        List<ResolveInfo> infos = ViewUtil.queryIntentActivities(context, packageName);

        // True when at least one activity resolves for the package; a null or empty result counts
        // as none.
        return infos != null && infos.size() != 0;
    }

    /**
     * Supported apps whose filtering is switched on in WtpSettings. The result is empty when there
     * are no supported apps, which includes blacklisted devices.
     */
    public static ArrayList<String> getBlockedApps(Context context) {
        ArrayList<String> apps = new ArrayList<>();
        Collection<String> allApps = getSupportedAppNames(context);
        if (allApps == null || allApps.size() <= 0) {
            return apps;
        }
        for (String app : getSupportedAppNames(context)) {
            if (WtpSettings.getInstance().isVpnEnabled(app)) {
                apps.add(app);
            }
        }
        return apps;
    }

    public static boolean isVpnOn() {
        // Only ON counts, so a tunnel that is still STARTING reports false.
        return state == VpnState.ON;
    }

    /**
     * Membership test against a fixed set of port numbers; any other port returns false.
     */
    public static boolean isRiskyPort(int port) {
        return port == 21 || port == 22 || port == 137 || port == 138 || port == 139 ||
                port == 389 || port == 445 || port == 901 || port == 109 || port == 110 ||
                port == 995 || port == 143 || port == 993 || port == 25 || port == 465 ||
                port == 587 || port == 515 || port == 631 || port == 636 || port == 2049;
    }

    /**
     * Acts only when the state is ON. It moves to STOPPING before VpnManager.stop, then clears the
     * saved list and the UidRateLimiter cache. This method never sets OFF itself.
     */
    public static void stopVpn(Context context) {
        try {
            if (state == VpnUtil.VpnState.ON) {
                setState(context, VpnState.STOPPING);
                VpnManager.stop(context);
                VpnUtil.vpnAppList = null;
                UidRateLimiter.clearCache();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isTransitioning() {
        return state == VpnState.STARTING || state == VpnState.STOPPING;
    }

    public static void cancelNotification(Context context) {
        // Id 8190 is shared with the lost, reconnected and promote notifications, so this removes
        // whichever of them is showing, and each of them replaces the others.
        ContentShieldUtil.cancelNotification(context, 8190);
    }

    public static boolean isTmVpnEnabled() {
        return tmVpnEnabled;
    }

    public static void showLostNotification(Context context) {
        ContentShieldUtil.showRiskNotification(context,
                8190,
                R.string.vpn_lost_notification_title, R.string.vpn_lost_notification_desc);
    }

    /**
     * Loads the asset once under the class lock, trimming each line. Each non-empty line is split
     * on ',', and its first two fields go to ViewUtil.isBlackDevice; lines with fewer than two
     * fields are ignored. Any match returns false. If loading fails, the list stays empty, so the
     * device is allowed from then on.
     */
    public static synchronized boolean isAllowedByBlackList() {
        if (blackVpnList == null) {
            blackVpnList = new ArrayList<>();

            InputStream is = null;
            LineNumberReader br = null;
            try {
                is = AppContextProvider.getContext(AppContextHolder.context).getAssets().open("black_vpn.txt");
                br = new LineNumberReader(new InputStreamReader(is));
                String line = null;
                while((line=br.readLine()) != null) {
                    blackVpnList.add(line.trim());
                    Logger.verbose(TAG,line);
                }
            } catch(FileNotFoundException e) {
                e.printStackTrace();
            } catch(IOException e) {
                e.printStackTrace();
            } finally {
                try{
                    if(br != null)br.close();
                    if(is != null)is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        for(String d : blackVpnList) {
            if(!TextUtils.isEmpty(d)) {
                String[] device = d.split(",");
                if(device.length > 1 && ViewUtil.isBlackDevice(device[0], device[1])) {
                    return false;
                }
            }
        }

        Logger.verbose(TAG, "BlackGuidList : " + blackVpnList.toString());
        return true;
    }

    public static ArrayList<String> getVpnAppList() {
        // Null before any start and after stopVpn.
        return VpnUtil.vpnAppList;
    }

    public static void showReconnectedNotification(Context context) {
        ContentShieldUtil.showRiskNotification(context, 8190,
                R.string.vpn_reconnected_notification_title, R.string.vpn_reconnected_notification_desc);
    }

    /**
     * Returns at once. The thread replaces serverAddress only with a non-empty lookup result, so a
     * failed lookup keeps the previous value.
     */
    public static void refreshServerAddress() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String ip = ViewUtil.resolveHost("service.vendor.example");
                if (!TextUtils.isEmpty(ip)) {
                    VpnUtil.serverAddress = ip;
                    Logger.debug(TAG, "service.vendor.example, IP: " + ip);
                }
            }
        }).start();
    }

    public static void showPromoteNotification(Context context) {
        Logger.debug(TAG, "setVpnPromoteNotification");

        // Shown at most once: the preference flag is checked first and set after showing, and only
        // while the app is in the background and no app has filtering enabled.
        if (WtpSettings.getInstance().isWrsStatus() &&
                FeatureGate.isEnabled(context, FeatureGate.FeatureType.CONTENT_SHIELD) &&
                !AppPrefs.getVpnPromoteNotificationShown() &&
                ForegroundTracker.getInstance().isBackground() &&
                getBlockedApps(context).size() == 0) {
                Logger.warn(TAG, "setVpnPromoteNotification, condition matched");
                ContentShieldUtil.showRiskNotification(context,
                        8190,
                        R.string.content_shield_expand_notification_title,
                        R.string.content_shield_expand_notification_desc);

                AppPrefs.setVpnPromoteNotificationShown(true);
        }
    }

    public static boolean isVpnConnected(Context context) {
        try {
            // From Lollipop on, the first network with VPN transport decides the answer through
            // isConnectedOrConnecting, and no VPN network gives false. Older releases look for a
            // tun0 or ppp0 interface instead. Any Throwable gives false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                //To decide whether any VPN is connected
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    Network[] networks = cm.getAllNetworks();
                    if (networks != null && networks.length > 0) {
                        for (Network network : networks) {
                            NetworkInfo ni = cm.getNetworkInfo(network);
                            //Loop till we get the VPN network info
                            NetworkCapabilities nc = cm.getNetworkCapabilities(network);
                            if (nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                                return ni.isConnectedOrConnecting();
                            }
                        }
                    }
                }
            } else {
                Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                if (en != null) {
                    for (NetworkInterface intf : Collections.list(en)) {
                        if (!"tun0".equals(intf.getName()) && !"ppp0".equals(intf.getName())) {
                            continue;
                        }

                        Logger.info(TAG, "VPN " + intf + " found, isUp: " + intf.isUp()
                                + ", isVirtual: " + intf.isVirtual()
                                + ", isLoopback: " + intf.isLoopback()
                                + ", isPointToPoint: " + intf.isPointToPoint());

                        //The tunnel counts as connected only once it has an interface address
                        List<InterfaceAddress> addresses = intf.getInterfaceAddresses();
                        if (addresses.size() == 0) {
                            continue;
                        }
                        return true;
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isCategoryCacheExpired(Context context) {
        CategoryCache.init(context);
        long refreshTime = CategoryCache.getRefreshTime();
        Logger.info(TAG, "CachedAppCategory eclipsed: " + (System.currentTimeMillis() - refreshTime));
        //30 days
        return System.currentTimeMillis() - refreshTime > 2592000000L;
    }

    /**
     * Returns early when the EULA is not accepted or another call is already running. The cache is
     * cleared first if it has expired. The rescan runs only when hasCache is false, and the
     * refresh time is stamped only when the cache is empty.
     */
    public static void initAppCategory(final Context context) {
        if (!PreferenceHelper.getInstance(context).getEulaAccepted()) {
            Logger.warn(VpnUtil.TAG, "Eula is not accepted.");
        } else if (initializing.getAndSet(true)) {
            Logger.warn(VpnUtil.TAG, "AppCategory is already initializing.");
        } else {
            long start = System.currentTimeMillis();
            CategoryCache.init(context);

            if (isCategoryCacheExpired(context)) {
                Logger.warn(VpnUtil.TAG, "CachedAppCategory expired ...");
                CategoryCache.clearCache();
            }

            if (!CategoryCache.hasCache()) {
                if (CategoryCache.isCacheEmpty()) {
                    Logger.warn(VpnUtil.TAG, "init AppCategory ...");
                    CategoryCache.setRefreshTime(start);
                } else {
                    Logger.warn(VpnUtil.TAG, "load AppCategory ...");
                }

                // Each launchable supported package has its category fetched (which also fills the
                // cache), and its filtering is switched off when isCategoryAllowed passes for its
                // map category. Example: a SHARE app with code "11000" is switched off. Packages
                // absent from the map have a null category and are left unchanged, which covers
                // every package on a blacklisted device.
                List<String> packages = PackageUtils.getSupportedPackages(context, true);
                VpnUtil.AppCategoryMap map = VpnUtil.getSupportedApps(context);
                for (String packageName : packages) {
                    //Skip packages without a launchable activity
                    if (!hasLaunchActivity(context, packageName)) {
                        continue;
                    }

                    String codeStr = VpnUtil.getAppCategory(context, packageName);
                    if ((map.isShared(packageName) || map.isNormalOrMissing(packageName))) {
                        if (VpnUtil.isCategoryAllowed(codeStr, map.getCategory(packageName))) {
                            if (WtpSettings.getInstance().isVpnEnabled(packageName)) {
                                Logger.warn(TAG, "reset vpn status: " + packageName);
                                WtpSettings.getInstance().setVpnEnabled(packageName, false);
                            }
                        }
                    }
                }

                CategoryCache.clearOldCache();
            }

            // Not reached if the body throws, in which case later calls keep returning early.
            initializing.set(false);

            Logger.warn(VpnUtil.TAG, "initAppCategory, cost: " + (System.currentTimeMillis() - start));
        }
    }
}
