package com.pelsavio.tmmssuite.wtp.urlfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import com.pelsavio.standin.StandInServer;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.ProviderConfig;
import com.pelsavio.tmmssuite.consumer.parentalControls.ParentalControlsActivity;
import com.pelsavio.tmmssuite.consumer.parentalControls.WebsiteFilterPageFragment;
import com.pelsavio.tmmssuite.consumer.wtp.startup.WtpStartup;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.wtp.browseroper.kindle.BrowserHistoryChecker;
import com.pelsavio.tmmssuite.wtp.cache.WtpProvider;
import com.pelsavio.tmmssuite.wtp.database.WtpHistoryEntry;
import com.pelsavio.tmmssuite.wtp.settings.WtpSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The website filter page switches the parental filter: a site rated in a blocked category opens the block page, and passes once it is off. */
@RunWith(RobolectricTestRunner.class)
public class ParentalWebFilterTest {

    private static Intent blockPage(Application app) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (Intent.ACTION_VIEW.equals(next.getAction()) && next.getDataString().contains("WTPBlockPage")) {
                    return next;
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    private static void touch(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void categoryBlockedWhileTheFilterIsOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long start = System.currentTimeMillis();
        AppContextProvider.set(AppContextHolder.context, app);
        ProviderConfig.setAppContext(app);
        StandInServer server = StandInServer.get();
        WtpSettings.getInstance().setWrsStatus(false);
        WtpSettings.getInstance().set(WtpSettings.pcStatus, false);
        server.rateUrl("chatrooms.example", 12, 90, 0);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/com.pelsavio.tmmssuite.wtp.browseroper.WTPService");
        // What MainService runs at start: the browser module with its actions.
        new WtpStartup().init();
        BrowserHistoryChecker checker = BrowserHistoryChecker.getInstance();

        ParentalControlsActivity hub = Robolectric.buildActivity(ParentalControlsActivity.class).setup().get();
        View filter = null;
        for (Fragment f : hub.getSupportFragmentManager().getFragments()) {
            if (f instanceof WebsiteFilterPageFragment) {
                filter = f.getView();
            }
        }
        touch(filter.findViewById(R.id.switcher_enable));
        filter.findViewById(R.id.pc_image_low).performClick();
        shadowOf(app).clearNextStartedActivities();

        checker.sendUrlMessage(BrowserHistoryChecker.MessageType.MSG_CHECK_URL_1FOR1, "http://chatrooms.example/lobby", "com.android.chrome");
        Intent blocked = blockPage(app);
        assertNotNull(blocked);
        assertTrue(blocked.getDataString(), blocked.getDataString().contains("BlockedType=PC"));

        touch(filter.findViewById(R.id.switcher_enable));
        checker.sendUrlMessage(BrowserHistoryChecker.MessageType.MSG_CHECK_URL_1FOR1, "http://chatrooms.example/hall", "com.android.chrome");
        assertNull(blockPage(app));

        List<List<WtpHistoryEntry>> read = new ArrayList<>();
        Thread reader = new Thread(() -> read.add(WtpProvider.getRepository(app).getHistorySince(start)));
        reader.start();
        reader.join();
        assertEquals(1, read.get(0).size());
        assertEquals(1, read.get(0).get(0).getType());
    }
}
