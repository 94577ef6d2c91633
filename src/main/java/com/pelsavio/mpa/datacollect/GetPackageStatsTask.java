package com.pelsavio.mpa.datacollect;

import android.content.Context;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Build;
import android.os.RemoteException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class GetPackageStatsTask {

    private static CountDownLatch latch;

    private static Method sizeInfoMethod;
    private final PackageManager packageManager;
    private HashMap<String, PackageStats> statsByPackage = new HashMap<String, PackageStats>();
    private Context context;

    // Looks up the hidden PackageManager#getPackageSizeInfo via reflection (only below API 28).
    private static Method getSizeInfoMethod() {
        // The hidden size API is looked up only below API 28; on newer releases this returns null
        // and requestPackageStats issues no request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // The lookup result is cached process-wide in a static field. A failed lookup leaves
            // it null, so the next call tries again.
            if (GetPackageStatsTask.sizeInfoMethod == null) {
                final Class<?>[] params = new Class<?>[2];
                params[0] = String.class;
                params[1] = IPackageStatsObserver.class;
                try {
                    GetPackageStatsTask.sizeInfoMethod =
                            PackageManager.class.getMethod("getPackageSizeInfo", params);
                } catch (final NoSuchMethodException e) {
                    e.printStackTrace();
                }
            }
        }
        return GetPackageStatsTask.sizeInfoMethod;
    }

    public GetPackageStatsTask(final Context context) {
        packageManager = context.getPackageManager();
        this.context = context;
    }

    public HashMap<String, PackageStats> collectPackageStats() {
        statsByPackage.clear();
        List<PackageInfo> packageInfoList = InstalledPackages.getInstalledPackages(context);
        if (null != packageInfoList && packageInfoList.size() > 0) {
            // One count per package. Each observer callback counts down once, so await returns
            // only after every requested package has answered.
            latch = new CountDownLatch(packageInfoList.size());
            for (PackageInfo packageInfo : packageInfoList) {
                requestPackageStats(packageInfo.packageName);
            }
            try {
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                synchronized (statsByPackage) {
                    return new HashMap<String, PackageStats>(statsByPackage);
                }
            }
        }
        // This is the same map instance that the next collectPackageStats call clears.
        return statsByPackage;
    }

    public void requestPackageStats(String packageName) {
        Method sizeInfoMethod = getSizeInfoMethod();
        if (sizeInfoMethod != null) {
            Object[] args = new Object[2];
            args[0] = packageName;
            final CachePackageStatsObserver observer = new CachePackageStatsObserver();
            args[1] = observer;
            try {
                sizeInfoMethod.invoke(packageManager, args);
                return;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        // No answer will come for this package: count it now so collectPackageStats does not wait forever.
        latch.countDown();
    }

    class CachePackageStatsObserver extends IPackageStatsObserver.Stub {

        @Override
        public void onGetStatsCompleted(
                final PackageStats pStats, final boolean succeeded) throws RemoteException {
            if (succeeded && pStats != null) {
                // Keyed by the package name the stats report, not the name that was requested.
                synchronized (statsByPackage) {
                    statsByPackage.put(pStats.packageName, pStats);
                }
            }
            // Counts down even when the request failed or returned no stats, so the waiting thread
            // is still released.
            latch.countDown();
        }
    }
}
