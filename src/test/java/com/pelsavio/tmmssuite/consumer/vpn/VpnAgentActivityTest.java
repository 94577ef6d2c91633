package com.pelsavio.tmmssuite.consumer.vpn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.net.*;

import com.pelsavio.tmmssuite.wtp.settings.WtpSettings;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class VpnAgentActivityTest {

    @After
    public void tearDown() {
        VpnUtil.setState(RuntimeEnvironment.getApplication(), VpnUtil.VpnState.OFF);
    }

    @Test
    public void startAsksConsentThenStartsContentShieldForBlockedBrowser() {
        Application app = RuntimeEnvironment.getApplication();
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("http://")).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.example.browser";
        ri.activityInfo.name = "com.example.browser.Main";
        ri.activityInfo.applicationInfo = new ApplicationInfo();
        ri.activityInfo.applicationInfo.packageName = "com.example.browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(browse, ri);
        WtpSettings.getInstance().setVpnEnabled("com.example.browser", true);
        VpnUtil.setState(app, VpnUtil.VpnState.OFF);
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));

        VpnAgentActivity activity = Robolectric.buildActivity(VpnAgentActivity.class).setup().get();

        assertEquals(VpnUtil.VpnState.STARTING, VpnUtil.getState());
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult consent = shadow.getNextStartedActivityForResult();
        assertEquals("android.net.vpn.PREPARE", consent.intent.getAction());

        shadow.receiveResult(consent.intent, Activity.RESULT_OK, null);

        Intent service = shadowOf(app).getNextStartedService();
        while (service != null && !"com.pelsavio.trendvpn.core.ContentShieldService".equals(
                service.getComponent().getClassName())) {
            service = shadowOf(app).getNextStartedService();
        }
        assertNotNull(service);
        assertEquals(1, service.getIntExtra("extra_action", -1)); // ServiceAction.ACTION_START
        assertEquals("[com.example.browser]",
                String.valueOf(service.getSerializableExtra("extra_apps")));
        assertEquals(true, activity.isFinishing());
    }
}
