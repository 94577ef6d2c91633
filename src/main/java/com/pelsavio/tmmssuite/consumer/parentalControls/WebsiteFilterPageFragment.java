/*
 * Drives the parental-controls website filter page: an on/off switch, a three-step filter level
 * selector, and rows that open the block list, the approved list and the history, each row showing
 * a live count. The shared WtpSettings singleton holds the state: the switch writes pcStatus
 * through onProtectionChanged, and level taps write pcLevel through updateLevelViews. Lifecycle
 * order matters: onAttach schedules the hole measurement, onCreate sets its margin, onCreateView
 * caches views, onActivityCreated fetches settings and view models and then binds clicks, and
 * onResume reconciles the switch with login and permission state. Positions that depend on layout
 * are computed in one-shot global layout listeners that remove themselves after running.
 */
package com.pelsavio.tmmssuite.consumer.parentalControls;

import android.app.Activity;
import android.arch.lifecycle.Observer;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.main.ui.permission.AllowPermissionsActivity;
import com.pelsavio.tmmssuite.consumer.uicomponent.Switcher;
import com.pelsavio.tmmssuite.consumer.wtp.common.WtpBWListActivity;
import com.pelsavio.tmmssuite.consumer.wtp.common.WtpHistoryActivity;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.tracker.CampaignTracker;
import com.pelsavio.tmmssuite.tracker.EventReporter;
import com.pelsavio.tmmssuite.util.LegalUrls;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.PermissionUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.tmmssuite.wtp.cache.WtpProvider;
import com.pelsavio.tmmssuite.wtp.database.BlockedUrlEntry;
import com.pelsavio.tmmssuite.wtp.database.WtpHistoryEntry;
import com.pelsavio.tmmssuite.wtp.settings.WtpSettings;
import com.pelsavio.tmmssuite.wtp.vm.UrlListViewModel;
import com.pelsavio.tmmssuite.wtp.vm.WtpHistoryViewModel;

import java.util.List;

public class WebsiteFilterPageFragment extends Fragment {

    private static final String TAG = LogTagUtil.getTag(WebsiteFilterPageFragment.class);

    /**
     * Index i stands for filter level 2 - i, so index 0 is level 2 and index 2 is level 0;
     * onCreateView labels the views in that reversed order.
     */
    private ImageView[] levelImages;
    private TextView[] levelLabels;

    /**
     * Assigned in onActivityCreated, so code that runs before then must not use it;
     * onProtectionChanged checks it for null.
     */
    WtpSettings pcSettings;

    private TextView whiteListDesc;
    private TextView blackListDesc;
    private boolean needsReset = false;

    private FrameLayout contentLayout = null;
    private RelativeLayout switcherLayout = null;

    private LinearLayout permTipBar = null;
    private ImageView tipClose = null;
    private TextView expireInDaysText = null;
    private ImageView arrowUp = null;
    private RelativeLayout blackListLayout = null;
    private RelativeLayout whiteListLayout = null;
    private RelativeLayout historyLayout = null;

    private TextView historyDesc = null;
    private ScrollView scrollContent = null;
    private TextView pcDescription = null;
    private Switcher enableSwitcher = null;
    private RelativeLayout bodyLayout = null;

    private RelativeLayout permAlertBar = null;
    private TextView alertMsg = null;
    private ImageView dropdownIcon = null;

    private UrlListViewModel blockListViewModel;
    private UrlListViewModel approvedListViewModel;
    private WtpHistoryViewModel historyViewModel;

    /**
     * Rectangle around the level selector, relative to layout_main and grown by holeMarginPx on
     * each side, that is passed to HintLockSettingActivity. A width of 0 means it has not been
     * measured yet.
     */
    private HintLockSettingActivity.HintHoleRect holeRect = null;
    /**
     * Set to 16dp in pixels in onCreate; the layout listeners read it only when they fire, which
     * is after onCreate.
     */
    private int holeMarginPx = 0;
    /**
     * Set when onResume shows the first-enter tip bar; onDestroy then clears the first-enter
     * preference so the tip does not come back.
     */
    private boolean hintShown = false;

