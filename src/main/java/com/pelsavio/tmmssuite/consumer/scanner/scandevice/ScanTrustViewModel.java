package com.pelsavio.tmmssuite.consumer.scanner.scandevice;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;

import com.pelsavio.tmmssuite.antimalware.scandata.scandb.repository.PrivacyApprovedEntity;
import com.pelsavio.tmmssuite.antimalware.scandata.scandb.repository.TrustRepository;

import java.util.List;

/**
 * The trusted apps and files.
 */
public class ScanTrustViewModel extends ViewModel {
    private final TrustRepository store;

    public ScanTrustViewModel(TrustRepository store) {
        this.store = store;
    }

    public LiveData<List<PrivacyApprovedEntity>> getTrustList() {
        return store.observe();
    }

    public List<PrivacyApprovedEntity> getTrustSnapshot() {
        return store.getAll();
    }

    /** Takes back the trust of a path or of a package. */
    public void deleteTrust(String pathOrPackage) {
        store.delete(pathOrPackage);
    }

    public void clearTrust() {
        store.clear();
    }
}
