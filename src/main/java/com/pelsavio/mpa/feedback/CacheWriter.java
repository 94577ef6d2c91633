/*
 * Queues feedback submissions and, on a background executor, turns each one into a cache file in
 * the host's cache directory, records it in the database and reports the outcome through the
 * task's callback. enqueue adds a task to a lock-free queue and submits this Runnable only when no
 * earlier run is pending or the previous one is done. run drains the queue, and finishRun
 * resubmits it if tasks arrived in the meantime. Text data is split at its first "|", while file
 * and folder data are paths whose size must be between 1 byte and 1 MB. After each successful
 * write the cache is trimmed, and a storage or I/O failure fails every task still queued.
 */
package com.pelsavio.mpa.feedback;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.pelsavio.mpa.DataFileLocator;
import com.pelsavio.mpa.LogUtil;
import com.pelsavio.mpa.RecordIndex;
import com.pelsavio.mpa.feedback.FeedbackManager.DataType;
import com.pelsavio.mpa.feedback.FeedbackManager.ErrorCode;
import com.pelsavio.mpa.feedback.FeedbackManager.FeedbackParams;
import com.pelsavio.mpa.feedback.FeedbackManager.ResultCallback;
import com.pelsavio.mpa.feedback.FeedbackManager.SendResult;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;

class CacheWriter implements Runnable {
    private static final String TAG = LogUtil.getTag(CacheWriter.class);
    private final FeedbackEnvironment host;
    private final ConcurrentLinkedQueue<CacheTask> queue;
    /**
     * Future of the submitted run. It is read and replaced only while holding this object's
     * monitor, in enqueue and finishRun, so a new run is submitted only when none is recorded or
     * the recorded one has finished.
     */
    private Future<?> pendingFuture;

    CacheWriter(FeedbackEnvironment host) {
        this.host = host;
        this.queue = new ConcurrentLinkedQueue<>();
    }

    // Removes non-cache files and, when the cache exceeds 5 MB, deletes the oldest files until more than 2.5 MB is freed
    private void trimCache() {
        File file = this.host.getCacheDir();
        if (file == null) {
            return;
        }

        // Only regular files ending in ".pb" are counted toward size; anything else in the
        // directory is deleted instead.
        long size = 0;
        File[] files = file.listFiles();
        if (files == null) {
            return;
        }

        for (File f : files) {
            if (!f.isFile() || !f.getName().endsWith(".pb")) {
                f.delete();
            } else {
                size += f.length();
            }
        }
        // 5242880 bytes is 5 × 1024 × 1024; at or below it nothing further is removed.
        if (size <= 5242880L) {
            return;
        }
        // The directory is listed again because the first pass deleted entries, so the sort sees
        // only the remaining cache files.
        files = file.listFiles();
        if (files == null) {
            return;
        }
        // Ascending lastModified puts the oldest file first, so eviction starts from the oldest
        // entry.
        Arrays.sort(files, new Comparator<File>() {
            public int compare(File lhs, File rhs) {
                return Long.valueOf(lhs.lastModified()).compareTo(Long.valueOf(rhs.lastModified()));
            }
        });
        long removedSize = 0L;
        for (File f : files) {
            removedSize += f.length();
            f.delete();
            // The lookup uses the bare file name, which is what saveRecord stores. A matching row
            // is deleted and its result is reported with ErrorCode.SENT.
            FeedbackRecord record = this.host.getDb().findByFileName(f.getName());
            if (record != null) {
                this.host.getDb().delete(record.getToken());
                this.host.notifyRecordResult(record, FeedbackManager.ErrorCode.SENT);
            }

            // The loop stops once more than 2621440 bytes (2.5 MB) have been counted. With 1 MB
            // files, the third one brings the total to 3 MB and ends it. A file's length is
            // counted before its delete is attempted.
            if (removedSize > 2621440L) {
                return;
            }
        }
    }

    /**
     * Returns a fresh random UUID at once, and the callback later receives that token in its
     * SendResult. The task is queued before the lock is taken, so if a run is ending, either
     * finishRun sees the task and resubmits, or finishRun has already cleared pendingFuture and
     * this block submits.
     */
    public String enqueue(DataType dataType, String data, FeedbackParams params, ResultCallback cb) {
        String token = UUID.randomUUID().toString();
        CacheTask task = new CacheTask();

        task.token = token;
        task.type = dataType;
        task.data = data;
        task.params = params;
        task.callback = cb;

        this.queue.add(task);
        synchronized (this) {
            if ((this.pendingFuture == null) || (this.pendingFuture.isDone())) {
                this.pendingFuture = host.getExecutor().submit(this);
            }
        }
        return token;
    }

