package com.pelsavio.billingsecurity.ui;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelsavio.billingsecurity.launcher.PayGuardDataLayer;
import com.pelsavio.billingsecurity.model.ApprovedApp;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.tracker.TrackedActivity;

import java.util.ArrayList;

/**
 * Apps trusted from the overlay alert; checked ones can be removed from the list.
 */
public class PayGuardApprovedListActivity extends TrackedActivity implements PayGuardDataLayer.ApprovedListener {
    private final ArrayList<ApprovedApp> apps = new ArrayList<ApprovedApp>();
    private ArrayAdapter<String> adapter;
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payguard_approved_list);
        list = (ListView) findViewById(R.id.lv_approved);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice);
        list.setAdapter(adapter);
        findViewById(R.id.btn_remove_approved).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<ApprovedApp> selected = new ArrayList<ApprovedApp>();
                SparseBooleanArray checked = list.getCheckedItemPositions();
                for (int i = 0; i < apps.size(); i++) {
                    if (checked.get(i)) {
                        selected.add(apps.get(i));
                    }
                }
                list.clearChoices();
                PayGuardDataLayer.getInstance().removeApprovedApps(selected);
            }
        });
        PayGuardDataLayer.getInstance().setApprovedListener(this);
    }

    @Override
    protected void onDestroy() {
        PayGuardDataLayer.getInstance().clearApprovedListener();
        super.onDestroy();
    }

    /** Called on the data layer's thread with its live list. */
    @Override
    public void onApprovedAppsChanged(ArrayList<ApprovedApp> approvedAppList) {
        final ArrayList<ApprovedApp> copy = new ArrayList<ApprovedApp>(approvedAppList);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                apps.clear();
                apps.addAll(copy);
                adapter.clear();
                for (ApprovedApp app : copy) {
                    adapter.add(app.getAppName());
                }
            }
        });
    }
}
