package com.pelsavio.tmmssuite.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.pelsavio.tmmspersonal.apac.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ViewUtilTest {

    private final Context context = RuntimeEnvironment.application;

    // Remote config values fall back to the caller's default when they can't be read.
    @Test
    public void parseFallsBackToDefault() {
        assertTrue(ViewUtil.parseBoolean("maybe", true));
        assertFalse(ViewUtil.parseBoolean("0", true));
        assertEquals(5L, ViewUtil.parseLong("12h", 5L));
        assertEquals(0.7, ViewUtil.parseDouble(" 0.7 ", 0.5), 1e-9);
    }

    @Test
    public void pluralTextPicksSingularForOneOnly() {
        String singular = context.getString(R.string.website_alert_singular);
        String plural = context.getString(R.string.website_alert);
        assertEquals(singular, ViewUtil.pluralString(context, R.string.website_alert_singular, R.string.website_alert, 1));
        assertEquals(plural, ViewUtil.pluralString(context, R.string.website_alert_singular, R.string.website_alert, 0));
        assertEquals(plural, ViewUtil.pluralString(context, R.string.website_alert_singular, R.string.website_alert, 2));
    }

    // The licence expiry date is epoch seconds; a date that can't be read counts as expired.
    @Test
    public void licenceDateExpiry() {
        long now = System.currentTimeMillis() / 1000;
        assertTrue(ViewUtil.isDateExpired(context, String.valueOf(now - 60)));
        assertFalse(ViewUtil.isDateExpired(context, String.valueOf(now + 86400)));
        assertTrue(ViewUtil.isDateExpired(context, ""));
    }

    @Test
    public void versionChecksOnThisPlatform() {
        assertTrue(ViewUtil.isAndroidOreoOrLater());
        assertTrue(ViewUtil.isForegroundRequired());
        assertFalse(ViewUtil.isOverlayAllowedByDefault());
        assertFalse(ViewUtil.canGetRunningAppProcesses(context));
    }

    // Job results reach receivers registered through ViewUtil, and stop once unregistered.
    @Test
    public void receiversGetLocalBroadcasts() {
        final int[] received = {0};
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received[0]++;
            }
        };
        IntentFilter filter = new IntentFilter("com.pelsavio.tmmssuite.GetLicenseRequest.succ");
        filter.addCategory(context.getPackageName());
        ViewUtil.registerReceiver(context, receiver, filter);
        Intent result = new Intent("com.pelsavio.tmmssuite.GetLicenseRequest.succ").addCategory(context.getPackageName());
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(result);
        ViewUtil.unregisterReceiver(context, receiver);
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(result);
        assertEquals(1, received[0]);
    }

    @Test
    public void setVisibilityReportsChange() {
        View view = new View(context);
        assertTrue(ViewUtil.setVisibility(view, View.GONE));
        assertFalse(ViewUtil.setVisibility(view, View.GONE));
    }

    @Test
    public void psOutputGivesEachKnownPackageItsPids() throws Exception {
        String ps = "USER PID PPID VSIZE RSS WCHAN PC NAME\n"
                + "u0_a1 101 1 100 10 0 0 S com.example.mail\n"
                + "u0_a1 102 1 100 10 0 0 S com.example.mail:sync\n"
                + "u0_a2 200 1 100 10 0 0 S com.other\n";
        List<ViewUtil.ProcessEntry> entries = ViewUtil.parsePsOutput(Arrays.asList("com.example.mail"),
                new BufferedReader(new StringReader(ps)));
        assertEquals(1, entries.size());
        assertEquals("com.example.mail", entries.get(0).packageName);
        assertArrayEquals(new int[] {101, 102}, entries.get(0).pids);
    }
}
