/*
 * Shows the three app-lock password types as a list (account password, pattern and PIN), with a
 * check mark on the one stored in AppPrefs. Each row's position equals its type value: 0, 1 or 2.
 * Choosing row 0 stores type 0 at once. Rows 1 and 2 open the pattern and PIN screens, which store
 * their own type only when setup finishes. onResume reads the stored type again and moves the
 * check mark, so a cancelled setup leaves the old choice shown. A fingerprint option is shown only
 * when ViewUtil reports both the hardware and an enrolled print, and its checkbox mirrors the
 * stored setting.
 */
package com.pelsavio.tmmssuite.consumer.parentalControls;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.tracker.TrackedActivity;
import com.pelsavio.tmmssuite.util.ViewUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppLockSettingActivity extends TrackedActivity {
    private ListView settingList = null;

    private LinearLayout additionalUnlockLayout = null;

    private LinearLayout fingerprintLayout = null;

    private CheckBox fingerprintCheck = null;

    private SettingAdapter adapter = null;

    /**
     * One map per row, with a Boolean under "check" and a label under "password_type_text"; list
     * index and password type share the same numbering.
     */
    private List<Map<String, Object>> items = null;

    private class ViewHolder {
        ImageView checkIcon;

        TextView label;
    }

    /**
     * When the fingerprint checks fail, the method returns before fingerprintLayout and
     * fingerprintCheck are assigned, so both stay null in that case.
     */
    private void setupUnlockMethods() {
        additionalUnlockLayout = (LinearLayout) findViewById(R.id.ll_additional_unlock_method);
        if (!ViewUtil.isFingerprintHardwareAvailable() || !ViewUtil.hasFingerprintEnrolled()) {
            additionalUnlockLayout.setVisibility(View.GONE);
            return;
        }
        
        fingerprintLayout = (LinearLayout) findViewById(R.id.rl_use_fingerprint);
        fingerprintCheck = (CheckBox)findViewById(R.id.cb_unlock_with_fingerprint);
        fingerprintCheck.setChecked(AppPrefs.getUseFingerprintForUnlock());
        
        fingerprintLayout.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                // Sets the box from the stored value rather than the box's own state. The
                // checked-change listener below then writes the new value back to AppPrefs.
                fingerprintCheck.setChecked(AppPrefs.getUseFingerprintForUnlock() ? false : true);
            }
        });

        fingerprintCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean checked) {
                AppPrefs.setUseFingerprintForUnlock(checked);
            }
        });
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.app_lock_setting);
        getSupportActionBar().setTitle(R.string.app_lock_lock_setting_menu_title);

        settingList = (ListView) findViewById(R.id.lv_setting);
        
        setupUnlockMethods();
        
        adapter = new SettingAdapter();
        settingList.setAdapter(adapter);
        settingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                switch (position) {
                    case 0: {
                        // Selecting the account password needs no setup screen, so the check marks
                        // are updated here directly. The pattern and PIN rows wait for onResume
                        // instead.
                        AppPrefs.setAppLockPasswordType(0);
                        items.get(0).put("check", true);
                        items.get(1).put("check", false);
                        items.get(2).put("check", false);
                        adapter.notifyDataSetChanged();

                        AppLockSettingActivity.this.getSharedPreferences("sharedPref_app_lock_password_timestamp",
                                MODE_PRIVATE).edit().clear().commit();
                        break;
                    }
                    case 1: {
                        Intent intent = new Intent(AppLockSettingActivity.this,
                                APPLockPatternActivity.class);
                        startActivity(intent);
                        break;
                    }

                    case 2: {
                        Intent intent = new Intent(AppLockSettingActivity.this,
                                APPLockPincodeActivity.class);
                        startActivity(intent);
                        break;
                    }
                }
            }
        });

        // The rows are built after the adapter is attached. The adapter always reports three rows,
        // and notifyDataSetChanged at the end of this method makes the list draw them.
        if (null == items) {
            items = new ArrayList<Map<String, Object>>();
        }

        int passwordType = AppPrefs.getAppLockPasswordType();

        Map<String, Object> item1 = new HashMap<String, Object>();
        item1.put("check", (0 == passwordType) ? true : false);
        item1.put("password_type_text", getString(R.string.account_password));
        // The list starts empty, so inserting at indices 0, 1 and 2 keeps row order equal to the
        // type values.
        items.add(0, item1);

        Map<String, Object> item2 = new HashMap<String, Object>();
        item2.put("check", (1 == passwordType) ? true : false);
        item2.put("password_type_text", getString(R.string.pattern));
        items.add(1, item2);

        Map<String, Object> item3 = new HashMap<String, Object>();
        item3.put("check", (2 == passwordType) ? true : false);
        item3.put("password_type_text", getString(R.string.pincode));
        items.add(2, item3);

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        int passwordType = AppPrefs.getAppLockPasswordType();

        if (null != items) {
            // Checks only the row whose index equals the stored type. For example, type 2 after a
            // PIN is saved checks row 2 only. A stored value outside 0 to 2 leaves every row
            // unchecked.
            for (int i = 0; i < items.size(); i++) {
                if (passwordType == i)
                    items.get(i).put("check", true);
                else
                    items.get(i).put("check", false);
            }
        }
        adapter.notifyDataSetChanged();
        
        // Hides the fingerprint option again on each resume if the hardware or enrollment check
        // now fails.
        if (!ViewUtil.isFingerprintHardwareAvailable() || !ViewUtil.hasFingerprintEnrolled()) {
            this.additionalUnlockLayout.setVisibility(View.GONE);
        }

        super.onResume();
    }

    private class SettingAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Fixed at three to match the three rows built in onCreate.
            return 3;
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses a recycled row view and finds its children through the ViewHolder kept in the
         * view's tag, so findViewById runs only when a new row is inflated.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view = null;
            Map<String, ?> item =  items.get(position);

            if (convertView == null) {
                holder = new ViewHolder();

                view = getLayoutInflater().inflate(
                        R.layout.app_lock_setting_item, null);

                holder.checkIcon = (ImageView) view.findViewById(R.id.ig_check);
                holder.label = (TextView) view.findViewById(R.id.tv_item);

                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            Boolean check = (Boolean) item.get("check");
            // INVISIBLE, unlike GONE, keeps the icon's space, so the labels line up whether or not
            // a row is checked.
            holder.checkIcon.setVisibility((check) ? View.VISIBLE : View.INVISIBLE);

            String passwordTypeText = (String) item.get("password_type_text");
            holder.label.setText(passwordTypeText);

            return view;
        }
    }
}
