/*
 * Keeps static tables that decide which app packages get a realtime URL alert and which alert
 * Activity class each one opens. registerAlerts fills the package-to-class map according to SDK
 * level and the SMS apps present, then rebuilds the monitored and target arrays from it.
 * refreshBrowserPackages passes those arrays to ImAccessibility, so it reflects the new sets only
 * when called after registerAlerts. getMonitoredPackages extends a copy of the monitored array
 * with installed browsers and one cached extra package. All state is static and shared by every
 * caller.
 */
package com.pelsavio.tmmssuite.ext.wtp;

import static com.pelsavio.tmmssuite.wtp.browseroper.ImBlockAccessibility.facebookLitePkg;
import static com.pelsavio.tmmssuite.wtp.browseroper.ImBlockAccessibility.facebookPkg;
import static com.pelsavio.tmmssuite.wtp.browseroper.ImBlockAccessibility.gmailPkg;
import static com.pelsavio.tmmssuite.wtp.browseroper.ImBlockAccessibility.instagramPkg;
import static com.pelsavio.tmmssuite.wtp.browseroper.ImBlockAccessibility.lineAppPkg;
import static com.pelsavio.tmmssuite.wtp.browseroper.ImBlockAccessibility.messengerPkg;
import static com.pelsavio.tmmssuite.wtp.browseroper.ImBlockAccessibility.myMailPkg;
import static com.pelsavio.tmmssuite.wtp.browseroper.ImBlockAccessibility.ruMailPkg;
import static com.pelsavio.tmmssuite.wtp.browseroper.ImBlockAccessibility.snapchatPkg;
import static com.pelsavio.tmmssuite.wtp.browseroper.ImBlockAccessibility.twitterPkg;
import static com.pelsavio.tmmssuite.wtp.browseroper.ImBlockAccessibility.whatsAppPkg;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.pelsavio.tmmssuite.core.util.PackageUtils;
import com.pelsavio.tmmssuite.ext.wtp.action.RealtimeAlert4FaceBook;
import com.pelsavio.tmmssuite.ext.wtp.action.RealtimeAlert4FaceBookLite;
import com.pelsavio.tmmssuite.ext.wtp.action.RealtimeAlert4Gmail;
import com.pelsavio.tmmssuite.ext.wtp.action.RealtimeAlert4Instagram;
import com.pelsavio.tmmssuite.ext.wtp.action.RealtimeAlert4Line;
import com.pelsavio.tmmssuite.ext.wtp.action.RealtimeAlert4Messenger;
import com.pelsavio.tmmssuite.ext.wtp.action.RealtimeAlert4SMS;
import com.pelsavio.tmmssuite.ext.wtp.action.RealtimeAlert4Snapchat;
import com.pelsavio.tmmssuite.ext.wtp.action.RealtimeAlert4Twitter;
import com.pelsavio.tmmssuite.ext.wtp.action.RealtimeAlert4WhatsApp;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.tmmssuite.wtp.browseroper.ImAccessibility;
import com.pelsavio.tmmssuite.wtp.browseroper.ImBlockAccessibility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AlertPackageRegistry {
    /**
     * Maps a package name to its alert Activity class. Entries are only added or overwritten,
     * never removed, so a package mapped by an earlier registerAlerts call stays mapped and stays
     * monitored on later calls.
     */
    private static final Map<String, Class> alertClasses = new HashMap<String, Class>();

    /**
     * Gets the SMS alert when installed and not hidden, even if it is not the default SMS app.
     */
    private static String smsPackage = "com.google.android.apps.messaging";
    /**
     * This package and the next two never get the SMS alert through the default-SMS branch of
     * registerAlerts.
     */
    private static String kddiMailPackage = "com.kddi.android.cmail";
    private static String softBankPackage = "jp.softbank.mb.plusmessage";
    private static String docomoPackage = "com.nttdocomo.android.msg";

    /**
     * Starts with one entry; registerAlerts replaces it with its old contents plus any SMS
     * packages it accepted, so targets grow across calls.
     */
    private static String[] defaultPackages = {
            whatsAppPkg
    };
    /**
     * Starts with one entry; registerAlerts replaces it with every key of alertClasses plus
     * accepted SMS packages.
     */
    private static String[] monitoredPackages = {
            whatsAppPkg
    };
    /**
     * Added by getMonitoredPackages only when installed; never mapped in alertClasses, so
     * getAlertClass returns null for them.
     */
    private static String[] browserPackages = {
            "com.android.chrome",
            "com.chrome.beta",
            "com.sec.android.app.sbrowser"
    };
    /**
     * Chosen lazily by getMonitoredPackages and then reused for the life of the process; it stays
     * null while no listed package qualifies, so the search repeats on each call.
     */
    private static String extraPackage = null;
    /**
     * The three mail packages registerAlerts maps to RealtimeAlert4Gmail on API 18 and above.
     */
    private static final String[] gmailPackages = {gmailPkg, ImBlockAccessibility.myMailPkg, ImBlockAccessibility.ruMailPkg};

    /**
     * Returns null for any package that registerAlerts has not mapped.
     */
    public static Class getAlertClass(String packageName) {
        return alertClasses.get(packageName);
    }

    /**
     * Before registerAlerts has run, both arrays hold only their single initial entry.
     */
    public static void refreshBrowserPackages() {
        ImAccessibility.setPackageFilter(monitoredPackages);
        ImAccessibility.setTargetPackages(defaultPackages);
    }

    public static void registerAlerts(Context context) {
        Set<String> monitored = new HashSet<String>();
        Set<String> target = new HashSet<String>();

        // API 18 and above registers every IM and mail alert; older releases get only one alert
        // class.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

            putAlertClass(lineAppPkg, RealtimeAlert4Line.class);
            putAlertClass(whatsAppPkg, RealtimeAlert4WhatsApp.class);
            putAlertClass(messengerPkg, RealtimeAlert4Messenger.class);
            putAlertClass(instagramPkg, RealtimeAlert4Instagram.class);
            putAlertClass(twitterPkg, RealtimeAlert4Twitter.class);
            putAlertClass(gmailPkg, RealtimeAlert4Gmail.class);
            putAlertClass(myMailPkg, RealtimeAlert4Gmail.class);
            putAlertClass(ruMailPkg, RealtimeAlert4Gmail.class);
            putAlertClass(facebookPkg, RealtimeAlert4FaceBook.class);
            putAlertClass(facebookLitePkg, RealtimeAlert4FaceBookLite.class);
            putAlertClass(snapchatPkg, RealtimeAlert4Snapchat.class);
        } else {
            putAlertClass(whatsAppPkg, RealtimeAlert4WhatsApp.class);
        }

        // Takes all keys, including keys left over from earlier calls.
        monitored.addAll(alertClasses.keySet());

        // Starts from the current array rather than the initial literal, so SMS packages added on
        // one call carry into the next.
        target.addAll(Arrays.asList(defaultPackages));

        String defaultSms = ViewUtil.getDefaultSmsPackage(context);
        // A default SMS app is accepted unless it is empty, the messenger package or one of the
        // three excluded packages; once accepted it is monitored, targeted and mapped to the SMS
        // alert.
        if (!TextUtils.isEmpty(defaultSms) &&
                !TextUtils.equals(defaultSms, messengerPkg) &&
                !TextUtils.equals(defaultSms, kddiMailPackage) &&
                !TextUtils.equals(defaultSms, docomoPackage) &&
                !TextUtils.equals(defaultSms, softBankPackage)) {
            monitored.add(defaultSms);
            target.add(defaultSms);
            putAlertClass(defaultSms, RealtimeAlert4SMS.class);
        }

        if (ViewUtil.isPackageInstalled(smsPackage, context)
                && !ViewUtil.isPackageHidden(smsPackage, context)
                && !TextUtils.equals(defaultSms, smsPackage)) {
            monitored.add(smsPackage);
            target.add(smsPackage);
            putAlertClass(smsPackage, RealtimeAlert4SMS.class);
        }

        // HashSet order is unspecified, so the order of these arrays can differ between calls.
        monitoredPackages = monitored.toArray(new String[monitored.size()]);
        defaultPackages = target.toArray(new String[target.size()]);
    }

    private static void putAlertClass(String packageName, Class clazz) {
        alertClasses.put(packageName, clazz);
    }

    /**
     * Returns a fresh list on each call: monitored packages first, then installed browsers, then
     * the extra package.
     */
    @NonNull
    public static List<String> getMonitoredPackages(Context context) {
        List<String> list = new ArrayList<String>(Arrays.asList(monitoredPackages));
        for (String pkg : browserPackages) {
            if (ViewUtil.isPackageInstalled(pkg, context)) {
                list.add(pkg);
            }
        }
        // On these two manufacturers no extra package is added and the cache is left untouched.
        if (ViewUtil.isManufacturer("HUAWEI", null)
                || ViewUtil.isManufacturer("Lenovo", null)) {
            //do nothing;
        } else {
            if (TextUtils.isEmpty(extraPackage)) {
                List<String> packages = PackageUtils.listPackages(true);
                if (packages != null && packages.size() > 0) {
                    for (String pkg : packages) {
                        if (list.contains(pkg)) {
                            continue;
                        }
                        // Caches the first listed package that is not already in the list.
                        extraPackage = pkg;
                        break;
                    }
                }
            }
            // Avoids a duplicate when the cached package has since become a monitored or browser
            // package.
            if (!TextUtils.isEmpty(extraPackage) && !list.contains(extraPackage)) {
                list.add(extraPackage);
            }
        }
        return list;
    }

    /**
     * False for null or empty input; otherwise an exact, case-sensitive match against the mail
     * packages.
     */
    public static boolean isGmailPackage(String packageName) {
        if (packageName == null || packageName.isEmpty()) {
            return false;
        }

        for (String pkg : gmailPackages) {
            if (pkg.equals(packageName)) {
                return true;
            }
        }
        return false;
    }
}
