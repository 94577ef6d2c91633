package com.pelsavio.billingsecurity.launcher;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.pelsavio.billingsecurity.database.PayGuardDataBase;
import com.pelsavio.billingsecurity.database.approved.ApprovedAppRepository;
import com.pelsavio.billingsecurity.database.history.HistoryEntity;
import com.pelsavio.billingsecurity.database.history.HistoryRepository;
import com.pelsavio.billingsecurity.model.AppResult;
import com.pelsavio.billingsecurity.model.ApprovedApp;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PayGuardDataLayerTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        AppContextProvider.set(AppContextHolder.application, context);
        freshDataLayer();
    }

    /** Drops the data layer's singletons, so that the next use opens the database anew. */
    public static void freshDataLayer() throws Exception {
        for (Class<?> c : new Class<?>[]{PayGuardDataBase.class, HistoryRepository.class, ApprovedAppRepository.class, PayGuardDataLayer.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** Waits until the data layer's worker has run everything submitted so far. */
    public static void drain() throws Exception {
        Field f = PayGuardDataLayer.class.getDeclaredField("executor");
        f.setAccessible(true);
        ((ExecutorService) f.get(PayGuardDataLayer.getInstance())).submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get(10, TimeUnit.SECONDS);
    }

    private ArrayList<ApprovedApp> approvedList() throws Exception {
        final ArrayList<ApprovedApp> seen = new ArrayList<ApprovedApp>();
        PayGuardDataLayer.getInstance().setApprovedListener(new PayGuardDataLayer.ApprovedListener() {
            @Override
            public void onApprovedAppsChanged(ArrayList<ApprovedApp> apps) {
                seen.clear();
                seen.addAll(apps);
            }
        });
        drain();
        return seen;
    }

    private <T> T onWorker(Callable<T> call) throws Exception {
        return Executors.newSingleThreadExecutor().submit(call).get(10, TimeUnit.SECONDS);
    }

    @Test
    public void historyCheckIsStoredWithEveryStatus() throws Exception {
        AppResult result = new AppResult("com.bank.app", "Bank");
        result.setPuaCount(2);
        result.setFakeCount(1);
        result.setRansomwareCount(4);
        result.setMalwareCount(1);
        PayGuardDataLayer.getInstance().addHistoryItem(result);
        drain();

        List<HistoryEntity> rows = onWorker(new Callable<List<HistoryEntity>>() {
            @Override
            public List<HistoryEntity> call() {
                return DaoProvider.historyDao(context).getHistory();
            }
        });
        assertEquals(1, rows.size());
        HistoryEntity row = rows.get(0);
        assertEquals("com.bank.app", row.getPackageName());
        assertEquals("Bank", row.getAppName());
        assertEquals(2, row.getWifiStatus());
        assertEquals(1, row.getDeviceStatus());
        assertEquals(4, row.getAppStatus());
        assertEquals(1, row.getOverlayType());
        assertEquals(result.getTimestamp(), row.getCheckDate());
    }

    @Test
    public void approvedAppIsStoredUnderItsPackageAndRemoved() throws Exception {
        PayGuardDataLayer.getInstance().addApprovedApp(new ApprovedApp("Bank", "com.bank.app"));
        drain();
        ArrayList<ApprovedApp> approved = approvedList();
        assertEquals("com.bank.app", approved.get(0).getPackageName());
        assertEquals("com.bank.app", onWorker(new Callable<String>() {
            @Override
            public String call() {
                return DaoProvider.approvedAppDao(context).getApprovedApps().get(0).getPackageName();
            }
        }));

        PayGuardDataLayer.getInstance().removeApprovedApps(new ArrayList<ApprovedApp>(approved));
        drain();
        assertTrue(approvedList().isEmpty());
        assertTrue(onWorker(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DaoProvider.approvedAppDao(context).getApprovedApps().isEmpty();
            }
        }));
    }

    @Test
    public void upgradeFromVersionOneKeepsThePackageName() throws Exception {
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("payguard.db"), null);
        v1.execSQL("CREATE TABLE PayGuardHistory (_id TEXT PRIMARY KEY NOT NULL, PackageName TEXT, AppName TEXT, WifiStatus INTEGER, DeviceStatus INTEGER, AppStatus INTEGER, OverlayType INTEGER, CheckDate INTEGER)");
        v1.execSQL("CREATE TABLE PayGuardApprovedApp (_id TEXT PRIMARY KEY NOT NULL, AppName TEXT, PackageName TEXT, ApprovedDate INTEGER)");
        v1.execSQL("INSERT INTO PayGuardHistory VALUES ('1', 'com.bank.app', 'Bank', 1, NULL, 0, 0, 5)");
        v1.setVersion(1);
        v1.close();

        HistoryEntity row = onWorker(new Callable<HistoryEntity>() {
            @Override
            public HistoryEntity call() {
                return DaoProvider.historyDao(context).getHistory().get(0);
            }
        });
        assertEquals("com.bank.app", row.getPackageName());
        assertEquals(0, row.getDeviceStatus());
    }
}
