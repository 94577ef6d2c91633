/*
 * Exposes the update log to the UI as LiveData, taken once from the repository in the constructor.
 * Insert, single delete and clear calls are forwarded to that same repository, and observers see
 * their effect only as the repository's LiveData reports it.
 */
package com.pelsavio.tmmssuite.consumer.scanner.threat;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;

import com.pelsavio.tmmssuite.antimalware.scandata.updatedb.UpdateLogEntry;
import com.pelsavio.tmmssuite.antimalware.scandata.updatedb.UpdateLogRepository;

import java.util.List;

public class UpdateViewModel extends ViewModel {
    private final UpdateLogRepository repository;
    private final LiveData<List<UpdateLogEntry>> updates;

    public UpdateViewModel(UpdateLogRepository repository) {
        this.repository = repository;
        // getUpdates returns this same LiveData instance on every call.
        this.updates = this.repository.observeAll();
    }

    public LiveData<List<UpdateLogEntry>> getUpdates() {
        return updates;
    }

    public void insertLog(int type, String result) {
        repository.insertLog(type, result);
    }

    /**
     * Deletes the log entry with this id; clearLogs removes all entries.
     */
    public void deleteLog(String logId) {
        repository.deleteById(logId);
    }

    public void clearLogs() {
        repository.clearAll();
    }
}
