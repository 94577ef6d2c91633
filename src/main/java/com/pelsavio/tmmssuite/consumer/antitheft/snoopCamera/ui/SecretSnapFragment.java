/*
 * Shows the lost-device snoop camera settings screen inside LostDeviceProtectionActivity, which
 * onAttach captures and the rest of the class uses for permission checks, permission screens and
 * credential queries. onCreateView binds the views, onActivityCreated wires the switch and row
 * click handlers, and onResume refreshes the email, photo count and attempt text before calling
 * updateEnabledState. updateEnabledState is the one place that greys out or enables the rows and
 * shows the permission alert, and it can overwrite the stored switch status with false. The
 * suppressDisable flag lets one such pass skip that write after the switch sent the user off to
 * grant permissions. A first-run tip bar pointing at the switch is shown only when everything is
 * granted, the user is logged in and the switch is still off.
 */
package com.pelsavio.tmmssuite.consumer.antitheft.snoopCamera.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.antitheft.snoopCamera.storage.SnoopCameraStorage;
import com.pelsavio.tmmssuite.consumer.antitheft.ui.LostDeviceProtectionActivity;
import com.pelsavio.tmmssuite.consumer.uicomponent.Switcher;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.deviceadmin.DeviceAdminUtil;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.tracker.CampaignTracker;
import com.pelsavio.tmmssuite.util.LegalUrls;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.PermissionUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;

import java.io.File;

public class SecretSnapFragment extends Fragment {

    private static final String TAG = LogTagUtil.getTag(SecretSnapFragment.class);

    /**
     * Host activity, cast in onAttach; it is null until then, and updateEnabledState returns early
     * while it is null.
     */
    private LostDeviceProtectionActivity activity = null;

    private RelativeLayout permAlertBar = null;

    /**
     * Set when the switch is turned on without camera or storage permission, so that the next
     * disabled pass of updateEnabledState keeps the stored switch status instead of clearing it;
     * that pass resets the flag.
     */
    private boolean suppressDisable = false;

    private LinearLayout permTipBar = null;
    private TextView expireInDaysText = null;

    private Switcher switcher;
    private LinearLayout protectPageLayout;
    private LinearLayout incorrectAttemptsLayout;
    private TextView incorrectAttemptsText;
    private LinearLayout editEmailLayout;
    private TextView emailAddressText;
    private LinearLayout photoLayout;

    private TextView photoNumText;

    private ImageView tipCloseButton = null;
    private RelativeLayout snoopStatusLayout = null;
    private ImageView arrowUpImage = null;
    private ImageView snoopIconImage = null;
    private TextView snoopLinkText = null;
    private FrameLayout contentLayout = null;
    private TextView snoopDetailText = null;
    /**
     * Records whether the first-run tip was shown during this fragment's life, so onDestroy can
     * mark it as seen.
     */
    private boolean tipShown = false;

