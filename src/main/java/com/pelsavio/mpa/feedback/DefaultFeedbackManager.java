/*
 * A process-wide singleton implementing FeedbackManager by wiring together a preferences store, a
 * database-backed environment, a FeedbackManager2 scheduler and a CacheWriter that share that
 * environment. submit notifies the scheduler and hands the data to the cache writer. The remaining
 * methods either forward device and network events to the scheduler or write settings into
 * FeedbackPrefs. start refuses to run until a certificate path is present in the preferences.
 */
package com.pelsavio.mpa.feedback;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.pelsavio.mpa.LogUtil;
import com.pelsavio.mpa.MpaPreferences;

import java.util.UUID;

public class DefaultFeedbackManager extends FeedbackManager {
    private static final String TAG = LogUtil.getTag(DefaultFeedbackManager.class);
    private static DefaultFeedbackManager instance;
    private final FeedbackPrefs prefs;
    private final FeedbackEnvironment store;
    private final FeedbackManager2 scheduler;
    private final CacheWriter cacheWriter;
    private final Context context;

    private DefaultFeedbackManager(Context context) {
        this.context = context;
        prefs = new FeedbackPrefs(context);
        store = createStore(context);
        scheduler = new FeedbackManager2(store, prefs, new MpaPreferences(context));
        cacheWriter = new CacheWriter(store);
    }

    /**
     * The Context from the first call is kept for the life of the process; later calls ignore
     * their argument.
     */
    public static synchronized DefaultFeedbackManager getOrCreate(Context context) {
        if (instance == null) {
            instance = new DefaultFeedbackManager(context);
        }
        return instance;
    }

    /**
     * The scheduler and the cache writer both receive this one environment, so they work on the
     * same FeedbackDb.
     */
    private FeedbackEnvironment createStore(Context context) {
        FeedbackDb db = new FeedbackDb(context);
        return new FeedbackEnvironment(context, db);
    }

    @Override
    public String submit(DataType type, String data, FeedbackParams params, ResultCallback callback) {
        // The scheduler is told first, then the task is queued; the returned token comes from
        // CacheWriter.enqueue.
        scheduler.onStartScheduled();
        return cacheWriter.enqueue(type, data, params, callback);
    }

    @Override
    public void start() {
        // Throws IllegalStateException while the stored cert path is empty, including after reset
        // cleared it.
        if (TextUtils.isEmpty(prefs.getSpnCertFilePath())) {
            throw new IllegalStateException("You must set SpnSetting");
        }
        scheduler.start();
    }

    @Override
    public void setReportPeriod(Period period) {
        // Daily is 86400000 ms (24 hours) and Weekly is 604800000 ms (7 days); any other value,
        // including null, leaves the interval unchanged.
        if (period == Period.Daily) {
            prefs.setFeedbackInterval(86400000L);
        } else if (period == Period.Weekly) {
            prefs.setFeedbackInterval(604800000L);
        }
    }

    @Override
    public void setSettings(FeedbackSettings settings) {
        // Both checks run before HostConfigLoader.apply, so invalid settings are rejected before
        // anything is applied.
        if (TextUtils.isEmpty(settings.certPath)) {
            throw new IllegalStateException("You must set cert file path");
        }
        if (TextUtils.isEmpty(settings.defaultUrl)) {
            throw new IllegalStateException("You must set default url");
        }
        HostConfigLoader.apply(settings, prefs);
    }

    @Override
    public void setProductInfo(String productGuid,
                               String productId,
                               String productVersion,
                               String productStage) {
        prefs.setProductGuid(productGuid);
        // A name-based UUID of the GUID's bytes in the default charset, so the same product GUID
        // always yields the same SPN GUID. A null productGuid throws NullPointerException here,
        // after it has already been written.
        UUID spnGuidInstance = UUID.nameUUIDFromBytes(productGuid.getBytes());
        prefs.setSpnGuid(spnGuidInstance.toString());
        prefs.setProductId(productId);
        prefs.setProductVersion(productVersion);
        prefs.setProductStage(productStage);
    }

    @Override
    public void reset() {
        // Stops the scheduler before wiping every preference; the database rows and cache files
        // are not touched here.
        scheduler.stop();
        prefs.clear();
    }

    @Override
    public void notifyAppStarted() {
        scheduler.onDeviceStarted();
        if (LogUtil.LogConfig.DEBUG) {
            Log.d(TAG, "Application has been started.");
        }
    }

    public void startUploads() {
        scheduler.onAlarmFired();
    }

    public void onNetworkResumed() {
        scheduler.onNetworkResumed();
    }

    public void onTimeChanged() {
        scheduler.onTimeChanged();
    }

    public void onSdCardMounted() {
        scheduler.onSdCardMounted();
    }

    public void flushQueue() {
        scheduler.onWifiResumed();
    }

    public void runNow() {
        scheduler.run();
    }
}