    /**
     * Polls until the queue is empty and reports each task as failed with the same code. Tasks
     * added by enqueue during the drain are failed too.
     */
    private void failPending(int errCode) {
        while (!this.queue.isEmpty()) {
            notifyFailure(this.queue.poll(), errCode);
        }
    }

    /**
     * Synchronized with enqueue's block so that a task queued just after the run loop emptied the
     * queue is not stranded.
     */
    private synchronized void finishRun() {
        if (this.queue.isEmpty()) {
            this.pendingFuture = null;
        } else {
            this.pendingFuture = host.getExecutor().submit(this);
        }
    }

    /**
     * For Text tasks the data is left out of the debug log line.
     */
    private void notifySuccess(CacheTask task) {
        if (LogUtil.LogConfig.DEBUG) {
            Log.d(TAG, "Success to add data, token:" + task.token
                    + " data:" + (task.type == DataType.Text ? "" : task.data));
        }

        if (task.callback != null) {
            SendResult result = new FeedbackManager.SendResult();
            result.token = task.token;
            result.dataType = task.type;
            result.data = task.data;
            result.success = true;
            task.callback.onResult(result);
        }
    }

    /**
     * Builds a SendResult with success false and the given code. Without a callback, the failure
     * only appears in the debug log.
     */
    private void notifyFailure(CacheTask task, int errorCode) {
        if (LogUtil.LogConfig.DEBUG) {
            Log.d(TAG, "Faild to add data, token:" + task.token
                    + " data:" + (task.type == DataType.Text ? "" : task.data + " errorCode:" + errorCode));
        }
        if (task.callback != null) {
            SendResult result = new FeedbackManager.SendResult();
            result.token = task.token;
            result.dataType = task.type;
            result.data = task.data;
            result.success = false;
            result.errorCode = errorCode;
            task.callback.onResult(result);
        }
    }

    /**
     * With saveType false, the two-argument FeedbackRecord stores a Text-typed row with empty
     * extra. With true, it stores the task's type and its data path as extra. The row is inserted
     * before the callback hears of success.
     */
    private void saveRecord(CacheTask task, String fileName, boolean saveType) {
        FeedbackRecord record;
        if (saveType) {
            record = new FeedbackRecord(task.token, fileName, task.type, task.data);
        } else {
            record = new FeedbackRecord(task.token, fileName);
        }
        host.getDb().insert(record);
        notifySuccess(task);
    }

    /**
     * Accepts only an existing regular file of 1 to 1048576 bytes; otherwise it reports the first
     * failing check and returns false. For example, a 0-byte file gives EMPTY and a 2 MB file
     * gives TOO_LARGE.
     */
    private boolean checkFile(File file, CacheTask task) {
        int errorCode = ErrorCode.UNKNOWN;
        if (!file.exists()) {
            errorCode = ErrorCode.NOT_EXIST;
        } else if (!file.isFile()) {
            errorCode = ErrorCode.NOT_A_FILE;
        } else {
            long size = file.length();
            if (size <= 0) {
                errorCode = ErrorCode.EMPTY;
            } else if (size <= 1048576L) {
                return true;
            } else {
                errorCode = ErrorCode.TOO_LARGE;
            }
        }

        notifyFailure(task, errorCode);

        return false;
    }

    private boolean checkText(String data, CacheTask task) {
        if (TextUtils.isEmpty(data)) {
            notifyFailure(task, ErrorCode.EMPTY);
            return false;
        }

        return true;
    }

    /**
     * The name is built from the token, so each task gets its own file, and the ".pb" suffix is
     * what lets trimCache keep it.
     */
    private String cacheFileName(CacheTask task) {
        return "Mpa_" + task.token + ".pb";
    }

    /**
     * When external storage is not mounted, every queued task is failed with SDCARD_UNMOUNTED
     * before false is returned.
     */
    private boolean checkSdcard() {
        boolean mounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (!mounted) {
            failPending(ErrorCode.SDCARD_UNMOUNTED);
        }
        return mounted;
    }

