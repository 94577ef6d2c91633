/*
 * Wraps WtpDao so callers can read and write the black/white lists, trusted Wi-Fi, URL cache and
 * history, while the in-memory BwListCache and UrlPendingRegistry are kept in step. Reads pass
 * straight to the DAO on the caller's thread, and the LiveData variants let Room push updates.
 * Inserts run inline when called off the main thread but are handed to the executor when called on
 * the main looper. Deletes, updates and purges always go through the executor. BwListCache changes
 * and UrlPendingRegistry.add happen on the calling thread, so they can take effect before the
 * matching database write. appContext is set only by getInstance, so it must run before any
 * cache-updating call.
 */
package com.pelsavio.tmmssuite.wtp.database;

import android.arch.lifecycle.LiveData;
import android.content.Context;
import android.os.Looper;

import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.wtp.cache.BwListCache;
import com.pelsavio.tmmssuite.wtp.cache.UrlPendingRegistry;
import com.pelsavio.tmmssuite.wtp.urlcheck.UrlCheckResult;

import java.util.List;
import java.util.concurrent.Executor;

public class WtpRepository {
    private static final String TAG = WtpRepository.class.getSimpleName();
    private static final Object LOCK = new Object();
    private final WtpDao dao;
    private final Executor executor;
    /**
     * There is one shared instance. appContext is static, so every BwListCache call made through
     * any repository uses the context stored by the first getInstance.
     */
    private static WtpRepository instance;
    private static Context appContext;

    public WtpRepository(WtpDao dao, Executor executor) {
        this.dao = dao;
        this.executor = executor;
    }

    /**
     * Later calls return the first instance and ignore their own dao, executor and context
     * arguments.
     */
    public static synchronized WtpRepository getInstance(Context context, WtpDao dao, Executor executor) {
        Logger.debug(TAG, "Getting the repository");
        if (instance == null) {
            synchronized (LOCK) {
                // The application context is stored instead of the passed one, so the static field
                // does not pin a shorter-lived context.
                appContext = context.getApplicationContext();
                instance = new WtpRepository(dao, executor);
                Logger.debug(TAG, "Made new repository");
            }
        }
        return instance;
    }

    public LiveData<List<BlockedUrlEntry>> observeBwListByType(int type) {
        return dao.observeBwListByType(type);
    }

    /**
     * This is a synchronous query. Room rejects such calls on the main thread by default, so
     * callers should be on a worker thread.
     */
    public List<BlockedUrlEntry> getBwListByType(int type) {
        return dao.getBwListByType(type);
    }

    public List<TrustedWifiEntry> getAllTrustedWifi() {
        return dao.getAllTrustedWifi();
    }

    public LiveData<List<TrustedWifiEntry>> observeTrustedWifi() {
        return dao.observeTrustedWifi();
    }

    public LiveData<List<WtpHistoryEntry>> observeWrsHistory() {
        return dao.observeWrsHistory();
    }

    public LiveData<List<WtpHistoryEntry>> observePcHistory() {
        return dao.observePcHistory();
    }

    public List<WtpCacheEntry> getAllCacheEntries() {
        return dao.getAllCacheEntries();
    }

    public List<WtpHistoryEntry> getHistorySince(long date) {
        return dao.getHistorySince(date);
    }

