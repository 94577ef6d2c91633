package com.pelsavio.tmmssuite.consumer.antitheft.ui;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.antitheft.LdpTestSupport;
import com.pelsavio.tmmssuite.prefs.AppPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The remote lock: the portal's LOCK command puts up the lock screen, which only the account password lifts. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenUIServiceTest {
    private LdpTestSupport ldp;
    private View lockView;

    @Before
    public void setUp() {
        ldp = new LdpTestSupport();
        ldp.signedIn();
        ldp.enableAccessibility();
        ShadowSettings.setCanDrawOverlays(true);
        AppPrefs.setMessage("Found me? Call 555-0100");
        // Uninstall protection locks without device admin: the lock that needs no licence.
        ldp.app.sendBroadcast(new Intent("com.pelsavio.tmmssuite.LOCK").addCategory(ldp.app.getPackageName())
                .putExtra("uninstall", true));
        Intent start = ldp.awaitService(LockScreenUIService.class);
        Robolectric.buildService(LockScreenUIService.class, start).create().startCommand(0, 1);
        lockView = LockScreenLayouts.getInstance(ldp.app).getLockView();
    }

    @After
    public void tearDown() {
        if (AppPrefs.isLocked()) {
            ldp.app.sendBroadcast(new Intent("com.pelsavio.tmmssuite.UNLOCK").addCategory(ldp.app.getPackageName()));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void enter(String password) {
        ((EditText) lockView.findViewById(R.id.password)).setText(password);
        lockView.findViewById(R.id.unlock).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void lockShowsTheMessageAndTheRightPasswordUnlocks() throws Exception {
        assertTrue(LockScreenUIService.isLockActive());
        assertTrue(AppPrefs.isLocked());
        assertEquals("Found me? Call 555-0100", ((TextView) lockView.findViewById(R.id.hint)).getText().toString());

        enter("wrong-password");
        assertTrue(LockScreenUIService.isLockActive());

        enter(LdpTestSupport.PASSWORD);
        assertFalse(LockScreenUIService.isLockActive());
        assertFalse(AppPrefs.isLocked());
        for (Intent sent : shadowOf(ldp.app).getBroadcastIntents()) {
            if ("com.pelsavio.tmmssuite.UNLOCK".equals(sent.getAction())) {
                assertEquals(ldp.app.getPackageName(), sent.getPackage());
            }
        }
        ldp.awaitRequest("/tmpn/ChangeSuperKey", "AuthKey", "auth-key-1");
    }

    @Test
    public void everyNthWrongPasswordAsksSecretSnapForAPhoto() {
        AppPrefs.setSnoopCameraSwitchStatus(true);
        AppPrefs.setSnoopCameraIncorrectAttempts("2");

        enter("wrong-1");
        assertEquals(0, snapRequests().size());
        enter("wrong-2");
        List<Intent> snaps = snapRequests();
        assertEquals(1, snaps.size());
        assertEquals("UniProtection", snaps.get(0).getStringExtra("SnapReason"));
        assertTrue(LockScreenUIService.isLockActive());
    }

    private List<Intent> snapRequests() {
        List<Intent> snaps = new ArrayList<Intent>();
        for (Intent intent : shadowOf(ldp.app).getBroadcastIntents()) {
            if ("UNLOCK_FAILURE_TAKE_PICTURE".equals(intent.getAction())) {
                snaps.add(intent);
            }
        }
        return snaps;
    }
}
