/*
 * Shows a confirmation dialog whose title and description are built from string resources chosen
 * by a popup type, and which can list apps in a RecyclerView. The constructor inflates the layout
 * first, then applies the type and the app list, which both write into those views, and then wires
 * the buttons. OK passes the adapter's selected keys to the listener's onConfirm, and Cancel calls
 * onCancel; both then dismiss. showDialog is what puts the inflated layout into the window and
 * sizes it.
 */
package com.pelsavio.appreport.custom.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.pelsavio.appreport.adapter.ReportDialogAdapter;
import com.pelsavio.appreport.model.AppEntry;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.util.ViewUtil;

import java.util.HashSet;
import java.util.List;

public class ReportDialog extends AlertDialog {

    private Context context;
    private LayoutInflater inflater;
    private LinearLayoutManager layoutManager;
    private List<AppEntry> apps;

    /**
     * Chooses which text set updateContent writes; see PopupType.
     */
    private int popupType = PopupType.POPUP_0;
    private ReportDialogAdapter adapter;

    // Widgets
    private View contentView;
    private RecyclerView uncheckedAppRecycler;
    private TextView titleView;
    private TextView descView;
    private Button cancelButton;
    private Button okButton;

    private ReportDialogListener listener;

    /**
     * Types 0 to 2 use the allow-permission strings, 3 to 7 the enable-feature strings with a card
     * title, and 8 and 9 fixed strings plus the visible app list. Any other value matches no case
     * in updateContent and leaves the texts as they were.
     */
    public interface PopupType {

        int POPUP_0 = 0;
        int POPUP_1 = 1;
        int POPUP_2 = 2;
        int POPUP_3 = 3;
        int POPUP_4 = 4;
        int POPUP_5 = 5;
        int POPUP_6 = 6;
        int POPUP_7 = 7;
        int POPUP_8 = 8;
        int POPUP_9 = 9;

    }

