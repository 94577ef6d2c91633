package com.pelsavio.optimizer;

import android.content.Context;

import com.pelsavio.optimizer.preferences.PreferenceManager2;
import com.pelsavio.optimizer.report.SaverReportStore;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.prefs.AppPrefs;

import org.robolectric.RuntimeEnvironment;

/** The state the application sets up at start; the licence stays as a new install has it. */
public class OptimizerTestSupport {

    public static Context startApp() {
        Context context = RuntimeEnvironment.getApplication();
        AppContextProvider.set(AppContextHolder.application, context);
        AppPrefs.init(context);
        PreferenceManager2.init(context);
        SaverReportStore.init(context);
        return context;
    }
}
