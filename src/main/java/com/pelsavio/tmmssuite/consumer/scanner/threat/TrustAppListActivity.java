/*
 * Lists trusted entries (PrivacyApprovedEntity) from ScanTrustViewModel in a BaseListActivity,
 * showing installed apps by name and version and files by path. Tapping an entry opens
 * ScanDetailActivity with the entry's fields as extras. Single deletes go to the view model by
 * package name, and delete-all clears the whole trust list.
 */
package com.pelsavio.tmmssuite.consumer.scanner.threat;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.antimalware.factory.ScanViewModelFactory;
import com.pelsavio.tmmssuite.antimalware.scandata.scandb.repository.PrivacyApprovedEntity;
import com.pelsavio.tmmssuite.consumer.scanner.scandevice.ScanDetailActivity;
import com.pelsavio.tmmssuite.consumer.scanner.scandevice.ScanTrustViewModel;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.uicomponent.BaseListActivity;
import com.pelsavio.uicomponent.ItemViewHolder;
import com.pelsavio.uicomponent.LogItemAdapter;

import java.util.List;

public class TrustAppListActivity extends BaseListActivity<PrivacyApprovedEntity> {

    ScanTrustViewModel viewModel;

    /**
     * Returns "Privacy" when the entry has non-empty leak bits, otherwise null, and that value is
     * sent as the KEY_VIRUS_TYPE extra.
     */
    private String getVirusType(PrivacyApprovedEntity item) {
        String virusType = null;
        if (!TextUtils.isEmpty(item.getLeakBits())) {
            virusType = "Privacy";
        }
        return virusType;
    }

    @Override
    protected void init() {
        getSupportActionBar().setTitle(R.string.risks_trusted_app);
    }

    @Override
    protected void onItemClicked(Object itemObject) {
        PrivacyApprovedEntity item = (PrivacyApprovedEntity) itemObject;
        Intent intent = new Intent();
        intent.setClass(this, ScanDetailActivity.class);
        intent.putExtra("KEY_PACKAGE_NAME", item.getPackageName());
        intent.putExtra("KEY_APP_NAME", item.getAppName());
        intent.putExtra("KEY_LEAK_BITS", item.getLeakBits());
        intent.putExtra("KEY_FILE_PATH", item.getFilePath());
        intent.putExtra("KEY_TYPE", item.getType());
        intent.putExtra("KEY_VIRUS_TYPE", getVirusType(item));
        // The extras are keyed by fixed strings, so renaming a key changes what ScanDetailActivity
        // receives under it.
        intent.putExtra("KEY_FROM_APPROVE_LIST", true);
        intent.putExtra("KEY_NEW_ADD_LEAK_BITS", item.getNewAddLeakBits());
        intent.putExtra("KEY_NEW_ADD_LEAK_LEVEL", item.getNewAddLeakLevel());
        startActivity(intent);
    }

    @Override
    protected void onAddItemClicked() {

    }

    @Override
    protected void deleteItem(Object itemObject) {
        PrivacyApprovedEntity item = (PrivacyApprovedEntity) itemObject;
        // Deletion is keyed by package name only, so the entry's file path plays no part.
        viewModel.deleteTrust(item.getPackageName());
    }

    @Override
    protected void deleteAllItems() {
        viewModel.clearTrust();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.info("BaseListActivity", "onCreate()");
        super.onCreate(savedInstanceState);

        // The view model must exist before the list is observed, and deleteItem and deleteAllItems
        // also call it.
        viewModel = ScanViewModelFactory.createScanTrustViewModel(this);
        LogItemAdapter adapter = new LogItemAdapter<PrivacyApprovedEntity>(this, R.layout.base_log_item) {
            @Override
            public void onBindItem(ItemViewHolder holder, PrivacyApprovedEntity item, List<Object> payloads) {
                TrustAppListActivity.this.updateItemBackground(holder, item);
                String title = "";
                String secondeLine = "";
                int type = item.getType();
                // 1: installed app, 2: file
                if (type == 1) {
                    title = item.getAppName();
                    String version = item.getVersion();
                    secondeLine = TrustAppListActivity.this.getString(R.string.scansversion) + version;
                } else if (type == 2) {
                    title = item.getFilePath();
                }
                holder.setText(R.id.base_tv_11, title);
                holder.setText(R.id.base_tv_21, secondeLine);
                // The third text view is hidden for every row of this list.
                holder.setVisibility(R.id.base_tv_12, View.GONE);
            }
        };
        // Adding and selection are turned off, which matches the empty onAddItemClicked.
        setAddItemVisible(false);
        setSelectionEnabled(false);
        initRecyclerAdapter(adapter);

        observeItems(viewModel.getTrustList());
    }
}
