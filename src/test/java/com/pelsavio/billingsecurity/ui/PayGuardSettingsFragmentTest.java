package com.pelsavio.billingsecurity.ui;

import android.app.Application;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelsavio.billingsecurity.launcher.PayGuardDataLayer;
import com.pelsavio.billingsecurity.launcher.PayGuardDataLayerTest;
import com.pelsavio.billingsecurity.model.ApprovedApp;
import com.pelsavio.billingsecurity.payguard.PayGuardAlertManagerTest;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.prefs.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings count the approved apps and switch the risk check off and on. */
@RunWith(RobolectricTestRunner.class)
public class PayGuardSettingsFragmentTest {

    @Test
    public void riskCheckSwitchSaysAndSavesItsStateAndApprovedAppsAreCounted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContextProvider.set(AppContextHolder.context, app);
        AppPrefs.init(app);
        AppPrefs.setCheckRisksWithoutPayguard(true);
        PayGuardAlertManagerTest.grantServicePermissions(app);
        PayGuardDataLayerTest.freshDataLayer();
        PayGuardDataLayer.getInstance().addApprovedApp(new ApprovedApp("Bank", "com.example.bank"));
        PayGuardDataLayerTest.drain();

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, PayGuardSettingsFragment.newInstance(false)).commitNow();
        PayGuardDataLayerTest.drain();
        shadowOf(Looper.getMainLooper()).idle();
        TextView status = (TextView) host.findViewById(R.id.tv_status);
        CheckBox check = (CheckBox) host.findViewById(R.id.cb_check_security_risks);
        assertEquals(app.getString(R.string.payguard_settings_approved_num, "1"),
                ((TextView) host.findViewById(R.id.tv_approved_num)).getText().toString());
        assertTrue(check.isChecked());
        assertEquals(app.getString(R.string.enabled), status.getText().toString());

        assertTrue(host.findViewById(R.id.rl_check_risk_without_payguard).isEnabled());
        host.findViewById(R.id.rl_check_risk_without_payguard).performClick();
        assertFalse(check.isChecked());
        assertEquals(app.getString(R.string.disabled), status.getText().toString());
        assertFalse(AppPrefs.getCheckRisksWithoutPayguard());

        host.findViewById(R.id.rl_check_risk_without_payguard).performClick();
        assertEquals(app.getString(R.string.enabled), status.getText().toString());
        assertTrue(AppPrefs.getCheckRisksWithoutPayguard());
    }

    @Test
    public void addShortcutRowPinsPayGuardsShortcutScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContextProvider.set(AppContextHolder.context, app);
        AppPrefs.init(app);
        PayGuardDataLayerTest.freshDataLayer();

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, PayGuardSettingsFragment.newInstance(false)).commitNow();
        host.findViewById(R.id.ll_add_shortcut).performClick();

        ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
        assertEquals(1, shortcuts.getPinnedShortcuts().size());
        assertEquals(PayGuardShortCutActivity.class.getName(),
                shortcuts.getPinnedShortcuts().get(0).getIntent().getComponent().getClassName());
    }
}
