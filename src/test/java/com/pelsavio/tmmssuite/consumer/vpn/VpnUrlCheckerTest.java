package com.pelsavio.tmmssuite.consumer.vpn;

import static org.junit.Assert.*;

import android.content.*;
import android.provider.*;

import com.pelsavio.standin.StandInServer;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.ext.wtp.action.RegisterWtpAction;
import com.pelsavio.tmmssuite.wtp.settings.WtpSettings;
import com.pelsavio.trendvpn.IBlockRecord;
import com.pelsavio.trendvpn.IVpnService;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;

/** The VPN asks its URL checker service about every page; a dangerous one gets the block page. */
@RunWith(RobolectricTestRunner.class)
public class VpnUrlCheckerTest {

    @Test
    public void dangerousPageGetsBlockPageAndSafePagePasses() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppContextProvider.set(AppContextHolder.context, context);
        StandInServer server = StandInServer.get();
        new RegisterWtpAction().execute();
        WtpSettings.getInstance().setWrsStatus(true);
        WtpSettings.getInstance().set(WtpSettings.wrsLevel, 1);
        WtpSettings.getInstance().set(WtpSettings.pcStatus, false);
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                context.getPackageName() + "/com.pelsavio.tmmssuite.wtp.browseroper.WTPService");
        server.rateUrl("phish.example", 76, 20, 3);
        server.rateUrl("fine.example", 20, 90, 0);
        ServiceController<VpnUrlChecker> controller = Robolectric.buildService(VpnUrlChecker.class).create();
        IVpnService vpn = IVpnService.Stub.asInterface(controller.get().onBind(new Intent()));
        assertEquals(VpnUtil.VpnState.ON, VpnUtil.getState());

        IBlockRecord record = vpn.checkHttpRequest(10123, 7, "GET", "http://phish.example/login", 80);
        assertTrue(record.assetFile);
        assertEquals("WTPBlockPage.html", record.filePath);
        assertEquals("http://phish.example/login", record.replaceMap.get("URL_TO_BE_REPLACED"));
        assertNull(vpn.checkHttpRequest(10123, 8, "GET", "http://fine.example/", 80));
        // A TLS connection comes with the names the tunnel's DNS cache holds for its address, in list form.
        assertTrue(vpn.checkConnection(10123, "192.0.2.7", 443, "[phish.example]", 6));
        assertFalse(vpn.checkConnection(10123, "192.0.2.8", 443, "[fine.example]", 6));
        controller.destroy();
    }
}
