package com.pelsavio.appmanager.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

/**
 * Turns package broadcasts (install, update, removal, change, SD card apps) into listener calls.
 */
public class PackageMonitor extends BroadcastReceiver {

    /**
     * Every call has an empty default; a listener overrides the ones it needs. onPackageIntent
     * sees each broadcast first and consumes it by returning true.
     */
    public interface PackageChangeListener {
        default boolean onPackageIntent(Intent intent, String packageName, int uid, boolean replacing) {
            return false;
        }

        default void onPackageAdded(String packageName, int uid) {
        }

        default void onPackageRemoved(String packageName, int uid) {
        }

        default void onPackageChanged(String packageName, int uid) {
        }

        default void onPackageChanged(String packageName, int uid, String[] components) {
        }

        default void onPackagesChanged(String packageName, int uid, String[] components) {
        }

        default void onPackagesUpdated(String[] packages) {
        }

        default void onPackagesRemoved(String[] packages) {
        }

        default void onPackagesAvailable(String[] packages) {
        }

        default void onPackagesAvailable(String packageName, int uid, String[] packages) {
        }

        default void onPackagesUnavailable(String[] packages) {
        }

        default void onPackagesSuspended(String[] packages) {
        }
    }

    private Context context;
    private PackageChangeListener listener;

    public void register(Context context, boolean externalStorage, PackageChangeListener listener) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.listener = listener;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addDataScheme("package");
        this.context.registerReceiver(this, filter);
        IntentFilter other = new IntentFilter(Intent.ACTION_PACKAGES_SUSPENDED);
        if (externalStorage) {
            other.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
            other.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
        }
        this.context.registerReceiver(this, other);
    }

    public void unregister() {
        if (context != null) {
            context.unregisterReceiver(this);
            context = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        PackageChangeListener changeListener = listener;
        String action = intent.getAction();
        if (changeListener == null || action == null) {
            return;
        }
        Uri data = intent.getData();
        String pkg = data != null ? data.getSchemeSpecificPart() : null;
        int uid = intent.getIntExtra(Intent.EXTRA_UID, 0);
        boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
        if (changeListener.onPackageIntent(intent, pkg, uid, replacing)) {
            return;
        }
        String[] pkgs = intent.getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);
        switch (action) {
            case Intent.ACTION_PACKAGE_ADDED:
                changeListener.onPackageAdded(pkg, uid);
                if (replacing) {
                    changeListener.onPackagesUpdated(new String[]{pkg});
                }
                break;
            case Intent.ACTION_PACKAGE_REMOVED:
                changeListener.onPackageRemoved(pkg, uid);
                if (!replacing) {
                    changeListener.onPackagesRemoved(new String[]{pkg});
                }
                break;
            case Intent.ACTION_PACKAGE_CHANGED:
                String[] components = intent.getStringArrayExtra(Intent.EXTRA_CHANGED_COMPONENT_NAME_LIST);
                changeListener.onPackageChanged(pkg, uid);
                changeListener.onPackageChanged(pkg, uid, components);
                changeListener.onPackagesChanged(pkg, uid, components);
                break;
            case Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE:
                changeListener.onPackagesAvailable(pkgs);
                changeListener.onPackagesAvailable(null, uid, pkgs);
                break;
            case Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE:
                changeListener.onPackagesUnavailable(pkgs);
                break;
            case Intent.ACTION_PACKAGES_SUSPENDED:
                changeListener.onPackagesSuspended(pkgs);
                break;
        }
    }
}
