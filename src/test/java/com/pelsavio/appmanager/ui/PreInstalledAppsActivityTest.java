package com.pelsavio.appmanager.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.pelsavio.appmanager.info.AppStatusInfo;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.prefs.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreInstalledAppsActivityTest {

    private static void install(Context context, String pkg, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = pkg;
        info.applicationInfo.flags = flags;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    private static int[] find(ExpandableListAdapter adapter, String pkg) {
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                if (pkg.equals(((AppStatusInfo) adapter.getChild(g, c)).getPkgName())) {
                    return new int[]{g, c};
                }
            }
        }
        return null;
    }

    /** Waits until the scan's progress bar is gone, and returns it. */
    private static View waitForScan(PreInstalledAppsActivity activity) throws Exception {
        View progress = activity.findViewById(R.id.progressbar_scan);
        for (int i = 0; i < 200 && progress.getVisibility() != View.GONE; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return progress;
    }

    @Test
    public void listsOnlyPreInstalledAppsAndOpensTheirDetails() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppContextProvider.set(AppContextHolder.application, context);
        AppPrefs.init(context);
        install(context, "org.vendor.gallery", ApplicationInfo.FLAG_SYSTEM);
        install(context, "org.user.game", 0);

        PreInstalledAppsActivity activity = Robolectric.buildActivity(PreInstalledAppsActivity.class).setup().get();
        View progress = waitForScan(activity);
        assertEquals(View.GONE, progress.getVisibility());
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.listview_pre_installed);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertNull(find(adapter, "org.user.game"));
        int[] pos = find(adapter, "org.vendor.gallery");
        assertNotNull(pos);

        activity.onChildClick(list, null, pos[0], pos[1], 0);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("org.vendor.gallery", details.getData().getSchemeSpecificPart());
    }

    @Test
    public void anAppChangedDuringTheScanIsListedOnce() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppContextProvider.set(AppContextHolder.application, context);
        AppPrefs.init(context);
        install(context, "org.vendor.gallery", ApplicationInfo.FLAG_SYSTEM);

        ActivityController<PreInstalledAppsActivity> controller = Robolectric.buildActivity(PreInstalledAppsActivity.class).create();
        PreInstalledAppsActivity activity = controller.get();
        activity.onPackageChanged("org.vendor.gallery", 0, null);
        controller.start().resume().visible();
        waitForScan(activity);
        ExpandableListAdapter adapter = ((ExpandableListView) activity.findViewById(R.id.listview_pre_installed)).getExpandableListAdapter();
        int count = 0;
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                count += "org.vendor.gallery".equals(((AppStatusInfo) adapter.getChild(g, c)).getPkgName()) ? 1 : 0;
            }
        }
        assertEquals(1, count);
    }
}
