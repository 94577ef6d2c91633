package com.pelsavio.mpa;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.pelsavio.mpa.datacollect.DataCollector;
import com.pelsavio.mpa.feedback.FeedbackManager;
import com.pelsavio.mpa.feedback.FeedbackManager.DataType;
import com.pelsavio.mpa.feedback.FeedbackManager.FeedbackParams;
import com.pelsavio.mpa.feedback.FeedbackManager.FeedbackSettings;
import com.pelsavio.mpa.feedback.FeedbackManager.Period;
import com.pelsavio.mpa.feedback.FeedbackManager.ResultCallback;

/**
 * Facade of the MPA module: data collection (DataCollector) and feedback upload (FeedbackManager).
 */
public class MpaClient {
    private static MpaClient instance;
    private final Context context;
    private FeedbackParams feedbackParams;
    private MpaBroadcastReceiver networkReceiver;

    private MpaClient(Context context) {
        this.context = context;
    }

    public static synchronized MpaClient getInstance(Context context) {
        if (instance == null) {
            instance = new MpaClient(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    public static MpaClient getFeedbackManager(Context context) {
        return getInstance(context);
    }

    private FeedbackManager manager() {
        return FeedbackManager.getInstance(context);
    }

    public FeedbackParams getFeedbackParams() {
        return feedbackParams;
    }

    public void setFeedbackInfo(FeedbackParams params) {
        feedbackParams = params;
        if (params != null && params.product != null) {
            FeedbackManager.ProductSetting p = params.product;
            String stage = p.stage == null ? FeedbackManager.ProductSetting.Stage.PRODUCTION.name() : p.stage.name();
            manager().setProductInfo(p.productGuid, p.productId, p.productVersion, stage);
            DataCollector.getInstance(context).setProductInfo(p.productId, p.productName, p.productGuid, stage);
        }
        if (params != null && params.urls != null) {
            new MpaPreferences(context).setSchemaIds(params.urls.primaryUrl, params.urls.backupUrl);
        }
    }

    public void setServerConfig(FeedbackSettings settings) {
        manager().setSettings(settings);
    }

    public void setDebug(boolean debug) {
        LogUtil.LogConfig.setDebug(debug);
    }

    public void setPeriod(Period period) {
        manager().setReportPeriod(period);
    }

    public void start() {
        manager().start();
        DataCollector.getInstance(context).start();
        // Connectivity changes reach only receivers registered at run time.
        if (networkReceiver == null) {
            networkReceiver = new MpaBroadcastReceiver();
            context.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public void stop() {
        if (networkReceiver != null) {
            context.unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
        DataCollector.getInstance(context).stop();
        manager().reset();
    }

    /** Sends what is cached now instead of waiting for the next scheduled upload. */
    public void flush() {
        MpaIntentService.start(context, "data_feedback", false);
    }

    /** An event is a text record "name|json"; CacheWriter stores it as the file name and content. */
    public String sendEvent(String name, String json, ResultCallback callback) {
        return manager().submit(DataType.Text, name + "|" + json, feedbackParams, callback);
    }
}
