/*
 * Counts health-check tips that still need attention and records which kind they belong to.
 * countPendingTips walks a fixed sequence of checks, each gated by the remaining AppPrefs
 * health-check issue count. Each open issue adds one, and scan risks add their total; every hit
 * ORs a TYPE_ bit into the static pendingFlags. getFlags returns those bits until the next count
 * or reset.
 */
package com.pelsavio.tmmssuite.consumer.tutorial;

import android.content.Context;
import android.os.Build;

import com.pelsavio.optimizer.settings.text.MemoryUtil;
import com.pelsavio.tmmssuite.antimalware.settings.ScanSettings;
import com.pelsavio.tmmssuite.consumer.ProviderConfig;
import com.pelsavio.tmmssuite.consumer.antitheft.location.AntitheftHelper;
import com.pelsavio.tmmssuite.consumer.main.ui.MainLicenseHelper;
import com.pelsavio.tmmssuite.consumer.scanner.healthcheck.DeviceScanActivity;
import com.pelsavio.tmmssuite.feature.FeatureGate;
import com.pelsavio.tmmssuite.license.LicenseFacade;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.util.PermissionUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.tmmssuite.wtp.settings.WtpSettings;

import java.util.ArrayList;
import java.util.List;

public class PendingTipCounter
{
    /**
     * Bit values meant to be combined: a result of 0x6 means both TYPE_FREE_DT and TYPE_FREE_AV
     * tips are pending.
     */
    public static final int TYPE_UNKNOWN = 0x0;
    public static final int TYPE_FREE_OPT = 0x1;
    public static final int TYPE_FREE_DT = 0x2;
    public static final int TYPE_FREE_AV = 0x4;

    private static List<PendingTipCounter> instances = new ArrayList<PendingTipCounter>();

    private static int pendingFlags = TYPE_UNKNOWN;

    public static int getFlags()
    {
        return pendingFlags;
    }

    /**
     * Synchronized on the class so two counts cannot interleave their writes to pendingFlags.
     */
    public static synchronized int countPendingTips(Context context)
    {
        reset();

        int pendingTipCount = 0;
        int healthCheckIssues = AppPrefs.getHealthCheckIssues();

        pendingFlags = TYPE_UNKNOWN;

        AppPrefs.init(context);
        context.getSharedPreferences(
                "SCAN_AU_SHARED",
                Context.MODE_PRIVATE)
                .getString("KEY_MANUAL_SCAN_STATUS",
                        "N/A");
        // Scan risks add their full count rather than one, so three risks alone make the total
        // three.
        int totalRisksCount = AppPrefs.getScanTotalRisks();
        if (totalRisksCount > 0)
        {
            if ((!ProviderConfig.isCESSP2() && !ProviderConfig.isFeatureEDisabled())
                    || !LicenseFacade.isLicenseValid(context))
            {
                pendingTipCount += totalRisksCount;
                pendingFlags |= TYPE_FREE_AV;
            }
        }

        // healthCheckIssues works as a budget: each block from here on runs only while it is
        // positive, and decrements it whether or not a tip was counted.
        if (healthCheckIssues > 0)
        {
            if (FeatureGate.isFeatureEnabled(context,
                    FeatureGate.FeatureType.THREAT_SCAN)
                    && !ScanSettings.getInstance().getBoolean(
                    ScanSettings.rtScan))
            {
                pendingTipCount += 1;
                pendingFlags |= TYPE_FREE_AV;
            }
            healthCheckIssues--;
        }

        if (healthCheckIssues > 0)
        {
            if (!PermissionUtil.hasPermission(context))
            {
                pendingTipCount += 1;
                pendingFlags |= TYPE_FREE_DT;
            }
            healthCheckIssues--;
        }

        // The next checks need more than four issues left. Trace with 7: the two blocks above
        // leave 5, so this runs (5-4=1) and leaves 4; the later "-4" checks then see 0 and are
        // skipped, while the optimize block (4>0) still runs.
        if (healthCheckIssues - 4 > 0)
        {
            // "& 2" requires bit 0x2 of that stored health-check value to be clear, the same test
            // each later check uses on its own value.
            if (!ViewUtil.isScreenLockSet(context) && (AppPrefs.getHealthCheckLockScreen() & 2) == 0)
            {
                pendingTipCount += 1;
                pendingFlags |= TYPE_FREE_DT;
            }

            healthCheckIssues--;
        }

        // The unknown-source check applies only up to Android 7.1 (N_MR1); on later versions it
        // neither counts nor uses up an issue.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1)
        {
            if (healthCheckIssues - 4 > 0)
            {
                if (ViewUtil.isUnknownSourceEnabled(context)&& (AppPrefs.getHealthCheckUnknownSource() & 2) == 0)
                {
                    pendingTipCount += 1;
                    pendingFlags |= TYPE_FREE_DT;
                }

                healthCheckIssues--;
            }
        }

        if (healthCheckIssues - 4 > 0)
        {
            if (ViewUtil.isDeviceRooted() && (AppPrefs.getHealthCheckRoot() & 2) == 0)
            {
                pendingTipCount += 1;
                pendingFlags |= TYPE_FREE_DT;
            }

            healthCheckIssues--;
        }

        if (healthCheckIssues - 4 > 0)
        {
            if (ViewUtil.isUsbDebuggingEnabled(context) && (AppPrefs.getHealthCheckUsbDebugging() & 2) == 0)
            {
                pendingTipCount += 1;
                pendingFlags |= TYPE_FREE_DT;
            }

            healthCheckIssues--;
        }

        if (healthCheckIssues > 0)
        {
            if (MemoryUtil.isLowMemory(context) && (AppPrefs.getHealthCheckOptimize()& 2) == 0)
            {
                pendingTipCount += 1;
                pendingFlags |= TYPE_FREE_OPT;
            }

            healthCheckIssues--;
        }

        DeviceScanActivity.updateScanState(context);

        if (healthCheckIssues > 0)
        {
            // for anti theft
            if (!LicenseFacade.isLicenseValid(context)
                    && !AppPrefs.getLocate()
                    && !AppPrefs.getSnoopCameraSwitchStatus()
                    && ((AppPrefs.getHealthCheckLdp() & 2) == 0)
                    && AntitheftHelper.isLostDeviceProtectionEnabled())
            {
                pendingTipCount += 1;
                pendingFlags |= TYPE_FREE_OPT;
            }
            healthCheckIssues--;
        }

        if (healthCheckIssues > 0)
        {
            // for app lock
            if (!LicenseFacade.isLicenseValid(context)
                    && !AppPrefs.getAppLockSwitchEnableState()
                    && !WtpSettings.getInstance().get(WtpSettings.pcStatus)
                    && ((AppPrefs.getHealthCheckPc() & 2) == 0))
            {
                pendingTipCount += 1;
                pendingFlags |= TYPE_FREE_OPT;
            }
            healthCheckIssues--;
        }

        // The last block does not decrement, since nothing after it reads the budget.
        if (healthCheckIssues > 0)
        {
            if (LicenseFacade.isLicenseValid(context) ||
                    MainLicenseHelper.LicenseExpiry.isExpiringWithin10Days(context))
            {
                pendingTipCount += 1;
                pendingFlags |= TYPE_FREE_AV;
            }
        }

        return pendingTipCount;
    }

    public static void reset()
    {
        // countPendingTips calls this first, so flags never carry over from an earlier count.
        instances.clear();
        pendingFlags = TYPE_UNKNOWN;
    }
}
