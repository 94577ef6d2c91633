package com.pelsavio.tmmssuite.consumer.wtp.contentshield;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.net.*;
import android.os.*;
import android.support.v4.app.Fragment;

import com.pelsavio.standin.StandInServer;
import com.pelsavio.tmmssuite.antimalware.MarsScanHelper;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.ServiceConfig;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.util.*;

/**
 * The apps the content-shield VPN can cover, listed on the content-shield screen: browsers, and
 * sharing apps whose reputation-service category the VPN covers; excluded browsers and sharing
 * apps of the categories left to web protection are not offered.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnAppListTest {
    private static final Intent BROWSE = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"))
            .addCategory(Intent.CATEGORY_BROWSABLE);
    private static final Intent SHARE = new Intent(Intent.ACTION_SEND).setType("text/plain");

    private String addApp(Application app, String pkg, Intent handles) throws Exception {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(pi);
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        ri.activityInfo.applicationInfo = pi.applicationInfo;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(handles, ri);
        return MarsScanHelper.fingerprint(app.getPackageManager().getPackageInfo(pkg, 0));
    }

    @Test
    public void appsTabOffersBrowsersAndCoveredSharingApps() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandInServer server = StandInServer.get();
        ServiceConfig.initString(null);
        AppPrefs.init(app);
        AppPrefs.setFirstUseCs(false);
        addApp(app, "com.example.vpnsurf", BROWSE);
        addApp(app, "com.uc.browser.en", BROWSE);
        server.setCategory(addApp(app, "com.example.vpnnotes", SHARE), "12007");
        server.setCategory(addApp(app, "com.example.vpnsocial", SHARE), "11001");

        ContentShieldActivity activity = Robolectric.buildActivity(ContentShieldActivity.class).setup().get();
        AppFragment fragment = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof AppFragment) {
                fragment = (AppFragment) f;
            }
        }
        Set<String> offered = new HashSet<>();
        for (int i = 0; i < 500 && offered.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<AppFragment.ListItem> items = new ArrayList<>(fragment.items);
            AppFragment.ListItem last = items.isEmpty() ? null : items.get(items.size() - 1);
            if (last != null && last.vpnHeader != null && last.vpnHeader.headerType == AppFragment.HeaderType.EMPTY) {
                for (AppFragment.ListItem item : items) {
                    if (item.appItem != null && item.appItem.vpnApp) {
                        offered.add(item.appItem.packageName);
                    }
                }
            }
            Thread.sleep(20);
        }
        assertEquals(new HashSet<>(Arrays.asList("com.example.vpnsurf", "com.example.vpnnotes")), offered);
    }
}
