package com.pelsavio.tmmssuite.consumer.scanner.threat;

import android.arch.lifecycle.Observer;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.antimalware.factory.ScanViewModelFactory;
import com.pelsavio.tmmssuite.antimalware.scandata.scandb.history.ScanHistoryEntry;
import com.pelsavio.tmmssuite.antimalware.scaninfo.ThreatLabel;
import com.pelsavio.tmmssuite.consumer.scanner.scandevice.ScanDetailActivity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The scan history tab: every risk the scans found, newest first; a row opens its detail.
 */
public class HistoryFragment extends Fragment {
    private final List<ScanHistoryEntry> entries = new ArrayList<ScanHistoryEntry>();
    private ArrayAdapter<ScanHistoryEntry> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        adapter = new ArrayAdapter<ScanHistoryEntry>(getActivity(), R.layout.base_log_item, entries) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.base_log_item, parent, false);
                ScanHistoryEntry e = getItem(position);
                ((TextView) view.findViewById(R.id.base_tv_11)).setText(
                        TextUtils.isEmpty(e.getAppName()) ? e.getFilePath() : e.getAppName());
                ((TextView) view.findViewById(R.id.base_tv_21)).setText(
                        (TextUtils.isEmpty(e.getVirusName()) ? getString(R.string.scanner_privacy_risk) : e.getVirusName())
                                + getString(R.string.log_sep) + DateFormat.getDateTimeInstance().format(new Date(e.getScanTime())));
                view.findViewById(R.id.base_tv_12).setVisibility(View.GONE);
                return view;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ScanHistoryEntry e = entries.get(position);
                Intent intent = new Intent(getActivity(), ScanDetailActivity.class);
                intent.putExtra("KEY_VIRUS_NAME", e.getVirusName());
                intent.putExtra("KEY_PACKAGE_NAME", e.getPackageName());
                intent.putExtra("KEY_APP_NAME", e.getAppName());
                intent.putExtra("KEY_LEAK_BITS", e.getLeakBits());
                intent.putExtra("KEY_FILE_PATH", e.getFilePath());
                intent.putExtra("KEY_TYPE", e.getType());
                intent.putExtra("KEY_VIRUS_TYPE", !TextUtils.isEmpty(e.getVirusName()) ? ThreatLabel.typeOf(e.getVirusName())
                        : e.getPrivacyRiskLevel() >= 3 ? "HIGH_PRIVACY" : "Privacy");
                intent.putExtra("KEY_FROM_HISTORY_LIST", true);
                intent.putExtra("KEY_HISTORY_POS", e.getId());
                intent.putExtra("KEY_FLAG", "FROM ScanHistoryActivity");
                startActivity(intent);
            }
        });
        return list;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ScanViewModelFactory.createScanHistoryScanner(getActivity()).observe().observe(this,
                new Observer<List<ScanHistoryEntry>>() {
                    @Override
                    public void onChanged(@Nullable List<ScanHistoryEntry> list) {
                        entries.clear();
                        if (list != null) {
                            entries.addAll(list);
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
    }
}
