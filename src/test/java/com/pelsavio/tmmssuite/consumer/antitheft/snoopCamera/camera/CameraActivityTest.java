package com.pelsavio.tmmssuite.consumer.antitheft.snoopCamera.camera;

import android.content.Intent;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.antitheft.LdpTestSupport;
import com.pelsavio.tmmssuite.consumer.antitheft.snoopCamera.ui.EditEmailAddressActivity;
import com.pelsavio.tmmssuite.consumer.antitheft.snoopCamera.storage.SnoopCameraStorage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Secret Snap: the photo after failed unlocks is kept and sent, with where it was taken, to the address the owner set. */
@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    @Test
    public void snapIsKeptAndSentWithTheLocation() throws Exception {
        LdpTestSupport ldp = new LdpTestSupport();
        ldp.signedIn();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        ldp.location().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ldp.location().setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Location last = new Location(LocationManager.NETWORK_PROVIDER);
        last.setLatitude(48.8584);
        last.setLongitude(2.2945);
        last.setTime(System.currentTimeMillis());
        ldp.location().setLastKnownLocation(LocationManager.NETWORK_PROVIDER, last);
        ActivityController<EditEmailAddressActivity> edit = Robolectric.buildActivity(EditEmailAddressActivity.class).setup();
        ((EditText) edit.get().findViewById(R.id.tv_msg)).setText("snaps@example.com");
        edit.get().findViewById(R.id.btn_save).performClick();

        Robolectric.buildActivity(CameraActivity.class,
                new Intent(ldp.app, CameraActivity.class).putExtra("SnapReason", "LDP")).setup();

        File[] photos = SnoopCameraStorage.getPhotoDir(ldp.app).listFiles();
        assertEquals(1, photos.length);
        assertTrue(photos[0].getName().endsWith(".jpeg"));
        JSONObject sent = ldp.awaitRequest("/tmpn/SendEmailOfSnoopCamera", "Latitude", "48.8584");
        assertEquals("2.2945", sent.getString("Longitude"));
        assertEquals("snaps@example.com", sent.getString("Email"));
        assertTrue(sent.has("Picture"));
    }
}
