/*
 * Exposes the repository's observed trusted Wi-Fi list and forwards removal of one entry by BSSID,
 * or of all entries, to the repository. The LiveData is fetched once in the constructor, so
 * observers see later repository changes through that same object.
 */
package com.pelsavio.tmmssuite.wtp.vm;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;

import com.pelsavio.tmmssuite.wtp.database.TrustedWifiEntry;
import com.pelsavio.tmmssuite.wtp.database.WtpRepository;

import java.util.List;

public class TrustedWifiViewModel extends ViewModel {
    private final WtpRepository repository;

    private final LiveData<List<TrustedWifiEntry>> wifiList;

    public LiveData<List<TrustedWifiEntry>> getWifiList() {
        return wifiList;
    }

    public TrustedWifiViewModel(WtpRepository repository) {
        this.repository = repository;
        this.wifiList = repository.observeTrustedWifi();
    }

    public void removeWifi(String bssid) {
        repository.removeTrustedWifi(bssid);
    }

    public void clearTrustedWifi() {
        repository.clearTrustedWifi();
    }
}
