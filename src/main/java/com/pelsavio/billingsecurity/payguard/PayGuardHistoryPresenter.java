/*
 * Connects the history fragment to PayGuardDataLayer: start registers this presenter as listener,
 * and each change passes the new list straight to the fragment.
 */
package com.pelsavio.billingsecurity.payguard;

import com.pelsavio.billingsecurity.launcher.PayGuardDataLayer;
import com.pelsavio.billingsecurity.model.AppResult;
import com.pelsavio.billingsecurity.ui.PayGuardHistoryFragment;

import java.util.ArrayList;

public class PayGuardHistoryPresenter implements PayGuardDataLayer.HistoryListener {

    private PayGuardHistoryFragment fragment;
    private PayGuardDataLayer historyManager;

    public PayGuardHistoryPresenter(PayGuardHistoryFragment view) {
        this.fragment = view;
        this.historyManager = PayGuardDataLayer.getInstance();
    }

    /**
     * Must be called before updates reach the fragment.
     */
    public void start() {
        historyManager.setHistoryListener(this);
    }

    @Override
    public void onHistoryChanged(ArrayList<AppResult> items) {
        fragment.showHistory(items);
    }
}
