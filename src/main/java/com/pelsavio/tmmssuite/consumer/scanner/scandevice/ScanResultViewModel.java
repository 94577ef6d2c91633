package com.pelsavio.tmmssuite.consumer.scanner.scandevice;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;

import com.pelsavio.tmmssuite.antimalware.scandata.marsdb.repository.MarsRecord;
import com.pelsavio.tmmssuite.antimalware.scandata.marsdb.repository.PrivacyRepository;
import com.pelsavio.tmmssuite.antimalware.scandata.virusdb.ScanResultRepository;
import com.pelsavio.tmmssuite.antimalware.scandata.virusdb.VirusEntry;

import java.util.List;

/**
 * The virus and privacy results the result screen shows.
 */
public class ScanResultViewModel extends ViewModel {
    private final ScanResultRepository virusStore;
    private final PrivacyRepository privacyStore;

    public ScanResultViewModel(ScanResultRepository virusStore, PrivacyRepository privacyStore) {
        this.virusStore = virusStore;
        this.privacyStore = privacyStore;
    }

    public LiveData<List<VirusEntry>> getVirusList() {
        return virusStore.observe();
    }

    public LiveData<List<MarsRecord>> getMarsList() {
        return privacyStore.observe();
    }

    /** Drops the virus results whose app or file is gone, and posts the rest again. */
    public void clearVirus() {
        virusStore.prune();
    }

    /** Drops the privacy results whose app or file is gone, and posts the rest again. */
    public void clearMars() {
        privacyStore.prune();
    }

    public void deleteVirus(String pathOrPackage) {
        virusStore.removeEntry(pathOrPackage);
    }
}
