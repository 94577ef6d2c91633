/*
 * Drives the main screen's footer, which shows the license expiry line, an extend/activate link,
 * an opt-out image and a dismissable expiry tip. The constructor looks up the views and wires the
 * purchase click handlers, then restores whether the tip was open. refreshViews is the entry point
 * after that. It either hides the whole footer or fills the text through one of two license
 * refresh paths, then decides whether to show the tip. updateABTest swaps between the default
 * footer style and remotely supplied colors. Its testFooterShown flag stops the refresh paths from
 * overwriting the remote text color.
 */
package com.pelsavio.tmmssuite.consumer.main.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.ProviderConfig;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.license.LicenseFacade;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.tracker.LicenseStatus;
import com.pelsavio.tmmssuite.tracker.RemoteConfigManager;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;

import java.util.Date;

public class MainFooterController {
    private static final String logTag = LogTagUtil.makeTag(MainFooterController.class);

    private MainActivity activity = null;
    private View footerView;
    private Resources resources = null;
    private Context context = null;
    private TextView expireDateText = null;
    private ImageView optOutImage = null;
    private TextView extendButton = null;
    private NetworkJobManager jobManager = null;
    private View expireTipView;
    private boolean popupShowing = false;
    /**
     * Static, so the time of the last tip is shared by every controller instance and survives the
     * activity being recreated. It starts at 0, so the first check in a process always passes the
     * 10-day window.
     */
    private static long lastPopupTime = 0;

    /**
     * Bundle key written by saveState and read by restoreState.
     */
    private static final String KEY_POPUP_SHOWING_BEFORE_ROTATE = "KEY_POPUP_SHOWING_BEFORE_ROTATE";

    /**
     * Wraps the whole resource string in one UnderlineSpan, from index 0 to its length, so the
     * link-style labels look clickable.
     */
    private SpannableString underlinedText(int resourceId) {
        String activate = resources.getString(resourceId);
        SpannableString spannable = new SpannableString(activate);
        spannable.setSpan(new UnderlineSpan(), 0, activate.length(), 0);
        return spannable;
    }

    /**
     * Remote colors apply only when a color set exists and LicenseFacade.isLicenseValid returns
     * true. Either missing means the default footer.
     */
    private boolean shouldUseTestFooter(RemoteConfigManager.FooterColors colors) {
        return colors != null && LicenseFacade.isLicenseValid(context);
    }

    /**
     * True while the remote colors are on screen. Every text-color change in the refresh methods
     * checks it first, so the remote secondary color is not replaced.
     */
    private boolean testFooterShown = false;

    /**
     * Casts to MainActivity without a check, so callers must pass that class. initViews must run
     * before restoreState, because it sets context and jobManager, which later calls use.
     */
    public MainFooterController(Activity activity, Bundle savedInstanceState) {
        this.activity = (MainActivity)activity;

        resources = this.activity.getResources();
        initViews();

        if (null != savedInstanceState) {
            restoreState(savedInstanceState);
        }
    }

