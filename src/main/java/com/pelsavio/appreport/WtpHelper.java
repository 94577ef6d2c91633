/*
 * Thin wrappers over the web-protection settings and the VPN utilities, used by the report code.
 * They read and toggle the protection master switch and per-app switches, and they classify
 * packages as mail or social apps. A package listed in the supplied list uses the per-app setting,
 * while an unlisted one uses the VPN per-app setting.
 */
package com.pelsavio.appreport;

import android.content.Context;

import com.pelsavio.tmmssuite.consumer.vpn.VpnAgentActivity;
import com.pelsavio.tmmssuite.consumer.vpn.VpnUtil;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.core.util.PackageUtils;
import com.pelsavio.tmmssuite.ext.wtp.AlertPackageRegistry;
import com.pelsavio.tmmssuite.wtp.browseroper.ImAccessibility;
import com.pelsavio.tmmssuite.wtp.settings.WtpSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class WtpHelper {
    public static boolean isWtpActive(Context context) {
        return WtpSettings.getInstance().isWrsStatus();
    }

    /**
     * True only when the list is non-null, non-empty and contains the name.
     */
    public static boolean isInList(List<String> names, String name) {
        if (names != null && names.size() > 0) {
            if (names.contains(name)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Does nothing for a null or empty list; otherwise a listed name updates the per-app setting
     * and an unlisted name updates the VPN setting.
     */
    public static void setWtpAppEnabled(List<String> allAppNames, String name, boolean enabled) {
        if (allAppNames == null || allAppNames.size() == 0) {
            return;
        }

        if (allAppNames.contains(name)) {
            WtpSettings.getInstance().setEnabled(name, enabled);
        } else {
            WtpSettings.getInstance().setVpnEnabled(name, enabled);
        }
    }

    /**
     * A null or empty list gives false without reading settings, even for a name whose VPN setting
     * is on.
     */
    public static boolean isWtpAppEnabled(List<String> allAppNames, String name) {
        if (allAppNames == null || allAppNames.size() == 0) {
            return false;
        }

        if (allAppNames.contains(name)) {
            return WtpSettings.getInstance().isEnabled(name);
        } else {
            return WtpSettings.getInstance().isVpnEnabled(name);
        }
    }

    public static ArrayList<String> getVpnAppList(Context context) {
        Collection<String> vpnAppList = VpnUtil.getSupportedAppNames(context);
        return new ArrayList<>(vpnAppList);
    }

    public static void setWtpEnabled(Context context, boolean enabled) {
        WtpSettings.getInstance().setWrsStatus(enabled);
    }

    public static List<String> getBrowserPackages() {
        return PackageUtils.getBrowserPackages(false);
    }

    public static boolean isMailApp(String packageName) {
        return VpnUtil.isMailApp(packageName) || AlertPackageRegistry.isGmailPackage(packageName);
    }

    /**
     * Gmail is excluded from social apps even if the filter would match it, and any exception from
     * the filter check is logged and treated as not social.
     */
    public static boolean isSocialApp(String packageName) {
        try {
            return !AlertPackageRegistry.isGmailPackage(packageName) && ImAccessibility.isInPackageFilter(packageName);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debugWithTag("WtpInfoCollector", "judge is social app exception");
        }
        return false;
    }

    public static List<String> getWtpPackages(Context context) {
        return AlertPackageRegistry.getMonitoredPackages(context);
    }

    /**
     * A listed package reports its per-app setting. An unlisted package needs the VPN to be
     * running as well as its VPN setting. An empty pkgs list always gives false, because
     * isWtpAppEnabled returns false for it.
     */
    public static boolean isVpnEnabledForApp(List<String> pkgs, String packageName) {
        if (pkgs == null || packageName == null) {
            return false;
        }

        if (pkgs.contains(packageName)) {
            return isWtpAppEnabled(pkgs, packageName);
        } else {
            boolean vpnStatus = VpnUtil.isVpnOn();
            if (vpnStatus && isWtpAppEnabled(pkgs, packageName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Stops the VPN first and then opens the VPN agent activity to start it again.
     */
    public static void resetVpn(Context context) {
        VpnUtil.stopVpn(context);
        VpnAgentActivity.start(context);
    }
}
