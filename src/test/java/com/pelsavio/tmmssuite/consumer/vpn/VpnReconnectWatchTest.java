package com.pelsavio.tmmssuite.consumer.vpn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.net.*;
import android.provider.*;

import com.pelsavio.tmmssuite.service.PreferenceHelper;
import com.pelsavio.tmmssuite.wtp.settings.WtpSettings;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

/** The reconnect watch brings content shield back once another VPN that had taken over disconnects. */
@RunWith(RobolectricTestRunner.class)
public class VpnReconnectWatchTest {

    @After
    public void tearDown() {
        VpnUtil.setTmVpnEnabled(false);
        WtpSettings.getInstance().setVpnStatus(false);
    }

    @Test
    public void restartsContentShieldWhenAnotherVpnDisconnects() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceHelper.getInstance(app).setEulaAccepted(true);
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("http://")).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.example.watchbrowser";
        ri.activityInfo.name = "com.example.watchbrowser.Main";
        ri.activityInfo.applicationInfo = new ApplicationInfo();
        ri.activityInfo.applicationInfo.packageName = "com.example.watchbrowser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(browse, ri);
        WtpSettings.getInstance().setVpnEnabled("com.example.watchbrowser", true);
        WtpSettings.getInstance().setVpnStatus(true);
        WtpSettings.getInstance().setWrsStatus(true);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/com.pelsavio.tmmssuite.wtp.browseroper.WTPService");
        VpnUtil.setState(app, VpnUtil.VpnState.OFF);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network other = ShadowNetwork.newInstance(77);
        shadowOf(cm).addNetwork(other, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(cm).setNetworkCapabilities(other, vpn);
        while (shadowOf(app).getNextStartedActivity() != null) { }

        VpnUtil.watchConnection(app, 1, 0, "another vpn up");
        Thread.sleep(500);
        shadowOf(cm).removeNetwork(other);
        VpnUtil.watchConnection(app, 2, 10, "another vpn down");
        Intent started = null;
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(20);
            started = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(started);
        assertEquals(VpnAgentActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(VpnUtil.isTmVpnEnabled());
    }
}
