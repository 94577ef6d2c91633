package com.pelsavio.socialprivacyscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.widget.TextView;

import com.pelsavio.socialprivacyscanner.base.BaseFragment;
import com.pelsavio.socialprivacyscanner.base.FragmentCacheHelper;
import com.pelsavio.socialprivacyscanner.facebook.ui.FacebookLoginFragment;
import com.pelsavio.socialprivacyscanner.twitter.ui.TwitterLoginFragment;
import com.pelsavio.socialprivacyscanner.update.UpdateSocialAgent;
import com.pelsavio.standin.StandInServer;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.service.ServiceConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PrivacyScannerMainEntryTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = SocialTestSupport.start();
    }

    @Test
    public void entryShowsBothTabsWithTheirLoginPages() {
        PrivacyScannerMainEntry activity = Robolectric.buildActivity(PrivacyScannerMainEntry.class,
                new Intent().putExtra(PrivacyScannerMainEntry.extraNoNetwork, true)).setup().get();
        SocialTestSupport.idle(0);

        TabLayout tabs = activity.findViewById(R.id.privacy_tab);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Twitter", ((TextView) tabs.getTabAt(1).getCustomView().findViewById(android.R.id.text1)).getText().toString());
        BaseFragment facebook = FragmentCacheHelper.getInstance().getFragmentByType(0, FragmentCacheHelper.FACEBOOK_LOGIN);
        assertTrue(facebook instanceof FacebookLoginFragment);
        assertTrue(facebook.isInFront() && facebook.isResumed());
        assertTrue(FragmentCacheHelper.getInstance().getFragmentByType(1, FragmentCacheHelper.TWITTER_LOGIN) instanceof TwitterLoginFragment);
        // without the update step nothing has checked the stored session, so sign-in waits
        assertFalse(facebook.getView().findViewById(R.id.btnSignIn).isEnabled());
    }

    @Test
    public void builtInPatternIsDeployedAndTheServersNewerPatternInstalled() throws Exception {
        UpdateSocialAgent.init(app);
        assertEquals("1.0.1001", UpdateSocialAgent.getVersion());

        StandInServer server = StandInServer.get();
        ServiceConfig.initString(null);
        File zip = new File(server.folder(), "sntmp.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry("version.js"));
        out.write("x = JSON.stringify({\"version\":{\"MajorVersion\":1,\"MinorVersion\":2,\"BuildNumber\":7}});".getBytes(StandardCharsets.UTF_8));
        out.putNextEntry(new ZipEntry("fpsa.js"));
        out.write("function TriggerMFBScan() {}".getBytes(StandardCharsets.UTF_8));
        out.close();
        Files.write(new File(server.folder(), "sntmp.zip.version").toPath(), "1.2.0007".getBytes(StandardCharsets.UTF_8));

        final PrivacyScannerMainEntry activity = Robolectric.buildActivity(PrivacyScannerMainEntry.class).setup().get();
        SocialTestSupport.waitFor(() -> "1.2.0007".equals(AppContextProvider.get(AppContextHolder.VERSION_INFO).get("Social Pattern")));

        assertEquals("1.2.0007", UpdateSocialAgent.getVersion());
        assertTrue(new File(UpdateSocialAgent.getFPSAJavaScriptPath()).isFile());
        // after the update the login page knows no session is stored and lets the user sign in
        assertTrue(FragmentCacheHelper.getInstance().getFragmentByType(0, 0).getView().findViewById(R.id.btnSignIn).isEnabled());
        zip.delete();
    }

    @Test
    public void noNetworkScreenOpensWifiSettingsAndLeavesWhenTheNetworkIsBack() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        android.net.NetworkInfo connected = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        NoNetworkActivity activity = Robolectric.buildActivity(NoNetworkActivity.class).setup().get();

        activity.findViewById(R.id.go_to_settings).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(cm).setActiveNetworkInfo(connected);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        SocialTestSupport.idle(0);
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.pelsavio.network.action.connectivity".equals(i.getAction())));
    }

    @Test
    public void losingTheNetworkWhileTheScannerIsOnTopOpensTheNoNetworkScreen() {
        android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();
        task.topActivity = new android.content.ComponentName(app, PrivacyScannerMainEntry.class);
        shadowOf(app.getSystemService(android.app.ActivityManager.class)).setTasks(java.util.Collections.singletonList(task));
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        new com.pelsavio.socialprivacyscanner.receiver.NetworkStatusBroadcastReceiver()
                .onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(NoNetworkActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
