package com.pelsavio.tmmssuite.tracker;

import android.content.Intent;
import android.view.WindowManager;

import com.pelsavio.tmmssuite.consumer.login.ui.AccountTestSupport;
import com.pelsavio.tmmssuite.consumer.login.ui.Login;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Every TrackedActivity reports its screen on resume, as BaseActivity does. */
@RunWith(RobolectricTestRunner.class)
public class TrackedActivityTest {
    public static class RateDialogActivity extends TrackedActivity {
    }

    @Test
    public void resumeReportsScreen() throws Exception {
        Robolectric.buildActivity(RateDialogActivity.class).setup();
        assertEquals("/MainUi/Rate", BaseActivityTest.currentScreen());
    }

    @Test
    public void launcherStartSetsUpTheTranslucentStatusBar() throws Exception {
        AccountTestSupport.reset(true);
        Login login = Robolectric.buildActivity(Login.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        assertTrue((login.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0);
    }
}