    /**
     * The size checked is the sum of the folder's direct regular files; subdirectories are not
     * descended into. A non-directory is reported as NOT_A_FILE, and a null listing counts as size
     * 0, which gives EMPTY.
     */
    private boolean checkFolder(File folder, CacheTask task) {
        int errCode = ErrorCode.UNKNOWN;
        if (!folder.exists()) {
            errCode = ErrorCode.NOT_EXIST;
        } else if (!folder.isDirectory()) {
            errCode = ErrorCode.NOT_A_FILE;
        } else {
            long size = 0;
            File[] files = folder.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.isFile()) {
                        size += f.length();
                    }
                }
            }
            if (size <= 0) {
                errCode = ErrorCode.EMPTY;
            } else if (size <= 1048576L) {
                return true;
            } else {
                errCode = ErrorCode.TOO_LARGE;
            }
        }

        notifyFailure(task, errCode);
        return false;
    }

    @Override
    public void run() {
        // The queue has already been failed inside checkSdcard; finishRun still runs so
        // pendingFuture is cleared.
        if (!checkSdcard()) {
            if (LogUtil.LogConfig.DEBUG) {
                Log.d(TAG, "Sdcard is not mounted, all add tasks failed");
            }
            finishRun();
            return;
        }

        while (!this.queue.isEmpty()) {
            CacheTask task = this.queue.poll();
            String filename = cacheFileName(task);
            File pendingFile = this.host.getCacheDir();
            // A null cache directory ends the loop and fails the tasks still in the queue.
            if (pendingFile == null) {
                failPending(ErrorCode.SDCARD_UNMOUNTED);
                break;
            }

            String tag = "dump";
            Log.d(tag, "add file -> " + task.data);

            Context context = this.host.getContext();
            // When the data equals the dump file path, the resulting cache file is added to
            // RecordIndex after the write.
            boolean isDump = TextUtils.equals(task.data, DataFileLocator.getDumpFilePath(context));
            pendingFile = new File(pendingFile, filename);
            Log.d(tag, "cache file -> " + pendingFile.getAbsolutePath());

            try {
                if (task.type == DataType.Text) {
                    String resPkgAndId = task.data;
                    if (checkText(resPkgAndId, task)) {
                        // Text data is split at the first "|": "a|b" gives resPkg "a" and resId
                        // "b". Without a "|", indexOf returns -1 and substring(0, -1) throws
                        // StringIndexOutOfBoundsException, which neither catch below handles.
                        int posDivider = resPkgAndId.indexOf("|");
                        String resPkg = resPkgAndId.substring(0, posDivider);
                        String resId = resPkgAndId.substring(posDivider + 1);
                        FeedbackReporter.writePbFromText(resPkg, resId, task.params, pendingFile);
                        saveRecord(task, filename, false);
                        trimCache();
                    }
                } else if (task.type == DataType.File) {
                    File sourceFile = new File(task.data);
                    if (checkFile(sourceFile, task)) {
                        FeedbackReporter.writePbFile(sourceFile, task.params, pendingFile);
                        saveRecord(task, filename, true);
                        trimCache();
                    }
                } else {
                    // Folder is the only DataType left here, so data is treated as a directory
                    // path.
                    File sourceFolder = new File(task.data);
                    if (checkFolder(sourceFolder, task)) {
                        FeedbackReporter.writePbFile(sourceFolder, task.params, pendingFile);
                        saveRecord(task, filename, true);
                        trimCache();
                    }
                }

                // A task that failed validation wrote no cache file, so the exists check keeps it
                // out of the index.
                if (isDump && pendingFile.exists()) {
                    RecordIndex.getInstance(context).add(pendingFile.getAbsolutePath());
                }
            } catch (FileNotFoundException fnfEx) {
                fnfEx.printStackTrace();
                notifyFailure(task, ErrorCode.FILE_NOT_FOUND);
                failPending(ErrorCode.FILE_NOT_FOUND);
                if (!pendingFile.exists()) {
                    break;
                }
                pendingFile.delete();
                break;
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                notifyFailure(task, ErrorCode.IO_ERROR);
                failPending(ErrorCode.IO_ERROR);
                if (!pendingFile.exists()) {
                    break;
                }
                pendingFile.delete();
                break;
            }
        }
        finishRun();
    }

    /**
     * Holder filled in by enqueue; data is the text or a file or folder path, depending on type.
     */
    static class CacheTask {
        DataType type;
        String data;
        FeedbackParams params;
        ResultCallback callback;
        String token;
    }
}
