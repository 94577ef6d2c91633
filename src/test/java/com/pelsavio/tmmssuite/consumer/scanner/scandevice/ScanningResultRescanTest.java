package com.pelsavio.tmmssuite.consumer.scanner.scandevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.antimalware.factory.ScanViewModelFactory;
import com.pelsavio.tmmssuite.antimalware.scandata.virusdb.VirusEntry;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.prefs.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

/** The results screen after a rescan that leaves no risk: the footer alone remains in the list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class ScanningResultRescanTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void rescanAfterTheFileIsRemovedLeavesTheFooter() throws Exception {
        AppContextProvider.set(AppContextHolder.application, app);
        AppPrefs.init(app);
        AppPrefs.setLastScanType(1);
        File file = new File(app.getCacheDir(), "bad.apk");
        file.createNewFile();
        ScanViewModelFactory.createVirusScanner(app).add(new VirusEntry(file.getPath(), "bad.apk", 2,
                "Threat:ANDROIDOS_BAD.A\n1#" + file.getPath(), "ANDROIDOS_BAD.A | " + file.getPath()));
        ScanningResultActivity a = Robolectric.buildActivity(ScanningResultActivity.class, new Intent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = a.findViewById(R.id.lv_must_uninstall);
        assertEquals(2, list.getChildCount());

        // the file is removed, then a rescan drops its finding while the screen shows
        file.delete();
        ScanViewModelFactory.createVirusScanner(app).startScan();
        shadowOf(Looper.getMainLooper()).idle();
        // the screen's next layout (a scroll or a resize does the same)
        list.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getChildCount());
        assertNotNull(list.getChildAt(0).findViewById(R.id.ll_advice_uninstall));
    }
}
