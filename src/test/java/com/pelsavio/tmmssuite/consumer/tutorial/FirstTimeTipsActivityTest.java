package com.pelsavio.tmmssuite.consumer.tutorial;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.main.ui.TmmsSuiteComMainEntry;
import com.pelsavio.optimizer.preferences.PreferenceManager2;
import com.pelsavio.tmmssuite.consumer.ProviderConfig;
import com.pelsavio.tmmssuite.consumer.login.ui.AccountTestSupport;
import com.pelsavio.tmmssuite.prefs.AppPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The first-use tips sit over the dashboard; Done closes them for good. */
@RunWith(RobolectricTestRunner.class)
public class FirstTimeTipsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        ProviderConfig.setAppContext(app);
        PreferenceManager2.init(app);
        AccountTestSupport.reset(true);
    }

    @Test
    public void doneEndsFirstUse() {
        Robolectric.buildActivity(TmmsSuiteComMainEntry.class).setup();
        assertTrue(AppPrefs.getFirstUse());
        FirstTimeTipsActivity tips = Robolectric.buildActivity(FirstTimeTipsActivity.class).setup().get();
        assertFalse(tips.isFinishing());

        tips.findViewById(R.id.btn_tips_done).performClick();
        assertTrue(tips.isFinishing());
        assertFalse(AppPrefs.getFirstUse());
    }

    @Test
    public void anEarlierTipsScreenClosingLeavesTheNewOneDismissable() {
        Robolectric.buildActivity(TmmsSuiteComMainEntry.class).setup();
        ActivityController<FirstTimeTipsActivity> earlier = Robolectric.buildActivity(FirstTimeTipsActivity.class).setup();
        FirstTimeTipsActivity tips = Robolectric.buildActivity(FirstTimeTipsActivity.class).setup().get();
        earlier.pause().stop().destroy();

        FirstTimeTipsActivity.dismissExisting();
        assertTrue(tips.isFinishing());
    }
}
