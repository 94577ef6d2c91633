package com.pelsavio.mpa.feedback;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.pelsavio.mpa.LogUtil;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * What the cache writer and the upload scheduler share: context, record database, cache folder
 * and the worker thread.
 */
public class FeedbackEnvironment {
    private static final String TAG = LogUtil.getTag(FeedbackEnvironment.class);
    private final Context context;
    private final FeedbackDb db;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public FeedbackEnvironment(Context context, FeedbackDb db) {
        this.context = context;
        this.db = db;
    }

    public Context getContext() {
        return context;
    }

    public FeedbackDb getDb() {
        return db;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    /** The cache folder on external storage, or null when the storage is not mounted. */
    public File getCacheDir() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            return null;
        }
        File dir = new File(base, "mpa_feedback");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        return dir;
    }

    public void notifyRecordResult(FeedbackRecord record, int errorCode) {
        if (LogUtil.LogConfig.debug) Log.d(TAG, "record " + record.getToken() + " result " + errorCode);
    }

    public void onRecordFailed(FeedbackRecord record, int errorCode) {
        if (LogUtil.LogConfig.warn) Log.w(TAG, "record " + record.getToken() + " failed " + errorCode);
    }

    public void onRecordSent(FeedbackRecord record) {
        notifyRecordResult(record, FeedbackManager.ErrorCode.SENT);
    }
}
