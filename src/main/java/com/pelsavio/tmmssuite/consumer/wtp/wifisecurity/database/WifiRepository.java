/*
 * Wraps the wifi history DAO for callers, with one shared instance kept in a static field. Reads
 * pass straight through to the DAO query. Saves build a new WifiEntry with a random UUID key and
 * insert it, moving the insert to a background executor when called on the main thread.
 */
package com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.database;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.pelsavio.tmmssuite.consumer.AppExecutors;

import java.util.List;
import java.util.UUID;

public class WifiRepository {
    private static final String TAG = "d";

    private final WifiHistoryDao wifiHistoryDao;
    private final AppExecutors appExecutors;
    private final Context context;
    private static WifiRepository instance;
    private static final Object lock = new Object();

    public WifiRepository(Context context, WifiHistoryDao wifiHistoryDao, AppExecutors appExecutors) {
        this.context = context;
        this.wifiHistoryDao = wifiHistoryDao;
        this.appExecutors = appExecutors;
    }

    /**
     * Only the first call's arguments are used; later calls return the cached instance and ignore
     * the ones they pass.
     */
    public synchronized static WifiRepository getInstance(Context context, WifiHistoryDao wifiHistoryDao, AppExecutors appExecutors) {
        Log.d(TAG, "Getting the repository");

        if (instance == null) {
            synchronized (lock) {
                instance = new WifiRepository(context, wifiHistoryDao, appExecutors);
                Log.d(TAG, "Made new repository");
            }
        }

        return instance;
    }

    /**
     * Runs synchronously on the calling thread; unlike saveWifiHistory, it never switches threads.
     */
    public List<WifiEntry> getRecentHistory(long time) {
        return wifiHistoryDao.queryRecentWifiHistory(time);
    }

    public void saveWifiHistory(final String ssid, final int suspicious, final int passwordStatus, final int issues, final long currentTimeMillis) {
        // A fresh UUID on every call means each save adds a new row, so the DAO's
        // replace-on-conflict never comes into play here.
        final WifiEntry entry = new WifiEntry(UUID.randomUUID().toString(), ssid, suspicious, passwordStatus, issues, currentTimeMillis);
        // Room forbids database access on the main thread
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // From the main thread the insert is queued and this method returns before the row is
            // written; from any other thread it runs before returning.
            appExecutors.getBackgroundExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    wifiHistoryDao.insert(entry);
                }
            });
        } else {
            wifiHistoryDao.insert(entry);
        }
    }
}
