package com.pelsavio.appmanager.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.text.Html;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.pelsavio.appmanager.info.RecentAppInfo;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.prefs.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppManagerActivityTest {

    private static RecentAppInfo find(ExpandableListAdapter adapter, String pkg) {
        for (int g = 0; adapter != null && g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                RecentAppInfo app = (RecentAppInfo) adapter.getChild(g, c);
                if (pkg.equals(app.getPkgName())) {
                    return app;
                }
            }
        }
        return null;
    }

    private AppManagerActivity activity;

    /** Installs a user app with the given label, opens the uninstall tab and waits for the app's row. */
    private RecentAppInfo listedOnUninstallTab(String pkg, CharSequence label) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppContextProvider.set(AppContextHolder.application, context);
        AppPrefs.init(context);
        PackageInfo user = new PackageInfo();
        user.packageName = pkg;
        user.applicationInfo = new ApplicationInfo();
        user.applicationInfo.packageName = pkg;
        user.applicationInfo.nonLocalizedLabel = label;
        shadowOf(context.getPackageManager()).installPackage(user);

        activity = Robolectric.buildActivity(AppManagerActivity.class,
                new Intent(context, AppManagerActivity.class).putExtra("tab", 0)).setup().get();
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.listview_uninstall);
        RecentAppInfo app = null;
        for (int i = 0; i < 200 && app == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            app = find(list.getExpandableListAdapter(), pkg);
        }
        return app;
    }

    @Test
    public void uninstallTabListsUserAppsAndUninstallsTheSelectedOne() throws Exception {
        RecentAppInfo app = listedOnUninstallTab("com.user.app", "User App");
        assertNotNull(app);
        assertEquals("User App", app.getAppName());

        app.setSelected(true);
        activity.findViewById(R.id.uninstall_btn).performClick();
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.user.app", uninstall.getDataString());
    }

    @Test
    public void uninstallTabListsAnAppWithAStyledLabel() throws Exception {
        RecentAppInfo app = listedOnUninstallTab("com.user.bold", Html.fromHtml("<b>Bold App</b>"));
        assertNotNull(app);
        assertEquals("Bold App", app.getAppName());
    }
}
