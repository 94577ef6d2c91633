package com.pelsavio.optimizer;

import android.content.Context;

import com.pelsavio.optimizer.preferences.PreferenceManager2;
import com.pelsavio.optimizer.report.SaverReportStore;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.NetworkJobManager;

import org.robolectric.RuntimeEnvironment;

/** The state the application sets up at start, with a licence that runs 30 more days. */
public class OptimizerTestSupport {

    public static Context startApp() {
        Context context = RuntimeEnvironment.getApplication();
        AppContextProvider.set(AppContextHolder.application, context);
        AppPrefs.init(context);
        PreferenceManager2.init(context);
        SaverReportStore.init(context);
        long expiry = System.currentTimeMillis() / 1000 + 30 * 86400;
        NetworkJobManager.getInstance(context).setLicenseInfo(
                new NetworkJobManager.LicenseInformation("Activated", "Full", String.valueOf(expiry), "N"));
        return context;
    }
}
