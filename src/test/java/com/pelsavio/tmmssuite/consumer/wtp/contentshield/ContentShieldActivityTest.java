package com.pelsavio.tmmssuite.consumer.wtp.contentshield;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.*;
import android.provider.*;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.vpn.VpnUtil;
import com.pelsavio.tmmssuite.wtp.settings.WtpSettings;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.time.Duration;

/** Turning content shield off on its screen stops the running VPN once the off animation ends. */
@RunWith(RobolectricTestRunner.class)
public class ContentShieldActivityTest {

    @After
    public void tearDown() {
        VpnUtil.setState(RuntimeEnvironment.getApplication(), VpnUtil.VpnState.OFF);
    }

    @Test
    public void turningOffStopsTheVpn() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/com.pelsavio.tmmssuite.wtp.browseroper.WTPService");
        WtpSettings.getInstance().setWrsStatus(true);
        VpnUtil.setState(app, VpnUtil.VpnState.ON);

        ContentShieldActivity activity = Robolectric.buildActivity(ContentShieldActivity.class).setup().get();
        while (shadowOf(app).getNextStartedService() != null) { }
        activity.findViewById(R.id.tv_off).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertFalse(WtpSettings.getInstance().isWrsStatus());
        assertEquals(VpnUtil.VpnState.STOPPING, VpnUtil.getState());
        Intent stop = shadowOf(app).getNextStartedService();
        while (stop != null && !"com.pelsavio.trendvpn.core.ContentShieldService".equals(
                stop.getComponent().getClassName())) {
            stop = shadowOf(app).getNextStartedService();
        }
        assertNotNull(stop);
        assertEquals(0, stop.getIntExtra("extra_action", -1)); // ServiceAction.ACTION_STOP
    }
}
