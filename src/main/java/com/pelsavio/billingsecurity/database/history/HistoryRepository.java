/*
 * Gives callers one shared gateway to the check history, forwarding reads, inserts and time-based
 * pruning straight to HistoryDao on the calling thread. The first getInstance call creates the
 * single instance with its context, DAO and executors. Later calls return that same object and
 * ignore their arguments.
 */
package com.pelsavio.billingsecurity.database.history;

import android.content.Context;
import android.util.Log;

import com.pelsavio.tmmssuite.consumer.AppExecutors;

import java.util.List;

public class HistoryRepository {
    private static final String TAG = "d";
    private static final Object LOCK = new Object();
    private static HistoryRepository instance = null;
    private final Context context;
    private final HistoryDao dao;
    private final AppExecutors consumerApi;

    public HistoryRepository(Context context, HistoryDao dao, AppExecutors consumerApi) {
        this.context = context;
        this.dao = dao;
        this.consumerApi = consumerApi;
    }

    public static synchronized HistoryRepository getInstance(Context context, HistoryDao dao, AppExecutors consumerApi) {
        Log.d(TAG, "Getting the repository");
        if (instance == null) {
            synchronized (LOCK) {
                instance = new HistoryRepository(context, dao, consumerApi);
                Log.d(TAG, "Made new repository");
            }
        }
        return instance;
    }

    public List<HistoryEntity> getHistory() {
        return dao.getAll();
    }

    /**
     * Only rows with a CheckDate strictly greater than time come back, newest first.
     */
    public List<HistoryEntity> getHistorySince(long time) {
        return dao.getSince(time);
    }

    public void addHistory(String pkgName, String appName, int wifi, int device, int app, int overlay, long detectedTime) {
        HistoryEntity entity = new HistoryEntity(pkgName, appName, wifi, device, app, overlay, detectedTime);
        dao.insert(entity);
    }

    /**
     * Pass a cutoff time to prune: rows with an earlier CheckDate are removed, and rows at or
     * after the cutoff stay.
     */
    public void deleteHistoryBefore(long time) {
        dao.deleteBefore(time);
    }
}
