/*
 * Wraps ApprovedAppDao for callers: it returns the stored approvals, deletes them by package name,
 * and builds new entries keyed by a random UUID. A single shared instance lives in a static field.
 * The first getInstance call fixes its context, DAO and executors, and later calls return that
 * same object and ignore their arguments. Each method calls the DAO directly on the caller's
 * thread.
 */
package com.pelsavio.billingsecurity.database.approved;

import android.content.Context;
import android.util.Log;

import com.pelsavio.billingsecurity.database.history.HistoryRepository;
import com.pelsavio.tmmssuite.consumer.AppExecutors;

import java.util.List;
import java.util.UUID;

public class ApprovedAppRepository {
    // Logs under the history repository's tag.
    private static final String TAG = HistoryRepository.class.getSimpleName();
    private static final Object LOCK = new Object();
    private static ApprovedAppRepository instance = null;
    private final Context context;
    private final ApprovedAppDao dao;
    private final AppExecutors consumerApi;

    public ApprovedAppRepository(Context context, ApprovedAppDao dao, AppExecutors consumerApi) {
        this.context = context;
        this.dao = dao;
        this.consumerApi = consumerApi;
    }

    /**
     * The method is synchronized on the class, so only one thread at a time can test and set
     * instance.
     */
    public static synchronized ApprovedAppRepository getInstance(Context context, ApprovedAppDao dao, AppExecutors consumerApi) {
        Log.d(TAG, "Getting the repository");
        if (instance == null) {
            synchronized (LOCK) {
                instance = new ApprovedAppRepository(context, dao, consumerApi);
                Log.d(TAG, "Made new repository");
            }
        }
        return instance;
    }

    public List<ApprovedApp> getApprovedApps() {
        return dao.getAll();
    }

    public void removeApprovedApp(String packageName) {
        dao.deleteByPackageName(packageName);
    }

    public void addApprovedApp(String appName, String pkgName, long approvedDate) {
        // Each call creates a fresh UUID, so adding the same package twice stores two rows rather
        // than replacing one.
        ApprovedApp approvedApp = new ApprovedApp(UUID.randomUUID().toString(), appName, pkgName, approvedDate);
        dao.insert(approvedApp);
    }
}
