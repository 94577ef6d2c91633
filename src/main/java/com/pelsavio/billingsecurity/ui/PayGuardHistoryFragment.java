package com.pelsavio.billingsecurity.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelsavio.billingsecurity.launcher.ItemViewPool;
import com.pelsavio.billingsecurity.launcher.PayGuardDataLayer;
import com.pelsavio.billingsecurity.model.AppResult;
import com.pelsavio.billingsecurity.payguard.PayGuardHistoryPresenter;
import com.pelsavio.tmmspersonal.apac.R;

import java.util.ArrayList;

/**
 * The last 30 days of Pay Guard checks, newest first.
 */
public class PayGuardHistoryFragment extends Fragment {
    private LinearLayout list;
    private TextView empty;

    public static PayGuardHistoryFragment newInstance(boolean isShortcut) {
        Bundle args = new Bundle();
        args.putBoolean("EXTRA_IS_SHORTCUT", isShortcut);
        PayGuardHistoryFragment fragment = new PayGuardHistoryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.payguard_history, container, false);
        list = (LinearLayout) view.findViewById(R.id.ll_history_list);
        empty = (TextView) view.findViewById(R.id.tv_history_empty);
        new PayGuardHistoryPresenter(this).start();
        return view;
    }

    @Override
    public void onDestroyView() {
        PayGuardDataLayer.getInstance().clearHistoryListener();
        super.onDestroyView();
    }

    /** Called on the data layer's thread. */
    public void showHistory(final ArrayList<AppResult> items) {
        final ArrayList<AppResult> copy = new ArrayList<AppResult>(items);
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (list == null || getActivity() == null) {
                    return;
                }
                for (int i = list.getChildCount() - 1; i >= 0; i--) {
                    LinearLayout row = (LinearLayout) list.getChildAt(i);
                    list.removeViewAt(i);
                    ItemViewPool.getInstance().releaseItemView(row);
                }
                for (AppResult item : copy) {
                    LinearLayout row = ItemViewPool.getInstance().obtainItemView(getActivity());
                    ((TextView) row.findViewById(R.id.tv_history_app)).setText(item.getLabel());
                    ((TextView) row.findViewById(R.id.tv_history_result)).setText(describe(item));
                    ((TextView) row.findViewById(R.id.tv_history_time)).setText(
                            DateFormat.getDateFormat(getActivity()).format(item.getTimestamp()));
                    list.addView(row);
                }
                empty.setVisibility(copy.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
    }

    private String describe(AppResult item) {
        StringBuilder text = new StringBuilder();
        if (item.getPuaCount() != 0) {
            text.append(getString(R.string.payguard_wifi_issue_title)).append('\n');
        }
        if (item.getFakeCount() != 0) {
            text.append(getString(R.string.payguard_device_issue_title)).append('\n');
        }
        if (item.getRansomwareCount() != 0) {
            text.append(getString(R.string.payguard_malware_app_title)).append('\n');
        }
        if (item.getMalwareCount() != 0) {
            text.append(getString(R.string.payguard_overlay_unknown)).append('\n');
        }
        return text.length() == 0 ? getString(R.string.payguard_history_none_issue) : text.toString().trim();
    }
}
