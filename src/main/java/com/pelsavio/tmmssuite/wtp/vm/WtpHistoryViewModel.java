/*
 * Shows one of two history lists chosen by type: 1 selects the PC history and any other value the
 * WRS history.
 */
package com.pelsavio.tmmssuite.wtp.vm;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;

import com.pelsavio.tmmssuite.wtp.database.WtpHistoryEntry;
import com.pelsavio.tmmssuite.wtp.database.WtpRepository;

import java.util.List;

public class WtpHistoryViewModel extends ViewModel {
    private final WtpRepository repository;

    private final int type;

    private final LiveData<List<WtpHistoryEntry>> entries;

    public WtpHistoryViewModel(WtpRepository repository, int type) {
        this.repository = repository;
        this.type = type;
        this.entries = this.type == 1 ? repository.observePcHistory() :
                repository.observeWrsHistory();
    }

    public LiveData<List<WtpHistoryEntry>> getEntries() {
        return entries;
    }

    public void deleteEntry(String id) {
        repository.purgeHistoryById(id);
    }

    public void clearEntries() {
        // The same type test picks which history to purge, so clearing targets the list being
        // observed; deleteEntry removes by id regardless of type.
        if (type == 1) {
            repository.purgePcHistory();
        } else {
            repository.purgeWrsHistory();
        }
    }
}
