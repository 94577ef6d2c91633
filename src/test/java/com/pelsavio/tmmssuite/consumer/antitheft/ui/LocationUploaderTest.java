package com.pelsavio.tmmssuite.consumer.antitheft.ui;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.pelsavio.tmmssuite.consumer.antitheft.LdpTestSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The LOCATE command's work: where the device is goes to the server with the command's transaction id. */
@RunWith(RobolectricTestRunner.class)
public class LocationUploaderTest {
    private final LdpTestSupport ldp = new LdpTestSupport();

    private void locate(String transactionId) {
        Intent request = new Intent(ldp.app, LocationUploader.class);
        request.putExtra("KEY_MID", transactionId);
        request.putExtra("TriggerEvent", "ED000");
        LocationUploader.handleUploadIntent(request, ldp.app);
    }

    @Test
    public void locateUploadsAFreshGpsFix() throws Exception {
        ldp.signedIn();
        shadowOf(ldp.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ldp.location().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locate("tx-locate");
        for (int i = 0; i < 100 && ldp.location().getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty(); i++) {
            ldp.pump();
        }
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(25.033);
        fix.setLongitude(121.565);
        fix.setTime(System.currentTimeMillis());
        ldp.location().simulateLocation(fix);

        JSONObject report = ldp.awaitRequest("/tmpn/UpdateLocation", "DisplayName", "tx-locate");
        assertEquals("ED000", report.getString("Description"));
        assertEquals(25.033, Double.parseDouble(report.getString("Latitude")), 1e-9);
        assertEquals(121.565, Double.parseDouble(report.getString("Longitude")), 1e-9);
    }

    @Test
    public void noKnownLocationIsReportedAsSuch() throws Exception {
        ldp.signedIn();
        ldp.location().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ldp.location().setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        locate("tx-nowhere");

        JSONObject report = ldp.awaitRequest("/tmpn/UpdateLocation", "DisplayName", "tx-nowhere");
        assertEquals("ED000:1", report.getString("Description"));
        assertEquals("", report.optString("Latitude"));
    }
}
