package com.pelsavio.tmmssuite.consumer.scanner.threat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.pelsavio.optimizer.preferences.PreferenceManager2;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.login.ui.AccountTestSupport;
import com.pelsavio.tmmssuite.consumer.main.ui.TmmsSuiteComMainEntry;
import com.pelsavio.tmmssuite.prefs.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The "threats found" line of the dashboard's scanner card and of the scanner: the count and the time. */
@RunWith(RobolectricTestRunner.class)
public class ThreatsFoundSummaryTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void dashboardAndScannerShowTheCountAndTheTime() throws Exception {
        PreferenceManager2.init(app);
        AccountTestSupport.reset(true);
        AppPrefs.markFirstUseDone();
        AppPrefs.setScanTotalRisks(2);
        AppPrefs.setLastThreatScanTime(System.currentTimeMillis() - 3 * 3600 * 1000L - 60000);

        TmmsSuiteComMainEntry entry = Robolectric.buildActivity(TmmsSuiteComMainEntry.class).setup().get();
        AccountTestSupport.pumpUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            RecyclerView cards = entry.findViewById(R.id.recycler);
            cards.measure(0, 0);
            cards.layout(0, 0, 1080, 5000);
            for (int i = 1; i < cards.getChildCount(); i++) {
                TextView desc = cards.getChildAt(i).findViewById(R.id.tv_feature_desc);
                if (desc != null && desc.getText().toString().equals("2 threats found in 3 hours")) {
                    return true;
                }
            }
            return false;
        });

        ThreatScannerMain scanner = Robolectric.buildActivity(ThreatScannerMain.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2 threats found in 3 hours", ((TextView) scanner.findViewById(R.id.tv_status_desc)).getText().toString());
    }
}
