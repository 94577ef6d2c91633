package com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.wtp.cache.WtpProvider;
import com.pelsavio.tmmssuite.wtp.database.TrustedWifiEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrustWifiActivityTest {

    @Test
    public void trustingTheConnectedNetworkStoresItsBssid() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        connectWifi("CafeNet", "11:22:33:44:55:66");

        TrustWifiActivity activity = Robolectric.buildActivity(TrustWifiActivity.class).setup().get();
        activity.findViewById(R.id.btn_open).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        enableButterKnifeClicks();

        assertTrue(activity.isFinishing());
        assertEquals(String.format(activity.getString(R.string.wifi_trust_toast), "CafeNet"),
                ShadowToast.getTextOfLatestToast());
        boolean stored = false;
        for (int i = 0; i < 100 && !stored; i++) {
            Thread.sleep(50);
            List<TrustedWifiEntry> out = new ArrayList<>();
            Thread t = new Thread(() -> out.addAll(WtpProvider.getRepository(app).getAllTrustedWifi()));
            t.start();
            t.join();
            stored = out.stream().anyMatch(e -> "11:22:33:44:55:66".equals(e.getBssid()) && "CafeNet".equals(e.getSsid()));
        }
        assertTrue(stored);
    }

    static void connectWifi(String ssid, String bssid) {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("\"" + ssid + "\"");
        shadowOf(info).setBSSID(bssid);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** ButterKnife re-enables clicks by a post a finished screen never runs. */
    static void enableButterKnifeClicks() throws Exception {
        java.lang.reflect.Field enabled = Class.forName("butterknife.internal.DebouncingOnClickListener").getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.setBoolean(null, true);
    }
}
