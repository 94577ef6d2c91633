/*
 * Lists the Wi-Fi networks stored by TrustedWifiViewModel and lets the user delete one entry or
 * all of them, on top of BaseListActivity's list handling. onCreate gets the view model, installs
 * an adapter that renders each TrustedWifiEntry, and hands the model's list to observeItems. From
 * then on, deletions go through the view model, and the displayed rows follow whatever
 * observeItems receives.
 */
package com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.ui;

import android.os.Bundle;
import android.view.View;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.wtp.database.TrustedWifiEntry;
import com.pelsavio.tmmssuite.wtp.cache.WtpProvider;
import com.pelsavio.tmmssuite.wtp.vm.TrustedWifiViewModel;
import com.pelsavio.uicomponent.BaseListActivity;
import com.pelsavio.uicomponent.ItemViewHolder;
import com.pelsavio.uicomponent.LogItemAdapter;

import java.util.List;

public class WtpTrustedWifiActivity extends BaseListActivity<TrustedWifiEntry> {
    private static final String TAG = "WtpTrustedWifiActivity";

    private TrustedWifiViewModel viewModel;

    @Override
    protected void init() {
        Logger.info(TAG, "initActionBar()");
        // The action bar title is the only setup done here; the view model is not used in init.
        getSupportActionBar().setTitle(R.string.white_list);
    }

    @Override
    protected void onItemClicked(Object item) {
    }

    @Override
    protected void onAddItemClicked() {
    }

    @Override
    protected void deleteItem(Object item) {
        // Removal is keyed by BSSID, so two entries that share an SSID but differ in BSSID are
        // deleted one at a time.
        TrustedWifiEntry entry = (TrustedWifiEntry) item;
        viewModel.removeWifi(entry.getBssid());
    }

    @Override
    protected void deleteAllItems() {
        viewModel.clearTrustedWifi();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        Logger.info(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        // viewModel is assigned only here, after super.onCreate, and deleteItem and deleteAllItems
        // dereference it.
        viewModel = WtpProvider.getTrustedWifiViewModel(this);

        initRecyclerAdapter(new LogItemAdapter<TrustedWifiEntry>(this, R.layout.base_log_item) {
            @Override
            public void onBindItem(ItemViewHolder holder, TrustedWifiEntry item, List<Object> payloads) {
                updateItemBackground(holder, item);
                // SSID goes on the first line and BSSID on the second. The third text view is
                // hidden because an entry carries no value for it.
                holder.setText(R.id.base_tv_11, item.getSsid());
                holder.setText(R.id.base_tv_21, item.getBssid());
                holder.setVisibility(R.id.base_tv_12, View.GONE);
            }
        });

        observeItems(viewModel.getWifiList());
    }
}
