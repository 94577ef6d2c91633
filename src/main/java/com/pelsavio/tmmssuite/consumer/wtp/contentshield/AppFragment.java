/*
 * Shows a list of apps that the content shield can guard, each with a checkbox stored in
 * WtpSettings, plus a protection-level row, headers for the accessibility-monitored and VPN-routed
 * sections, and an optional Chrome demo tip row. A background thread started from
 * onActivityCreated looks up packages and posts each row to uiHandler, which appends it to the
 * shared items list that the adapter also reads. Its final message moves the VPN app rows, sorted
 * by name, ahead of the trailing empty header. convertHolder binds each row and wires its
 * listeners, while scroll changes and EventBus events recompute the visible range and decide when
 * a popup tip appears beside the VPN header. onStop stops the VPN if the checked VPN apps differ
 * from the running list, and may restart it.
 */
package com.pelsavio.tmmssuite.consumer.wtp.contentshield;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.uicomponent.Switcher;
import com.pelsavio.tmmssuite.consumer.vpn.VpnAgentActivity;
import com.pelsavio.tmmssuite.consumer.vpn.VpnUtil;
import com.pelsavio.tmmssuite.consumer.wtp.common.WifiCheckEvent;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.core.util.PackageUtils;
import com.pelsavio.tmmssuite.ext.wtp.AlertPackageRegistry;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.tracker.FirebaseEventTracker;
import com.pelsavio.tmmssuite.tracker.TrackedActivity;
import com.pelsavio.tmmssuite.util.PermissionUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.tmmssuite.wtp.settings.WtpSettings;
import com.pelsavio.uicomponent.Dialog2;
import com.pelsavio.uicomponent.ItemViewHolder;
import com.pelsavio.uicomponent.LogItemAdapter;
import com.pelsavio.uicomponent.WrapContentLinearLayoutManager;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AppFragment extends Fragment {
    /**
     * Shared settings store holding the per-package accessibility and VPN flags, the VPN status
     * and the protection level.
     */
    WtpSettings protectionSettings = WtpSettings.getInstance();
    private LogItemAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * The adapter is built over this same list, so every add or remove here must be followed by a
     * matching notify call on the adapter.
     */
    List<ListItem> items = new ArrayList<>();
    /**
     * Filled by the loader thread in initData before loadApps(false) reads it.
     */
    private List<String> packageNames;
    /**
     * Filled by the loader thread; its keys are the candidate VPN packages and it also answers the
     * category checks in loadApps.
     */
    private VpnUtil.AppCategoryMap vpnAppStore;
    private PackageManager packageManager = PackageUtils.getPackageManager();
    private Context context = null;
    /**
     * Last protection state seen, so that onStatusChanged triggers a full rebind only when the
     * state actually flips.
     */
    private boolean lastProtectionOn = false;
    private PopupWindow tipPopup = null;
    /**
     * Set once by prepareLostVpnTip when the lost-VPN tip may be shown; the header bind checks it
     * before showing the popup.
     */
    private boolean lostVpnTipPrepared = false;
    /**
     * Set when the lost-VPN popup is scheduled, which keeps that tip to one showing per fragment
     * instance.
     */
    private boolean lostVpnTipShown = false;

    /**
     * Adapter position of the VPN header row, or -1 while there is none; refreshVpnHeader and the
     * EV_VPN_CHANGED range both depend on it.
     */
    private int vpnHeaderPos = -1;
    private ProgressDialog progressDialog = null;
    private boolean dataLoaded = false;
    /**
     * Height in pixels taken from the EV_TOP_VISIBLE_HEIGHT event; it offsets both the
     * visible-range trim and the popup's vertical position.
     */
    private int topVisibleHeight = 0;

    private int lastVisiblePos;
    private int firstVisiblePos;
    /**
     * Starts at 1 so that the division in updateVisibleRange cannot divide by zero before an app
     * row has been measured.
     */
    private int itemHeight = 1;

    /**
     * Stores the first and last visible adapter positions and then reduces the last one by the
     * rows covered by the top area, so later checks only count rows the user can really see.
     */
    private void updateVisibleRange(RecyclerView view) {
        if (view != null) {
            RecyclerView.LayoutManager layoutManager = view.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                LinearLayoutManager llManager = (LinearLayoutManager) layoutManager;
                lastVisiblePos = llManager.findLastVisibleItemPosition();
                firstVisiblePos = llManager.findFirstVisibleItemPosition();
                // The term rounds up any part-row covering more than a tenth of a row. Example:
                // itemHeight 100 and topVisibleHeight 250 give (250 + 90) / 100 = 3 rows removed,
                // while topVisibleHeight 0 gives 90 / 100 = 0.
                lastVisiblePos-= (topVisibleHeight + itemHeight * 9 / 10) / itemHeight;
            }
        }
    }

    /**
     * Inflates the tip layout and shows it as a focusable popup near the given row.
     * permissionOrOffTip switches to the turn-off text with no description, and tipOnTop places
     * the popup above the row rather than below it.
     */
    private synchronized void showLostVpnTip(final View view, boolean permissionOrOffTip, boolean tipOnTop) {
        if (view == null) {
            return;
        }
        // A tip that is already on screen is kept, so repeated binds cannot stack popups.
        if (tipPopup != null && tipPopup.isShowing()) {
            return;
        }

        View contentView = LayoutInflater.from(context).inflate(R.layout.wtp_vpn_tips, null);
        TextView msgTextView = (TextView) contentView.findViewById(R.id.tv_title);
        if (permissionOrOffTip) {
            TextView descTextView = (TextView) contentView.findViewById(R.id.tv_desc);
            msgTextView.setText(R.string.vpn_turn_off_tip);
            descTextView.setVisibility(View.GONE);
        }
        // Hides the up arrow when the tip sits above the row and the down arrow when it sits
        // below.
        contentView.findViewById(tipOnTop ? R.id.img_arrow_up : R.id.img_arrow_down).setVisibility(View.GONE);

        // Measure for GetMeasuredWidth
        contentView.measure(0, 0);
        // The width is fixed to the measured content width and the height wraps; the final true
        // makes the popup focusable.
        tipPopup = new PopupWindow(contentView,
                contentView.getMeasuredWidth(),
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        contentView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tipPopup.dismiss();
            }
        });

        tipPopup.setTouchable(true);
        tipPopup.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.trans_white)));
        // Any touch dismisses the popup. Returning false lets the touch event carry on to its
        // normal handling.
        tipPopup.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.performClick();
                tipPopup.dismiss();
                return false;
            }
        });

        // Vertical offset from the top of the window. Example: topVisibleHeight 0, row y 300 and
        // 116dp = 348px at density 3 give 648; a 200px tip placed on top moves to 448, and below a
        // 150px row it moves to 798.
        float y = topVisibleHeight + view.getY() + ViewUtil.dpToPx(view.getContext(), 116);
        if (tipOnTop) {
            y-= contentView.getMeasuredHeight();
        } else {
            y+= view.getMeasuredHeight();
        }
        tipPopup.showAtLocation(recyclerView, Gravity.RIGHT|Gravity.TOP, 0, (int)y);
    }

    /**
     * Posts the tip after msDelay milliseconds and shows it only if the hosting TrackedActivity
     * still reports itself running at that moment.
     */
    private synchronized void showPopupWindow(final View view,
                                final boolean permissionOrOffTip,
                                final boolean tipOnTop,
                                int msDelay) {
        Logger.debug(AppFragment.class.getSimpleName(), "showPopupWindow, delay: " + msDelay);
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (((TrackedActivity) AppFragment.this.getActivity()).isRunning()) {
                    showLostVpnTip(view, permissionOrOffTip, tipOnTop);
                }
            }
        }, msDelay);
    }

    /**
     * The Chrome demo tip row while it is in items, otherwise null; it is inserted at index 0 by
     * onStatusChanged and addFeatureDemoItem.
     */
    private ListItem featureDemoItem = null;
    @SuppressLint("HandlerLeak")
    private Handler uiHandler = new Handler() {
        // VPN app rows gathered while loading, so they can be sorted by name once all rows have
        // arrived.
        private ArrayList<ListItem> pendingItems = new ArrayList<>();
        private ListItem vpnHeaderItem = null;

        @Override
        public void handleMessage(Message msg) {
            // Once dataLoaded is set, any later message is ignored. Messages are also ignored
            // while the fragment is not added or is detached.
            if (!isAdded() || isDetached() || dataLoaded) {
                return;
            }

            switch (msg.what) {
                case 0: {
                    // scan packages done
                    break;
                }
                case 1: {
                    ListItem listItem = (ListItem) msg.obj;
                    if (listItem.vpnHeader != null && listItem.vpnHeader.headerType == HeaderType.VPN) {
                        // items.size() before the add is the index the header is about to take.
                        vpnHeaderPos = items.size();
                        vpnHeaderItem = listItem;
                    }
                    if (listItem.appItem != null && listItem.appItem.vpnApp) {
                        pendingItems.add(listItem);
                    }
                    items.add(listItem);
                    // Each row is announced as a single insertion at the end, so the list grows on
                    // screen while loading.
                    adapter.notifyItemInserted(items.size() - 1);
                    break;
                }
                case 10: {
                    // items load done
                    dataLoaded = true;
                    // The loader posts the rows and then message 10 to the same queue, so every
                    // row is already in place here. Example: [level, A11Y, a1, VPN, v2, v1, EMPTY]
                    // loses v2 and v1, leaving size 5 and itemSize 4; sorted v1, v2 go in at index
                    // 4, and a range change of 7 - 4 - 1 = 2 rows is sent.
                    if (pendingItems.size() > 0) {
                        Collections.sort(pendingItems, new AppNameComparator());
                        items.removeAll(pendingItems);
                        int itemSize = items.size() - 1; // Exclude the end of the EmptyHeader item
                        items.addAll(itemSize, pendingItems);
                        pendingItems.clear();
                        adapter.notifyItemRangeChanged(itemSize, items.size() - itemSize - 1);
                        // The progress dialog closes after a 300 ms delay, and the runnable
                        // bypasses handleMessage, so the dataLoaded guard does not block it.
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ViewUtil.dismissDialog(progressDialog);
                            }
                        }, 300);
                        // With the final layout known, the visible range is measured again and the
                        // lost-VPN tip is checked with a one-row margin.
                        updateVisibleRange(recyclerView);
                        if (prepareLostVpnTip("item list done", 1)) {
                            refreshVpnHeader();
                        }
                    } else {
                        // A VPN header was added but every VPN app was filtered out, so the header
                        // is removed and vpnHeaderPos is reset.
                        if (vpnHeaderItem != null) {
                            int headerPos = items.indexOf(vpnHeaderItem);
                            items.remove(vpnHeaderItem);
                            adapter.notifyItemRemoved(headerPos);
                            vpnHeaderPos = -1;
                        }
                        ViewUtil.dismissDialog(progressDialog);
                    }
                    break;
                }
            }
        }
    };

    /**
     * Builds the text "level name - description" for level 0, 1 or 2 and makes the part before " -
     * " bold and charcoal. Any other level leaves the row text unchanged.
     */
    private void setLevel(ItemViewHolder holder, int level) {
        Logger.debug(AppFragment.class.getSimpleName(), "setLevel: " + level);
        String levelText = null;
        switch(level) {
            case 0:
                new StringBuilder().append("ProtectionLevel_ChangedTo_").append("Low").toString();
                levelText = getString(R.string.level_0) + " - " + getString(R.string.wtp_info_low);
                break;
            case 1:
                new StringBuilder().append("ProtectionLevel_ChangedTo_").append("Normal").toString();
                levelText = getString(R.string.level_1) + " - " + getString(R.string.wtp_info_middle);
                break;
            case 2:
                new StringBuilder().append("ProtectionLevel_ChangedTo_").append("High").toString();
                levelText = getString(R.string.level_2) + " - " + getString(R.string.wtp_info_high);
                break;
        }

        if (!TextUtils.isEmpty(levelText)) {
            SpannableStringBuilder style = new SpannableStringBuilder(levelText);
            style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.charcoal)),0, levelText.indexOf(" - "),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            style.setSpan(new StyleSpan(Typeface.BOLD), 0, levelText.indexOf(" - "), 0);
            holder.setText(R.id.tv_level, style);
        }
    }

    /**
     * Runs on the loader thread. Each package whose info cannot be read, or whose app is disabled,
     * gets no row and has its flag for that list turned off. VPN candidates allowed by the
     * category check are also skipped with their VPN flag cleared. Every remaining package is
     * posted as a row marked installed.
     */
    private void loadApps(boolean bVpn) {
        Collection<String> packages = bVpn ? vpnAppStore.keySet() : packageNames;
        if (packages == null || packages.size() == 0) {
            return;
        }

        for (String packageName : packages) {
            PackageInfo packageInfo = null;

            // Any lookup failure leaves packageInfo null, which the next check treats the same as
            // a missing package.
            try {
                packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            } catch (Exception e) {
            }

            AppInfo appInfo = new AppInfo();
            appInfo.packageName = packageName;
            appInfo.vpnApp = bVpn;

            if (packageInfo == null || packageInfo.applicationInfo == null || !packageInfo.applicationInfo.enabled) {
                if (bVpn) {
                    protectionSettings.setVpnEnabled(packageName, false);
                } else {
                    protectionSettings.setEnabled(packageName, false);
                }
                continue;
            } else if (bVpn && (vpnAppStore.isNormalOrMissing(packageName) || vpnAppStore.isShared(packageName))) {
                String category = VpnUtil.getAppCategory(getActivity(), packageName);
                if (VpnUtil.isCategoryAllowed(category, vpnAppStore.getCategory(packageName))) {
                    Logger.info(AppFragment.class.getSimpleName(),
                                "ignored: " + vpnAppStore.getCategory(packageName) + ", " + packageName);
                    if (WtpSettings.getInstance().isVpnEnabled(packageName)) {
                        WtpSettings.getInstance().setVpnEnabled(packageName, false);
                    }
                    continue;
                }
            }

            appInfo.installed = true;
            appInfo.icon = packageInfo.applicationInfo.loadIcon(packageManager);
            // When the label cannot be loaded, the package name is shown instead.
            try {
                appInfo.appName = packageInfo.applicationInfo.loadLabel(packageManager).toString();
            } catch (Exception e) {
                e.printStackTrace();
                appInfo.appName = appInfo.packageName;
            }

            // Sends message 1, so the row is added on the handler's thread rather than on this
            // worker thread.
            uiHandler.obtainMessage(1, new ListItem(appInfo)).sendToTarget();
        }
    }

    /**
     * Orders rows by app name using the default-locale Collator. It reads appItem directly, so it
     * must only be given app rows, as pendingItems is.
     */
    public static final class AppNameComparator implements Comparator<ListItem> {
        @Override
        public int compare(ListItem e1, ListItem e2) {
            return Collator.getInstance().compare(e1.appItem.appName, e2.appItem.appName);
        }
    }

    /**
     * EMPTY is the trailing blank row with no info or switch. A11Y and VPN head the two app
     * sections, and only VPN shows the switch.
     */
    static enum HeaderType {
        EMPTY,
        A11Y,
        VPN,
    }

    /**
     * One row of the app list.
     */
    static class ListItem {
        /**
         * Each constructor sets one kind. convertHolder tests them in the order demo tip, level,
         * app, header, and level -1 means the row is not a level row.
         */
        boolean  featureDemo =  false;
        int level = -1;
        AppInfo appItem = null;
        VpnHeaderInfo vpnHeader = null;

        public ListItem(int level) {
            this.level = level;
        }

        public ListItem(AppInfo appInfo) {
            this.appItem = appInfo;
        }

        public ListItem(VpnHeaderInfo vpnHeader) {
            this.vpnHeader = vpnHeader;
        }

        public ListItem(boolean featureDemo) {
            this.featureDemo = featureDemo;
        }

        @Override
        public String toString() {
            // Checks follow the same precedence as convertHolder, and a demo row prints as an
            // empty string.
            if (level >= 0) {
                return "Level: " + level;
            } else if (appItem != null) {
                return appItem.toString();
            } else if (vpnHeader != null) {
                return vpnHeader.toString();
            }
            return "";
        }
    }

    /**
     * switcherOn holds the VPN state when the header was created and is updated when the switch is
     * toggled. The bound switch itself reads VpnUtil.isVpnOn.
     */
    static class VpnHeaderInfo {
        public HeaderType headerType = HeaderType.EMPTY;
        public boolean switcherOn = false;

        @Override
        public String toString() {
            return "VpnHeader: " + headerType + ", SwitcherOn: " + switcherOn;
        }
    }

    static class AppInfo {
        public String packageName;
        public String appName;
        public Drawable icon = null;
        public boolean installed = false;
        public boolean vpnApp = false;

        @Override
        public String toString() {
            // The checked flag is read live from WtpSettings, from the VPN or the accessibility
            // list depending on vpnApp.
            return "pkgName: " + packageName + ", appName: " + appName +
                    ", installed: " + installed + ", bVpn: " + vpnApp + ", bChecked: " +
                    (vpnApp ? WtpSettings.getInstance().isVpnEnabled(packageName) :
                            WtpSettings.getInstance().isEnabled(packageName));
        }
    }

    /**
     * Called from the loader thread. The header is posted as a row message, so it lands in
     * sequence with the app rows around it.
     */
    private void addHeaderItem(HeaderType headerType) {
        VpnHeaderInfo info = new VpnHeaderInfo();
        info.headerType = headerType;
        info.switcherOn = VpnUtil.isVpnOn();
        ListItem listItem = new ListItem(info);
        uiHandler.obtainMessage(1, listItem).sendToTarget();
    }

    /**
     * Rescans the list for the VPN header after rows above it have been added or removed, setting
     * -1 when there is none.
     */
    private void updateVpnHeaderPos() {
        for (int i = 0; i < items.size(); i++) {
            ListItem listItem = items.get(i);
            if (listItem.vpnHeader != null && listItem.vpnHeader.headerType == HeaderType.VPN) {
                vpnHeaderPos = i;
                return;
            }
        }
        vpnHeaderPos = -1;
    }

    /**
     * margin trims rows from the bottom of the visible range. Example: visible 2..10 with margin 3
     * accepts a header at positions 2 to 7.
     */
    private boolean isVpnHeaderInScreen(int margin) {
        if (vpnHeaderPos < 0) {
            return false;
        } else {
            return vpnHeaderPos >= firstVisiblePos && vpnHeaderPos <= lastVisiblePos - margin;
        }
    }

    /**
     * Returns true at most once per instance, the first time all conditions hold. Callers then
     * rebind the VPN header, and that bind shows the popup.
     */
    private boolean prepareLostVpnTip(String source, int margin) {
        Logger.debug(AppFragment.class.getSimpleName(), "prepareLostVpnTip for : " + source +
                ", mLostVpnTipPrepared: " + lostVpnTipPrepared +
                ", needToShowLostVpnTip: " + needToShowLostVpnTip() +
                ", isVpnHeaderInScreen: " + isVpnHeaderInScreen(margin));
        if (lostVpnTipPrepared ||
                adapter == null || !needToShowLostVpnTip() || !isVpnHeaderInScreen(margin)) {
            return false;
        }

        Logger.info(AppFragment.class.getSimpleName(), "Prepared LostVpnTip for " + source);
        lostVpnTipPrepared = true;
        return true;
    }

    /**
     * Shows the VPN or the accessibility requirement text, depending on the header type, with a
     * single OK button.
     */
    private void showRequiredDialog(HeaderType headerType) {
        new Dialog2.AlertDialogBuilder(context)
                .setTitle(headerType == HeaderType.VPN ?
                        R.string.vpn_required : R.string.a11y_required)
                .setMessage(headerType == HeaderType.VPN ?
                        R.string.vpn_notify : R.string.a11y_notify)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlgInterface, int whichButton) {
                        dlgInterface.dismiss();
                    }
                }).show();
    }

    /**
     * On first use the promotion screen opens; otherwise a progress dialog is shown if the
     * permission is granted. The worker posts, in order, the scan-done message, the A11Y header,
     * the monitored apps, the VPN header and VPN apps if any exist, the EMPTY header and the final
     * message 10. The reordering in handleMessage relies on that order.
     */
    private void initData() {
        Logger.debug(AppFragment.class.getSimpleName(), "initData, " + this);
        if (AppPrefs.getFirstUseCs()) {
            PromotionActivity.startWithMigrate(getActivity(), false);
        } else {
            if (PermissionUtil.isPermissionGranted()) {
                progressDialog = ViewUtil.showProgressDialog(getActivity(),
                        getString(R.string.wait));
            }
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                AlertPackageRegistry.registerAlerts(context);
                vpnAppStore = VpnUtil.getSupportedApps(context);
                packageNames = AlertPackageRegistry.getMonitoredPackages(context);
                uiHandler.sendEmptyMessage(0);

                addHeaderItem(HeaderType.A11Y);
                loadApps(false);

                if (vpnAppStore != null && vpnAppStore.size() > 0) {
                    addHeaderItem(HeaderType.VPN);
                    loadApps(true);
                }

                addHeaderItem(HeaderType.EMPTY);
                uiHandler.sendEmptyMessage(10);
            }
        }).start();
    }

    /**
     * Compares the checked VPN apps with the list the running VPN reports, as sets through mutual
     * containsAll. Example: checked [a, b] against running [a] counts as changed. On a change the
     * VPN is stopped and restarted only if the shield is enabled and at least one app is checked.
     */
    private void checkVpnAppsChanged() {
        if (VpnUtil.isVpnOn()) {
            final ArrayList<String> currentApps = getVpnApps();
            final ArrayList<String> vpnAppList = VpnUtil.getVpnAppList();
            if (vpnAppList != null &&
                    (!currentApps.containsAll(vpnAppList) || !vpnAppList.containsAll(currentApps))) {
                Logger.info(AppFragment.class.getSimpleName(),
                            "VPN Apps have been changed, stop vpn service ...");
                VpnUtil.stopVpn(context);
                if (ContentShieldUtil.isEnabled() && currentApps.size() > 0) {
                    Logger.info(AppFragment.class.getSimpleName(),
                                "VPN Apps have been changed, restart vpn service ...");
                    VpnAgentActivity.start(context);
                }
            }
        }
    }

    /**
     * Collects the package names of checked VPN app rows in list order; the result is empty, never
     * null, before loading.
     */
    private ArrayList<String> getVpnApps() {
        ArrayList<String> vpnApps = new ArrayList<>();
        if (items != null && items.size() > 0) {
            for (ListItem item : items) {
                if (item.appItem != null && item.appItem.vpnApp
                        && protectionSettings.isVpnEnabled(item.appItem.packageName)) {
                    vpnApps.add(item.appItem.packageName);
                }
            }
        }
        return vpnApps;
    }

    /**
     * True only when the tip was not yet shown, the saved VPN status is on, the VPN is currently
     * off and not transitioning, and its previous state was something other than OFF, STARTING or
     * STOPPING.
     */
    private boolean needToShowLostVpnTip() {
        return !lostVpnTipShown && protectionSettings.isVpnStatus() && !VpnUtil.isVpnOn() &&
                !VpnUtil.isTransitioning() &&
                VpnUtil.getPreviousState() != VpnUtil.VpnState.OFF &&
                VpnUtil.getPreviousState() != VpnUtil.VpnState.STARTING &&
                VpnUtil.getPreviousState() != VpnUtil.VpnState.STOPPING;
    }

    /**
     * Asks whether to enable Chrome protection; Yes turns it on and goes through
     * addFeatureDemoItem.
     */
    private void showFeatureDemoDialog() {
        new Dialog2.AlertDialogBuilder(getActivity())
                .setTitle(R.string.feature_demo_chrome_title)
                .setMessage(R.string.feature_demo_chrome_desc)
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        enableChromeFeature(getActivity());
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Compares the visible rows above the header with those below it. Example: first 0, last 8,
     * header 6 gives 6 above and 2 below, so it returns true and callers place the tip above the
     * header.
     */
    private boolean isVpnHeaderBelowHalf() {
        int above = vpnHeaderPos - firstVisiblePos;
        int below = lastVisiblePos - vpnHeaderPos;

        Logger.info(AppFragment.class.getSimpleName(),
                    "VpnHeader, aboveItems: " + above + ", belowItems: " + below);
        return above > below;
    }

    /**
     * Adds the demo row at the top when the shield is on, the tip preference is set, and Chrome is
     * installed and enabled; otherwise it removes the row. It then rebinds everything if the
     * protection state flipped and updates the disabled mask.
     */
    public void onStatusChanged() {
        Logger.debug(AppFragment.class.getSimpleName(), "onStatusChanged");
        if (ContentShieldUtil.isEnabled()
                && AppPrefs.getFirstShowFeatureDemoTip()
                && ViewUtil.isPackageInstalled("com.android.chrome", getActivity())
                && WtpSettings.getInstance().isEnabled("com.android.chrome")) {
            if (featureDemoItem == null) {
                featureDemoItem = new ListItem(true);
                items.add(0, featureDemoItem);
                adapter.notifyDataSetChanged();
            }
        } else if (featureDemoItem != null) {
            items.remove(featureDemoItem);
            featureDemoItem = null;
            adapter.notifyDataSetChanged();
        }

        // lastProtectionOn is updated here, so the mask below always follows the latest protection
        // state.
        if (ContentShieldUtil.isEnabled() != lastProtectionOn) {
            Logger.info(AppFragment.class.getSimpleName(), "onStatusChanged, really changed");
            lastProtectionOn = ContentShieldUtil.isEnabled();
            adapter.notifyDataSetChanged();
        }

        // View.setForeground exists only from API 23, so older devices get no mask.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Drawable mask = lastProtectionOn ?
                    null :
                    getResources().getDrawable(R.drawable.img_disable_mask);
            recyclerView.setForeground(mask);
        }
    }

    /**
     * Turns on Chrome's accessibility flag and then adds the demo row or opens the demo screen.
     */
    public void enableChromeFeature(Context context) {
        protectionSettings.setEnabled("com.android.chrome", true);
        addFeatureDemoItem(context);
    }

    /**
     * Shows exactly the body that matches the row kind and wires its listeners. The divider is
     * hidden only for the EMPTY header.
     */
    public void convertHolder(final ItemViewHolder holder, final ListItem item) {
        Logger.debug(AppFragment.class.getSimpleName(), "convertHolder:" + item.level);
        holder.setVisibility(R.id.feature_demo_tip, item.featureDemo ? View.VISIBLE : View.GONE);
        holder.setVisibility(R.id.ly_level_body, item.level >= 0 ? View.VISIBLE : View.GONE);
        holder.setVisibility(R.id.ly_app_body, item.appItem != null ? View.VISIBLE : View.GONE);
        holder.setVisibility(R.id.ly_header_body, item.vpnHeader != null ? View.VISIBLE : View.GONE);
        holder.setVisibility(R.id.divider, (item.vpnHeader != null &&
                item.vpnHeader.headerType == HeaderType.EMPTY) ? View.GONE : View.VISIBLE);
        if (item.featureDemo) {
            // The demo row sits above the VPN header and shifts it by one, so the header position
            // is recomputed.
            updateVpnHeaderPos();
            holder.setOnClickListener(R.id.feature_demo_tip, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!protectionSettings.isEnabled("com.android.chrome")) {
                        showFeatureDemoDialog();
                    } else {
                        final Intent intent = new Intent(getActivity(), FeatureDemoActivity.class);
                        getActivity().startActivity(intent);
                        AppPrefs.setFirstShowFeatureDemoTip(false);
                        items.remove(featureDemoItem);
                        updateVpnHeaderPos();
                        adapter.notifyDataSetChanged();
                    }
                }
            });

            holder.setOnClickListener(R.id.tip_close, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.setVisibility(R.id.feature_demo_tip, View.GONE);
                    // Removing the demo row moves the VPN header up one position, so the stored
                    // index is decremented to match.
                    vpnHeaderPos--;
                    AppPrefs.setFirstShowFeatureDemoTip(false);
                    items.remove(featureDemoItem);
                    adapter.notifyDataSetChanged();
                }
            });

        } else if (item.level >= 0) {
            // The level row is clickable only while the shield is enabled.
            holder.setViewEnabled(R.id.ly_level_body, ContentShieldUtil.isEnabled());
            holder.setOnClickListener(R.id.ly_level_body, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    final Dialog2.AlertDialogBuilder alert_level = new Dialog2.AlertDialogBuilder(context);
                    String[] protect_level_array = { getString(R.string.level_0), getString(R.string.level_1),
                            getString(R.string.level_2)};

                    alert_level.setTitle(R.string.title_protectlevel);
                    // The current level is preselected. A choice saves it and rebinds this row,
                    // which reloads the level into its text.
                    alert_level.setSingleChoiceItems(protect_level_array,
                            protectionSettings.get(WtpSettings.wrsLevel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dlgInterface, int whichButton) {

                                    protectionSettings.set(WtpSettings.wrsLevel, whichButton);
                                    dlgInterface.dismiss();
                                    adapter.notifyItemChanged(holder.getLayoutPosition());
                                }
                            });
                    alert_level.setNegativeButton(R.string.cancel_button,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dlgInterface, int whichButton) {
                                    dlgInterface.dismiss();
                                }
                            });
                    alert_level.show();
                }
            });

            // Re-reading the saved level on each bind keeps the row in step with changes made
            // elsewhere.
            item.level = protectionSettings.get(WtpSettings.wrsLevel);
            setLevel(holder, item.level);

        } else if (item.appItem != null) {
            // The first app row bound is measured once to learn the row height that
            // updateVisibleRange divides by; the threshold of 10 covers the starting value of 1.
            if (itemHeight < 10) {
                holder.getItemView().measure(0, 0);
                int measuredHeight = holder.getItemView().getMeasuredHeight();
                if (measuredHeight > 0) {
                    itemHeight = measuredHeight;
                }
                Logger.debug(AppFragment.class.getSimpleName(), "itemHeight: " + measuredHeight);
            }
            holder.setViewEnabled(R.id.ly_app_body, ContentShieldUtil.isEnabled() &&
                    item.appItem.installed);
            // Tapping the row flips the checkbox, and the checkbox listener then saves the new
            // flag.
            holder.setOnClickListener(R.id.ly_app_body, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isChecked = item.appItem.vpnApp ?
                            protectionSettings.isVpnEnabled(item.appItem.packageName) :
                            protectionSettings.isEnabled(item.appItem.packageName);
                    holder.setChecked(R.id.checkbox_selected, !isChecked);
                }
            });

            holder.setImageDrawable(R.id.icon, item.appItem.icon);
            holder.setText(R.id.tv_app_name, item.appItem.appName);

            holder.setVisibility(R.id.tv_desc, item.appItem.installed ? View.GONE : View.VISIBLE);
            holder.setTextRes(R.id.tv_desc, R.string.im_not_installed);

            // VPN rows show the gray box while the VPN is off; the payload bind in onCreateView
            // repeats the same rule.
            CheckBox btn = (CheckBox)holder.findView(R.id.checkbox_selected);
            btn.setButtonDrawable(item.appItem.vpnApp && !VpnUtil.isVpnOn() ?
                    R.drawable.cb_common_gray : R.drawable.cb_common);

            holder.setViewEnabled(R.id.checkbox_selected,
                    ContentShieldUtil.isEnabled() && item.appItem.installed);
            // The listener is cleared before setChecked, so a recycled view's old listener cannot
            // fire and write another package's flag.
            holder.setOnCheckedChangeListener(R.id.checkbox_selected, null);

            boolean isChecked = item.appItem.vpnApp ?
                    protectionSettings.isVpnEnabled(item.appItem.packageName) :
                    protectionSettings.isEnabled(item.appItem.packageName);

            holder.setChecked(R.id.checkbox_selected, isChecked);

            // The first time a checked accessibility app is bound without its auto-add mark, it is
            // logged with the flag true and then marked, so it is logged only once.
            if (isChecked && !item.appItem.vpnApp) { //for accessibility
                if (!protectionSettings.isAutoAdd(item.appItem.packageName)) {
                    FirebaseEventTracker.getInstance(context).
                            logAppAdd(item.appItem.vpnApp, item.appItem.appName, item.appItem.packageName, true);
                    protectionSettings.setAutoAdd(item.appItem.packageName, true);
                }
            }

            // A Chrome row shows as checked whenever Chrome's accessibility flag is on, whichever
            // list the row belongs to.
            if (!TextUtils.isEmpty(item.appItem.packageName) && item.appItem.packageName.equals("com.android.chrome")
                    && protectionSettings.isEnabled("com.android.chrome")) {
                holder.setChecked(R.id.checkbox_selected, true);
            }

            holder.setOnCheckedChangeListener(R.id.checkbox_selected, new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // The row is looked up by the holder's current position rather than the bound
                    // item, because rows shift while the list is edited.
                    ListItem listItem = items.get(holder.getLayoutPosition());

                    if (listItem.appItem != null) {
                        if (listItem.appItem.vpnApp) {
                            protectionSettings.setVpnEnabled(listItem.appItem.packageName, isChecked);
                            // If checking this VPN app makes it the only checked one, the VPN is
                            // started for it and the status saved. This applies only while the VPN
                            // is off and not transitioning, and before the turn-off tip was shown.
                            if (isChecked && !AppPrefs.getVpnTurnOffTipShown() && !VpnUtil.isVpnOn() &&
                                    !VpnUtil.isTransitioning()) {
                                ArrayList<String> vpnApps = getVpnApps();
                                if (vpnApps != null && vpnApps.size() == 1) {
                                    VpnUtil.startVpn(getActivity(), vpnApps);
                                    protectionSettings.setVpnStatus(true);
                                }
                            }
                        } else {
                            protectionSettings.setEnabled(listItem.appItem.packageName, isChecked);
                        }
                        if (isChecked) {
                            FirebaseEventTracker.getInstance(context).
                                    logAppAdd(listItem.appItem.vpnApp, listItem.appItem.appName, listItem.appItem.packageName, false);
                        }

                    }
                }
            });

        } else if (item.vpnHeader != null && item.vpnHeader.headerType != HeaderType.EMPTY) {
            holder.setViewEnabled(R.id.ly_header_body, ContentShieldUtil.isEnabled());
            holder.setOnClickListener(R.id.ly_header_body, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRequiredDialog(item.vpnHeader.headerType);
                }
            });

            // Both section headers show their info line, and only the VPN header shows the switch.
            holder.setVisibility(R.id.ly_info, View.VISIBLE);
            holder.setTextRes(R.id.tv_permission, item.vpnHeader.headerType == HeaderType.VPN ?
                    R.string.vpn_required : R.string.a11y_required);
            holder.setVisibility(R.id.switcher, item.vpnHeader.headerType == HeaderType.VPN ?
                    View.VISIBLE : View.GONE);

            if (item.vpnHeader.headerType == HeaderType.VPN) {
                // Every bind refreshes the stored header position, which stays correct after
                // demo-row changes.
                vpnHeaderPos = holder.getLayoutPosition();
                Switcher switcher = (Switcher) holder.findView(R.id.switcher);
                switcher.setCanChange(ContentShieldUtil.isEnabled());
                switcher.setChecked(VpnUtil.isVpnOn());

                // Turning the switch on needs at least one checked VPN app; with none, the switch
                // is reset and the requirement dialog is shown. The final state is saved as the
                // VPN status either way.
                switcher.setOnCheckedChangeListener(new Switcher.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(View v, boolean isChecked) {
                        ListItem listItem = items.get(holder.getLayoutPosition());
                        if (listItem.vpnHeader == null) {
                            return;
                        }

                        if (isChecked) {
                            ArrayList<String> vpnApps = getVpnApps();
                            if (vpnApps != null && vpnApps.size() > 0) {
                                VpnUtil.startVpn(getActivity(), vpnApps);
                            } else {
                                ((Switcher)v).setChecked(false);
                                isChecked = false;
                                showRequiredDialog(listItem.vpnHeader.headerType);
                            }
                        } else {
                            VpnUtil.stopVpn(context);
                        }
                        listItem.vpnHeader.switcherOn = isChecked;

                        protectionSettings.setVpnStatus(isChecked);
                    }
                });

                if (ContentShieldUtil.isEnabled()) {
                    Logger.debug(AppFragment.class.getSimpleName(), "updateVpnHeader VpnState: "
                            + VpnUtil.getPreviousState() + " --> " + VpnUtil.getState());
                    Logger.debug(AppFragment.class.getSimpleName(), "updateVpnHeader for : " +
                            ", mLostVpnTipPrepared: " + lostVpnTipPrepared +
                            ", mLostVpnTipShown: " + lostVpnTipShown +
                            ", needToShowLostVpnTip: " + needToShowLostVpnTip());
                    // A prepared lost-VPN tip takes priority. Otherwise the turn-off tip is shown
                    // the first time the VPN is seen on, and its preference keeps it from showing
                    // again. Both are placed above the header when it sits in the lower half.
                    if (lostVpnTipPrepared && needToShowLostVpnTip()) {
                        lostVpnTipShown = true;
                        showPopupWindow(holder.getItemView(), false, isVpnHeaderBelowHalf(), 500);
                    } else if (!AppPrefs.getVpnTurnOffTipShown() && VpnUtil.isVpnOn()) {
                        AppPrefs.setVpnTurnOffTipShown(true);
                        showPopupWindow(holder.getItemView(), true, isVpnHeaderBelowHalf(), 500);
                    }
                }
            }

        } else if (item.vpnHeader != null && item.vpnHeader.headerType == HeaderType.EMPTY) {
            // The trailing EMPTY row is disabled, with no switch, and its info stays invisible but
            // keeps its space.
            holder.setViewEnabled(R.id.ly_header_body, false);
            holder.setVisibility(R.id.switcher, View.GONE);
            holder.setVisibility(R.id.ly_info, View.INVISIBLE);
        }
    }

    public void refreshList() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * If the tip preference is set and no demo row exists, the row goes in at the top; in every
     * other case the demo screen opens directly.
     */
    public void addFeatureDemoItem(Context context) {
        if(AppPrefs.getFirstShowFeatureDemoTip() && featureDemoItem == null) {
            featureDemoItem = new ListItem(true);
            items.add(0, featureDemoItem);
        } else {
            final Intent intent = new Intent(context, FeatureDemoActivity.class);
            context.startActivity(intent);
        }
        refreshList();
    }

    /**
     * Rebinds only the VPN header, which reruns the switch state and the popup checks in
     * convertHolder.
     */
    public void refreshVpnHeader() {
        if (vpnHeaderPos >= 0) {
            adapter.notifyItemChanged(vpnHeaderPos);
        }
    }

    /**
     * Runs after onCreateView, so the adapter exists before the loader's first message arrives.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.debug(AppFragment.class.getSimpleName(), "onActivityCreated, " + this);

        lastProtectionOn = ContentShieldUtil.isEnabled();
        initData();
    }

    @Override
    public void onAttach(Activity activity) {
        Logger.debug(AppFragment.class.getSimpleName(), "onAttach activity, " + this);
        super.onAttach(activity);
        // The stored context is used for inflating the tip, building dialogs and the VPN calls.
        context = activity;
    }

    @Override
    public void onAttach(Context context) {
        Logger.debug(AppFragment.class.getSimpleName(), "onAttach context, " + this);
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.debug(AppFragment.class.getSimpleName(), "onCreate");
        super.onCreate(savedInstanceState);

        // The instance, with its items and flags, survives configuration changes while the view is
        // rebuilt, which is why onCreateView checks for an existing level row. The EventBus
        // registration lasts until onDestroy.
        setRetainInstance(true);

        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Logger.debug(AppFragment.class.getSimpleName(), "onCreateView");
        View view = inflater.inflate(R.layout.wtp_tab_fragment, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.id_child_scroll);

        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(getActivity()));

        // A bind with a payload only refreshes the checkbox drawable of app rows; the
        // EV_VPN_CHANGED range update uses this path, and any other bind runs convertHolder in
        // full.
        adapter = new LogItemAdapter<ListItem>(getActivity(), R.layout.wtp_app_item, items) {

            @Override
            public void onBindItem(final ItemViewHolder holder, final ListItem item, List<Object> payloads) {
                if (payloads != null && !payloads.isEmpty()) {
                    if (item.appItem != null) {
                        CheckBox btn = (CheckBox)holder.findView(R.id.checkbox_selected);
                        btn.setButtonDrawable(item.appItem.vpnApp && !VpnUtil.isVpnOn() ?
                                R.drawable.cb_common_gray : R.drawable.cb_common);
                    }
                } else {
                    convertHolder(holder, item);
                }
            }
        };
        recyclerView.setAdapter(adapter);

        // When scrolling starts or stops, the visible range is recomputed and the lost-VPN tip is
        // checked with a three-row margin.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                updateVisibleRange(recyclerView);
                if (prepareLostVpnTip("onScrollStateChanged", 3)) {
                    refreshVpnHeader(); //update Vpn Header
                }
            }
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {}
        });

        // On the first creation items is still empty, so the demo row lands at index 0 ahead of
        // the level row.
        if (ContentShieldUtil.isEnabled()
                && AppPrefs.getFirstShowFeatureDemoTip()
                && ViewUtil.isPackageInstalled("com.android.chrome", getActivity())
                && WtpSettings.getInstance().isEnabled("com.android.chrome")
                && featureDemoItem == null) {
            featureDemoItem = new ListItem(true);
            items.add(featureDemoItem);
        }

        // A retained instance already holds its level row, and adding a second one is avoided
        // here.
        boolean hasLevelItem = false;
        for (ListItem listItem : items) {
            if (listItem.level >= 0) {
                hasLevelItem = true;
            }
        }
        if (!hasLevelItem) {
            ListItem item_level = new ListItem(protectionSettings.get(WtpSettings.wrsLevel));
            items.add(item_level);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        Logger.debug(AppFragment.class.getSimpleName(), "onDestroy");
        // Drops queued row messages and pending delayed runnables, including the tip and dialog
        // posts.
        uiHandler.removeCallbacksAndMessages(null);

        if (tipPopup != null && tipPopup.isShowing()) {
            tipPopup.dismiss();
        }
        ViewUtil.dismissDialog(progressDialog);

        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDetach() {
        Logger.debug(AppFragment.class.getSimpleName(), "onDetach, " + this);
        super.onDetach();
    }

    /**
     * Delivered on the main thread. Events with an empty type are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(WifiCheckEvent event) {
        String name = event.getType();
        if (TextUtils.isEmpty(name)) {
            return;
        }

        if(name.equals("EV_STATUS_CHANGED")) {
            onStatusChanged();
        } else if(name.equals("EV_VPN_CHANGED")) {
            prepareLostVpnTip(name, 1);
            refreshVpnHeader(); //update Vpn Header
            // Rebinds, with a payload, the rows between the VPN header and the trailing EMPTY row.
            // Example: header at 4 and 8 items give rows 5 and 6, a count of 8 - 4 - 2 = 2.
            adapter.notifyItemRangeChanged(vpnHeaderPos + 1,
                    items.size() - vpnHeaderPos - 2, new Object());
        } else if (name.equals("EV_TOP_VISIBLE_HEIGHT")) {
            topVisibleHeight = event.getValue();
        }
    }

    /**
     * Checks the lost-VPN tip, rebinds the header, re-applies the status, and shows the progress
     * dialog again if loading has not finished and the shield is enabled.
     */
    @Override
    public void onResume() {
        Logger.debug(AppFragment.class.getSimpleName(), "onResume");
        super.onResume();
        if (prepareLostVpnTip("onResume", 1)) {
            Logger.info(AppFragment.class.getSimpleName(), "needToShowLostVpnTip in onResume");
        }
        refreshVpnHeader(); //update Vpn Header
        onStatusChanged();

        if (!dataLoaded && ContentShieldUtil.isEnabled() &&
                (progressDialog == null || !progressDialog.isShowing())) {
            progressDialog = ViewUtil.showProgressDialog(getActivity(),
                    getString(R.string.wait));
        }
    }

    /**
     * Checks the VPN app list before stopping, so selection changes made on this screen reach the
     * running VPN.
     */
    @Override
    public void onStop() {
        Logger.debug(AppFragment.class.getSimpleName(), "onStop");
        checkVpnAppsChanged();
        super.onStop();
    }
}
