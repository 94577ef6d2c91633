package com.pelsavio.tmmssuite.consumer.main.ui.Tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.prefs.AppPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

/** The alert lists overlay and usage access while they are off, opens their tutorials and closes once both are on. */
@RunWith(RobolectricTestRunner.class)
public class PermissionAlertDialogTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppContextProvider.set(AppContextHolder.context, app);
        AppPrefs.init(app);
        ShadowSettings.setCanDrawOverlays(false);
        setUsageAccess(AppOpsManager.MODE_DEFAULT);
    }

    private void setUsageAccess(int mode) {
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), mode);
    }

    private static int tutorialType(PermissionAlertDialog d) {
        Intent started = shadowOf(d).getNextStartedActivity();
        assertEquals(PermissionTutorialActivity.class.getName(), started.getComponent().getClassName());
        return started.getIntExtra("TUTORIAL_TYPE", -1);
    }

    @Test
    public void rowsOpenTutorialsUntilBothAreGranted() {
        ActivityController<PermissionAlertDialog> c = Robolectric.buildActivity(PermissionAlertDialog.class).setup();
        PermissionAlertDialog d = c.get();
        TextView title = (TextView) d.findViewById(R.id.tv_title);
        assertEquals(d.getString(R.string.perm_alert_desc_1), title.getText().toString());

        d.findViewById(R.id.rl_alert_window).performClick();
        assertEquals(3, tutorialType(d));
        assertTrue(AppPrefs.getAlertWindowAndUsageAccess());
        d.findViewById(R.id.rl_usage_access).performClick();
        assertEquals(2, tutorialType(d));

        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        c.pause().resume();
        assertEquals(d.getString(R.string.perm_alert_almost_finish), title.getText().toString());
        assertFalse(d.findViewById(R.id.rl_usage_access).isClickable());
        assertFalse(d.isFinishing());

        ShadowSettings.setCanDrawOverlays(true);
        c.pause().resume();
        assertTrue(d.isFinishing());
    }

    // Lost device protection also needs notification access: its row opens that tutorial, which
    // stays until the listener is enabled.
    @Test
    public void ldpRowOpensNotificationAccessTutorial() {
        ShadowSettings.setCanDrawOverlays(true);
        Intent intent = new Intent(app, PermissionAlertDialog.class).putExtra(PermissionAlertDialog.SHOW_FROM_LDP_KEY, true);
        PermissionAlertDialog d = Robolectric.buildActivity(PermissionAlertDialog.class, intent).setup().get();

        d.findViewById(R.id.rl_alert_window).performClick();
        Intent started = shadowOf(d).getNextStartedActivity();
        assertEquals(7, started.getIntExtra("TUTORIAL_TYPE", -1));

        ActivityController<PermissionTutorialActivity> t = Robolectric.buildActivity(PermissionTutorialActivity.class, started).setup();
        assertFalse(t.get().isFinishing());
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/com.pelsavio.tmmssuite.Listener");
        t.pause().resume();
        assertTrue(t.get().isFinishing());
    }
}
