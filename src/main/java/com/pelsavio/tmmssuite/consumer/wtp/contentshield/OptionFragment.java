/*
 * A retained fragment that shows three fixed option rows (block list, approved list, and log) in a
 * RecyclerView. Each row opens its list or history screen, and the list rows show live counts from
 * two view models that onActivityCreated obtains. Whether rows are enabled comes from
 * ContentShieldUtil.isEnabled. It is checked again on resume and on status events from EventBus,
 * and a change rebinds the rows and toggles a disabling mask. The fragment registers with EventBus
 * in onCreate and unregisters in onDestroy, matching its retained lifetime.
 */
package com.pelsavio.tmmssuite.consumer.wtp.contentshield;

import android.arch.lifecycle.Observer;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.wtp.common.WifiCheckEvent;
import com.pelsavio.tmmssuite.consumer.wtp.common.WtpBWListActivity;
import com.pelsavio.tmmssuite.consumer.wtp.common.WtpHistoryActivity;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.wtp.database.BlockedUrlEntry;
import com.pelsavio.tmmssuite.wtp.cache.WtpProvider;
import com.pelsavio.tmmssuite.wtp.vm.UrlListViewModel;
import com.pelsavio.uicomponent.ItemViewHolder;
import com.pelsavio.uicomponent.LogItemAdapter;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OptionFragment extends Fragment {
    private static final String TAG = LogTagUtil.tagFor(OptionFragment.class);
    private UrlListViewModel blockListViewModel;
    private UrlListViewModel approvedListViewModel;
    /**
     * Holds the latest size delivered by the block list observer, used only to format the row
     * text.
     */
    private int blockCount = 0;
    private int approvedCount = 0;
    private RecyclerView recyclerView;
    private LogItemAdapter optionAdapter;
    /**
     * Holds the row types 0, 1 and 2, which bindOptionItem switches on.
     */
    private List<Integer> optionTypes = new ArrayList<>();

    /**
     * Starts false, so the first refresh that finds the feature enabled rebinds every row.
     */
    private boolean lastEnabled = false;

    /**
     * The type goes out as "wtp_list_type". Row 0 passes 2 and row 1 passes 0, the same numbers
     * onActivityCreated uses to get the block and approved view models.
     */
    private void openList(int type) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), WtpBWListActivity.class);
        intent.putExtra("wtp_list_type", type);
        startActivity(intent);
    }

    public void refreshStatus() {
        Logger.error(TAG, "onStatusChanged");
        // Rows are rebound only when the state actually flips. For example, going from false to
        // true makes every row body enabled again, because bindOptionItem reads isEnabled at bind
        // time.
        if (ContentShieldUtil.isEnabled() != lastEnabled) {
            Logger.info(TAG, "onStatusChanged, really changed");
            lastEnabled = ContentShieldUtil.isEnabled();
            optionAdapter.notifyDataSetChanged();
        }

        // View.setForeground is available from API 23 on. When disabled, the mask drawable covers
        // the list; when enabled, the foreground is cleared to null. Older devices get no mask.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            recyclerView.setForeground(lastEnabled ? null : getResources().getDrawable(R.drawable.img_disable_mask));
        }

    }

    public void bindOptionItem(final ItemViewHolder holder, Integer type) {
        // The enabled state is read only when a row is bound, which is why refreshStatus must
        // notify the adapter after a change.
        holder.setViewEnabled(R.id.ly_item_body, ContentShieldUtil.isEnabled());
        // The log row has no count, so its description is hidden.
        holder.setVisibility(R.id.tv_desc, type==2 ? View.GONE : View.VISIBLE);
        holder.setOnClickListener(R.id.ly_item_body, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (type) {
                    case 0:
                        OptionFragment.this.openList(2);
                        break;
                    case 1:
                        OptionFragment.this.openList(0);
                        break;
                    case 2:
                    {
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), WtpHistoryActivity.class);
                        intent.putExtra("WtpHistoryType", 0);
                        startActivity(intent);
                        break;
                    }
                }
            }
        });
        switch(type) {
            case 0:
                holder.setTextRes(R.id.tv_title, R.string.black_list);
                // Rows are rebound on every notifyDataSetChanged. Removing this fragment's
                // observers first stops each bind from adding another observer to the same
                // LiveData, so only the newest holder gets updates.
                blockListViewModel.getItems().removeObservers(this);
                blockListViewModel.getItems().observe(this, new Observer<List<BlockedUrlEntry>>() {
                    @Override
                    public void onChanged(@Nullable List<BlockedUrlEntry> blockedUrlEntries) {
                        blockCount = blockedUrlEntries.size();
                        // The count is passed as a string. For example, 3 entries fill the format
                        // with "3".
                        holder.setText(R.id.tv_desc, String.format(getString(R.string.wtp_block_list_count), ""+blockCount));
                    }
                });
                break;
            case 1:
                holder.setTextRes(R.id.tv_title, R.string.white_list);
                approvedListViewModel.getItems().removeObservers(this);
                approvedListViewModel.getItems().observe(this, new Observer<List<BlockedUrlEntry>>() {
                    @Override
                    public void onChanged(@Nullable List<BlockedUrlEntry> approvedUrlEntries) {
                        approvedCount = approvedUrlEntries.size();
                        holder.setText(R.id.tv_desc, String.format(getString(R.string.wtp_approved_list_count), ""+approvedCount));
                    }
                });
                break;
            case 2:
                holder.setTextRes(R.id.tv_title, R.string.log);
                break;
        }
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.verbose(TAG, "onActivityCreated");
        // The row bindings dereference both models, so these must be set before the list rows are
        // bound. Type 2 is the block list and type 0 is the approved list.
        blockListViewModel = WtpProvider.getAppViewModel(getActivity(), 2);
        approvedListViewModel = WtpProvider.getAppViewModel(getActivity(), 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the instance retained, onCreate and onDestroy run once across configuration
        // changes, so the EventBus registration is not repeated.
        setRetainInstance(true);
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.verbose(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.wtp_tab_fragment, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.id_child_scroll);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // the retained instance keeps the list when the view is recreated
        optionTypes.clear();
        optionTypes.add(0);
        optionTypes.add(1);
        optionTypes.add(2);
        // A new adapter is created for each new view but shares optionTypes, and it sends every
        // bind to bindOptionItem.
        optionAdapter = new LogItemAdapter<Integer>(getActivity(), R.layout.wtp_option_item, optionTypes) {
            @Override
            public void onBindItem(ItemViewHolder holder, Integer type, List<Object> payloads) {
                bindOptionItem(holder, type);
            }
        };
        recyclerView.setAdapter(optionAdapter);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This pairs with the register call in onCreate, so events stop once the fragment is
        // destroyed.
        EventBus.getDefault().unregister(this);
    }

    /**
     * MAIN delivery means refreshStatus touches the views on the UI thread. Events of any other
     * type are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(WifiCheckEvent event) {
        if (event.getType().equals("EV_STATUS_CHANGED")) {
            refreshStatus();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Picks up status changes that happened while the fragment was not resumed.
        refreshStatus();
    }
}
