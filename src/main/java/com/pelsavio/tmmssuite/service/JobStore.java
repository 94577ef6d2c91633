package com.pelsavio.tmmssuite.service;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.pelsavio.tmmssuite.core.sys.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Jobs by id with their status and retry count, kept in memory and persisted in the preferences
 * file "network_job_store" so that unfinished jobs are run again after a restart.
 */
public class JobStore {
    public static final String TAG = ServiceConfig.makeLogTag(JobStore.class);
    private static JobStore instance = null;
    private final Map<String, JobContext> jobs = new HashMap<String, JobContext>();
    private final Set<String> cancelled = new HashSet<String>();
    private SharedPreferences prefs;

    public static class JobContext implements Serializable {
        private static final long serialVersionUID = 1L;
        public String jobType;
        public NetworkJobManager.JobArguments arguments;
        public String status;
        public int retryTimes;
        public transient NetworkBaseJob job;
    }

    public static synchronized JobStore getInstance(Context context) {
        if (instance == null) {
            instance = new JobStore();
            instance.sureOpen(context);
        }
        return instance;
    }

    public synchronized void sureOpen(Context context) {
        if (prefs == null) {
            prefs = context.getApplicationContext().getSharedPreferences("network_job_store", Context.MODE_PRIVATE);
        }
    }

    public synchronized void close() {
        prefs = null;
    }

    private void persist(String id) {
        if (prefs == null) {
            return;
        }
        JobContext jc = jobs.get(id);
        if (jc == null) {
            prefs.edit().remove(id).apply();
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(jc);
            out.close();
            prefs.edit().putString(id, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)).apply();
        } catch (Exception e) {
            Logger.error(TAG, "cannot store job " + id + " " + e);
        }
    }

    public synchronized void storeJob(String id, String type, String status, NetworkJobManager.JobArguments arguments) {
        JobContext jc = new JobContext();
        jc.jobType = type;
        jc.status = status;
        jc.arguments = arguments;
        jobs.put(id, jc);
        cancelled.remove(id);
        persist(id);
    }

    public synchronized boolean hasJob(String id) {
        return jobs.containsKey(id);
    }

    public synchronized JobContext getJob(String id) {
        return jobs.get(id);
    }

    public synchronized void deleteJob(String id) {
        jobs.remove(id);
        persist(id);
    }

    /** The job stays stored; a running job sees it through isCancelJob and stops. */
    public synchronized void cancelJob(String id) {
        cancelled.add(id);
    }

    public synchronized boolean isCancelJob(String id) {
        return cancelled.contains(id);
    }

    public synchronized void clearJobs() {
        jobs.clear();
        cancelled.clear();
        if (prefs != null) {
            prefs.edit().clear().apply();
        }
    }

    /** Drops the stored jobs of this type. */
    public synchronized void filterJobs(String type) {
        for (Iterator<Map.Entry<String, JobContext>> it = jobs.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, JobContext> e = it.next();
            if (type.equals(e.getValue().jobType)) {
                it.remove();
                persist(e.getKey());
            }
        }
    }

    public synchronized void updateMemoryJob(String id, NetworkBaseJob job) {
        JobContext jc = jobs.get(id);
        if (jc != null) {
            jc.job = job;
        }
    }

    public synchronized void updateMemoryJobStatus(String id, String status) {
        JobContext jc = jobs.get(id);
        if (jc != null) {
            jc.status = status;
            persist(id);
        }
    }

    public synchronized List<JobContext> getAllMemoryJobForStatus(String status) {
        List<JobContext> list = new ArrayList<JobContext>();
        for (JobContext jc : jobs.values()) {
            if (status.equals(jc.status)) {
                list.add(jc);
            }
        }
        return list;
    }

    public synchronized int getRetryTimes(String id) {
        JobContext jc = jobs.get(id);
        return jc == null ? 0 : jc.retryTimes;
    }

    public synchronized void addRetryTimes(String id) {
        JobContext jc = jobs.get(id);
        if (jc != null) {
            jc.retryTimes++;
            persist(id);
        }
    }

    /** Loads the persisted jobs not in memory as waiting for retry, and sets the retry alarm for them. */
    public synchronized void retore2MemoryJob(AlarmManager am, Context context) {
        sureOpen(context);
        boolean restored = false;
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            if (jobs.containsKey(e.getKey()) || !(e.getValue() instanceof String)) {
                continue;
            }
            try {
                ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode((String) e.getValue(), Base64.NO_WRAP)));
                JobContext jc = (JobContext) in.readObject();
                in.close();
                jc.status = "status_waitretry";
                jobs.put(e.getKey(), jc);
                restored = true;
            } catch (Exception ex) {
                Logger.error(TAG, "drop unreadable job " + e.getKey() + " " + ex);
                prefs.edit().remove(e.getKey()).apply();
            }
        }
        if (restored) {
            NetworkBaseJob.scheduleJob(NetworkJobManager.getBackoffMs(), am, context);
        }
    }
}