    public ReportDialog(@NonNull Context context, List<AppEntry> apps, int popupType) {
        super(context);
        this.popupType = popupType;
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        layoutManager = new LinearLayoutManager(this.context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        this.apps = apps;
        adapter = new ReportDialogAdapter(this.context);
        // initViews must run first, because setPopupType and setApps write into the views it finds
        // and bindListeners attaches to its buttons.
        initViews();
        setPopupType(popupType);
        setApps(apps);
        bindListeners();
    }

    /**
     * Uses the first resource as a format pattern and the second resource string as its single
     * argument.
     */
    private String formatTwoStrings(int sourceId, int secondId) {
        return String.format(context.getResources().getString(sourceId),
                context.getResources().getString(secondId));
    }

    /**
     * The two argument strings fill the pattern's specifiers in order, unless the pattern uses
     * explicit indexes.
     */
    private String formatThreeStrings(int sourceId, int secondId, int thirdId) {
        return String.format(context.getResources().getString(sourceId),
                context.getResources().getString(secondId),
                context.getResources().getString(thirdId));
    }

    private void initViews() {
        // Inflated without a parent; showDialog later installs this view as the window content.
        contentView = inflater.inflate(R.layout.dialog_report, null, false);
        uncheckedAppRecycler = (RecyclerView) contentView.findViewById(R.id.recycler_unchecked_app);
        titleView = (TextView) contentView.findViewById(R.id.tv_dialog_title);
        descView = (TextView) contentView.findViewById(R.id.tv_dialog_desc);
        cancelButton = (Button) contentView.findViewById(R.id.btn_cancel);
        okButton = (Button) contentView.findViewById(R.id.btn_ok);
    }

    private void updateContent() {
        // Each listed case sets both texts and the list visibility, so changing the type on an
        // open dialog fully replaces the previous variant.
        switch (popupType) {
            case PopupType.POPUP_0: {
                titleView.setText(formatTwoStrings(R.string.report_allow_permission_popup_title, R.string.content_shield));
                descView.setText(formatTwoStrings(R.string.report_allow_permission_popup_desc, R.string.content_shield));
                uncheckedAppRecycler.setVisibility(View.GONE);
                break;
            }
            case PopupType.POPUP_1: {
                titleView.setText(formatTwoStrings(R.string.report_allow_permission_popup_title, R.string.wifi_checker));
                descView.setText(formatTwoStrings(R.string.report_allow_permission_popup_desc, R.string.wifi_checker));
                uncheckedAppRecycler.setVisibility(View.GONE);
                break;
            }
            case PopupType.POPUP_2: {
                titleView.setText(formatTwoStrings(R.string.report_allow_permission_popup_title, R.string.mainui_payguard_feature));
                descView.setText(formatTwoStrings(R.string.report_allow_permission_popup_desc, R.string.mainui_payguard_feature));
                uncheckedAppRecycler.setVisibility(View.GONE);
                break;
            }
            case PopupType.POPUP_3: {
                titleView.setText(formatTwoStrings(R.string.report_enable_feature_popup_title, R.string.content_shield));
                // From this case on, the description also takes a card title as its second
                // argument.
                descView.setText(formatThreeStrings(R.string.report_enable_feature_popup_desc, R.string.content_shield, R.string.report_browsing_card_title));
                uncheckedAppRecycler.setVisibility(View.GONE);
                break;
            }
            case PopupType.POPUP_4: {
                titleView.setText(formatTwoStrings(R.string.report_enable_feature_popup_title, R.string.content_shield));
                descView.setText(formatThreeStrings(R.string.report_enable_feature_popup_desc, R.string.content_shield, R.string.report_email_card_title));
                uncheckedAppRecycler.setVisibility(View.GONE);
                break;
            }
            case PopupType.POPUP_5: {
                titleView.setText(formatTwoStrings(R.string.report_enable_feature_popup_title, R.string.content_shield));
                descView.setText(formatThreeStrings(R.string.report_enable_feature_popup_desc, R.string.content_shield, R.string.report_social_card_title));
                uncheckedAppRecycler.setVisibility(View.GONE);
                break;
            }
            case PopupType.POPUP_6: {
                titleView.setText(formatTwoStrings(R.string.report_enable_feature_popup_title, R.string.content_shield));
                descView.setText(formatThreeStrings(R.string.report_enable_feature_popup_desc, R.string.content_shield, R.string.report_wtp_other_card_title));
                uncheckedAppRecycler.setVisibility(View.GONE);
                break;
            }
            case PopupType.POPUP_7: {
                titleView.setText(formatTwoStrings(R.string.report_enable_feature_popup_title, R.string.wifi_checker));
                descView.setText(formatThreeStrings(R.string.report_enable_feature_popup_desc, R.string.wifi_checker, R.string.report_wifi_card_title));
                uncheckedAppRecycler.setVisibility(View.GONE);
                break;
            }
            case PopupType.POPUP_8: {
                // These two variants use fixed strings and are the only ones that show the app
                // list.
                titleView.setText(R.string.premium_security_scanner);
                descView.setText(R.string.report_app_scan_enable_dialog_desc);
                uncheckedAppRecycler.setVisibility(View.VISIBLE);
                break;
            }
            case PopupType.POPUP_9: {
                titleView.setText(R.string.report_safe_surfing_enable_dialog_title);
                descView.setText(R.string.report_safe_surfing_enable_dialog_desc);
                uncheckedAppRecycler.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    private void bindAppList() {
        // A null or empty list changes nothing, so the recycler keeps whatever items and adapter
        // were bound earlier, or has none.
        if (apps != null && !apps.isEmpty()) {
            adapter.setItems(apps);
            uncheckedAppRecycler.setLayoutManager(layoutManager);
            uncheckedAppRecycler.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    private void bindListeners() {
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The listener receives the adapter's selected keys, so the caller sees the
                    // selection made in the list.
                    listener.onConfirm(adapter == null ? null : adapter.getSelectedKeys());
                }
                // The dialog closes after the callback whether or not a listener is set.
                ReportDialog.this.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel();
                }
                ReportDialog.this.dismiss();
            }
        });
    }

    public int getPopupType() {
        return popupType;
    }

    /**
     * Reapplies the texts at once, so calling this on an open dialog updates it in place.
     */
    public void setPopupType(int popupType) {
        this.popupType = popupType;
        updateContent();
    }

    /**
     * Stored for the button handlers; without a listener, the buttons only dismiss.
     */
    public void setListener(ReportDialogListener listener) {
        this.listener = listener;
    }

    /**
     * Binds straight away; see bindAppList for null or empty input.
     */
    public void setApps(List<AppEntry> apps) {
        this.apps = apps;
        bindAppList();
    }

    public void showDialog() {
        // show() comes first so the dialog is already created. AlertDialog installs its own
        // content on first show, and the layout and size set below replace it.
        this.show();
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams wl = window.getAttributes();
            // Sets the width to 90% of the screen, e.g. 972 pixels on a 1080-wide screen, and lets
            // the height follow the content.
            wl.width = (int) (ViewUtil.getScreenWidth(context) * 0.9);
            wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(wl);
            // Only the two buttons call the listener; a dismissal by any other means calls neither
            // callback.
            setCanceledOnTouchOutside(false);
            // A transparent window background leaves the layout's own background as the dialog's
            // visible shape.
            window.setBackgroundDrawableResource(R.color.transparent);
            window.setContentView(contentView);
        }
    }

    /**
     * Both callbacks run before the dialog dismisses itself.
     */
    public interface ReportDialogListener {
        void onConfirm(HashSet<String> selectedApps);

        void onCancel();
    }

}
