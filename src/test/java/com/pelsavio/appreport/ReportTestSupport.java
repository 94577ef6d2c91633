package com.pelsavio.appreport;

import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelsavio.appreport.cache.ReportDataManager;
import com.pelsavio.billingsecurity.database.PayGuardDataBase;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.NetworkJobManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the report tests: fresh stores, work off the main thread, views by text. */
public class ReportTestSupport {
    private static final String[] SINGLETONS = {
            "com.pelsavio.appreport.cache.ReportDataManager",
            "com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.database.WifiDataBase",
            "com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.database.WifiRepository",
            "com.pelsavio.tmmssuite.wtp.database.WtpDataBase",
            "com.pelsavio.tmmssuite.wtp.database.WtpRepository",
            "com.pelsavio.billingsecurity.database.PayGuardDataBase",
            "com.pelsavio.billingsecurity.database.history.HistoryRepository",
            "com.pelsavio.tmmssuite.consumer.util.usagedata.UsageDataBase",
            "com.pelsavio.tmmssuite.consumer.util.usagedata.scan.ScanUsageRepository",
            "com.pelsavio.tmmssuite.consumer.util.usagedata.wrs.WrsUsageRepository",
            "com.pelsavio.tmmssuite.antimalware.scandata.ScanDatabase",
            "com.pelsavio.tmmssuite.wtp.settings.WtpSettings",
    };

    /** A device with empty stores and, when licensed, a licence that runs another year. */
    public static Application reset(boolean licensed) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContextProvider.set(AppContextHolder.application, app);
        AppPrefs.init(app);
        AppPrefs.setReportValidDataStartTime(0);
        for (String name : SINGLETONS) {
            Field f = Class.forName(name).getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        long expiry = System.currentTimeMillis() / 1000 + (licensed ? 365 * 86400L : -86400L);
        NetworkJobManager.getInstance(app).setLicenseInfo(
                new NetworkJobManager.LicenseInformation("0", "T", String.valueOf(expiry), "N"));
        return app;
    }

    /** Runs the work on another thread (the stores refuse the main one) and waits for it. */
    public static void offMain(Runnable work) throws Exception {
        Executors.newSingleThreadExecutor().submit(work).get(20, TimeUnit.SECONDS);
    }

    public static void refreshReport() throws Exception {
        offMain(new Runnable() {
            @Override
            public void run() {
                ReportDataManager.getInstance().refresh();
            }
        });
    }

    /** Lays the list out on a tall screen so that every row has a view. */
    public static void layout(RecyclerView list) {
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
    }

    /** The first TextView under root whose text contains the given text, or null. */
    public static TextView findText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The list row (a direct child of the list) that holds the given view. */
    public static View rowOf(View view) {
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }
}
