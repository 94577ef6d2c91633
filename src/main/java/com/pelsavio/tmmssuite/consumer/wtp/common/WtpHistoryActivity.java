/*
 * Lists history entries from WtpHistoryViewModel, with the log kind chosen by the WtpHistoryType
 * extra, and opens WtpLogDetailActivity with an entry's fields when a row is tapped. Row binding
 * and the detail screen share categoryName and relative date formatting. Deletion goes back
 * through the view model by history id.
 */
package com.pelsavio.tmmssuite.consumer.wtp.common;

import android.content.Intent;
import android.os.Bundle;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.util.DateTextFormatter;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.tmmssuite.wtp.cache.WtpProvider;
import com.pelsavio.tmmssuite.wtp.database.WtpHistoryEntry;
import com.pelsavio.tmmssuite.wtp.vm.WtpHistoryViewModel;
import com.pelsavio.uicomponent.BaseListActivity;
import com.pelsavio.uicomponent.ItemViewHolder;
import com.pelsavio.uicomponent.LogItemAdapter;

import java.sql.Date;
import java.util.List;

public class WtpHistoryActivity extends BaseListActivity<WtpHistoryEntry> {
    private static final String TAG = "WtpHistoryActivity";

    private WtpHistoryViewModel viewModel;

    private int historyType = 0;

    /**
     * Category values of zero or below map to the block_type_name_0 string; positive values are
     * looked up through ViewUtil.
     */
    private String categoryName(int nCategory) {
        if (nCategory <= 0) {
            return getString(R.string.block_type_name_0);
        }

        return ViewUtil.getCategoryName(nCategory, this);
    }

    @Override
    protected void init() {
        Logger.debug(TAG, "initActionBar()");
        // 0, which is also the default, selects the web log title and any other value selects the
        // pc log title. onCreate passes the same value to the view model lookup.
        historyType = getIntent().getIntExtra("WtpHistoryType", 0);

        getSupportActionBar().setTitle(historyType == 0?
                R.string.wtp_log_title : R.string.pc_log_title);
    }

    @Override
    protected void onItemClicked(Object item) {
        Logger.debug(TAG, "start history detail info activity");
        WtpHistoryEntry entry = (WtpHistoryEntry) item;

        Intent intent = new Intent();

        intent.setClass(getApplicationContext(), WtpLogDetailActivity.class);
        intent.putExtra("itemid", entry.getHistoryId());
        intent.putExtra("blockurl", entry.getUrl());
        intent.putExtra("pkgname", entry.getPkgName());
        intent.putExtra("risklevel", entry.getLevel());
        // The detail screen receives ready-to-show strings, the resolved category name and the
        // formatted time, rather than raw codes.
        intent.putExtra("category", categoryName(entry.getCategory()));

        intent.putExtra("blocktime",
                DateTextFormatter.formatRelative(this, new Date(entry.getDateCreated())));

        startActivityForResult(intent, getDefaultViewType()); // view detail info
    }

    @Override
    protected void onAddItemClicked() {
    }

    @Override
    protected void deleteItem(Object item) {
        WtpHistoryEntry entry = (WtpHistoryEntry) item;
        viewModel.deleteEntry(entry.getHistoryId());
    }

    @Override
    protected void deleteAllItems() {
        viewModel.clearEntries();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.debug(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        viewModel = WtpProvider.getHistoryViewModel(this, historyType);

        LogItemAdapter<WtpHistoryEntry> adapter = new LogItemAdapter<WtpHistoryEntry>(this, R.layout.base_log_item) {
            @Override
            public void onBindItem(ItemViewHolder holder, WtpHistoryEntry entry, List<Object> payloads) {
                updateItemBackground(holder, entry);
                // The time column shows the creation time relative to now, the same text the
                // detail screen receives.
                holder.setText(R.id.base_tv_12, DateTextFormatter.formatRelative(WtpHistoryActivity.this, new Date(entry.getDateCreated())));
                holder.setText(R.id.base_tv_21, entry.getUrl());
                int type = entry.getType();
                // Types 2 and 3 are labelled as on the block list instead of showing a category.
                if (type == 2
                        || type == 3) {
                    holder.setTextRes(R.id.base_tv_11, R.string.on_black_list);
                } else {
                    holder.setText(R.id.base_tv_11, categoryName(entry.getCategory()));
                }
            }
        };

        setAddItemVisible(false);
        initRecyclerAdapter(adapter);

        observeItems(viewModel.getEntries());
    }
}
