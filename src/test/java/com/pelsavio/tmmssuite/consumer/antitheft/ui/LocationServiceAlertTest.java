package com.pelsavio.tmmssuite.consumer.antitheft.ui;

import android.content.Intent;
import android.provider.Settings;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.antitheft.LdpTestSupport;
import com.pelsavio.tmmssuite.consumer.antitheft.location.GpsLocationHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The location-service alert: OK opens the system location settings. */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceAlertTest {
    @Test
    public void okOpensTheLocationSettings() {
        LdpTestSupport ldp = new LdpTestSupport();
        GpsLocationHelper.showLocationAlert();
        Intent alert = shadowOf(ldp.app).getNextStartedActivity();
        assertEquals(LocationServiceAlert.class.getName(), alert.getComponent().getClassName());

        ActivityController<LocationServiceAlert> screen = Robolectric.buildActivity(LocationServiceAlert.class, alert).setup();
        screen.get().findViewById(R.id.btn_location_service_ok).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(ldp.app).getNextStartedActivity().getAction());
        assertTrue(screen.get().isFinishing());
    }
}
