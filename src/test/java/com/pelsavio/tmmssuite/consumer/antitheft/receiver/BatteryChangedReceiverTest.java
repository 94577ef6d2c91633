package com.pelsavio.tmmssuite.consumer.antitheft.receiver;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;

import com.pelsavio.tmmssuite.consumer.antitheft.LdpTestSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** The location goes to the server while the battery runs out. */
@RunWith(RobolectricTestRunner.class)
public class BatteryChangedReceiverTest {
    @Test
    public void twentyPercentLeftUploadsTheLocation() throws Exception {
        LdpTestSupport ldp = new LdpTestSupport();
        ldp.signedInWithLicence();
        ldp.location().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ldp.location().setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Location last = new Location(LocationManager.GPS_PROVIDER);
        last.setLatitude(-33.8568);
        last.setLongitude(151.2153);
        last.setTime(System.currentTimeMillis());
        ldp.location().setLastKnownLocation(LocationManager.GPS_PROVIDER, last);

        new BatteryChangedReceiver().onReceive(ldp.app, new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 20).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0));

        JSONObject report = ldp.awaitRequest("/tmpn/UpdateLocation", "Description", "ED008");
        assertEquals("-33.8568", report.getString("Latitude"));
    }
}
