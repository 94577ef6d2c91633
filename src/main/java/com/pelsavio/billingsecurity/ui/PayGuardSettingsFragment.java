/*
 * Shows the PayGuard settings screen. It has a toggle for checking risks without PayGuard, counts
 * of approved apps and trusted Wi-Fi networks that open their list screens, and an add-shortcut
 * row. onCreate reads the shortcut flag from the arguments before onCreateView binds the views, so
 * the shortcut row can be hidden. Each onResume reloads the toggle from AppPrefs and registers for
 * one approved-apps callback from PayGuardDataLayer. It also greys out the controls unless the
 * permission and device checks pass. The trusted Wi-Fi count comes from a LiveData observed in
 * onActivityCreated, and approved-app updates go through a Handler whose queue is cleared in
 * onDestroyView.
 */
package com.pelsavio.billingsecurity.ui;

import android.Manifest;
import android.arch.lifecycle.Observer;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavio.billingsecurity.launcher.PayGuardDataLayer;
import com.pelsavio.billingsecurity.model.ApprovedApp;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.ui.WtpTrustedWifiActivity;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.util.PermissionUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.tmmssuite.wtp.cache.WtpProvider;
import com.pelsavio.tmmssuite.wtp.database.TrustedWifiEntry;
import com.pelsavio.tmmssuite.wtp.vm.TrustedWifiViewModel;

import java.util.ArrayList;
import java.util.List;

public class PayGuardSettingsFragment extends Fragment implements PayGuardDataLayer.ApprovedListener {

    private LinearLayout rootLayout;
    private RelativeLayout checkRiskWithoutPayguardLayout;
    private TextView statusText;
    private CheckBox securityRiskCheckBox;
    private LinearLayout approvedListLayout;
    private TextView approvedNumText;
    private LinearLayout approvedWifiListLayout;
    private TextView approvedWifiNumText;

    private LinearLayout addShortcutLayout;

    private TrustedWifiViewModel trustedWifiViewModel;

    /**
     * True when the fragment runs in the shortcut window. onCreate sets it from the
     * EXTRA_IS_SHORTCUT argument, and bindViews reads it, so it stays false when there are no
     * arguments.
     */
    private boolean shortcutMode = false;

    /**
     * Created with the fragment, so its runnables run on the looper of the thread that built it.
     * onDestroyView empties its queue so that no posted update reaches views that are gone.
     */
    private Handler handler = new Handler();

