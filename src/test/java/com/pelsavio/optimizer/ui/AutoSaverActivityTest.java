package com.pelsavio.optimizer.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsavio.optimizer.OptimizerTestSupport;
import com.pelsavio.optimizer.battery.BatteryModel;
import com.pelsavio.optimizer.manager.OptimizerManager;
import com.pelsavio.optimizer.smartscreen.settings.SmartScreenSettings;
import com.pelsavio.optimizer.smartwifi.settings.SmartWifiSettings;
import com.pelsavio.tmmspersonal.apac.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AutoSaverActivityTest {

    static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void enablingAndChoosingAWifiCloseTimeIsStored() {
        Context context = OptimizerTestSupport.startApp();
        OptimizerManager manager = OptimizerManager.getInstance(context);
        manager.setAutoSaverEnabled(false);
        AutoSaverActivity activity = Robolectric.buildActivity(AutoSaverActivity.class).setup().get();

        activity.findViewById(R.id.rl_setting_enable_auto_saver).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.isAutoSaverEnabled());

        activity.findViewById(R.id.rl_setting_auto_saver_sw_disable_wifi).performClick();
        ListView choices = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        choices.performItemClick(null, 1, 1);
        assertEquals(3, SmartWifiSettings.getInstance(context).getCheckInterval());
        assertEquals(activity.getString(R.string.str_setting_auto_saver_sw_disable_wifi_mins_desc, 3),
                ((TextView) activity.findViewById(R.id.tv_setting_auto_saver_sw_disable_wifi_desc)).getText().toString());
    }

    @Test
    public void enablingLeavesTheFeaturesTheConfigDisallowsOff() {
        Context context = OptimizerTestSupport.startApp();
        OptimizerManager manager = OptimizerManager.getInstance(context);
        manager.setAutoSaverEnabled(false);
        assertFalse(BatteryModel.getInstance(context).getOptimizerConfig().isSmartScreenAllowed());
        AutoSaverActivity activity = Robolectric.buildActivity(AutoSaverActivity.class).setup().get();

        activity.findViewById(R.id.rl_setting_enable_auto_saver).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.isAutoSaverEnabled());
        assertFalse(SmartScreenSettings.getInstance(context).isEnabled());
        assertFalse(SmartWifiSettings.getInstance(context).isSmartWifiEnabled());
    }
}
