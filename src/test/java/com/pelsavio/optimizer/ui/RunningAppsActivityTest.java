package com.pelsavio.optimizer.ui;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Debug;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsavio.optimizer.OptimizerTestSupport;
import com.pelsavio.optimizer.alert.NetworkHelper;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.prefs.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowUsageStatsManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RunningAppsActivityTest.ProcessMemory.class)
public class RunningAppsActivityTest {

    /** Robolectric has no process memory: each running process uses 40 MB here. */
    @Implements(ActivityManager.class)
    public static class ProcessMemory extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
            for (int i = 0; i < pids.length; i++) {
                infos[i] = new Debug.MemoryInfo();
                infos[i].dalvikPss = 40 * 1024;
            }
            return infos;
        }
    }

    /** An installed app that uses the network and ran in the last minute. */
    private static void running(Context context, String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.requestedPermissions = new String[] {Manifest.permission.INTERNET};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = 10234;
        shadowOf(context.getPackageManager()).installPackage(info);
        long now = System.currentTimeMillis();
        shadowOf((UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(
                UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                        .setPackageName(pkg).setFirstTimeStamp(now - 10000).setLastTimeStamp(now - 5000).build());
    }

    static Context start(String... pkgs) {
        Context context = OptimizerTestSupport.startApp();
        AppContextProvider.set(AppContextHolder.appContext, context);
        AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ALLOWED);
        for (String pkg : pkgs) {
            running(context, pkg);
        }
        shadowOf((Application) context).clearNextStartedActivities();
        return context;
    }

    private static RunningAppsActivity open(boolean forceStop) throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, RunningAppsActivity.class).putExtra("use_force_stop", forceStop);
        RunningAppsActivity screen = Robolectric.buildActivity(RunningAppsActivity.class, intent).setup().get();
        waitFor(screen, RunningAppsActivity.ScanState.FINISHED_SCAN);
        return screen;
    }

    private static void waitFor(RunningAppsActivity screen, RunningAppsActivity.ScanState state) throws InterruptedException {
        for (int i = 0; i < 200 && screen.getState() != state; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(state, screen.getState());
    }

    private static View row(RunningAppsActivity screen, String pkg, boolean tap) {
        ListView list = screen.findViewById(R.id.listview_running_process);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (pkg.equals(((AppInfo) list.getAdapter().getItem(i)).getPackageName())) {
                View row = list.getAdapter().getView(i, null, list);
                if (tap) {
                    list.performItemClick(row, i, i);
                }
                return row;
            }
        }
        throw new AssertionError(pkg + " not listed");
    }

    private static boolean checked(RunningAppsActivity screen, String pkg) {
        return ((CheckBox) row(screen, pkg, false).findViewById(R.id.process_checkbox)).isChecked();
    }

    /** The first activity started with this action or class, among all started, waiting up to 5 s. */
    static Intent started(Context context, String what) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Intent intent = shadowOf((Application) context).getNextStartedActivity();
            if (intent == null) {
                Thread.sleep(50);
            } else if (what.equals(intent.getAction())
                    || intent.getComponent() != null && what.equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError(what + " not started");
    }

    @Test
    public void runningAppsArePreselectedByTheWhitelistAndTheChosenOnesAreStopped() throws Exception {
        Context context = start("com.example.ra.game", "com.example.ra.mail");
        NetworkHelper.addToWhitelist("com.example.ra.mail");
        NetworkHelper.removeFromWhitelist("com.example.ra.game");
        RunningAppsActivity screen = open(false);
        assertTrue(checked(screen, "com.example.ra.game"));
        assertFalse(checked(screen, "com.example.ra.mail"));

        row(screen, "com.example.ra.game", true);
        row(screen, "com.example.ra.mail", true);
        assertTrue(AppPrefs.getSystemTunerWhiteList().contains("com.example.ra.game"));
        assertFalse(AppPrefs.getSystemTunerWhiteList().contains("com.example.ra.mail"));

        screen.findViewById(R.id.button_memory_optimize).performClick();
        assertTrue(screen.isFinishing());
        started(context, BoastActivity.class.getName());
        BoastActivity result = Robolectric.buildActivity(BoastActivity.class).setup().get();
        for (int i = 0; i < 200 && result.findViewById(R.id.ly_result_body).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("1", ((TextView) result.findViewById(R.id.tv_result_count)).getText().toString());
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        assertEquals("com.example.ra.mail", shadowOf(am).getBackgroundPackage());
    }

    /** Turns on the accessibility service that force-stop mode drives. */
    private static void enableForceStopService(Context context) {
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                context.getPackageName() + "/com.pelsavio.tmmssuite.wtp.browseroper.WTPService");
    }

    @Test
    public void forceStopModeOpensEachCheckedAppsSettingsAndEndsOnTheOptimizerScreen() throws Exception {
        Context context = start("com.example.ra.video");
        enableForceStopService(context);
        RunningAppsActivity screen = open(true);
        assertEquals(screen.getString(R.string.hibernate), screen.getSupportActionBar().getTitle().toString());
        assertFalse("nothing is preselected for force-stopping", checked(screen, "com.example.ra.video"));
        row(screen, "com.example.ra.video", true);

        screen.findViewById(R.id.button_memory_optimize).performClick();
        Intent settings = started(context, Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        assertEquals("package:com.example.ra.video", settings.getDataString());
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        assertEquals("com.example.ra.video", shadowOf(am).getBackgroundPackage());

        // The screen going off stops the accessibility watch; the run then ends.
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        waitFor(screen, RunningAppsActivity.ScanState.FINISHED_CLEAN);
        started(context, OptimizerMainEntry.class.getName());
    }

    /** The stop thread runs once: after a run the stop button stays off, so no tap restarts it. */
    @Test
    public void afterForceStoppingTheStopButtonCannotStartTheFinishedRunAgain() throws Exception {
        Context context = start("com.example.ra.chat");
        enableForceStopService(context);
        RunningAppsActivity screen = open(true);
        row(screen, "com.example.ra.chat", true);
        View stop = screen.findViewById(R.id.button_memory_optimize);
        stop.performClick();
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        waitFor(screen, RunningAppsActivity.ScanState.FINISHED_CLEAN);
        assertFalse(stop.isEnabled());
    }
}
