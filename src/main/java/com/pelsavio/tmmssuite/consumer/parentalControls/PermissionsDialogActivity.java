/*
 * Shows a dialog-styled list of the permissions one feature needs, picked by the "is_source"
 * intent extra, and marks each as granted or not. onCreate binds the views and builds the fixed
 * list of items. onResume asks PermissionUtil about each item, switches the title, description and
 * OK button on whether all are granted, then redraws the rows. Tapping an ungranted row opens
 * PermissionTutorialActivity or the notification-access settings. The adapter and
 * refreshPermissionStates share the permissionItems list: the adapter reads it and the refresh
 * updates it in place.
 */
package com.pelsavio.tmmssuite.consumer.parentalControls;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.main.ui.Tutorial.PermissionTutorialActivity;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.tracker.TrackedActivity;
import com.pelsavio.tmmssuite.util.PermissionUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class PermissionsDialogActivity extends TrackedActivity {

    /**
     * Each value needs a description branch in getView, a click branch and a case in
     * refreshPermissionStates. A value without a case would get the state left over from the
     * previous item, or NONE if it comes first.
     */
    private enum PermissionType {
        ALTER_WINDOW,
        USAGE_ACCESS,
        APP_PERMISSIONS,
        ACCESSIBILITY,
        PHONE,
        NOTIFICATION_ACCESS
    }

    /**
     * NONE is both the starting value and "not granted"; rows respond to taps only while in NONE.
     */
    private enum PermissionState {
        NONE,
        GRANTED
    }

    /**
     * Keeps the three child views of a row so that a recycled row skips the findViewById lookups.
     */
    private class ViewHolder {
        ImageView icon;
        TextView description;
        TextView state;
    }

    /**
     * The type is fixed at construction; the state is rewritten on every onResume by
     * refreshPermissionStates and read by the adapter.
     */
    private class PermissionItem {
        PermissionType type;
        PermissionState state;

        public PermissionItem(PermissionType type, PermissionState state) {
            this.type = type;
            this.state = state;
        }
    }

    /**
     * Reads the outer permissionItems list directly, so it is attached only after
     * initPermissionList has filled that list. Each item's id is simply its position.
     */
    private class PermissionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return permissionItems.size();
        }

        @Override
        public Object getItem(int position) {
            return permissionItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final PermissionItem item = permissionItems.get(position);
            ViewHolder holder;
            View view;
            // A new row is inflated and its holder stored as the view tag; a recycled row gets its
            // holder back from that tag.
            if (convertView == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(PermissionsDialogActivity.this).inflate(R.layout.permissions_dialog_list_item, null);
                holder.icon = (ImageView) view.findViewById(R.id.img_icon);
                holder.description = (TextView) view.findViewById(R.id.tv_description);
                holder.state = (TextView) view.findViewById(R.id.tv_state);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            // Both branches set the icon, the label and the colour, so a recycled row never keeps
            // the look of the row it last showed.
            if (item.state == PermissionState.NONE) {
                holder.icon.setImageResource(R.drawable.img_not_granted);
                holder.state.setText(R.string.permission_state_not_granted);
                holder.state.setTextColor(ContextCompat.getColor(PermissionsDialogActivity.this, R.color.red));
            } else {
                holder.icon.setImageResource(R.drawable.img_granted);
                holder.state.setText(R.string.permission_state_granted);
                holder.state.setTextColor(ContextCompat.getColor(PermissionsDialogActivity.this, R.color.green));
            }

            if (item.type == PermissionType.ALTER_WINDOW) {
                holder.description.setText(R.string.permission_description_all_window);
            } else if (item.type == PermissionType.USAGE_ACCESS) {
                holder.description.setText(R.string.permission_description_usage_access);
            } else if (item.type == PermissionType.NOTIFICATION_ACCESS) {
                holder.description.setText(R.string.permission_description_notification);
            } else if (item.type == PermissionType.ACCESSIBILITY) {
                holder.description.setText(R.string.key_the_accessibility);
            } else if (item.type == PermissionType.PHONE) {
                holder.description.setText(R.string.key_the_phone);
            } else if (item.type == PermissionType.APP_PERMISSIONS) {
                holder.description.setText(R.string.key_the_app_permissions);
            }

            // The listener is set again on every bind and captures the current item, so a recycled
            // view acts for the row it now shows. Overlay, usage and notification rows set the
            // AppPrefs flag before leaving the screen, and onResume clears it again. Tapping a row
            // that is already granted does nothing.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item.state == PermissionState.NONE) {
                        if (item.type == PermissionType.ALTER_WINDOW) {
                            AppPrefs.setTmmsEnterSysSetting(true);
                            PermissionTutorialActivity.startOverlayTutorial(PermissionsDialogActivity.this);
                        } else if (item.type == PermissionType.USAGE_ACCESS) {
                            AppPrefs.setTmmsEnterSysSetting(true);
                            PermissionTutorialActivity.startUsageAccessTutorial(PermissionsDialogActivity.this);
                        } else if (item.type == PermissionType.NOTIFICATION_ACCESS) {
                            AppPrefs.setTmmsEnterSysSetting(true);
                            PermissionUtil.openNotificationAccessSettings(PermissionsDialogActivity.this);
                            // The hint is shown as a long toast over the settings screen that was
                            // just opened.
                            Toast.makeText(PermissionsDialogActivity.this, R.string.app_man_access_usage_step_2, Toast.LENGTH_LONG).show();
                        } else if (item.type == PermissionType.ACCESSIBILITY) {
                            PermissionTutorialActivity.startTutorial(PermissionsDialogActivity.this);
                        } else if (item.type == PermissionType.PHONE) {
                            PermissionTutorialActivity.startTutorialForPermission(PermissionsDialogActivity.this, 1);
                        } else if (item.type == PermissionType.APP_PERMISSIONS) {
                            PermissionTutorialActivity.startTutorialForPermission(PermissionsDialogActivity.this, 7);
                        }
                    }
                }
            });

            return view;
        }
    }

    /**
     * All of these stay null until onCreate calls initViews and initPermissionList.
     */
    private TextView title = null;
    private TextView description = null;
    private View descriptionLine = null;
    private ListView permissionList = null;
    private View buttonLine = null;
    private TextView okButton = null;
    private PermissionAdapter permissionAdapter = null;
    private List<PermissionItem> permissionItems = null;

    /**
     * The OK button only closes the activity, and onResume hides it until every listed permission
     * is granted.
     */
    private void initViews() {
        this.title = (TextView) findViewById(R.id.tv_title);
        this.description = (TextView) findViewById(R.id.tv_description);
        this.descriptionLine = findViewById(R.id.view_line_description);
        this.permissionList = (ListView) findViewById(R.id.lv_permissions);
        this.buttonLine = findViewById(R.id.view_line_Button);
        this.okButton = (TextView) findViewById(R.id.tv_OK);
        this.okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionsDialogActivity.this.finish();
            }
        });
    }

    /**
     * The "is_source" extra must be present, because equals is called on it and a null throws
     * NullPointerException. An unknown source leaves the list empty; onResume then keeps
     * allGranted true and shows the done title with the OK button.
     */
    private void initPermissionList() {
        permissionItems = new ArrayList<PermissionItem>();
        String source = getIntent().getStringExtra("is_source");
        // App lock gets one row (usage access) when overlays are allowed by default, otherwise
        // two.
        if (source.equals("from_app_lock")) {
            if (!ViewUtil.isOverlayAllowedByDefault()) {
                permissionItems.add(new PermissionItem(PermissionType.ALTER_WINDOW, PermissionState.NONE));
            }
            permissionItems.add(new PermissionItem(PermissionType.USAGE_ACCESS, PermissionState.NONE));

        } else if (source.equals("from_pre_install")) {
            permissionItems.add(new PermissionItem(PermissionType.ACCESSIBILITY, PermissionState.NONE));
            permissionItems.add(new PermissionItem(PermissionType.ALTER_WINDOW, PermissionState.NONE));
        } else if (source.equals("from_ldp")) {
            if (!ViewUtil.isOverlayAllowedByDefault()) {
                permissionItems.add(new PermissionItem(PermissionType.ALTER_WINDOW, PermissionState.NONE));
            }

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                permissionItems.add(new PermissionItem(PermissionType.NOTIFICATION_ACCESS, PermissionState.NONE));
            }
            permissionItems.add(new PermissionItem(PermissionType.APP_PERMISSIONS, PermissionState.NONE));
            permissionItems.add(new PermissionItem(PermissionType.USAGE_ACCESS, PermissionState.NONE));
        } else if (source.equals("from_system_tuner")) {
            permissionItems.add(new PermissionItem(PermissionType.ACCESSIBILITY, PermissionState.NONE));
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M) {
                permissionItems.add(new PermissionItem(PermissionType.USAGE_ACCESS, PermissionState.NONE));
                permissionItems.add(new PermissionItem(PermissionType.ALTER_WINDOW, PermissionState.NONE));
            }
            permissionItems.add(new PermissionItem(PermissionType.PHONE, PermissionState.NONE));
        }
        this.permissionAdapter = new PermissionAdapter();
        this.permissionList.setAdapter(this.permissionAdapter);
        // These list-level listeners are empty; taps are handled by the per-row listeners set in
        // getView.
        this.permissionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
        this.permissionList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * The state is found anew for each item from the matching PermissionUtil check and written
     * back into the shared item. The adapter is not notified here; onResume calls
     * notifyDataSetChanged afterwards.
     */
    private void refreshPermissionStates() {
        PermissionState state = PermissionState.NONE;
        for (int i = 0; i < permissionItems.size(); i++) {
            switch (permissionItems.get(i).type) {
                case APP_PERMISSIONS:
                    if (PermissionUtil.hasAppPermissions(this)) {
                        state = PermissionState.GRANTED;
                    } else {
                        state = PermissionState.NONE;
                    }
                    break;
                case ALTER_WINDOW:
                    if (PermissionUtil.canDrawOverlays(this)) {
                        state = PermissionState.GRANTED;
                    } else {
                        state = PermissionState.NONE;
                    }
                    break;
                case USAGE_ACCESS:
                    if (PermissionUtil.hasUsageAccess(this)) {
                        state = PermissionState.GRANTED;
                    } else {
                        state = PermissionState.NONE;
                    }
                    break;
                case NOTIFICATION_ACCESS:
                    if (PermissionUtil.hasNotificationAccess(this)) {
                        state = PermissionState.GRANTED;
                    } else {
                        state = PermissionState.NONE;
                    }
                    break;
                case ACCESSIBILITY:
                    if (PermissionUtil.isAccessibilityEnabled()) {
                        state = PermissionState.GRANTED;
                    } else {
                        state = PermissionState.NONE;
                    }
                    break;
                case PHONE:
                    // The phone row counts as granted when the CALL_PHONE runtime permission is
                    // held.
                    boolean phonePermissionStatus = PermissionUtil.hasPermission(this, Manifest.permission.CALL_PHONE);
                    if (phonePermissionStatus) {
                        state = PermissionState.GRANTED;
                    } else {
                        state = PermissionState.NONE;
                    }
                    break;
            }
            permissionItems.get(i).state = state;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The no-title feature is requested before super.onCreate and setContentView, because
        // Android rejects window feature requests once the content is set.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permissions_dialog);

        // initViews must run first, since initPermissionList sets the adapter on permissionList.
        initViews();
        initPermissionList();
    }

    @Override
    public void onResume() {
        // This runs on first display and on each return from a tutorial or settings screen, so
        // changes made there show up in the states.
        super.onResume();

        refreshPermissionStates();

        // Starts true and is cleared by the first NONE found. An empty list therefore counts as
        // all granted.
        boolean allGranted = true;
        for (int i = 0; i < permissionItems.size(); i++) {
            if (permissionItems.get(i).state == PermissionState.NONE) {
                allGranted = false;
                break;
            }
        }

        // Once everything is granted, the explanation is hidden and the OK button appears.
        // Otherwise the OK button and its divider stay hidden, so the button cannot be used to
        // close the dialog.
        if (allGranted) {
            title.setText(R.string.permissions_dialog_title_done);
            description.setVisibility(View.GONE);
            descriptionLine.setVisibility(View.GONE);
            permissionList.setVisibility(View.VISIBLE);
            buttonLine.setVisibility(View.VISIBLE);
            okButton.setVisibility(View.VISIBLE);
        } else {
            title.setText(R.string.health_check_activity_allow_permissions_title);
            description.setVisibility(View.VISIBLE);
            descriptionLine.setVisibility(View.VISIBLE);
            permissionList.setVisibility(View.VISIBLE);
            buttonLine.setVisibility(View.GONE);
            okButton.setVisibility(View.GONE);
        }

        // The rows are redrawn only after the refresh, so the icons and labels match the states
        // just queried.
        permissionAdapter.notifyDataSetChanged();

        // Resets the flag that the row click handlers set to true before opening a tutorial or
        // settings screen.
        AppPrefs.setTmmsEnterSysSetting(false);
    }

    /**
     * Handler() binds to the looper of the thread that builds the activity. Only a message whose
     * what equals 100 opens HintLockSettingActivity, with hint_extra_type 2 and the clear-top and
     * new-task flags; any other message goes straight to the base handler.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 100) {
                Intent tIntent = new Intent(PermissionsDialogActivity.this, HintLockSettingActivity.class);
                tIntent.putExtra("hint_extra_type", 2);
                tIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                tIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(tIntent);
            }
            super.handleMessage(message);
        }
    };
}