    // Places the tip bar below the switcher and centers its arrow on the switch once layout is done.
    private void positionTipBar() {
        expireInDaysText.setText(R.string.feature_first_enter_hint);
        try {
            // The listener goes on the decor view so it runs after the next full layout pass, when
            // getLeft and getTop hold real values; it removes itself after one run.
            ViewTreeObserver vto = getActivity().getWindow().getDecorView().getViewTreeObserver();
            if (vto != null && vto.isAlive()) {
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // getLeft and getTop are relative to each view's parent, so the container
                        // offsets are added up; for example, with the alert bar hidden, a status
                        // layout at top 40 and a switcher at top 10 and height 30 put the tip bar
                        // at y 80.
                        int x = 0;
                        int y = 0;
                        if (permAlertBar.isShown()) {
                            y += permAlertBar.getTop();
                        }
                        if (snoopStatusLayout != null) {
                            x += snoopStatusLayout.getLeft();
                            y += snoopStatusLayout.getTop();
                        }
                        if (switcher != null) {
                            x += switcher.getLeft() + switcher.getControllerWidth() / 2;
                            y += switcher.getTop() + switcher.getHeight();
                        }
                        if (arrowUpImage != null) {
                            // Subtracting half the arrow width centers it on x, the middle of the
                            // switch's controller; for x 200 and an arrow 24 wide it lands at 188.
                            arrowUpImage.setX(x - arrowUpImage.getWidth() / 2);
                        }
                        if (permTipBar != null) {
                            permTipBar.setY(y);
                        }
                        // Checked again because the observer captured earlier may have died since
                        // registration, and removing a listener from a dead observer throws.
                        if (vto.isAlive()) {
                            vto.removeGlobalOnLayoutListener(this);
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies permission and switch state to the screen: the alert bar shows whenever
     * camera/storage access (judged through flags) or device admin is missing, and the rows are
     * enabled only when both are present and the stored switch status is on.
     */
    private void updateEnabledState(int flags) {
        boolean needEnabled = false;

        if (activity == null)
            return;

        // Missing access turns the switch off on screen; the stored status is handled in the
        // disabled branch below.
        if (!activity.isCameraAndStorageGranted(flags) || !DeviceAdminUtil.isAdminActive(activity)) {
            switcher.setChecked(false);
            needEnabled = true;
        }

        if (needEnabled)
            permAlertBar.setVisibility(View.VISIBLE);
        else
            permAlertBar.setVisibility(View.GONE);

        Logger.debug(TAG, "setStatus:" + AppPrefs.getSnoopCameraSwitchStatus());

        // The enabled branch also re-checks the switch, so the stored status, not the current
        // switch position, decides what is shown.
        if (activity.isCameraAndStorageGranted(flags) && DeviceAdminUtil.isAdminActive(getActivity())
                && AppPrefs.getSnoopCameraSwitchStatus()) {
            incorrectAttemptsLayout.setEnabled(true);
            incorrectAttemptsLayout.setClickable(true);
            protectPageLayout.setEnabled(true);
            protectPageLayout.setClickable(true);
            editEmailLayout.setEnabled(true);
            editEmailLayout.setClickable(true);
            photoLayout.setEnabled(true);
            photoLayout.setClickable(true);
            switcher.setChecked(true);
            contentLayout.setForeground(null);
            contentLayout.setEnabled(true);
        } else {
            incorrectAttemptsLayout.setEnabled(false);
            incorrectAttemptsLayout.setClickable(false);
            protectPageLayout.setEnabled(false);
            protectPageLayout.setClickable(false);
            editEmailLayout.setEnabled(false);
            editEmailLayout.setClickable(false);
            photoLayout.setEnabled(false);
            photoLayout.setClickable(false);
            // A disabled pass clears the stored switch status unless suppressDisable is set; in
            // that case the flag is consumed and the status stays as the switch listener wrote it.
            if (!suppressDisable) {
                AppPrefs.setSnoopCameraSwitchStatus(false);
            } else {
                suppressDisable = false;
            }
            // The mask drawn over the content frame shows the rows as unavailable while they are
            // disabled.
            contentLayout.setForeground(getResources().getDrawable(
                    R.drawable.img_disable_mask));
            contentLayout.setEnabled(false);
        }
    }

    /**
     * Counts only files ending in ".jpeg" in the snoop photo directory; listFiles returns null
     * when the directory is missing or unreadable, which leaves the count at zero, and the count
     * then picks the singular or plural string.
     */
    private String getPhotoCountText(){
        int count = 0;
        File photoDir = SnoopCameraStorage.getPhotoDir(getActivity());
        File[] photoList = photoDir.listFiles();
        if (null != photoList) {
            for(File file : photoList) {
                String name = file.getName();
                if (name.endsWith(".jpeg"))
                    count ++;
            }
        }

        return ViewUtil.getQuantityText(activity,R.string.snoop_camera_photo_singular,R.string.snoop_camera_photo_non_singular, count);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The stored status takes the new value first; each early return below leaves it as
        // written and sends the user to another screen instead of refreshing this one.
        switcher.setOnCheckedChangeListener(new Switcher.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(View view, boolean isChecked) {
                AppPrefs.setSnoopCameraSwitchStatus(isChecked);
                switcher.setEnabled(true);
                if (isChecked) {
                    if (!PermissionUtil.hasPermission(getActivity(), Manifest.permission.CAMERA)
                            || !PermissionUtil.hasPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                        activity.openAllowPermissions();
                        // When the user comes back, updateEnabledState then keeps the status set
                        // to true above instead of clearing it.
                        suppressDisable = true;
                        return;
                    }

                    // Unlike the permission case, suppressDisable is not set here, so if admin is
                    // still inactive on return the next updateEnabledState clears the stored
                    // status.
                    if (!DeviceAdminUtil.isAdminActive(activity)) {
                        activity.openAllowPermissions();
                        return;
                    }

                    NetworkJobManager jobManager = NetworkJobManager.getInstance(activity);
                    // Not logged in: the campaign is tagged and the status is kept on while
                    // credentials are queried.
                    if (!jobManager.isLogin()) {
                        CampaignTracker.setCampaign(activity, "fromLDP");
                        AppPrefs.setSnoopCameraSwitchStatus(true);
                        activity.queryCredentials();
                        return;
                    }
                }

                // Reached when switching off, or switching on with everything in place; switching
                // off runs the disabled branch, which keeps the status false.
                updateEnabledState(((LostDeviceProtectionActivity)getActivity()).getStoragePermissionFlags());
                if (isChecked) {
                    // Turning the switch on hides the first-run tip.
                    permTipBar.setVisibility(View.GONE);
                }
            }
        });
        TextView permMsgView = (TextView) permAlertBar.findViewById(R.id.alert_msg);
        permMsgView.setText(R.string.perm_alert_msg_ldp);
        permAlertBar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.openAllowPermissions();
            }
        });

        SpannableString ss = new SpannableString(getResources().getString(R.string.ldp_link));
        // Underlines the whole link text, from index 0 to its length.
        ss.setSpan(new UnderlineSpan(), 0, ss.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        snoopLinkText.setText(ss);
        snoopLinkText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LegalUrls.openLink(getActivity(), "SESNAP");
            }
        });
        // Android 8.0 and later get a different detail text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            snoopDetailText.setText(R.string.snoop_camera_hint_OS_8);
        }

        incorrectAttemptsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent;
                intent = new Intent(getActivity(), IncorrectAttemptDialog.class);
                SecretSnapFragment.this.getActivity().startActivity(intent);
            }
        });

        editEmailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent;
                intent = new Intent(getActivity(), EditEmailAddressActivity.class);
                SecretSnapFragment.this.getActivity().startActivity(intent);
            }
        });

        photoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent;
                intent = new Intent(getActivity(), PhotoActivity.class);
                SecretSnapFragment.this.getActivity().startActivity(intent);
            }
        });

        tipCloseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                permTipBar.setVisibility(View.GONE);
                // Closing the tip marks it as seen so onResume no longer shows it.
                AppPrefs.setSnoopCameraFirstEnter(false);
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Assumes the host is LostDeviceProtectionActivity; any other host makes this cast throw
        // ClassCastException.
        this.activity = (LostDeviceProtectionActivity)activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.ldp_secret_snap, container, false);
        switcher = (Switcher) root.findViewById(R.id.snoop_camera_switcher);

        expireInDaysText = (TextView) root.findViewById(R.id.tv_expire_in_days);
        arrowUpImage = (ImageView) root.findViewById(R.id.img_arrow_up);
        root.findViewById(R.id.tv_desc).setVisibility(View.GONE);
        root.findViewById(R.id.img_arrow_down).setVisibility(View.GONE);

        snoopLinkText = (TextView) root.findViewById(R.id.snoop_camera_link);

        permAlertBar = (RelativeLayout) root.findViewById(R.id.perm_alert_bar);
        protectPageLayout = (LinearLayout)root.findViewById(R.id.protectPage);
        incorrectAttemptsLayout = (LinearLayout) root.findViewById(R.id.ll_incorrect_attempts);
        incorrectAttemptsText = (TextView) root.findViewById(R.id.tv_incorrect_attempts);
        editEmailLayout = (LinearLayout) root.findViewById(R.id.ll_edit_email_address);
        emailAddressText = (TextView) root.findViewById(R.id.tv_email_address);
        photoLayout = (LinearLayout)root.findViewById(R.id.ll_photo);
        photoNumText = (TextView)root.findViewById(R.id.tv_photo_num);

        permTipBar = (LinearLayout) root.findViewById(R.id.perm_tip_bar);
        tipCloseButton = (ImageView) root.findViewById(R.id.tip_close);
        snoopStatusLayout = (RelativeLayout) root.findViewById(R.id.rl_snoop_camera_status);
        snoopIconImage = (ImageView) root.findViewById(R.id.iv_snoop_camera_icon);
        contentLayout = (FrameLayout) root.findViewById(R.id.flayout_content);
        snoopDetailText = (TextView) root.findViewById(R.id.snoop_camera_detail);

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A tip that was shown counts as seen even if the user never closed it.
        if (tipShown) {
            AppPrefs.setSnoopCameraFirstEnter(false);
        }
        Logger.debug(TAG, "onDestroy");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug(TAG, "onResume");
        String mail =  AppPrefs.getSnoopCameraEmailAddress(getActivity());
        emailAddressText.setText(mail);
        photoNumText.setText(getPhotoCountText());

        String format = getResources().getString(R.string.snoop_camera_attempts);
        String attempts = AppPrefs.getSnoopCameraIncorrectAttempts();
        format = String.format(format, attempts);
        incorrectAttemptsText.setText(format);

        NetworkJobManager njm =  NetworkJobManager.getInstance(activity);
        // When not logged in, the switch is forced off and the stored status set to false before
        // updateEnabledState runs, so the screen comes up disabled.
        if(!njm.isLogin()) {
            switcher.setChecked(false);
            AppPrefs.setSnoopCameraSwitchStatus(false);
        }
        int flags = ((LostDeviceProtectionActivity)getActivity()).getStoragePermissionFlags();
        updateEnabledState(flags);

        // The tip appears only on first entry when every prerequisite holds but the switch is
        // still off.
        if (activity != null
                && activity.isCameraAndStorageGranted(activity.getStoragePermissionFlags())
                && DeviceAdminUtil.isAdminActive(activity)
                && NetworkJobManager.getInstance(activity).isLogin()
                && AppPrefs.getSnoopCameraFirstEnter() && !switcher.isChecked()) {
            permTipBar.setVisibility(View.VISIBLE);
            positionTipBar();
            tipShown = true;
        } else {
            permTipBar.setVisibility(View.GONE);
        }
    }
}
