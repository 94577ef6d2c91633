/*
 * Shows installed apps in a grid where the user ticks apps to lock. Each tick is saved as a key in
 * a private SharedPreferences file and passed to the AppLockMonitor singleton. onCreate loads apps
 * on a background thread and registers a package add/remove receiver. Both paths feed
 * addApp/removeApp, which keep appList sorted and lockedAppCount current, then post to uiHandler
 * so the grid and counters redraw on the main thread. onStart binds views from the host activity
 * and wires the enable switch, sort button and permission bar; onResume reconciles the switch with
 * login, permissions and stored prefs.
 */
package com.pelsavio.tmmssuite.consumer.parentalControls;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelsavio.billingsecurity.launcher.AppUtils;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.MainService;
import com.pelsavio.tmmssuite.consumer.main.ui.permission.AllowPermissionsActivity;
import com.pelsavio.tmmssuite.consumer.uicomponent.Switcher;
import com.pelsavio.tmmssuite.core.util.PackageUtils;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.util.PermissionUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.uicomponent.Dialog2;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class APPLockPageFragment extends Fragment {

    /**
     * sortMode values. Mode 0 puts locked apps before unlocked ones and orders by name within each
     * group. Mode 1 orders by name alone.
     */
    private static final int SORT_LOCK_STATE_DESC_INDEX = 0;
    private static final int SORT_NAME_ASC_INDEX = 1;
    /**
     * Values stored under "app_check_state" in each app map. Every map the code builds holds one
     * of these two.
     */
    private static final int APP_CHECK_STATE_CHECK = 1;
    private static final int APP_CHECK_STATE_UNCHECK = 2;
    /**
     * The "what" codes sent to uiHandler. handleMessage does not read them and refreshes the same
     * way for both.
     */
    private static final int MSG_PACKAGE_ADDED = 0;
    private static final int MSG_PACKAGE_REMOVED = 1;
    /**
     * Each sort pins this package to the top of its group. toggleApp marks and saves it when
     * ticked but never hands it to AppLockMonitor. loadApps appends the same literal to the preset
     * package list.
     */
    private static final String HINT_OWN_PACKAGE = "com.pelsavio.tmmspersonal.apac";
    /**
     * The system settings package. Unticking it needs a confirmation dialog, and lockSettingsApp
     * ticks it automatically the first time the switch turns on.
     */
    private static final String HINT_SETTINGS_PACKAGE = "com.android.settings";
    /**
     * Extra key and value that showHintSetting passes to HintLockSettingActivity.
     */
    private static final String HINT_EXTRA_TYPE = "hint_extra_type";
    private static final int HINT_EXTRA_TYPE_LOCK = 1;
    /**
     * Name of the SharedPreferences file whose keys are the locked package names. Only whether a
     * key is present matters; the int stored with it (always 0 here) is never read.
     */
    private static final String APP_LOCK_PREFS = "SHAREDPREFS_APP_LOCKED";

    /**
     * Looked up in onStart from the host activity's views, not from this fragment's layout, so
     * these stay null until onStart runs.
     */
    private RelativeLayout permAlertBar = null;
    private TextView alertMsg = null;

    private GridView appGrid = null;

    /**
     * Semi-transparent view shown over the grid while locking is disabled. Its empty click
     * listener swallows taps meant for the grid.
     */
    private View overlay = null;

    /**
     * refreshCounts sets this to the total number of listed apps (appList.size()), and
     * lockedCountView to lockedAppCount.
     */
    private TextView unlockCountView = null;
    private TextView lockedCountView = null;
    private Switcher enableSwitcher = null;
    private ImageView sortButton = null;
    private RelativeLayout switcherLayout = null;
    /**
     * These tip views come from the fragment's own layout in onCreateView, unlike the
     * activity-level views above.
     */
    private LinearLayout permTipBar = null;
    private ImageView tipCloseButton = null;
    private TextView expireHintView = null;
    private ImageView arrowUpView = null;

    private SharedPreferences lockPrefs = null;
    /**
     * Each entry is a map with "icon" (Drawable), "app_name", "package_name" and "app_check_state"
     * (Integer). The loader thread and the receiver write it while the adapter reads it, so every
     * access synchronizes on the list itself. loadApps creates it once, and the retained instance
     * keeps it.
     */
    private List<Map<String, Object>> appList = null;
    private AppListAdapter adapter = null;
    private BroadcastReceiver packageReceiver = null;
    /**
     * Number of entries whose state is CHECK. addApp, removeApp, toggleApp, lockSettingsApp and
     * the settings confirm dialog keep it in step. A change from 0 to 1 attaches the lock service;
     * a change from 1 to 0 detaches it.
     */
    private int lockedAppCount = 0;

    /**
     * loadApps overwrites this default with the value stored in AppPrefs.
     */
    private int sortMode = SORT_NAME_ASC_INDEX;

    /**
     * Pixel width of the default display, read once in loadApps. itemWidth is a quarter of it and
     * iconWidth a sixth, so 1080 px gives items of 270 and icons of 180.
     */
    private int screenWidth = 0;
    private int itemWidth = 0;
    private int iconWidth = 0;

    /**
     * Value returned by AppUtils.getDeviceInfo. isListable rejects an app whose package name
     * equals it exactly.
     */
    private String exemptPackage = null;

    /**
     * Set when onResume shows the first-enter tip. onDestroy then clears the first-enter flag so
     * the tip is not shown again.
     */
    private boolean tipShown = false;

    /**
     * The loader thread and the package receiver post here. The handler ignores what and obj and
     * only redraws the grid and counters, and only while the fragment is attached to an activity.
     */
    private Handler uiHandler = new Handler() {
        public synchronized void handleMessage(Message msg) {
            if (isAdded() && !isDetached()) {
                adapter.notifyDataSetChanged();
                refreshCounts();
            }
        }
    };

    /**
     * Caches one grid cell's child views in the cell's tag, so getView can skip findViewById when
     * a cell is recycled.
     */
    private final class AppItemViewHolder {
        public ViewGroup container;
        public ImageView iconView;
        public ImageView lockMarkView;
        public TextView nameView;
    }

    /**
     * Adapter over appList. In every cell, the icon, the lock mark and the name all call toggleApp
     * with the cell's current position.
     */
    private class AppListAdapter extends BaseAdapter {

        /**
         * Flips the lock state of the app at position and mirrors the change into lockPrefs and
         * AppLockMonitor. It does nothing while the switch is off. Unlocking the settings package
         * only opens a dialog and returns; the actual change happens in the Yes handler. All other
         * changes end with a shared save, re-sort and redraw.
         */
        private void toggleApp(int position) {
            if (!enableSwitcher.isChecked()) {
                return;
            }
            Map<String, Object> map;
            synchronized (appList) {
                map = appList.get(position);
            }
            String packageName = (String) map.get("package_name");
            SharedPreferences.Editor editor;
            if ((Integer) map.get("app_check_state") == APP_CHECK_STATE_UNCHECK) {
                // Locking the first app (count going from 0 to 1) attaches the lock service before
                // the count rises.
                if (lockedAppCount == 0) {
                    if (enableSwitcher.isChecked()) {
                        AppLockMonitor.getInstance().attachLockService(MainService.getBillingAgent());
                    }
                }
                lockedAppCount += 1;
                map.put("app_check_state", APP_CHECK_STATE_CHECK);
                // The own package is marked and saved, but it is not registered with
                // AppLockMonitor.
                if (!packageName.equals(HINT_OWN_PACKAGE)) {
                    AppLockMonitor.getInstance().addAppState(map);
                }
                editor = lockPrefs.edit().putInt(packageName, 0);
            } else {
                // The return below skips the shared apply/sort/refresh at the end of this method.
                // The Yes handler therefore repeats those steps itself after the user confirms.
                if (packageName.equals(HINT_SETTINGS_PACKAGE)) {
                    DialogInterface.OnClickListener yesOnClickListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Runs only on Yes. It looks up the settings entry again by package
                            // name rather than reusing the map captured when the dialog opened. It
                            // flips that entry's state only if the switch is still on when the
                            // user answers.
                            lockedAppCount -= 1;
                            if (lockedAppCount == 0) {
                                AppLockMonitor.getInstance().detachLockService();
                            }
                            if (enableSwitcher.isChecked()) {
                                synchronized (appList) {
                                    Iterator<Map<String, Object>> iterator = appList.iterator();
                                    Map<String,Object> map;
                                    while (iterator.hasNext()) {
                                        map = iterator.next();
                                        if (!map.get("package_name").equals(HINT_SETTINGS_PACKAGE)) {
                                            continue;
                                        } else {
                                            map.put("app_check_state", APP_CHECK_STATE_UNCHECK);
                                            break;
                                        }
                                    }
                                }
                            }
                            // Removing the key also means lockSettingsApp will lock settings again
                            // the next time the switch turns on.
                            AppLockMonitor.getInstance().removeAppState(HINT_SETTINGS_PACKAGE);
                            lockPrefs.edit().remove(HINT_SETTINGS_PACKAGE).apply();
                            if (sortMode == SORT_LOCK_STATE_DESC_INDEX) {
                                sortByLockState();
                            }
                            adapter.notifyDataSetChanged();
                            refreshCounts();
                        }
                    };
                    DialogInterface.OnClickListener noOnClickListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {}
                    };
                    Dialog2 lockSettingDialog = new Dialog2.AlertDialogBuilder(getActivity())
                            .setMessage(R.string.app_lock_uncheck_setting_warning)
                            .setPositiveButton(R.string.scanning_back_dialog_yes, yesOnClickListener)
                            .setNegativeButton(R.string.scanning_back_dialog_no, noOnClickListener).create();
                    lockSettingDialog.show();
                    return;
                }
                // Unlocking the last locked app (count going from 1 to 0) detaches the lock
                // service.
                lockedAppCount -= 1;
                if (lockedAppCount == 0) {
                    AppLockMonitor.getInstance().detachLockService();
                }
                map.put("app_check_state", APP_CHECK_STATE_UNCHECK);
                AppLockMonitor.getInstance().removeAppState(packageName);
                editor = lockPrefs.edit().remove(packageName);
            }
            editor.apply();
            // In lock-state mode the flipped entry has to move between the locked and unlocked
            // groups, so the list is re-sorted before the redraw.
            if (sortMode == SORT_LOCK_STATE_DESC_INDEX) {
                sortByLockState();
            }
            adapter.notifyDataSetChanged();
            refreshCounts();
        }

        /**
         * Returns 0 while appList is still null, before loadApps has run.
         */
        public int getCount() {
            int count = 0;
            if (appList != null) {
                synchronized (appList) {
                    count = appList.size();
                }
            }
            return count;
        }

        public Object getItem(int position) {
            synchronized (appList) {
                return appList.get(position);
            }
        }

        /**
         * IDs are positions, so they change whenever a sort reorders the list.
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * Binds the map at position to a cell. A new cell and holder are inflated only when no
         * recycled view is passed in.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            AppItemViewHolder holder;
            Map<String, Object> map;
            synchronized (appList) {
                map = appList.get(position);
            }
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.parental_controls_app_lock_item, null);
                holder = new AppItemViewHolder();
                convertView.setTag(holder);
                holder.container = (ViewGroup)convertView.findViewById(R.id.layout_item);
                holder.iconView = (ImageView) convertView.findViewById(R.id.iv_app_icon);
                holder.lockMarkView = (ImageView) convertView.findViewById(R.id.iv_locked_mark);
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_app_name);
            } else {
                holder = (AppItemViewHolder) convertView.getTag();
            }
            holder.iconView.setImageDrawable((Drawable) map.get("icon"));
            holder.nameView.setText((String) map.get("app_name"));
            if ((Integer) map.get("app_check_state") == APP_CHECK_STATE_UNCHECK) {
                holder.lockMarkView.setImageResource(R.drawable.btn_check_lock_box);
            } else {
                holder.lockMarkView.setImageResource(R.drawable.btn_check_lock_box_selected);
            }

            // On narrow portrait-only screens, size items and icons from the screen width.
            if (getActivity().getResources().getBoolean(R.bool.portrait_only)
                    && screenWidth < ViewUtil.dpToPx(getActivity(), 640.0F)) {
                // At density 2.0, 640 dp is 1280 px. A 720 px screen therefore qualifies, giving
                // cells 180 px wide and icons 120 px wide.
                ViewGroup.LayoutParams layoutParams = holder.container.getLayoutParams();
                layoutParams.width = itemWidth;
                holder.container.setLayoutParams(layoutParams);
                layoutParams = holder.iconView.getLayoutParams();
                layoutParams.width = iconWidth;
                holder.iconView.setLayoutParams(layoutParams);
            }

            // Listeners are set again on every bind, so a recycled cell toggles the position it
            // shows now rather than the one it was first built for.
            holder.iconView.setOnClickListener(new View.OnClickListener() {
                public synchronized void onClick(View v) {
                    toggleApp(position);
                }
            });
            holder.lockMarkView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    toggleApp(position);
                }
            });
            holder.nameView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    toggleApp(position);
                }
            });
            return convertView;
        }

    }

    /**
     * Sets the tip text, then on the next global layout places permTipBar just below the enable
     * switch and centres arrowUpView on the switch's controller. Both coordinates are sums of
     * nested views' left/top offsets, plus permAlertBar's top when that bar is shown. Any
     * exception, such as a missing window, is printed and ignored.
     */
    private void positionArrow() {
        // ARROW
        expireHintView.setText(R.string.feature_first_enter_hint);
        try {
            Activity activity = getActivity();
            final ViewTreeObserver treeObserver = activity.getWindow().getDecorView().getViewTreeObserver();
            if (treeObserver != null && treeObserver.isAlive()) {
                treeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Example: alert bar hidden, switcherLayout at left 0 / top 40, switch at
                        // left 600 / top 10 with height 50 and controller width 120. The tip bar y
                        // is then 100, and the arrow centre is 660, so the arrow's x is 660 minus
                        // half its width.
                        float tip_bar_y = 0;
                        if(permAlertBar.isShown()){
                            tip_bar_y += permAlertBar.getTop();
                        }
                        float arrow_x = 0;
                        if (switcherLayout != null) {
                            arrow_x = arrow_x + switcherLayout.getLeft();
                            tip_bar_y = tip_bar_y + switcherLayout.getTop();
                        }
                        if (enableSwitcher != null) {
                            arrow_x = arrow_x + enableSwitcher.getLeft() + enableSwitcher.getControllerWidth()/2;
                            tip_bar_y = tip_bar_y + enableSwitcher.getTop() + enableSwitcher.getHeight();
                        }

                        if (arrowUpView != null) {
                            arrowUpView.setX(arrow_x - arrowUpView.getWidth()/2);
                        }
                        if (permTipBar != null) {
                            permTipBar.setY(tip_bar_y);
                        }

                        // The listener removes itself, so positioning runs once per call rather
                        // than on every layout.
                        if (treeObserver.isAlive()) {
                            treeObserver.removeGlobalOnLayoutListener(this);
                        }

                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Disabling greys the sort icon, disables the grid and shows the overlay. Enabling restores
     * the sort icon that matches sortMode and hides the overlay.
     */
    private void setControlsEnabled(Boolean isEnable) {
        if (isEnable) {
            sortButton.setEnabled(true);
            if(sortMode == SORT_NAME_ASC_INDEX){
                sortButton.setImageResource(R.drawable.btn_sort_lock);
            } else {
                sortButton.setImageResource(R.drawable.btn_sort_lock_active);
            }
            appGrid.setEnabled(true);
            overlay.setVisibility(View.GONE);
        } else {
            sortButton.setEnabled(false);
            sortButton.setImageResource(R.drawable.btn_sort_lock_disabled);
            appGrid.setEnabled(false);
            overlay.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With the instance retained, onCreate runs only once for this fragment and not on each
     * configuration change. The app list, sortMode and the receiver therefore survive rotation
     * without being reloaded.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        loadApps();
        registerPackageReceiver();
    }

    /**
     * Binds the tip views from the fragment layout, hides the description and the down arrow, and
     * schedules the width cap on the count layouts.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.parental_controls_app_lock_fragment, container, false);

        switcherLayout = (RelativeLayout)view.findViewById(R.id.layout_switcher);
        permTipBar = (LinearLayout)view.findViewById(R.id.perm_tip_bar);
        tipCloseButton = (ImageView)view.findViewById(R.id.tip_close);

        expireHintView = (TextView)view.findViewById(R.id.tv_expire_in_days);
        arrowUpView = (ImageView)view.findViewById(R.id.img_arrow_up);

        View hintMsg = view.findViewById(R.id.tv_desc);
        hintMsg.setVisibility(View.GONE);

        View downImageView = view.findViewById(R.id.img_arrow_down);
        downImageView.setVisibility(View.GONE);
        alignCountLayouts();

        return view;
    }

    /**
     * Saves sortMode, clears the first-enter flag if the tip was shown, and unregisters the
     * package receiver.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(tipShown){
            AppPrefs.setAppLockFirstEnter(false);
        }
        AppPrefs.setAppLockSortType(sortMode);
        unregisterPackageReceiver();
    }

    /**
     * A logged-out user has both the stored switch state and the switch forced off. For a
     * logged-in user, missing permissions turn off only the displayed state; the stored preference
     * stays true, so the switch comes back once permissions are granted.
     */
    @Override
    public void onResume() {
        if (!NetworkJobManager.getInstance(getActivity()).isLogin()) {
            AppPrefs.setAppLockSwitchEnableState(false);
            enableSwitcher.setChecked(false);
        }
        Boolean isEnable = AppPrefs.getAppLockSwitchEnableState();
        if (isEnable) {
            if(!PermissionUtil.hasRequiredPermissions(getActivity())
                    || !PermissionUtil.hasOverlayPermission(getActivity())){
                isEnable = false;
            }
        }
        // AppLockFirstStart false means the hint has not been shown yet. It is set true so the
        // hint appears once, the same pattern used in the switch listener and setUserVisibleHint.
        if (isEnable && getUserVisibleHint() && !AppPrefs.getAppLockFirstStart()) {
            AppPrefs.setAppLockFirstStart(true);
            showHintSetting();
        }
        enableSwitcher.setChecked(isEnable);
        setControlsEnabled(isEnable);

        alignTipIcon();
        // The tip bar appears only when locking could be turned on right now (permissions granted
        // and logged in), the switch is off, and the first-enter flag is still set.
        if (PermissionUtil.hasRequiredPermissions(getActivity())
                && PermissionUtil.hasOverlayPermission(getActivity())
                && NetworkJobManager.getInstance(getActivity()).isLogin()
                && AppPrefs.getAppLockFirstEnter() && !enableSwitcher.isChecked()) {
            permTipBar.setVisibility(View.VISIBLE);
            positionArrow();
            tipShown = true;
        } else {
            permTipBar.setVisibility(View.GONE);
        }

        // Redraws in case loading or package broadcasts changed the list while the fragment was
        // not resumed.
        adapter.notifyDataSetChanged();
        refreshCounts();

        super.onResume();
    }

    /**
     * sortMode is stored in AppPrefs rather than in the bundle, and loadApps reads it back from
     * there.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AppPrefs.setAppLockSortType(sortMode);
    }

    /**
     * These views belong to the activity's layout, so they are looked up here once the activity's
     * views exist. A new adapter is created and attached on every start.
     */
    @Override
    public void onStart() {
        super.onStart();

        FragmentActivity activity = getActivity();
        permAlertBar = (RelativeLayout) activity.findViewById(R.id.perm_alert_bar);
        alertMsg = (TextView) activity.findViewById(R.id.alert_msg);
        alertMsg.setText(R.string.permissions_app_lock_alert_msg);
        // Hidden here; the call to alignTipIcon at the end of onStart decides whether the bar is
        // visible.
        permAlertBar.setVisibility(View.GONE);
        permAlertBar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AllowPermissionsActivity.class);
                intent.putExtra("is_source", "from_parental_control");
                startActivity(intent);
            }
        });
        ImageView alertImageView = (ImageView) activity.findViewById(R.id.alert_tip);
        alertImageView.setImageResource(R.drawable.icon_status_attention_medium);

        sortButton = (ImageView) activity.findViewById(R.id.img_sort_lock);
        enableSwitcher = (Switcher) activity.findViewById(R.id.switcher_enable);
        unlockCountView = (TextView) activity.findViewById(R.id.tv_app_unlock_count);
        lockedCountView = (TextView) activity.findViewById(R.id.tv_app_locked_count);
        adapter = new AppListAdapter();
        appGrid = (GridView) activity.findViewById(R.id.gv_apps);
        appGrid.setAdapter(adapter);
        // A grid item click only refreshes the counters. Toggling happens through the listeners on
        // each cell's child views.
        appGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                refreshCounts();
            }
        });
        overlay = activity.findViewById(R.id.layout_overlay);

        overlay.setAlpha(0.7f);
        overlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });

        sortButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Switches between the two sort modes, updates the icon to match, re-sorts and redraws.
        sortButton.setOnClickListener(new View.OnClickListener() {
            public synchronized void onClick(View v) {
                if (sortMode == SORT_LOCK_STATE_DESC_INDEX) {
                    sortMode = SORT_NAME_ASC_INDEX;
                    sortButton.setImageResource(R.drawable.btn_sort_lock);
                    sortByName();
                } else {
                    sortMode = SORT_LOCK_STATE_DESC_INDEX;
                    sortButton.setImageResource(R.drawable.btn_sort_lock_active);
                    sortByLockState();
                }
                adapter.notifyDataSetChanged();
            }
        });
        if(sortMode == SORT_NAME_ASC_INDEX){
            sortButton.setImageResource(R.drawable.btn_sort_lock);
        } else {
            sortButton.setImageResource(R.drawable.btn_sort_lock_active);
        }

        // The new state is stored first. When turned on: missing permissions open
        // AllowPermissionsActivity, but enabling still continues. Not being logged in asks the
        // host to check the SSO credential and returns without enabling controls. Being logged in
        // shows the one-time hint. Turning off detaches the service and resets the monitor's apps,
        // but keeps lockPrefs, so ticks return when re-enabled.
        enableSwitcher.setOnCheckedChangeListener(new Switcher.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(View view, boolean isChecked) {
                AppPrefs.setAppLockSwitchEnableState(isChecked);
                if (isChecked) {
                    permTipBar.setVisibility(View.GONE);
                    if (PermissionUtil.hasRequiredPermissions(getActivity())
                            && PermissionUtil.hasOverlayPermission(getActivity())) {
                        if (NetworkJobManager.getInstance(getActivity()).isLogin()) {
                            if (!AppPrefs.getAppLockFirstStart()) {
                                AppPrefs.setAppLockFirstStart(true);
                                showHintSetting();
                            }
                        } else {
                            ((ParentalControlsActivity)getActivity()).checkSsoCredential();
                            return;
                        }
                    } else {
                        Intent intent = new Intent(getActivity(),
                                AllowPermissionsActivity.class);
                        intent.putExtra("is_source", "from_parental_control");
                        startActivity(intent);
                    }
                    // Attaches only when some package is already stored. When the file is empty,
                    // lockSettingsApp does the attaching itself if it locks settings.
                    if (lockPrefs.getAll().size() != 0) {
                        AppLockMonitor.getInstance().attachLockService(MainService.getBillingAgent());
                    }
                    setControlsEnabled(true);
                    lockSettingsApp();
                } else {
                    AppLockMonitor.getInstance().detachLockService();
                    AppLockMonitor.getInstance().resetAllApps();
                    setControlsEnabled(false);
                }
            }
        });

        // Closing the tip also clears the first-enter flag, so onResume will not show it again.
        tipCloseButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                permTipBar.setVisibility(View.GONE);
                AppPrefs.setAppLockFirstEnter(false);
            }
        });

        alignTipIcon();
    }

    /**
     * Shows the one-time hint when the page becomes visible with the switch on and both
     * permissions granted. Before onStart has run, enableSwitcher is null and this check is
     * skipped.
     */
    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && !AppPrefs.getAppLockFirstStart() && enableSwitcher != null) {
            if (enableSwitcher.isChecked()) {
                if (PermissionUtil.hasRequiredPermissions(getActivity())
                        && PermissionUtil.hasOverlayPermission(getActivity())) {
                    showHintSetting();
                    AppPrefs.setAppLockFirstStart(true);
                }
            }
        }
    }

    /**
     * With both permissions granted, hides the alert bar. Otherwise it shows the bar and, on the
     * next layout, centres the dropdown icon under the enable switch. It sums the lefts of the
     * body, the switcher layout, the icon-switch layout and the switch; any view not found adds 0.
     */
    private void alignTipIcon() {
        if (PermissionUtil.hasRequiredPermissions(getActivity())
                && PermissionUtil.hasOverlayPermission(getActivity())) {
            permAlertBar.setVisibility(View.GONE);
        } else {
            permAlertBar.setVisibility(View.VISIBLE);
            try {
                final Activity activity = getActivity();
                ViewTreeObserver treeObserver = activity.getWindow().getDecorView().getViewTreeObserver();
                if (treeObserver != null && treeObserver.isAlive()) {
                    final ViewTreeObserver viewTrees = treeObserver;
                    treeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            ImageView tipImageiView = (ImageView) activity.findViewById(R.id.icon_dropdown);
                            View layoutBody = activity.findViewById(R.id.layout_body);
                            View layoutSwitcher = activity.findViewById(R.id.layout_switcher);
                            View layoutIconSwitch = activity.findViewById(R.id.layout_icon_switch);
                            View switchEnable = activity.findViewById(R.id.switcher_enable);
                            float targetX = 0;

                            if (layoutBody != null) {
                                targetX = targetX + layoutBody.getLeft();
                            }
                            if (layoutSwitcher != null) {
                                targetX = targetX + layoutSwitcher.getLeft();
                            }
                            if (layoutIconSwitch != null) {
                                targetX = targetX + layoutIconSwitch.getLeft();
                            }
                            if (switchEnable != null) {
                                // Example: lefts of 16, 0, 24 and 500 with a switch 100 wide give
                                // a target of 590. A 40 px wide icon then gets x = 570.
                                targetX = targetX + switchEnable.getLeft() + switchEnable.getWidth()/2;
                            }
                            if (tipImageiView != null) {
                                tipImageiView.setX(targetX - tipImageiView.getWidth()/2);
                            }

                            if (viewTrees.isAlive()) {
                                viewTrees.removeGlobalOnLayoutListener(this);
                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * On the next layout, caps the all-app count layout at half the width of the apps-count
     * container. Example: a 600 px container and a 350 px child set the child to 300 px, while a
     * 250 px child is left unchanged.
     */
    private void alignCountLayouts() {
        try {
            final Activity activity = getActivity();
            ViewTreeObserver treeObserver = activity.getWindow().getDecorView().getViewTreeObserver();
            if (treeObserver != null && treeObserver.isAlive()) {
                final ViewTreeObserver viewTrees = treeObserver;
                treeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        LinearLayout appsLayout = (LinearLayout) activity.findViewById(R.id.layout_apps_count);
                        LinearLayout allappsLayout = (LinearLayout) activity.findViewById(R.id.layout_all_app_count);
                        int appsLayoutWidth = appsLayout.getWidth();
                        int allappsLayoutWidth = allappsLayout.getWidth();
                        int appsLayoutWidthHalf = appsLayoutWidth / 2;
                        if (allappsLayoutWidth > appsLayoutWidthHalf) {
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)allappsLayout.getLayoutParams();
                            params.width = appsLayoutWidthHalf;
                            allappsLayout.setLayoutParams(params);
                        }
                        if (viewTrees.isAlive()) {
                            viewTrees.removeGlobalOnLayoutListener(this);
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Both counters are read under the list lock, so they reflect the same moment of a concurrent
     * add or remove.
     */
    private void refreshCounts() {
        synchronized (appList) {
            unlockCountView.setText(String.valueOf(appList.size()));
            lockedCountView.setText(String.valueOf(lockedAppCount));
        }
    }

    /**
     * Opens the lock hint screen only when the settings package is in the list. If it was rejected
     * by isListable, or the loader thread has not added it yet, nothing happens.
     */
    private void showHintSetting() {
        synchronized (appList) {
            Iterator<Map<String, Object>> iterator = appList.iterator();
            Map<String,Object> map;
            while (iterator.hasNext()) {
                map = iterator.next();
                if (!map.get("package_name").equals(HINT_SETTINGS_PACKAGE)) {
                    continue;
                } else {
                    Intent intent = new Intent(getActivity(), HintLockSettingActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra(HINT_EXTRA_TYPE, HINT_EXTRA_TYPE_LOCK);
                    startActivity(intent);
                    break;
                }
            }
        }
    }

    /**
     * Orders by app label using the default-locale Collator, with the own package placed before
     * everything else.
     */
    private void sortByName() {
        synchronized (appList) {
            Collections.sort(appList, new Comparator() {
                public int compare(Object object1, Object object2) {
                    Map<String, Object> comp1 = (Map<String, Object>) object1;
                    Map<String, Object> comp2 = (Map<String, Object>) object2;
                    Collator comparator = Collator.getInstance();
                    String key1 = (String) comp1.get("app_name");
                    String key2 = (String) comp2.get("app_name");
                    if (comp1.get("package_name").equals(HINT_OWN_PACKAGE)) {
                        return -1;
                    } else if (comp2.get("package_name").equals(HINT_OWN_PACKAGE)) {
                        return 1;
                    } else {
                        return comparator.compare(key1, key2);
                    }
                }
            });
        }
    }

    /**
     * Puts locked apps before unlocked ones. Within the same state it falls back to name order
     * with the own package first. Example: locked "B", unlocked own package and unlocked "A" sort
     * as B, own package, A.
     */
    private void sortByLockState() {
        synchronized (appList) {
            Collections.sort(appList, new Comparator() {
                public int compare(Object object1, Object object2) {
                    Map<String, Object> comp1 = (Map<String, Object>) object1;
                    Map<String, Object> comp2 = (Map<String, Object>) object2;
                    int key1 = (Integer) comp1.get("app_check_state");
                    int key2 = (Integer) comp2.get("app_check_state");
                    if (key1 == APP_CHECK_STATE_CHECK && key2 == APP_CHECK_STATE_UNCHECK) {
                        return -1;
                    } else if (key1 == APP_CHECK_STATE_UNCHECK && key2 == APP_CHECK_STATE_CHECK) {
                        return 1;
                    } else {
                        Collator comparator = Collator.getInstance();
                        String name1 = (String) comp1.get("app_name");
                        String name2 = (String) comp2.get("app_name");
                        if (comp1.get("package_name").equals(HINT_OWN_PACKAGE)) {
                            return -1;
                        } else if (comp2.get("package_name").equals(HINT_OWN_PACKAGE)) {
                            return 1;
                        } else {
                            return comparator.compare(name1, name2);
                        }
                    }
                }
            });
        }
    }

    /**
     * Runs when the switch turns on. If the settings key has never been stored, it marks the
     * unlocked settings entry locked and registers it with the monitor. The key is then written
     * even if no such entry is in the list, so this automatic lock is attempted only once until
     * the key is removed.
     */
    private void lockSettingsApp() {
        if (!lockPrefs.contains(HINT_SETTINGS_PACKAGE)) {
            synchronized (appList) {
                Iterator<Map<String, Object>> iterator = appList.iterator();
                Map<String, Object> map;
                while (iterator.hasNext()) {
                    map = iterator.next();
                    if (!map.get("package_name").equals(HINT_SETTINGS_PACKAGE)
                            || (Integer)map.get("app_check_state") != APP_CHECK_STATE_UNCHECK) {
                        continue;
                    } else {
                        // Checked before the key is written below, so an empty file means no app
                        // is locked yet and the service has not been attached.
                        if (lockPrefs.getAll().size() == 0) {
                            AppLockMonitor.getInstance().attachLockService(MainService.getBillingAgent());
                        }
                        lockedAppCount += 1;
                        map.put("app_check_state", APP_CHECK_STATE_CHECK);
                        AppLockMonitor.getInstance().addAppState(map);
                        if (sortMode == SORT_LOCK_STATE_DESC_INDEX) {
                            sortByLockState();
                        }
                        adapter.notifyDataSetChanged();
                        refreshCounts();
                        break;
                    }
                }
            }
            lockPrefs.edit().putInt(HINT_SETTINGS_PACKAGE, 0).apply();
        }
    }

    /**
     * Registers at most once, guarded by the null check. Additions build the same map as loadApps,
     * and a package whose key is already in lockPrefs comes back locked and is registered with
     * AppLockMonitor. Removals unregister the package from the monitor. Both then post a redraw to
     * uiHandler.
     */
    private void registerPackageReceiver() {
        if (packageReceiver == null) {
            packageReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    final String action = intent.getAction();
                    Uri data = intent.getData();
                    // The broadcast data is a "package:" URI whose scheme-specific part is the
                    // package name; a missing or empty name is ignored.
                    String packageName = data != null ? data.getSchemeSpecificPart() : null;
                    if (TextUtils.isEmpty(packageName))
                        return;

                    Message msg;
                    if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                        PackageManager pm = PackageUtils.getPackageManager();
                        PackageInfo packageInfo = null;
                        try {
                            packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_DISABLED_COMPONENTS);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (packageInfo == null || packageInfo.applicationInfo == null)
                            return;

                        if (!isListable(packageInfo.applicationInfo)) {
                            return;
                        }

                        Map<String, Object> appInfo = new HashMap<String, Object>();
                        appInfo.put("icon", packageInfo.applicationInfo.loadIcon(pm));
                        appInfo.put("app_name", packageInfo.applicationInfo.loadLabel(pm).toString());
                        appInfo.put("package_name", packageName);
                        if (lockPrefs.contains(packageInfo.applicationInfo.packageName)) {
                            appInfo.put("app_check_state", APP_CHECK_STATE_CHECK);
                            AppLockMonitor.getInstance().addAppState(appInfo);
                        } else {
                            appInfo.put("app_check_state", APP_CHECK_STATE_UNCHECK);
                        }
                        addApp(appInfo);
                        msg = uiHandler.obtainMessage(MSG_PACKAGE_ADDED, appInfo);
                        msg.sendToTarget();

                    } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                        // Only the monitor entry is dropped. The lockPrefs key is left in place,
                        // which is how a reinstalled app returns already locked.
                        if(lockPrefs.contains(packageName)){
                            AppLockMonitor.getInstance().removeAppState(packageName);
                        }
                        removeApp(packageName);
                        msg = uiHandler.obtainMessage(MSG_PACKAGE_REMOVED, packageName);
                        msg.sendToTarget();

                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addDataScheme("package");
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            // Registered on the application context; unregisterPackageReceiver uses the same
            // context to undo it.
            getActivity().getApplicationContext().registerReceiver(packageReceiver, filter);
        }
    }

    /**
     * Errors while unregistering are printed and swallowed. The field is nulled either way so a
     * later registration can run again.
     */
    private void unregisterPackageReceiver() {
        if (packageReceiver != null) {
            try {
                getActivity().getApplicationContext().unregisterReceiver(packageReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            packageReceiver = null;
        }
    }

    /**
     * Reads sortMode, opens lockPrefs, derives the width fields and resets lockedAppCount. A
     * background thread then walks PackageUtils.listPackages plus the own package, adding each
     * listable app through addApp and posting one redraw per app. Because each addApp re-sorts the
     * whole list, loading n apps performs n sorts.
     */
    private void loadApps() {
        sortMode = AppPrefs.getAppLockSortType();
        lockPrefs = getActivity().getSharedPreferences(APP_LOCK_PREFS, Context.MODE_PRIVATE);

        screenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        itemWidth = screenWidth / 4;
        iconWidth = screenWidth / 6;

        if (appList == null)
            appList = new ArrayList<Map<String, Object>>();
        lockedAppCount = 0;
        // Must be set before the thread starts, because isListable reads it for every package.
        exemptPackage = AppUtils.getDeviceInfo(getActivity());
        new Thread(new Runnable() {
            @Override
            public void run() {
                PackageManager pm = PackageUtils.getPackageManager();
                List<String> pkgPresets = PackageUtils.listPackages(getActivity(), true);
                pkgPresets.add("com.pelsavio.tmmspersonal.apac");
                for (String packageName: pkgPresets){
                    PackageInfo packageInfo = null;
                    try {
                        packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_DISABLED_COMPONENTS);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (packageInfo == null || packageInfo.applicationInfo == null)
                        continue;

                    if (!isListable(packageInfo.applicationInfo)) {
                        continue;
                    }

                    Map<String, Object> appInfo = new HashMap<String, Object>();
                    appInfo.put("icon", packageInfo.applicationInfo.loadIcon(pm));
                    appInfo.put("app_name", packageInfo.applicationInfo.loadLabel(pm).toString());
                    appInfo.put("package_name", packageInfo.applicationInfo.packageName);
                    // Unlike the receiver, the loader only sets the state and does not call
                    // addAppState for apps that are already locked.
                    if (lockPrefs.contains(packageInfo.applicationInfo.packageName)) {
                        appInfo.put("app_check_state", APP_CHECK_STATE_CHECK);
                    } else {
                        appInfo.put("app_check_state", APP_CHECK_STATE_UNCHECK);
                    }
                    addApp(appInfo);
                    Message msg = uiHandler.obtainMessage(MSG_PACKAGE_ADDED, appInfo);
                    msg.sendToTarget();
                }
            }
        }).start();
    }

    /**
     * Appends under the list lock, counts the entry if it is locked, then re-sorts in the current
     * mode. It is called from the loader thread and from the receiver.
     */
    private void addApp(Map<String, Object> info) {
        synchronized (appList) {
            appList.add(info);
        }
        if ((Integer) info.get("app_check_state") == APP_CHECK_STATE_CHECK) {
            lockedAppCount += 1;
        }
        if (sortMode == SORT_NAME_ASC_INDEX) {
            sortByName();
        } else {
            sortByLockState();
        }
    }

    /**
     * Removes only the first entry with a matching package name and decrements the count if that
     * entry was locked. The list is re-sorted even when nothing matched.
     */
    private void removeApp(String packageName) {
        if (TextUtils.isEmpty(packageName))
            return;

        synchronized (appList) {

            Iterator<Map<String, Object>> iterator = appList.iterator();
            Map<String, Object> map;

            while (iterator.hasNext()) {
                map = iterator.next();
                if (!map.get("package_name").equals(packageName))
                    continue;
                if ((Integer) map.get("app_check_state") == APP_CHECK_STATE_CHECK) {
                    lockedAppCount -= 1;
                }
                iterator.remove();
                break;
            }
        }
        if (sortMode == SORT_NAME_ASC_INDEX)
            sortByName();
        else
            sortByLockState();

    }

    /**
     * Returns true only while the fragment is attached, for a non-empty package name other than
     * exemptPackage, and when ViewUtil.queryResolveInfo returns at least one entry. The own
     * package appended by loadApps goes through the same check.
     */
    private boolean isListable(ApplicationInfo appInfo) {
        if (appInfo != null && !TextUtils.isEmpty(appInfo.packageName) && getActivity() != null
                && !appInfo.packageName.equals(exemptPackage)) {
            List<ResolveInfo> resolveList = ViewUtil.queryResolveInfo(getActivity(), appInfo.packageName);
            if (resolveList != null && resolveList.size() != 0) {
                return true;
            }
        }
        return false;
    }

}
