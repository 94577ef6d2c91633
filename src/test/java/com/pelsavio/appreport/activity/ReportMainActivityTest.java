package com.pelsavio.appreport.activity;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pelsavio.appreport.cache.ReportDataManager;
import com.pelsavio.appreport.custom.mpandroidchart.CustomBarChart;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.network.WifiRecordStoreFactory;
import com.pelsavio.tmmssuite.wtp.settings.WtpSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static com.pelsavio.appreport.ReportTestSupport.findText;
import static com.pelsavio.appreport.ReportTestSupport.layout;
import static com.pelsavio.appreport.ReportTestSupport.offMain;
import static com.pelsavio.appreport.ReportTestSupport.reset;
import static com.pelsavio.appreport.ReportTestSupport.rowOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** R1 the report screen from the app's records, R2 turning protection on from a card. */
@RunWith(RobolectricTestRunner.class)
public class ReportMainActivityTest {

    /** Opens the report and waits until the loaded data is shown. */
    private RecyclerView openReport() throws Exception {
        ReportMainActivity activity = Robolectric.buildActivity(ReportMainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_main);
        for (int i = 0; i < 500 && ReportDataManager.getInstance().isLoading(); i++) {
            Thread.sleep(20);
        }
        Thread.sleep(50);
        layout(list);
        return list;
    }

    private View wifiCard(RecyclerView list) {
        return rowOf(findText(list, "Wi-Fi"));
    }

    @Test
    public void reportShowsTheLastTwoWeeksOfRecordsInChartAndCards() throws Exception {
        final Application app = reset(true);
        offMain(new Runnable() {
            @Override
            public void run() {
                WifiRecordStoreFactory.createWifiRecordStore(app).saveWifiHistory("Cafe", 1, 0, 1, System.currentTimeMillis() - 1000);
            }
        });
        RecyclerView list = openReport();

        assertEquals(8, list.getAdapter().getItemCount());
        View card = wifiCard(list);
        assertNotNull(findText(card, "1 network checked"));
        assertEquals("1", ((TextView) card.findViewById(R.id.tv_risk_num)).getText().toString());
        assertEquals("risk found", ((TextView) card.findViewById(R.id.tv_risk_found)).getText().toString());
        CustomBarChart chart = list.findViewById(R.id.bar_chart);
        assertEquals(14, chart.getBarData().a(0).D());
    }

    @Test
    public void protectingFromACardNeedsALicence() throws Exception {
        reset(false);
        RecyclerView list = openReport();

        wifiCard(list).findViewById(R.id.rl_protect).performClick();

        Intent next = shadowOf((Application) list.getContext().getApplicationContext()).getNextStartedActivity();
        assertTrue(next.getComponent().getClassName(), Arrays.asList(
                "com.pelsavio.tmmssuite.consumer.main.ui.ExtendProtection",
                "com.pelsavio.tmmssuite.consumer.license.ui.InputAKActivity",
                "com.pelsavio.tmmssuite.consumer.main.ui.PremiumFeaturesPurchaseActivity")
                .contains(next.getComponent().getClassName()));
    }

    @Test
    public void protectingFromACardTurnsTheWifiCheckerOnAndPinsTheCard() throws Exception {
        Application app = reset(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        WtpSettings.getInstance().set(WtpSettings.wifiCheckerStatus, false);
        RecyclerView list = openReport();
        View protect = wifiCard(list).findViewById(R.id.rl_protect);
        assertEquals(View.VISIBLE, protect.getVisibility());

        protect.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_ok).performClick();

        assertTrue(WtpSettings.getInstance().get(WtpSettings.wifiCheckerStatus));
        assertEquals("Protection for Wi-Fi is on", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        layout(list);
        assertEquals(View.GONE, wifiCard(list).findViewById(R.id.rl_protect).getVisibility());
    }
}
