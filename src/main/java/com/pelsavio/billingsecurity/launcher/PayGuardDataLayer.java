/*
 * Caches scan history and approved apps in memory, loaded from and written through the DaoProvider
 * repositories, and notifies one listener of each kind. Preloads, mutations and notifications run
 * as tasks on one single-thread executor, one at a time in submission order, and each holds
 * historyLock or approvedLock while it touches the caches. Each preload runs once; a listener
 * registered meanwhile is served when the preload ends, otherwise by its own task. Listeners run
 * on the executor thread and receive the live cached collections.
 */
package com.pelsavio.billingsecurity.launcher;

import android.content.Context;

import com.pelsavio.billingsecurity.database.approved.ApprovedAppRepository;
import com.pelsavio.billingsecurity.database.history.HistoryEntity;
import com.pelsavio.billingsecurity.database.history.HistoryRepository;
import com.pelsavio.billingsecurity.model.AppResult;
import com.pelsavio.billingsecurity.model.ApprovedApp;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.core.sys.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PayGuardDataLayer {

    /**
     * Called on the executor thread with the live cache list, which later tasks keep changing.
     */
    public interface HistoryListener {
        void onHistoryChanged(ArrayList<AppResult> historyItems);
    }

    public interface ApprovedListener {
        void onApprovedAppsChanged(ArrayList<ApprovedApp> approvedAppList);
    }

    public interface TrustListener{
        void onTrustedAppsChanged(HashSet<String> trustedPackages);
    }

    private volatile static PayGuardDataLayer instance;

    private final Object historyLock = new Object();

    private final Object approvedLock = new Object();

    /**
     * Guarded by historyLock; once it is set, later preloadHistory calls return at once, so
     * history is loaded at most once.
     */
    private boolean historyPreloadStarted = false;

    private boolean approvedPreloadStarted = false;

    /**
     * True from the preloadHistory call until its load task ends; setHistoryListener's task reads
     * it to decide whether to notify now or leave that to the load task.
     */
    private volatile boolean historyPreloading = false;

    private volatile boolean approvedPreloading = false;

    /**
     * One slot per kind: setting a listener replaces the previous one, and queued tasks read the
     * slot only when they run.
     */
    private HistoryListener historyObserver;

    private ApprovedListener approvedObserver;

    private TrustListener trustObserver;

    /**
     * Guarded by historyLock; addHistoryItem inserts at index 0, so results added at run time come
     * first.
     */
    private ArrayList<AppResult> historyItems = new ArrayList<>();

    /**
     * Keyed by package name; approvedList holds the same objects in insertion order and
     * trustedPackages holds the same keys, and all three change together under approvedLock.
     */
    private HashMap<String, ApprovedApp> approvedMap = new HashMap<>();

    private HashSet<String> trustedPackages = new HashSet<>();

    private ArrayList<ApprovedApp> approvedList = new ArrayList<>();

    /**
     * Single thread, so setHistoryListener's purge task finishes before its notify task starts.
     */
    private ExecutorService executor;

    private PayGuardDataLayer() {
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Copies the name, package and approval date from the database row into the model class of the
     * same simple name.
     */
    private ApprovedApp toApprovedApp(com.pelsavio.billingsecurity.database.approved.ApprovedApp item) {
        ApprovedApp app = new ApprovedApp();
        app.setAppName(item.getAppName());
        app.setPackageName(item.getPackageName());
        app.setApprovedDate(item.getApprovedDate());
        return app;
    }

    /**
     * Copies the label, the four threat counts and the timestamp from a stored row.
     */
    private AppResult toAppResult(HistoryEntity historyItem) {
        AppResult result = new AppResult();
        result.setLabel(historyItem.getLabel());
        result.setPuaCount(historyItem.getPuaCount());
        result.setFakeCount(historyItem.getFakeCount());
        result.setRansomwareCount(historyItem.getRansomwareCount());
        result.setMalwareCount(historyItem.getMalwareCount());
        result.setTimestamp(historyItem.getTimestamp());
        return result;
    }

    public static PayGuardDataLayer getInstance() {
        if (instance == null) {
            synchronized (PayGuardDataLayer.class) {
                if (instance == null) {
                    instance = new PayGuardDataLayer();
                }
            }
        }

        return instance;
    }

    /**
     * Drops null tasks and any task submitted after shutdown; the Future is discarded, so an
     * exception thrown inside a task goes unreported.
     */
    private void submitTask(Runnable task) {
        if (task != null && executor != null && !executor.isShutdown()) {
            executor.submit(task);
        }
    }

    private void purgeOldHistory() {

        // Evaluated left to right, 30*24*60*60 is 2,592,000 as an int, and the 1000L factor makes
        // the product a long: 2,592,000,000, which would overflow an int.
        final long retentionPeroid = 30 * 24 * 60 * 60 * 1000L;            // 1 month

        submitTask(new Runnable() {
            @Override
            public void run() {
                synchronized (historyLock) {
                    HistoryRepository repo = DaoProvider.historyDao(AppContextProvider.getAppContext(AppContextHolder.context));
                    long now = System.currentTimeMillis();
                    // The cutoff is now minus 30 days; with now at 3,000,000,000 ms the cutoff is
                    // 408,000,000, and anything stamped before that is removed from both the
                    // database and the cache.
                    long lastTime = now - retentionPeroid;

                    repo.deleteHistoryBefore(lastTime);

                    for (Iterator<AppResult> iter = historyItems.iterator(); iter.hasNext(); ) {
                        AppResult item = iter.next();
                        if (item.getTimestamp() < lastTime) {
                            iter.remove();
                        }
                    }
                }
            }
        });
    }

    /**
     * A package that is already cached is not added again, but listeners are still notified and
     * the repository is still asked to add it.
     */
    public void addApprovedApp(final ApprovedApp app) {
        if (app == null) {
            return;
        }

        submitTask(new Runnable() {
            @Override
            public void run() {
                synchronized (approvedLock) {
                    if (!approvedMap.containsKey(app.getPackageName())) {
                        approvedMap.put(app.getPackageName(), app);
                        approvedList.add(app);
                        trustedPackages.add(app.getPackageName());
                    }

                    if (approvedObserver != null) {
                        approvedObserver.onApprovedAppsChanged(approvedList);
                    }
                    if(trustObserver != null){
                        trustObserver.onTrustedAppsChanged(trustedPackages);
                    }

                    // The database write comes after the listeners run, still inside approvedLock.
                    ApprovedAppRepository repo = DaoProvider.approvedAppDao(AppContextProvider.getAppContext(AppContextHolder.context));
                    repo.addApprovedApp(app.getAppName(), app.getPackageName(), app.getApprovedDate());
                }
            }
        });
    }

    /**
     * No duplicate check: every call adds one item to the front of the cache and one row through
     * the repository.
     */
    public void addHistoryItem(final AppResult item) {
        if (item == null) {
            return;
        }

        submitTask(new Runnable() {
            @Override
            public void run() {
                synchronized (historyLock) {
                    historyItems.add(0, item);

                    if (historyObserver != null) {
                        historyObserver.onHistoryChanged(historyItems);
                    }

                    HistoryRepository repo = DaoProvider.historyDao(AppContextProvider.getAppContext(AppContextHolder.context));
                    repo.addHistory(item.getPackageName(), item.getLabel(), item.getPuaCount(), item.getFakeCount(), item.getRansomwareCount(), item.getMalwareCount(), item.getTimestamp());
                }
            }
        });
    }

    /**
     * The listener is stored at once. The queued task notifies it only if no approved preload is
     * running, and then with whatever is cached, which is empty if preloadApprovedApps was never
     * called.
     */
    public void setApprovedListener(ApprovedListener listener) {
        this.approvedObserver = listener;

        submitTask(new Runnable() {
            @Override
            public void run() {
                synchronized (approvedLock) {
                    if (!approvedPreloading) {
                        Logger.info("PayGuardDataLayer", "approved app preload already complete");
                        if (approvedObserver != null) {
                            approvedObserver.onApprovedAppsChanged(approvedList);
                        }
                    } else {
                        Logger.info("PayGuardDataLayer", "waiting for the approved app preload complete");
                    }
                }
            }
        });
    }

    public void setHistoryListener(HistoryListener listener) {
        this.historyObserver = listener;

        // Queued ahead of the notify task, so the notify task sees the cache after old entries are
        // gone.
        purgeOldHistory();

        submitTask(new Runnable() {
            @Override
            public void run() {
                synchronized (historyLock) {
                    if (!historyPreloading) {
                        Logger.info("PayGuardDataLayer", "history preload already complete");
                        if (historyObserver != null) {
                            historyObserver.onHistoryChanged(historyItems);
                        }
                    } else {
                        Logger.info("PayGuardDataLayer", "waiting for the history preload complete");
                    }
                }
            }
        });
    }

    /**
     * Checks approvedPreloading because trusted packages are filled by the same approved-app
     * preload.
     */
    public void setTrustListener(TrustListener listener){
        this.trustObserver = listener;

        submitTask(new Runnable() {
            @Override
            public void run() {
                synchronized (approvedLock){
                    if(!approvedPreloading){
                        Logger.info("PayGuardDataLayer","trust app preload already complete");
                        if(trustObserver != null){
                            trustObserver.onTrustedAppsChanged(trustedPackages);
                        }
                    }else{
                        Logger.info("PayGuardDataLayer","waiting for the trust app preload complete");
                    }
                }
            }
        });
    }

    /**
     * Matches by package name; apps not in the cache change nothing in memory but are still
     * removed from the repository.
     */
    public void removeApprovedApps(final ArrayList<ApprovedApp> apps) {
        if (apps == null || apps.isEmpty()) {
            return;
        }

        submitTask(new Runnable() {
            @Override
            public void run() {
                synchronized (approvedLock) {
                    for (int i = 0; i < apps.size(); i++) {
                        ApprovedApp app = apps.get(i);
                        if (approvedMap.containsKey(app.getPackageName())) {
                            // Removes the cached instance from the list, since the caller's object
                            // may be a different one with the same package name.
                            approvedList.remove(approvedMap.get(app.getPackageName()));
                            approvedMap.remove(app.getPackageName());
                            trustedPackages.remove(app.getPackageName());
                        }
                    }

                    if (approvedObserver != null) {
                        approvedObserver.onApprovedAppsChanged(approvedList);
                    }
                    if(trustObserver != null){
                        trustObserver.onTrustedAppsChanged(trustedPackages);
                    }

                    for (int i = 0; i < apps.size(); i++) {
                        ApprovedAppRepository repo = DaoProvider.approvedAppDao(AppContextProvider.getAppContext(AppContextHolder.context));
                        repo.removeApprovedApp(apps.get(i).getPackageName());
                    }

                }
            }
        });
    }

    /**
     * Flags are set under historyLock on the calling thread before the task is queued, so a second
     * call returns even while the first load is still waiting to run.
     */
    public void preloadHistory() {
        synchronized (historyLock) {
            if (historyPreloadStarted) {
                return;
            }

            historyPreloading = true;
            historyPreloadStarted = true;
            Logger.info("PayGuardDataLayer", "preloadHistory start");
        }

        submitTask(new Runnable() {
            @Override
            public void run() {
                synchronized (historyLock) {
                    HistoryRepository repo = DaoProvider.historyDao(AppContextProvider.getAppContext(AppContextHolder.context));
                    List<HistoryEntity> historyList = repo.getHistory();
                    if (historyList != null) {
                        for (HistoryEntity entity : historyList) {
                            AppResult item = toAppResult(entity);
                            // Appended after anything addHistoryItem placed in the cache before
                            // the load ran.
                            historyItems.add(item);
                        }
                    }

                    // Cleared inside the lock before notifying, so any listener task queued behind
                    // this one notifies directly instead of waiting.
                    historyPreloading = false;

                    if (historyObserver != null) {
                        Logger.info("PayGuardDataLayer", "waiting ends now, notify the observer by callback");
                        historyObserver.onHistoryChanged(historyItems);
                    }

                    Logger.info("PayGuardDataLayer", "preloadHistory end");
                }
            }
        });
    }

    /**
     * Same run-once pattern as preloadHistory, and its task also feeds the trust listener.
     */
    public void preloadApprovedApps() {
        synchronized (approvedLock) {
            if (approvedPreloadStarted) {
                return;
            }

            approvedPreloading = true;
            approvedPreloadStarted = true;

            Logger.info("PayGuardDataLayer", "preload approved app start");
        }

        submitTask(new Runnable() {
            @Override
            public void run() {
                synchronized (approvedLock) {
                    ApprovedAppRepository repo = DaoProvider.approvedAppDao(AppContextProvider.getAppContext(AppContextHolder.context));
                    List<com.pelsavio.billingsecurity.database.approved.ApprovedApp> approvedApps = repo.getApprovedApps();
                    if (approvedApps != null) {
                        for (com.pelsavio.billingsecurity.database.approved.ApprovedApp entity : approvedApps) {
                            ApprovedApp app = toApprovedApp(entity);
                            // Skips packages already cached, such as ones addApprovedApp added
                            // before this task ran, so each package appears once.
                            if (!approvedMap.containsKey(app.getPackageName())) {
                                approvedMap.put(app.getPackageName(), app);
                                approvedList.add(app);
                                trustedPackages.add(app.getPackageName());
                            }
                        }
                    }

                    approvedPreloading = false;

                    if (approvedObserver != null) {
                        Logger.info("PayGuardDataLayer", "waiting ends now, notify the observer by callback");
                        approvedObserver.onApprovedAppsChanged(approvedList);
                    }
                    if(trustObserver != null){
                        trustObserver.onTrustedAppsChanged(trustedPackages);
                    }

                    Logger.info("PayGuardDataLayer", "preload approved app end");
                }
            }
        });
    }

    /**
     * Runs on the calling thread and reads all rows through the repository, bypassing the cache,
     * the locks and the executor. It counts rows from the last 30 days that have any nonzero
     * threat count.
     */
    public int countFlaggedHistory() {
        final long retentionPeroid = 30 * 24 * 60 * 60 * 1000L;            // 1 month

        // This local list shadows the historyItems field, so the cache is left untouched.
        ArrayList<AppResult> historyItems = new ArrayList<>();
        HistoryRepository repo = DaoProvider.historyDao(AppContextProvider.getAppContext(AppContextHolder.context));
        List<HistoryEntity> historyList = repo.getHistory();
        if (historyList != null) {
            for (HistoryEntity entity : historyList) {
                AppResult item = toAppResult(entity);
                historyItems.add(item);
            }
        }

        long now = System.currentTimeMillis();
        long lastTime = now - retentionPeroid;
        // Same cutoff as purgeOldHistory, but applied to the local copy only; nothing is deleted.
        for (Iterator<AppResult> iter = historyItems.iterator(); iter.hasNext(); ) {
            AppResult item = iter.next();
            if (item.getTimestamp() < lastTime) {
                iter.remove();
            }
        }

        int count = 0;
        for (int i = 0; i < historyItems.size(); i++) {
            AppResult appResult = historyItems.get(i);
            // A row from ten days ago with one PUA counts, and a row with all four counts at zero
            // does not.
            if (appResult.getMalwareCount() != 0 || appResult.getRansomwareCount() != 0 ||
                    appResult.getPuaCount() != 0 || appResult.getFakeCount() != 0) {
                count++;
            }
        }

        return count;
    }

    /**
     * Only clears the slot; tasks already queued check for null when they run and skip the
     * callback.
     */
    public void clearHistoryListener() {
        historyObserver = null;
    }

    public void clearApprovedListener() {
        approvedObserver = null;
    }

    public void clearTrustListener(){
        trustObserver = null;
    }
}
