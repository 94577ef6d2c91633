package com.pelsavio.optimizer.estimate;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiManager;

import com.pelsavio.optimizer.OptimizerTestSupport;
import com.pelsavio.optimizer.alert.WifiSettings;
import com.pelsavio.optimizer.battery.BatteryModel;
import com.pelsavio.optimizer.config.AutoActivateSettings;
import com.pelsavio.tmmssuite.service.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OptimizerControllerTest {

    @Test
    public void justAPhoneTurnsRadiosOffAndGivesBackOnlyThose() {
        Context context = OptimizerTestSupport.startApp();
        // The welcome screen's EULA acceptance (no licence): the optimizer runs under the local licence.
        PreferenceHelper.getInstance(context).setEulaAccepted(true);
        // The reminder setting is held by a singleton that outlives earlier tests.
        WifiSettings.getInstance().setWifiReminder(true);
        // An earlier test's model holds that test's application and its Wi-Fi and Bluetooth services.
        ReflectionHelpers.setStaticField(BatteryModel.class, "instance", null);
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        bluetooth.enable();
        AutoActivateSettings settings = new AutoActivateSettings(context);
        settings.setStopApps(false);
        settings.setTurnOffBluetooth(false);

        OptimizerController jaf = BatteryModel.getInstance(context).getController();
        jaf.turnOn();
        assertTrue(jaf.isWorking());
        assertFalse(wifi.isWifiEnabled());
        assertTrue("Bluetooth is not in the chosen options", bluetooth.isEnabled());

        bluetooth.disable();
        jaf.turnOff();
        assertFalse(jaf.isWorking());
        assertTrue(wifi.isWifiEnabled());
        assertFalse("only what the mode turned off comes back", bluetooth.isEnabled());
    }
}
