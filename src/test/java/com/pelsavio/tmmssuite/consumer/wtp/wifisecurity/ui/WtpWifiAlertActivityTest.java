package com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.PowerManager;
import android.view.View;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.WifiSecurityState;
import com.pelsavio.tmmssuite.prefs.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class WtpWifiAlertActivityTest {

    @Test
    public void manInTheMiddleAlertOpensTheResult() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        TrustWifiActivityTest.connectWifi("AirportNet", "66:55:44:33:22:11");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        AppPrefs.setWifiCheckCurrentName("AirportNet");
        AppPrefs.setWifiCheckMitm(true);

        Intent intent = new Intent(app, WtpWifiAlertActivity.class)
                .setAction("com.pelsavio.tmmssuite.action.wifi_scan_net_unsafe")
                .putExtra("key_wifi_status", true);
        WtpWifiAlertActivity activity = Robolectric.buildActivity(WtpWifiAlertActivity.class, intent).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.wifi_alert_dialog).getVisibility());

        shadowOf(activity).clearNextStartedActivities();
        TrustWifiActivityTest.enableButterKnifeClicks();
        activity.findViewById(R.id.btn_open).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WifiScanResultActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("wifi_alert", next.getStringExtra("from_source"));
    }

    @Test
    public void refusedCheckServiceStartEndsTheCheck() {
        // Android refuses service starts from the background, where the Wi-Fi alert starts its check.
        Context refusing = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public ComponentName startService(Intent service) {
                throw new IllegalStateException("Not allowed to start service");
            }
        };
        WtpWifiAlertActivity.startCheckService(refusing, "AirportNet", "66:55:44:33:22:11");
        assertFalse(WifiSecurityState.isCheckInProgress());
    }
}
