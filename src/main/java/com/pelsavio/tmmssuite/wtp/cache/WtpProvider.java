/*
 * Wires the data layer together: each call builds the repository from the database's DAO and one
 * shared executor. The view model factories wrap that repository in a new view model on every
 * call. The same executor is handed out through getExecutor, which UrlPendingRegistry uses for its
 * background load.
 */
package com.pelsavio.tmmssuite.wtp.cache;

import android.content.Context;

import com.pelsavio.tmmssuite.wtp.database.WtpDataBase;
import com.pelsavio.tmmssuite.wtp.database.WtpRepository;
import com.pelsavio.tmmssuite.wtp.vm.TrustedWifiViewModel;
import com.pelsavio.tmmssuite.wtp.vm.UrlListViewModel;
import com.pelsavio.tmmssuite.wtp.vm.WtpHistoryViewModel;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class WtpProvider {
    /**
     * A single worker thread, so every task submitted to it runs one at a time in submission
     * order.
     */
    private final static Executor executor = Executors.newSingleThreadExecutor();

    public static WtpRepository getRepository(Context context) {
        return WtpRepository.getInstance(context,
                WtpDataBase.getInstance(context).getWtpDao(),
                executor);
    }

    public static WtpHistoryViewModel getHistoryViewModel(Context context, int type) {
        WtpRepository repository = getRepository(context);
        return new WtpHistoryViewModel(repository, type);
    }

    public static TrustedWifiViewModel getTrustedWifiViewModel(Context context) {
        WtpRepository repository = getRepository(context);
        return new TrustedWifiViewModel(repository);
    }

    public static UrlListViewModel getAppViewModel(Context context, int type) {
        WtpRepository repository = getRepository(context);
        return new UrlListViewModel(repository, type);
    }

    public static Executor getExecutor() {
        return executor;
    }
}