    /**
     * The flag travels in the arguments bundle rather than a field, so it comes back with the
     * fragment and is read again in onCreate.
     */
    public static PayGuardSettingsFragment newInstance(boolean isShortcut) {
        Bundle args = new Bundle();
        args.putBoolean("EXTRA_IS_SHORTCUT", isShortcut);
        PayGuardSettingsFragment payguardSettingsFragment = new PayGuardSettingsFragment();
        payguardSettingsFragment.setArguments(args);
        return payguardSettingsFragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_payguard_settings, container, false);
        bindViews(view);
        bindClickListeners();
        return view;
    }

    /**
     * Must run after bindViews, because every listener is set on a view that bindViews looks up.
     */
    private void bindClickListeners() {
        // Tapping the whole row flips the checkbox. setChecked also fires the checked-change
        // listener below, which stores the new value, so the status text is set twice with the
        // same string.
        checkRiskWithoutPayguardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (securityRiskCheckBox.isChecked()) {
                    securityRiskCheckBox.setChecked(false);
                    statusText.setText(getString(R.string.disabled));
                } else {
                    securityRiskCheckBox.setChecked(true);
                    statusText.setText(getString(R.string.enabled));
                }
            }
        });
        // The only place the preference is written. Every checked change, whether from the box,
        // the row or the reload in onResume, stores isChecked in AppPrefs and updates the status
        // text.
        securityRiskCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                AppPrefs.setCheckRisksWithoutPayguard(isChecked);
                if (isChecked) {
                    statusText.setText(getString(R.string.enabled));
                } else {
                    statusText.setText(getString(R.string.disabled));
                }
            }
        });

        approvedListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(PayGuardSettingsFragment.this.getActivity(), PayGuardApprovedListActivity.class);
                PayGuardSettingsFragment.this.startActivity(intent);
            }
        });

        approvedWifiListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(PayGuardSettingsFragment.this.getContext(), WtpTrustedWifiActivity.class);
                PayGuardSettingsFragment.this.startActivity(intent);
            }
        });

        // The success toast is shown only below API 26 (Android O). On O and later, nothing is
        // shown here after createShortcut.
        addShortcutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ViewUtil.createShortcut(PayGuardSettingsFragment.this.getActivity());
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    Toast.makeText(PayGuardSettingsFragment.this.getActivity(), R.string.create_shortcut_success, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void bindViews(View view) {
        rootLayout = (LinearLayout) view.findViewById(R.id.ll_payguard_settings_root);
        checkRiskWithoutPayguardLayout = (RelativeLayout) view.findViewById(R.id.rl_check_risk_without_payguard);
        statusText = (TextView) view.findViewById(R.id.tv_status);
        securityRiskCheckBox = (CheckBox) view.findViewById(R.id.cb_check_security_risks);
        approvedListLayout = (LinearLayout) view.findViewById(R.id.ll_approved_list);
        approvedNumText = (TextView) view.findViewById(R.id.tv_approved_num);

        approvedWifiListLayout = (LinearLayout) view.findViewById(R.id.ll_approved_wifi_list);
        approvedWifiNumText = (TextView) view.findViewById(R.id.tv_approved_wifi_num);

        addShortcutLayout = (LinearLayout) view.findViewById(R.id.ll_add_shortcut);
        // This relies on onCreate having read the argument before onCreateView calls bindViews;
        // otherwise the row would always show.
        if (shortcutMode) {
            addShortcutLayout.setVisibility(View.GONE);
        } else {
            addShortcutLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment is built without newInstance, and shortcutMode
        // then keeps its false default.
        Bundle bundle = getArguments();
        if (bundle != null) {
            shortcutMode = bundle.getBoolean("EXTRA_IS_SHORTCUT");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // remove all callbacks
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Setting the checkbox here fires its listener, which writes the same value back to
        // AppPrefs. The screen therefore shows the stored value each time it returns to the
        // foreground.
        if (AppPrefs.getCheckRisksWithoutPayguard()) {
            securityRiskCheckBox.setChecked(true);
            statusText.setText(getString(R.string.enabled));
        } else {
            securityRiskCheckBox.setChecked(false);
            statusText.setText(getString(R.string.disabled));
        }
        // Registration is renewed on every resume because onApprovedAppsChanged clears the
        // listener after its first callback.
        PayGuardDataLayer.getInstance().setApprovedListener(this);
        refreshEnabledState();
    }

    private void refreshEnabledState() {
        // Controls are enabled only if all checks pass: accessibility on, usage access granted, a
        // supported device and, on API 26 and up, fine location permission. Below API 26 the
        // location check is skipped.
        if (PermissionUtil.isAccessibilityEnabled(getActivity())
                && PermissionUtil.isUsageAccessGranted(getActivity())
                && PermissionUtil.isSupportedDevice()
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || PermissionUtil.hasPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION))) {
            enableFeatures();
        } else {
            disableFeatures();
        }
    }

    /**
     * Disables the risk row, checkbox, approved-apps row and shortcut row so that taps do nothing.
     * The grey mask is drawn as the root's foreground only on API 23 (M) and later.
     */
    private void disableFeatures() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            rootLayout.setForeground(getResources().getDrawable(R.drawable.img_disable_mask));
        }
        checkRiskWithoutPayguardLayout.setEnabled(false);
        securityRiskCheckBox.setEnabled(false);
        approvedListLayout.setEnabled(false);
        addShortcutLayout.setEnabled(false);
    }

    /**
     * Reverses disableFeatures on the same four controls and removes the mask on API 23 and later.
     */
    private void enableFeatures() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            rootLayout.setForeground(null);
        }
        checkRiskWithoutPayguardLayout.setEnabled(true);
        securityRiskCheckBox.setEnabled(true);
        approvedListLayout.setEnabled(true);
        addShortcutLayout.setEnabled(true);
    }

    /**
     * The count is formatted inside a runnable posted to the handler, so it runs on the handler's
     * thread and onDestroyView can cancel it. For example, a list of 3 apps passes the string "3"
     * into the approved-count text.
     */
    @Override
    public void onApprovedAppsChanged(final ArrayList<ApprovedApp> apps) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                String approvedNum = String.format(getString(R.string.payguard_settings_approved_num), apps.size() + "");
                approvedNumText.setText(approvedNum);
            }
        };
        handler.post(runnable);
        // Cleared right after the post, so only one update arrives per resume until onResume
        // registers again.
        PayGuardDataLayer.getInstance().clearApprovedListener();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // view model to show trusted wifi info.
        trustedWifiViewModel = WtpProvider.getTrustedWifiViewModel(getActivity());

        // The fragment is the lifecycle owner, so updates stop once it is destroyed.
        // onActivityCreated runs after onCreateView, so approvedWifiNumText is already bound. A
        // list of 2 entries puts the int 2 into the trusted-Wi-Fi text and logs it.
        trustedWifiViewModel.getWifiList().observe(this, new Observer<List<TrustedWifiEntry>>() {
            @Override
            public void onChanged(@Nullable List<TrustedWifiEntry> wifiEntries) {
                int count = wifiEntries.size();
                approvedWifiNumText.setText(String.format(getString(R.string.wifi_trusted_desc), count));

                Logger.info("PayGuardSettingsFragment", "update trusted wifi: " + count);
            }
        });
    }
}