    /**
     * Shows the tip only while the activity is running and the 10-day rule (or an open tip) allows
     * it. It picks the singular string when expireIn is 1 and the plural otherwise, e.g. 5 gives
     * expire_in_days.
     */
    private synchronized void showExpireTip(int expireIn) {
        if (!activity.isRunning())
            return;

        if (!shouldShowExpirePopup())
            return;

        expireTipView.findViewById(R.id.img_arrow_up).setVisibility(View.GONE);
        TextView expireDate = (TextView) expireTipView.findViewById(R.id.tv_expire_in_days);
        TextView tvDesc = (TextView) expireTipView.findViewById(R.id.tv_desc);
        tvDesc.setVisibility(View.GONE);
        String msg = null;
        if (expireIn == 1) { // singular form
            msg = resources.getString(R.string.expire_in_day, expireIn);
        } else {
            msg = resources.getString(R.string.expire_in_days, expireIn);
        }
        expireDate.setText(msg);

        expireTipView.setVisibility(View.VISIBLE);
        // Recording the time here starts a new 10-day quiet period for every instance.
        lastPopupTime = System.currentTimeMillis();
        popupShowing = true;
        // Tapping anywhere on the tip closes it and clears popupShowing, so it will not return
        // until 10 days have passed.
        expireTipView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popupShowing = false;
                expireTipView.setVisibility(View.GONE);
            }
        });

    }

    private void initViews() {
        // The application context is kept instead of the activity for resources, dates and license
        // lookups.
        this.context = this.activity.getApplicationContext();
        jobManager = NetworkJobManager.getInstance(context);

        footerView = (View) this.activity.findViewById(R.id.ly_footer);
        expireTipView = (View) this.activity.findViewById(R.id.expire_tip);
        extendButton = (TextView) this.activity.findViewById(R.id.tv_extend_license);
        expireDateText = (TextView) this.activity.findViewById(R.id.tv_expire_date);
        optOutImage = (ImageView) this.activity.findViewById(R.id.iv_opt_out_trial);

        // Both the extend link and the opt-out image record a purchase event tagged "fromMainUI"
        // and then forward the click to a MainClickListener.
        extendButton.setText(underlinedText(R.string.activate));
        extendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                LicenseStatus.recordPurchase(context, "fromMainUI");
                new MainClickListener(activity, 11).onClick(view);
            }
        });

        optOutImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                LicenseStatus.recordPurchase(context, "fromMainUI");
                new MainClickListener(activity, 11).onClick(view);
            }
        });

        // Applies the remote footer style on creation, before any refresh runs.
        updateABTest("initViews");
    }

    /**
     * Refresh path used when ProviderConfig.isCESSP2 is true. It gives the expiry date in the
     * device's short date format when license information has a non-blank bizType, and a
     * server-unavailable message otherwise.
     */
    private void refreshExpireDate() {
        Date expiredDate = LicenseFacade.getExpireDate(context, jobManager);
        String format = DateFormat.getDateFormat(context).format(expiredDate);
        Object licenseInformation = LicenseFacade.invokeAdapterOp(context);
        NetworkJobManager.LicenseInformation info = (NetworkJobManager.LicenseInformation) licenseInformation;
        Logger.info(logTag, "licenseStatus.bizType: " + info.bizType);
        // The bizType check trims, so a value of "  " counts as missing here, while
        // refreshLicenseStatus only rejects exactly "".
        if (info != null && info.bizType != null
                && info.bizType.trim().length() != 0) {
            extendButton.setVisibility(View.VISIBLE);
            // With auto-renew on, this leaves the text and color from any earlier refresh
            // untouched. Only the link is made visible.
            if (!jobManager.isAutoRenew()) {
                if (!testFooterShown) {
                    expireDateText.setTextColor(resources.getColor(R.color.expire_date_red));
                }
                extendButton.setText(underlinedText(R.string.activate));
                // isLicenseValid returning true selects the expired_date string, and false selects
                // expire_date. Both get the same formatted date.
                if (LicenseFacade.isLicenseValid(context)) {
                    expireDateText.setText(String.format(resources.getString(R.string.expired_date),
                            format));
                } else {
                    expireDateText.setText(String.format(resources.getString(R.string.expire_date),
                            format));
                }
            }
        } else {
            if (!testFooterShown) {
                expireDateText.setTextColor(this.resources.getColor(R.color.expire_date_gray));
            }
            expireDateText.setText(resources.getString(R.string.server_unavailable_title));
            extendButton.setVisibility(View.GONE);
        }
    }

    /**
     * Refresh path for all other providers. Each later step can overwrite the color or visibility
     * set by an earlier one, so the order of the blocks decides what the user sees.
     */
    private void refreshLicenseStatus() {
        boolean isExpiringSoon = MainLicenseHelper.LicenseExpiry.isExpiringWithin90Days(context);
        if (!RemoteConfigManager.isInFreeTrial(context)) {
            // Outside the free trial, the opt-out image starts out invisible. The branches below
            // can show it again.
            optOutImage.setVisibility(View.INVISIBLE);
        }
        // Red marks a license that MainLicenseHelper says ends within 90 days. This color survives
        // only in the not-auto-renew branch, because the other branches set the color again.
        if (isExpiringSoon) {
            if (!testFooterShown) {
                expireDateText.setTextColor(resources.getColor(R.color.expire_date_red));
            }

            // Replaces the listener from initViews with one that does the same thing.
            extendButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    LicenseStatus.recordPurchase(context, "fromMainUI");
                    new MainClickListener(activity, 11).onClick(view);
                }
            });
        } else {
            if (!testFooterShown) {
                expireDateText.setTextColor(resources.getColor(R.color.expire_date_gray));
            }
        }
        Object licenseInformation = LicenseFacade.invokeAdapterOp(context);

        NetworkJobManager.LicenseInformation info = (NetworkJobManager.LicenseInformation) licenseInformation;
        Logger.info(logTag, "licenseStatus.bizType: " + info.bizType);
        // Unlike refreshExpireDate, a whitespace-only bizType passes this check.
        if (info != null && info.bizType != null
                && !"".equals(info.bizType)) {
            extendButton.setVisibility(View.VISIBLE);
            // Trial users see the premium-activate label inside the free trial and buy_activite
            // outside it. Everyone else sees renew_activite.
            if (jobManager.isTrial()) {
                Logger.info(logTag, "isTrial, btnEntend.setText(buy_activite)");
                extendButton.setText(underlinedText(
                        RemoteConfigManager.isInFreeTrial(activity)
                                ? R.string.activity_premium_purchase_button_activate
                                : R.string.buy_activite));
            } else {
                Logger.info(logTag, "is not Trial, btnEntend.setText(renew_activite)");
                extendButton.setText(underlinedText(R.string.renew_activite));
            }

            if (jobManager.isAutoRenew() || LicenseFacade.isFreeLicense(jobManager)) {
                Logger.info(logTag, "isAutoRenew || isFullLicense");
                // For auto-renew or free licenses, the link and the opt-out image are hidden only
                // when isLicenseValid is false and expiry is more than 90 days away.
                if (!LicenseFacade.isLicenseValid(context) && !isExpiringSoon) {
                    extendButton.setVisibility(View.GONE);
                    optOutImage.setVisibility(View.GONE);
                }
            }

            // The three branches are chosen in order. First, isLicenseValid true gives the expired
            // text in red, or the opt-out image in the free trial. Second, no auto-renew gives the
            // dated expiry line. Third, auto-renew gives "activated" in gray with the link hidden.
            if (LicenseFacade.isLicenseValid(context)) {
                Logger.info(logTag, "is Expired, show Expired");
                if (RemoteConfigManager.isInFreeTrial(activity)) {
                    expireDateText.setVisibility(View.INVISIBLE);
                    optOutImage.setVisibility(View.VISIBLE);
                } else {
                    expireDateText.setVisibility(View.VISIBLE);
                    expireDateText.setText(R.string.premium_features_expired_dashboard);
                    optOutImage.setVisibility(View.INVISIBLE);
                }
                if (!testFooterShown) {
                    expireDateText.setTextColor(resources.getColor(R.color.expire_date_red));
                }
            } else if (!jobManager.isAutoRenew()) {
                Logger.info(logTag, "is not Expired && is not AutoRenew, show Expire_date:xx-xx-xxxx");
                Date expiredDate = LicenseFacade.getExpireDate(context, jobManager);
                String format = DateFormat.getDateFormat(context).format(expiredDate);
                expireDateText.setVisibility(View.VISIBLE);
                expireDateText.setText(String.format(resources.getString(R.string.expire_date),
                        format));
            } else {
                Logger.info(logTag, "is not Expired && isAutoRenew, show Activated");
                extendButton.setVisibility(View.GONE);
                expireDateText.setVisibility(View.VISIBLE);
                expireDateText.setText(R.string.activated);
                if (!testFooterShown) {
                    expireDateText.setTextColor(resources
                            .getColor(R.color.expire_date_gray));
                }
            }
        } else {
            if (!testFooterShown) {
                expireDateText.setTextColor(resources.getColor(R.color.expire_date_gray));
            }
            expireDateText.setText(resources.getString(R.string.server_unavailable_title));
            extendButton.setVisibility(View.GONE);
        }
    }

    /**
     * True while a tip is already open, so it can be shown again after a rotation. Otherwise it
     * needs more than 10 days, that is 864,000,000 ms, since lastPopupTime.
     */
    private synchronized boolean shouldShowExpirePopup() {
        return this.popupShowing || System.currentTimeMillis() - lastPopupTime > 10 * 24 * 3600 * 1000L;
    }

    protected synchronized void refreshViews() {
        // On CESSP2 with auto-renew, the footer is hidden and nothing else runs, including the tip
        // check and updateABTest.
        if (ProviderConfig.isCESSP2() &&
                NetworkJobManager.getInstance(context).isAutoRenew()) {
            footerView.setVisibility(View.INVISIBLE);
            optOutImage.setVisibility(View.INVISIBLE);
            Logger.info(logTag, "remove the footer fragment");
            return;
        }

        if (ProviderConfig.isCESSP2()) {
            refreshExpireDate();
        } else {
            refreshLicenseStatus();
        }

        // The tip shows only when isLicenseValid is false, 1 to 30 days remain and auto-renew is
        // off. For example, 0 or 31 days hides it.
        int expiredDays = MainLicenseHelper.LicenseExpiry.daysUntilExpiry(activity);
        if (!LicenseFacade.isLicenseValid(this.context)
                && expiredDays > 0 && expiredDays <= 30
                && !NetworkJobManager.getInstance(context)
                        .isAutoRenew()) {
            Logger.debug(logTag,
                    "mPopupShowingBeforeRotate: "
                            + popupShowing);
            if(shouldShowExpirePopup()) {
                showExpireTip(expiredDays);
            }
        } else {
            expireTipView.setVisibility(View.GONE);
        }


        // Runs after the refresh so that a change in license validity can switch the footer style
        // in either direction.
        updateABTest("refreshViews");
    }

    /**
     * Saves whether the tip was open, so the constructor of the recreated controller can show it
     * again despite the 10-day rule.
     */
    public void saveState(Bundle bundle) {
        bundle.putBoolean(KEY_POPUP_SHOWING_BEFORE_ROTATE, popupShowing);
    }

    public void updateABTest(String invokeWhere) {
        View layoutBody = activity.findViewById(R.id.ly_footer_body);

        RemoteConfigManager.FooterColors colors = RemoteConfigManager.getFooterColors();
        boolean bNeedChangeToTestFooter = shouldUseTestFooter(colors);
        Logger.error("updateABTest for " + invokeWhere + ", bNeedChangeToTestFooter: " + bNeedChangeToTestFooter + ", mABTestFooter: " + testFooterShown);

        // Nothing changes unless the wanted style differs from the current one, so repeated calls
        // are cheap and do not reset colors.
        if (bNeedChangeToTestFooter == testFooterShown)
            return;

        int hPadding = 0;
        int vTopPadding = 0;
        int vBottomPadding = 0;
        if (bNeedChangeToTestFooter) {
            testFooterShown = true;
            // Remote style: primary color as background, secondary color for both texts, and a
            // -6dp bottom margin for the tip. The margin is changed only if the tip is visible at
            // the moment of the switch.
            layoutBody.setBackground(new ColorDrawable(colors.primaryColor));
            extendButton.setTextColor(colors.secondaryColor);
            expireDateText.setTextColor(colors.secondaryColor);
            if (expireTipView.getVisibility() == View.VISIBLE) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)expireTipView.getLayoutParams();
                params.bottomMargin = ViewUtil.dpToPx(context, -6);
                expireTipView.setLayoutParams(params);
            }
            // The remote style uses 13dp top and bottom padding, and the default style uses 18dp
            // top and 9dp bottom. Both use 16dp on the sides.
            hPadding = ViewUtil.dpToPx(context, 16);
            vTopPadding = ViewUtil.dpToPx(context, 13);
            vBottomPadding = ViewUtil.dpToPx(context, 13);
        } else {
            testFooterShown = false;
            // Going back to the default style resets the expiry text to red whatever the refresh
            // last chose. Until the next refresh sets it again, a gray line will show red.
            layoutBody.setBackgroundResource(R.drawable.img_bg_footer);
            extendButton.setTextColor(resources.getColor(R.color.report_item_title));
            expireDateText.setTextColor(resources.getColor(R.color.expire_date_red));
            if (expireTipView.getVisibility() == View.VISIBLE) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)expireTipView.getLayoutParams();
                params.bottomMargin = ViewUtil.dpToPx(context, -10);
                expireTipView.setLayoutParams(params);
            }
            hPadding = ViewUtil.dpToPx(context, 16);
            vTopPadding = ViewUtil.dpToPx(context, 18);
            vBottomPadding = ViewUtil.dpToPx(context, 9);
        }
        layoutBody.setPadding(hPadding, vTopPadding, hPadding, vBottomPadding);
        Logger.warn("updateABTest for " + invokeWhere + ", mABTestFooter changed to " + testFooterShown);
    }

    /**
     * Drops the activity and context references and clears the style flag back to its initial
     * value. Methods that use them should not be called after this.
     */
    protected void releaseActivity() {
        this.activity = null;
        this.context = null;
        testFooterShown = false;
    }

    /**
     * Defaults to false when the key is absent, which is the same as a tip that was not open.
     */
    public void restoreState(Bundle bundle) {
        this.popupShowing = bundle.getBoolean(KEY_POPUP_SHOWING_BEFORE_ROTATE, false);
    }
}
