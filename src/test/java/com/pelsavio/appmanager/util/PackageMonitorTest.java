package com.pelsavio.appmanager.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PackageMonitorTest {

    @Test
    public void packageBroadcastsReachTheListenerUntilUnregistered() {
        Context context = RuntimeEnvironment.getApplication();
        final List<String> calls = new ArrayList<String>();
        PackageMonitor monitor = new PackageMonitor();
        monitor.register(context, false, new PackageMonitor.PackageChangeListener() {
            @Override
            public void onPackageAdded(String packageName, int uid) {
                calls.add("added " + packageName + " " + uid);
            }

            @Override
            public void onPackageRemoved(String packageName, int uid) {
                calls.add("removed " + packageName);
            }

            @Override
            public void onPackagesUpdated(String[] packages) {
                calls.add("updated " + Arrays.toString(packages));
            }

            @Override
            public void onPackagesRemoved(String[] packages) {
                calls.add("gone " + Arrays.toString(packages));
            }
        });

        Intent update = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.bank.app"));
        update.putExtra(Intent.EXTRA_UID, 10042).putExtra(Intent.EXTRA_REPLACING, true);
        context.sendBroadcast(update);
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.shop.app")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("added com.bank.app 10042", "updated [com.bank.app]",
                "removed com.shop.app", "gone [com.shop.app]"), calls);

        monitor.unregister();
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.other.app")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, calls.size());
    }
}
