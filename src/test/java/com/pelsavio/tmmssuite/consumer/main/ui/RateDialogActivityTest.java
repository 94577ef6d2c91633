package com.pelsavio.tmmssuite.consumer.main.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.prefs.AppPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RateDialogActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppPrefs.init(app);
    }

    private RateDialogActivity rate(String from) {
        return Robolectric.buildActivity(RateDialogActivity.class,
                new Intent(app, RateDialogActivity.class).putExtra("rate_extra_from", from)).setup().get();
    }

    @Test
    public void rateFromTheMenuOpensTheStorePage() {
        RateDialogActivity dialog = rate("fromManual");
        dialog.findViewById(R.id.rate_1).performClick();
        Intent store = shadowOf(dialog).getNextStartedActivity();
        assertTrue(store.getDataString(), store.getDataString().endsWith("id=" + app.getPackageName()));
        assertTrue(dialog.isFinishing());
        assertTrue(AppPrefs.getNeverShowRateRecommend());
    }

    @Test
    public void feedbackAfterAScanGoesThroughTheConfirmDialog() {
        RateDialogActivity dialog = rate("FromScan");
        dialog.findViewById(R.id.rate_2).performClick();
        Intent confirm = shadowOf(dialog).getNextStartedActivity();
        assertEquals(RateConfirmDialogActivity.class.getName(), confirm.getComponent().getClassName());
        assertEquals("feedback", confirm.getStringExtra("confirm_extra_type"));
    }

    @Test
    public void theAutomaticPromptShowsAtMostThreeTimesADay() {
        for (int i = 0; i < 3; i++) {
            Robolectric.buildActivity(RateDialogActivity.class,
                    new Intent(app, RateDialogActivity.class).putExtra("rate_extra_from", "FromAuto")).setup().pause().stop().destroy();
        }
        assertTrue(rate("FromAuto").isFinishing());
        assertTrue(!rate("fromManual").isFinishing());
    }
}
