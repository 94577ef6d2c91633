/*
 * Lists stored pattern-update log entries in a BaseListActivity. A LogItemAdapter fills each row
 * and observes the LiveData-style list from viewModel.getUpdates(). Single and bulk deletes go
 * through the same view model, and clicking a row opens LogDetail with the entry's fields as
 * extras.
 */
package com.pelsavio.tmmssuite.consumer.scanner.threat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.antimalware.factory.ScanViewModelFactory;
import com.pelsavio.tmmssuite.antimalware.scandata.updatedb.UpdateLogEntry;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.util.DateTextFormatter;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.uicomponent.BaseListActivity;
import com.pelsavio.uicomponent.ItemViewHolder;
import com.pelsavio.uicomponent.LogItemAdapter;

import java.sql.Date;
import java.util.List;

public class UpdateLog extends BaseListActivity<UpdateLogEntry> {
    private static final String TAG = LogTagUtil.getTag(UpdateLog.class);
    /**
     * Created in onCreate; deleteItem and deleteAllItems rely on it being set.
     */
    private UpdateViewModel viewModel;

    @Override
    protected void init() {
        getSupportActionBar().setTitle(R.string.updatelog_title);
    }

    @Override
    protected void onItemClicked(Object item) {
        // The list holds only UpdateLogEntry items, so the cast holds; LogDetail reads the
        // category, type label, result, relative time and id from these extras.
        UpdateLogEntry entity = (UpdateLogEntry) item;
        final Intent intent = new Intent();
        intent.putExtra("logcategory", "updatelog");
        intent.putExtra("logtype", ViewUtil.getLogType(this, entity.getType()));
        intent.putExtra("logresult", entity.getResult());
        // java.sql.Date is imported here; it extends java.util.Date and is built from the stored
        // creation millis.
        intent.putExtra("logtime", DateTextFormatter.formatRelative(this, new Date(entity.getDateCreated())));
        intent.putExtra("logindex", entity.getId());
        intent.setClass(getApplicationContext(), LogDetail.class);
        startActivity(intent);
        Logger.info(TAG, "update log info:" + entity.getType() + ";" + entity.getDateCreated());
    }

    /**
     * Left empty because onCreate hides the add button.
     */
    @Override
    protected void onAddItemClicked() {

    }

    @Override
    protected void deleteItem(Object item) {
        UpdateLogEntry entity = (UpdateLogEntry) item;
        viewModel.deleteLog(entity.getId());
    }

    @Override
    protected void deleteAllItems() {
        viewModel.clearLogs();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        viewModel = ScanViewModelFactory.createUpdateViewModel(this);

        // Each row shows the relative time, then "type label + log_sep + result", and hides the
        // third text view.
        LogItemAdapter<UpdateLogEntry> adapter = new LogItemAdapter<UpdateLogEntry>(this, R.layout.base_log_item) {
            @Override
            public void onBindItem(ItemViewHolder holder, UpdateLogEntry item, List<Object> payloads) {
                updateItemBackground(holder, item);

                String timeFormatted = DateTextFormatter.formatRelative(UpdateLog.this, new Date(item.getDateCreated()));
                holder.setText(R.id.base_tv_11, timeFormatted);
                int type = item.getType();
                String state = ViewUtil.getLogType(getContext(), type)
                        + getContext().getText(R.string.log_sep)
                        + item.getResult();
                holder.setText(R.id.base_tv_21, state);
                holder.setVisibility(R.id.base_tv_12, View.GONE);
            }
        };

        // The adapter is attached before observing, so the first emitted list has somewhere to go.
        setAddItemVisible(false);
        initRecyclerAdapter(adapter);
        observeItems(viewModel.getUpdates());
    }
}