    public void addBwListEntry(final String url, final String name, final int blockedType) {
        final BlockedUrlEntry blockedUrl = new BlockedUrlEntry(url, name, blockedType);
        // On the main looper the insert is deferred to the executor, because Room forbids
        // main-thread writes by default. On any other thread it runs at once, so the row exists
        // before the method returns.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    dao.insertBwListEntry(blockedUrl);
                }
            });
        } else {
            dao.insertBwListEntry(blockedUrl);
        }

        // The cache is updated immediately, even while the insert may still be queued, so lookups
        // see the entry without waiting for the database.
        BwListCache.getInstance(appContext, blockedType).addEntry(blockedUrl);
    }

    public void addTrustedWifi(final String bssid, final String ssid) {
        final TrustedWifiEntry trustedWifi = new TrustedWifiEntry(bssid, ssid);
        if (Looper.getMainLooper() == Looper.myLooper()) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    dao.insertTrustedWifi(trustedWifi);
                }
            });
        } else {
            dao.insertTrustedWifi(trustedWifi);
        }

        // The registry is updated on the calling thread here. removeTrustedWifi and
        // clearTrustedWifi change it inside the executor task instead.
        UrlPendingRegistry.add(bssid);
    }

    public void addCacheEntry(final String url, final int checkType, final int category,
                              final int riskLevel, final int reputationScore) {
        // Each call builds a row with a new random id, so REPLACE never collides with an earlier
        // row for the same URL. Removing old rows for that URL is left to deleteCacheByUrl.
        final WtpCacheEntry cacheEntry = new WtpCacheEntry(url, checkType, category, riskLevel, reputationScore);

        if (Looper.getMainLooper() == Looper.myLooper()) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    dao.insertCacheEntry(cacheEntry);
                }
            });
        } else {
            dao.insertCacheEntry(cacheEntry);
        }
    }

    // Add URL history to the database.
    public void addHistoryEntry(final String url, final String pkgName, final int checkType, final int category,
                                final int riskLevel) {
        final WtpHistoryEntry historyEntry = new WtpHistoryEntry(url, pkgName, checkType, category, riskLevel);
        if (Looper.getMainLooper() == Looper.myLooper()) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    dao.insertHistoryEntry(historyEntry);
                }
            });
        } else {
            dao.insertHistoryEntry(historyEntry);
        }
    }

    public void removeBwListEntry(final String id, final int type) {
        // Unlike the add methods, this always goes through the executor, even off the main thread,
        // so the row may still exist when the method returns.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                dao.deleteBwListById(id);
            }
        });

        // The type must match the entry's list type, or the id is removed from the wrong
        // BwListCache instance.
        BwListCache.getInstance(appContext, type).deleteItem(id);
    }

    public void removeTrustedWifi(final String bssid) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                dao.deleteTrustedWifiByBssid(bssid);

                UrlPendingRegistry.remove(bssid);
            }
        });
    }

    public void clearTrustedWifi() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The registry is cleared before the table, and both happen on the executor
                // thread.
                UrlPendingRegistry.clear();

                dao.deleteAllTrustedWifi();
            }
        });
    }

    public void deleteCacheByUrl(final String url) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                dao.deleteCacheByUrl(url);
            }
        });
    }

    public void updateBwListEntry(final String id, final int listType, final String url, final String name) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                dao.updateBwListEntry(id, url, name);
            }
        });

        // listType only selects which BwListCache instance is edited. The DAO update itself
        // matches by id alone.
        BwListCache.getInstance(appContext, listType).editItem(id, url, name);
    }

    public void clearBwListByType(final int type) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                dao.deleteBwListByType(type);
            }
        });
        // update cache
        BwListCache.getInstance(appContext, type).deleteAll();
    }

    /**
     * Hard-deletes rows strictly older than date, whether purged or not. For example, date = now −
     * 86 400 000 keeps only the last 24 hours.
     */
    public void deleteHistoryBefore(final long date) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                dao.deleteHistoryBefore(date);
            }
        });
    }

    /**
     * This is a soft delete: the row leaves the observed lists, but getHistorySince and
     * deleteHistoryBefore still see it.
     */
    public void purgeHistoryById(final String id) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                dao.purgeHistoryById(id);
            }
        });
    }

    /**
     * Marks every row of types 0 and 2 as purged. These are the codes UrlCheckResult names WRS and
     * SS_BLACK.
     */
    public void purgeWrsHistory() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                dao.purgeWrsHistory();
            }
        });
    }

    public void purgePcHistory() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                dao.purgePcHistory();
            }
        });
    }

    /**
     * blockType goes to the Type column, risk to Level and score to Score. The exception flags and
     * cacheHit are not stored.
     */
    public void saveUrlResult(String url, UrlCheckResult result) {
        addCacheEntry(
                url,
                result.blockType,
                result.category,
                result.risk,
                result.score);
    }

    /**
     * History keeps blockType, category and risk but not score.
     */
    public void saveHistoryResult(String url, String pkgName, UrlCheckResult result) {
        addHistoryEntry(
                url,
                pkgName,
                result.blockType,
                result.category,
                result.risk);
    }
}