    /**
     * Opens the list screen for one list type; 3 is the block list and 1 is the approved list, the
     * same types used for the view models in onActivityCreated.
     */
    private void openBwList(int listType) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), WtpBWListActivity.class);
        intent.putExtra("wtp_list_type", listType);
        startActivity(intent);
    }

    /**
     * Returns without saving anything if the settings are not fetched yet. The controls are
     * unmasked only when the switch is on and all permissions are granted. The status is still
     * saved as given either way, so turning the switch on without permissions stores "on" but
     * leaves the controls masked.
     */
    private void onProtectionChanged(Boolean isChecked) {
        if (pcSettings == null){
            Logger.error(TAG, "onPcStatusChanged, mPcSettings is null");
            return;
        }
        if (isChecked && PermissionUtil.hasAllPermissions()) {
            enableControls();
        } else {
            disableControls();
        }
        pcSettings.set(WtpSettings.pcStatus, isChecked);
        // Reads both values back from the settings, so the redraw shows what was actually stored.
        updateLevelViews(pcSettings.get(WtpSettings.pcStatus).booleanValue(), pcSettings.get(WtpSettings.pcLevel).intValue());
        // Unboxes isChecked, so the caller must pass a non-null Boolean.
        EventReporter.reportPcSwitch(getContext(), isChecked.booleanValue() ? "on" : "off");
    }

    /**
     * Maps the level to a button index with 2 - level; for example, level 0 gives index 2 and
     * level 2 gives index 0. When enabled, only the matching button is bolded and marked, and its
     * level is saved. A level of -1 gives index 3, which matches no button, so all three are drawn
     * unselected and the text is left as it was. When disabled, every button is unselected and the
     * text becomes "off".
     */
    private void updateLevelViews(boolean enabled, int targetLevel) {
        int targetIndex = 2 - targetLevel;
        for (int i = 0; i < 3; ++i) {
            if (targetIndex == i && enabled) {
                // Writes only when the level actually changes, so redrawing with the stored level
                // causes no write.
                if (pcSettings.get(WtpSettings.pcLevel).intValue() != targetLevel) {
                    pcSettings.set(WtpSettings.pcLevel, Integer.valueOf(targetLevel));
                    syncLevelSetting();
                }
                levelImages[i].setBackgroundResource(R.drawable.btn_level_control_drag);
                levelLabels[i].setTypeface(null, Typeface.BOLD);
                updateLevelText(targetLevel);
            } else {
                levelImages[i].setBackgroundResource(R.drawable.btn_level_control_unselected);
                levelLabels[i].setTypeface(null, Typeface.NORMAL);
            }
        }
        if (!enabled) {
            updateLevelText(-1);
        }
    }

    /**
     * Levels 0, 1 and 2 map to the low, middle and high descriptions. Any other value, including
     * the -1 passed when the filter is off, shows the "off" string.
     */
    private void updateLevelText(int level) {
        int resId;
        switch (level) {
            case 0:
                resId = R.string.pc_info_low;
                break;
            case 1:
                resId = R.string.pc_info_middle;
                break;
            case 2:
                resId = R.string.pc_info_high;
                break;
            default:
                resId = R.string.off;
        }
        pcDescription.setText(resId);
    }

    /**
     * Sets the tip text, then waits for the next layout pass to place the up-arrow under the
     * centre of the switch thumb and the tip bar just below the switch. Any exception, such as one
     * raised when the fragment has no activity, is printed and swallowed.
     */
    private void alignHintView() {
        expireInDaysText.setText(R.string.feature_first_enter_hint);
        try {
            ViewTreeObserver observer = getActivity().getWindow().getDecorView().getViewTreeObserver();
            if (observer != null && observer.isAlive()) {
                observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // For example, with switcherLayout at left 20 and top 100, and the switch
                        // at left 300, top 10, controller width 60 and height 40, x = 20 + 300 +
                        // 30 = 350 and y = 100 + 10 + 40 = 150. The alert bar's top is added to y
                        // only while that bar is shown.
                        int x = 0, y = 0;
                        if (permAlertBar.isShown()) {
                            y += permAlertBar.getTop();
                        }
                        if (null != switcherLayout) {
                            x += switcherLayout.getLeft();
                            y += switcherLayout.getTop();
                        }
                        if (null != enableSwitcher) {
                            x += enableSwitcher.getLeft() + enableSwitcher.getControllerWidth() / 2;
                            y += enableSwitcher.getTop() + enableSwitcher.getHeight();
                        }
                        if (null != arrowUp) {
                            arrowUp.setX(x - arrowUp.getWidth() / 2);
                        }
                        if (null != permTipBar) {
                            permTipBar.setY(y);
                        }

                        // Removing the listener makes this run only once. The isAlive check is
                        // needed because calling a dead ViewTreeObserver throws
                        // IllegalStateException.
                        if (observer.isAlive()) {
                            observer.removeGlobalOnLayoutListener(this);
                        }
                    }
                });
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void syncLevelSetting() {
        if (pcSettings.get(WtpSettings.pcStatus).booleanValue()) {
            pcSettings.get(WtpSettings.pcLevel).intValue();
        }
    }

    /**
     * Puts a mask drawable over the content, disables it, and makes the three rows and the level
     * buttons unclickable. The level images are reset to unselected, but the label typefaces are
     * left as they were.
     */
    private void disableControls() {
        contentLayout.setForeground(getResources().getDrawable(R.drawable.img_disable_mask));
        contentLayout.setEnabled(false);

        blackListLayout.setClickable(false);
        whiteListLayout.setClickable(false);
        historyLayout.setClickable(false);
        for (int i = 0; i < 3; ++i) {
            levelImages[i].setClickable(false);
            levelImages[i].setBackgroundResource(R.drawable.btn_level_control_unselected);
        }
    }

    /**
     * Does nothing unless all permissions are granted. The preference is set before the toast
     * appears, so the tip shows at most once, and only when the WRS status is off.
     */
    private void enableControls() {
        if (PermissionUtil.hasAllPermissions()) {
            if (!pcSettings.isWrsStatus() && !AppPrefs.getPcPromoteCsShown()) {
                AppPrefs.setPcPromoteCsShown(true);
                ViewUtil.showTipToast(getActivity(), R.drawable.ico_smart_surf_white, R.string.vpn_turn_on_tip_better, 0);
            }

            contentLayout.setForeground(null);
            contentLayout.setEnabled(true);

            blackListLayout.setClickable(true);
            whiteListLayout.setClickable(true);
            historyLayout.setClickable(true);
            for (int i = 0; i < 3; ++i) {
                levelImages[i].setClickable(true);
            }
            // Redraws the level buttons and text from stored settings, because disableControls had
            // reset the images.
            updateLevelViews(pcSettings.get(WtpSettings.pcStatus).booleanValue(), pcSettings.get(WtpSettings.pcLevel).intValue());
        }
    }

    /**
     * Measures only while the first-start flag is false, meaning the lock hint has not been shown
     * yet. The measurement waits for layout because the view positions are zero before then. Any
     * exception is printed and ignored.
     */
    private void computeHoleRect() {
        boolean isFirstStart = AppPrefs.getWebsiteFilterFirstStart();
        if (!isFirstStart) {
            try {
                ViewTreeObserver observer = getActivity().getWindow().getDecorView().getViewTreeObserver();
                if (observer != null && observer.isAlive()) {
                    observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            final View guideLayout = getActivity().findViewById(R.id.layout_level);
                            final View layoutMain = getActivity().findViewById(R.id.layout_main);
                            int[] location = new int[2];
                            guideLayout.getLocationOnScreen(location);

                            Rect rect = new Rect();
                            // 获取状态栏高度
                            getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

                            // Turns the screen x into an offset from layout_main when the selector
                            // lies to its right; otherwise the raw screen x is kept.
                            holeRect.left = location[0] > layoutMain.getLeft() ? (location[0] - layoutMain.getLeft()) : location[0];
                            int statusBarHeight = rect.top;
                            // Converts the screen y into window-content y by taking off the top of
                            // the visible frame, which is the status bar height.
                            holeRect.top = location[1] - statusBarHeight;
                            holeRect.width = guideLayout.getWidth();
                            holeRect.height = guideLayout.getHeight();

                            // For example, with the selector at screen (48, 400), layoutMain left
                            // 16, status bar 24, size 300x120 and a 16px margin, the result is
                            // left 16, top 360, width 332 and height 152.
                            holeRect.left -= holeMarginPx;
                            holeRect.top -= holeMarginPx;
                            holeRect.width += holeMarginPx * 2;
                            holeRect.height += holeMarginPx * 2;

                            if (!PermissionUtil.hasAllPermissions()) {
                                Configuration configuration = getResources().getConfiguration();
                                // isTablet is computed only in landscape. The shift below is
                                // therefore skipped only in landscape when both screen dimensions
                                // are at least 600dp.
                                boolean hasPortrait = configuration.orientation
                                        == Configuration.ORIENTATION_PORTRAIT;
                                boolean isTablet = hasPortrait ? false : (configuration.screenWidthDp >= 600
                                        && configuration.screenHeightDp >= 600);
                                if (hasPortrait || !isTablet) {
                                    // While the permission alert bar is visible it pushes the
                                    // selector down, so the hole moves up by the bar's height and
                                    // then back down by 9dp.
                                    holeRect.top -= permAlertBar.getHeight();
                                    holeRect.top += ViewUtil.dpToPx(getActivity(), 9.0F);
                                }
                            }

                            Logger.debug(TAG, "WebsiteFilterPageFragment getHoleRect mHoleRect=" + holeRect.left + ", " + holeRect.top
                                    + ", " + holeRect.width + ", " + holeRect.height + ", layoutMain.getLeft()=" + layoutMain.getLeft());

                            if (observer.isAlive()) {
                                observer.removeGlobalOnLayoutListener(this);
                            }
                        }
                    });
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * If the hole was already measured (non-zero width), it launches the hint activity at once
     * with hint type 3 and CLEAR_TOP. Otherwise it measures on the next layout pass and launches
     * from inside the listener.
     */
    private void showHintLockSetting() {
        if (holeRect.width != 0) {
            Logger.debug(TAG, "showHint oldHoleRect=" + holeRect);
            Bundle bundle = new Bundle();
            bundle.putSerializable("hint_extra_hole_rect", holeRect);
            Intent intent = new Intent(getActivity(), HintLockSettingActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("hint_extra_type", 3);
            intent.putExtras(bundle);
            getActivity().startActivity(intent);
            return;
        }

        // Unlike computeHoleRect, this path makes no adjustment for the permission alert bar.
        try {
            ViewTreeObserver observer = getActivity().getWindow().getDecorView().getViewTreeObserver();
            if (observer != null && observer.isAlive()) {
                observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        final View guideLayout = getActivity().findViewById(R.id.layout_level);
                        final View layoutMain = getActivity().findViewById(R.id.layout_main);

                        int[] location = new int[2];
                        guideLayout.getLocationOnScreen(location);

                        Rect rect = new Rect();
                        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
                        // 获取状态栏高度
                        int statusBarHeight = rect.top;
                        holeRect.left = location[0] > layoutMain.getLeft() ? (location[0] - layoutMain.getLeft()) : location[0];
                        holeRect.top = location[1] - statusBarHeight;
                        holeRect.width = guideLayout.getWidth();
                        holeRect.height = guideLayout.getHeight();

                        holeRect.left -= holeMarginPx;
                        holeRect.top -= holeMarginPx;
                        holeRect.width += holeMarginPx * 2;
                        holeRect.height += holeMarginPx * 2;
                        Logger.debug(TAG, "showHint mHoleRect=" + holeRect + ", layoutMain.getLeft()=" + layoutMain.getLeft());

                        Bundle bundle = new Bundle();
                        bundle.putSerializable("hint_extra_hole_rect", holeRect);
                        Intent intent = new Intent(getActivity(), HintLockSettingActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("hint_extra_type", 3);
                        intent.putExtras(bundle);
                        getActivity().startActivity(intent);

                        if (observer.isAlive()) {
                            observer.removeGlobalOnLayoutListener(this);
                        }
                    }
                });
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs the views cached by onCreateView, so it is called from onActivityCreated.
     */
    public void bindClickListeners() {
        for (int i = 0; i < 3; ++i) {
            levelImages[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Finds which button was tapped and converts its index j to level 2 - j; if no
                    // id matches, the level stays -1. The current status is passed along, so a tap
                    // while the filter is off saves no level.
                    int newLevel = -1;
                    for (int j = 0; j < 3; ++j) {
                       if (v.getId() == levelImages[j].getId()) {
                           newLevel = 2 - j;
                       }
                    }
                    updateLevelViews(pcSettings.get(WtpSettings.pcStatus).booleanValue(), newLevel);
                }
            });
        }

        blackListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBwList(3);
            }
        });

        whiteListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBwList(1);
            }
        });

        historyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), WtpHistoryActivity.class);
                // History type 1 matches the history view model fetched in onActivityCreated.
                intent.putExtra("WtpHistoryType", 1);
                startActivity(intent);
            }
        });

        tipClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the first-enter preference keeps onResume from showing the tip bar
                // again.
                permTipBar.setVisibility(View.GONE);
                AppPrefs.setWtpFirstEnter(false);
            }
        });
    }

    /**
     * Each view model is fetched per activity with the same type numbers that openBwList and the
     * history row use. Observing with the fragment as lifecycle owner means the counts update only
     * while the fragment is active.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        pcSettings = WtpSettings.getInstance();
        blockListViewModel = WtpProvider.getAppViewModel(getActivity(), 3);
        approvedListViewModel = WtpProvider.getAppViewModel(getActivity(), 1);
        historyViewModel = WtpProvider.getHistoryViewModel(getActivity(), 1);
        blockListViewModel.getItems().observe(this, new Observer() {
            public void updateBlockListCount(@Nullable List<BlockedUrlEntry> listEntries) {
                int count = listEntries.size();
                // The count is turned into a string before formatting; for example, five entries
                // fill the placeholder with "5".
                blackListDesc.setText(String.format(getString(R.string.wtp_block_list_count), "" + count));
            }

            @Override
            public void onChanged(@Nullable Object o) {
                updateBlockListCount((List<BlockedUrlEntry>) o);
            }
        });

        approvedListViewModel.getItems().observe(this, new Observer() {
            public void updateApprovedListCount(@Nullable List<BlockedUrlEntry> listEntries) {
                int count = listEntries.size();
                whiteListDesc.setText(String.format(getString(R.string.wtp_approved_list_count), "" + count));
            }

            @Override
            public void onChanged(@Nullable Object o) {
                updateApprovedListCount((List<BlockedUrlEntry>) o);
            }
        });

        historyViewModel.getEntries().observe(this, new Observer() {
            public void updateHistoryCount(@Nullable List<WtpHistoryEntry> listEntries) {
                int count = listEntries.size();
                historyDesc.setText(String.format(getString(R.string.wtp_block_count), String.valueOf(count)));
            }

            @Override
            public void onChanged(@Nullable Object o) {
                updateHistoryCount((List<WtpHistoryEntry>) o);
            }
        });

        bindClickListeners();
    }

    /**
     * The hole rect is created only once, so a retained instance keeps its measured values.
     * Measurement is scheduled here, but the listener fires only after layout.
     */
    @Override
    public void onAttach(Activity activity) {
        if (null == holeRect) {
            holeRect = new HintLockSettingActivity.HintHoleRect();
        }
        computeHoleRect();
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained instance keeps fields such as holeRect and hintShown when the activity is
        // recreated, and onCreate is not called again for it.
        setRetainInstance(true);
        // For example, at a display density of 3 this gives 48px.
        holeMarginPx = ViewUtil.dpToPx(getActivity(), 16.0F);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.parental_controls_website_fragment, container, false);
        bodyLayout = (RelativeLayout) view.findViewById(R.id.layout_body);
        contentLayout = (FrameLayout) view.findViewById(R.id.layout_content);
        switcherLayout = (RelativeLayout) view.findViewById(R.id.layout_switcher);
        permTipBar = (LinearLayout) view.findViewById(R.id.perm_tip_bar);
        tipClose = (ImageView) view.findViewById(R.id.tip_close);
        expireInDaysText = (TextView) view.findViewById(R.id.tv_expire_in_days);
        arrowUp = (ImageView) view.findViewById(R.id.img_arrow_up);
        view.findViewById(R.id.tv_desc).setVisibility(View.GONE);
        view.findViewById(R.id.img_arrow_down).setVisibility(View.GONE);

        dropdownIcon = (ImageView) view.findViewById(R.id.icon_dropdown);
        permAlertBar = (RelativeLayout) view.findViewById(R.id.perm_alert_bar);
        alertMsg = (TextView) view.findViewById(R.id.alert_msg);
        alertMsg.setText(R.string.main_action_accessibility);
        // Hidden until onResume finds permissions missing; tapping it opens the permission screen.
        permAlertBar.setVisibility(View.GONE);
        permAlertBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AllowPermissionsActivity.class);
                intent.putExtra("is_source", "from_parental_control");
                startActivity(intent);
            }
        });
        final ImageView mAlertTip = (ImageView) view.findViewById(R.id.alert_tip);
        mAlertTip.setImageResource(R.drawable.icon_status_attention_medium);
        levelImages = new ImageView[3];
        levelImages[0] = (ImageView) view.findViewById(R.id.pc_image_low);
        levelImages[1] = (ImageView) view.findViewById(R.id.pc_image_middle);
        levelImages[2] = (ImageView) view.findViewById(R.id.pc_image_high);

        levelLabels = new TextView[3];
        // Labels are assigned in reverse so that index i shows level 2 - i, which matches
        // updateLevelViews.
        levelLabels[0] = (TextView) view.findViewById(R.id.pc_level_0);
        levelLabels[0].setText(R.string.pc_level_2);
        levelLabels[1] = (TextView) view.findViewById(R.id.pc_level_1);
        levelLabels[1].setText(R.string.pc_level_1);
        levelLabels[2] = (TextView) view.findViewById(R.id.pc_level_2);
        levelLabels[2].setText(R.string.pc_level_0);

        blackListLayout = (RelativeLayout) view.findViewById(R.id.rl_pc_black_list);
        whiteListLayout = (RelativeLayout) view.findViewById(R.id.rl_pc_white_list);
        historyLayout = (RelativeLayout) view.findViewById(R.id.rl_pc_history);

        historyDesc = (TextView) view.findViewById(R.id.pc_history_desc);
        pcDescription = (TextView) view.findViewById(R.id.pc_description);
        pcDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LegalUrls.openLink(getActivity(), "WRS1");
            }
        });
        bodyLayout.setVisibility(View.VISIBLE);

        blackListDesc = (TextView) view.findViewById(R.id.pc_black_list_desc);
        whiteListDesc = (TextView) view.findViewById(R.id.pc_white_list_desc);
        enableSwitcher = (Switcher) view.findViewById(R.id.switcher_enable);
        // When the switch is turned on, the tip bar is hidden and only the first unmet requirement
        // is handled: missing permissions open the permission screen, no login starts an SSO
        // check, and otherwise the one-time lock hint is shown. The cast requires the host to be
        // ParentalControlsActivity. onProtectionChanged runs in every case, so the status is saved
        // even after a redirect.
        enableSwitcher.setOnCheckedChangeListener(new Switcher.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(View v, boolean isChecked) {
                if (isChecked) {
                    permTipBar.setVisibility(View.GONE);
                    if (!PermissionUtil.hasAllPermissions()) {
                        Intent intent = new Intent(getActivity(), AllowPermissionsActivity.class);
                        intent.putExtra("is_source", "from_parental_control");
                        startActivity(intent);
                    } else if (!NetworkJobManager.getInstance(getActivity()).isLogin()) {
                        CampaignTracker.setCampaign(getActivity().getApplicationContext(), "fromParentalControl");
                        ((ParentalControlsActivity) getActivity()).checkSsoCredential();
                    } else {
                        boolean isFirstStart = AppPrefs.getWebsiteFilterFirstStart();
                        if (!isFirstStart) {
                            showHintLockSetting();
                            // Marks the hint as shown, which also stops computeHoleRect from
                            // measuring again.
                            AppPrefs.setWebsiteFilterFirstStart(true);
                        }
                    }
                }
                onProtectionChanged(Boolean.valueOf(isChecked));
            }
        });

        scrollContent = (ScrollView) view.findViewById(R.id.scroll_content);
        scrollContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the touch, so the content cannot be scrolled while the
                // user is logged out, the filter is off, or permissions are missing.
                return (!NetworkJobManager.getInstance(getActivity()).isLogin() || !pcSettings.get(WtpSettings.pcStatus).booleanValue() || !PermissionUtil.hasAllPermissions());
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the uninstall-protection flag only when both needsReset and the
        // alert-window/usage-access preference are set.
        if (needsReset && AppPrefs.getAlertWindowAndUsageAccess()) {
            AppPrefs.setAlertWindowAndUsageAccess(false);
            if (AppPrefs.getFirstUseUninstallProtection()) {
                AppPrefs.setFirstUseUninstallProtection(false);
            }
        }

        if (hintShown) {
            AppPrefs.setWtpFirstEnter(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The switch first shows the stored status and is then forced off if the user is logged
        // out or permissions are missing; only the stored value is left as it was.
        enableSwitcher.setChecked(pcSettings.get(WtpSettings.pcStatus).booleanValue());
        if (!NetworkJobManager.getInstance(getActivity()).isLogin() || !pcSettings.get(WtpSettings.pcStatus).booleanValue() || !PermissionUtil.hasAllPermissions()) {
            disableControls();
            enableSwitcher.setChecked(false);
        } else {
            enableControls();
        }

        // With permissions missing, the alert bar is shown and its dropdown icon is centred under
        // the switch on the next layout pass. Here the full switch width is used, while
        // alignHintView uses the controller width.
        if (!PermissionUtil.hasAllPermissions()) {
            permAlertBar.setVisibility(View.VISIBLE);
            try {
                ViewTreeObserver observer = getActivity().getWindow().getDecorView().getViewTreeObserver();
                if (observer != null && observer.isAlive()) {
                    observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            int x = 0;
                            if (null != bodyLayout) {
                                x += bodyLayout.getLeft();
                            }
                            if (null != switcherLayout) {
                                x += switcherLayout.getLeft();
                            }
                            if (null != enableSwitcher) {
                                x += enableSwitcher.getLeft() + enableSwitcher.getWidth() / 2;
                            }
                            if (null != dropdownIcon) {
                                dropdownIcon.setX(x - dropdownIcon.getWidth() / 2);
                            }

                            if (observer.isAlive()) {
                                observer.removeGlobalOnLayoutListener(this);
                            }
                        }
                    });
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        } else {
            permAlertBar.setVisibility(View.GONE);
        }

        // getUserVisibleHint stops the hint from opening for a page that is not currently visible;
        // setUserVisibleHint covers the case where the page becomes visible later.
        if (getUserVisibleHint() &&
            enableSwitcher.isChecked() && !AppPrefs.getWebsiteFilterFirstStart()) {
            showHintLockSetting();
            AppPrefs.setWebsiteFilterFirstStart(true);
        }

        // The first-enter tip is shown only when everything else is ready and the switch is off,
        // pointing the user at the switch.
        if (PermissionUtil.hasAllPermissions() && NetworkJobManager.getInstance(getActivity()).isLogin() &&
            AppPrefs.getWtpFirstEnter() && !enableSwitcher.isChecked()) {
            permTipBar.setVisibility(View.VISIBLE);
            alignHintView();
            hintShown = true;
        } else {
            permTipBar.setVisibility(View.GONE);
        }
    }

    /**
     * May be called before onCreateView, hence the null check on enableSwitcher. It also checks
     * permissions directly instead of relying on onResume to force the switch off.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && null != enableSwitcher
                && enableSwitcher.isChecked() && PermissionUtil.hasAllPermissions()
                && !AppPrefs.getWebsiteFilterFirstStart()) {
            showHintLockSetting();
            AppPrefs.setWebsiteFilterFirstStart(true);
        }
        Logger.debug(TAG, "WebsiteFilterPageFragment setUserVisibleHint isVisibleToUser=" + isVisibleToUser);
    }

}
