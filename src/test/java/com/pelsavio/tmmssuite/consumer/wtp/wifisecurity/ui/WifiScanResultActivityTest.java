package com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.WifiSecurityState;
import com.pelsavio.tmmssuite.prefs.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WifiScanResultActivityTest {

    @Test
    public void mitmOnEncryptedWifiIsTheRisk() {
        WifiSecurityState.setCheckInProgress(false);
        WifiSecurityState.setSafeNetwork(true);
        AppPrefs.setWifiCheckEncrypt(true);
        AppPrefs.setWifiCheckMitm(true);

        WifiScanResultActivity activity = Robolectric.buildActivity(WifiScanResultActivity.class).setup().get();

        assertEquals(activity.getString(R.string.wifi_scan_result_risk_found_mitm),
                ((TextView) activity.findViewById(R.id.tv_wifi_mitm_desc)).getText().toString());
        assertEquals(activity.getString(R.string.wifi_scan_result_no_risk_encrypt),
                ((TextView) activity.findViewById(R.id.tv_wifi_encrypt_desc)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_add_trust_hint).getVisibility());
    }
}
