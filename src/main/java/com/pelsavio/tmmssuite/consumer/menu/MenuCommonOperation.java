/*
 * Shared options-menu logic for activities. updateMenu sets the visibility and titles of menu
 * items from provider configuration, remote configuration and license state. handleMenuItem maps a
 * selected item id to an action that starts an activity, shows a dialog or opens a URL.
 * setBrowserUrl has to be called before updateMenu for the open-in-browser item to show, because
 * that item's visibility depends on the stored url not being empty. Every activity is started
 * through the held context, and the home and finish-on-open paths cast that context to Activity.
 */
package com.pelsavio.tmmssuite.consumer.menu;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.pelsavio.socialprivacyscanner.util.SharedPreferenceControl;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.ChatSupportActivity;
import com.pelsavio.tmmssuite.HelpActivity;
import com.pelsavio.tmmssuite.consumer.ProviderConfig;
import com.pelsavio.tmmssuite.consumer.license.ui.InputAKActivity;
import com.pelsavio.tmmssuite.consumer.main.ui.ExtendProtection;
import com.pelsavio.tmmssuite.consumer.main.ui.PremiumFeaturesPurchaseActivity;
import com.pelsavio.tmmssuite.consumer.main.ui.RateDialogActivity;
import com.pelsavio.tmmssuite.consumer.main.ui.SettingsActivity;
import com.pelsavio.tmmssuite.consumer.uninstall.Uninstall;
import com.pelsavio.tmmssuite.license.LicenseFacade;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.tracker.LicenseStatus;
import com.pelsavio.tmmssuite.tracker.RemoteConfigManager;
import com.pelsavio.tmmssuite.util.GoogleAppUtil;
import com.pelsavio.tmmssuite.util.LocaleUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.uicomponent.Dialog2;

public class MenuCommonOperation {

    /**
     * Used to start every activity and read resources; navigating up and finishing on browser open
     * require it to be an Activity.
     */
    private final Context context;

    public final String playStoreUrl = "https://play.google.com/store/apps/details?id=";
    public final String marketUrl = "market://details?id=";
    
    public MenuCommonOperation(Context context) {
        this.context = context;
    }

    /**
     * Set the title of the MenuItem
     * 
     * @param menu Menu to modify MenuItem of
     * @param item MenuItem identifier
     * @param title Title to set
     */
    private void setMenuItemTitle(Menu menu, int item, int title) {
        // Any exception is printed and swallowed, and a missing item is skipped, so the same code
        // works for menus that lack some ids.
        try {
            MenuItem menuItem = menu.findItem(item);
            if (menuItem != null) {
                menuItem.setTitle(title);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set the visibility of the MenuItem
     * 
     * @param menu Menu to modify MenuItem of
     * @param item MenuItem identifier
     * @param visible Visibility to set
     */
    private void setMenuItemVisible(Menu menu, int item, boolean visible) {
        // Same tolerant lookup as setMenuItemTitle: absent ids and failures leave the menu
        // unchanged.
        try {
            MenuItem menuItem = menu.findItem(item);
            if (menuItem != null) {
                menuItem.setVisible(visible);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies only to CESSP2. It runs last in updateMenu, so it overrides the extend, share and
     * rate settings made earlier there.
     */
    private void updateActivatedMenu(Menu menu) {
        if (ProviderConfig.isCESSP2()) {
            MenuItem menuItem = menu.findItem(R.id.item_extend);
            if (menuItem != null) {
                // Under CESSP2 the extend item is retitled "activate" and stays visible only when
                // auto-renew is off.
                menuItem.setTitle(R.string.activate);
                if (NetworkJobManager.getInstance(context).isAutoRenew()) {
                    menuItem.setVisible(false);
                } else {
                    menuItem.setVisible(true);
                }
            }
            menuItem = menu.findItem(R.id.item_share);
            if (menuItem != null) {
                menuItem.setVisible(false);
            }
            menuItem = menu.findItem(R.id.item_rate);
            if (menuItem != null) {
                menuItem.setVisible(false);
            }
        }
    }

    public void openSettings() {

        Intent intent = new Intent(context, SettingsActivity.class);
        context.startActivity(intent);
    }

    private void openExtendActivity() {
        // Picks the target activity: CESSP2 opens InputAKActivity; otherwise a free trial opens
        // PremiumFeaturesPurchaseActivity; otherwise ExtendProtection opens.
        Class<?> activityInterface = ProviderConfig.isCESSP2() ? InputAKActivity.class
                : (RemoteConfigManager.isInFreeTrial(context) ? PremiumFeaturesPurchaseActivity.class
                        : ExtendProtection.class);
                Intent extendProtectionIntent = new Intent(context, activityInterface);
                context.startActivity(extendProtectionIntent);
    }

    public void updateMenu(Menu menu) {
        // The account item is always hidden here.
        setMenuItemVisible(menu, R.id.item_fbaccount, false);

        // Share is hidden if the provider is enabled-and-CESSP or sharing is restricted, and shown
        // otherwise.
        if(ProviderConfig.isEnabledAndCessp()||ProviderConfig.isShareRestricted()) {
            setMenuItemVisible(menu, R.id.item_share, false);
        } else {
            setMenuItemVisible(menu, R.id.item_share, true);
        }

        // Rate is shown when the build is not CESSP or when rating is explicitly enabled.
        if(ProviderConfig.isNotCessp() || ProviderConfig.isRateEnabled()) {
            setMenuItemVisible(menu, R.id.item_rate, true);
        } else {
            setMenuItemVisible(menu, R.id.item_rate, false);
        }

        // Chat support is visible only if remote config enables it and either chat is available,
        // sharing is restricted, or the provider is CESSP2.
        if (RemoteConfigManager.isChatSupportEnabled()) {
            if (ViewUtil.isChatSupportAvailable(context) || ProviderConfig.isShareRestricted() || ProviderConfig.isCESSP2()) {
                setMenuItemVisible(menu, R.id.item_chat_support, true);
            } else {
                setMenuItemVisible(menu, R.id.item_chat_support, false);
            }
        } else {
            setMenuItemVisible(menu, R.id.item_chat_support, false);
        }

        setMenuItemVisible(menu, R.id.item_uninstall, false);


        // Trial licenses get the buy title; all others get the renew title.
        setMenuItemTitle(menu, R.id.item_extend,
                NetworkJobManager.getInstance(context).isTrial() ? R.string.buy_activite : R.string.renew_activite);

        // Extend is hidden only when auto-renew is on and the license is no longer valid, for
        // example an expired auto-renewing subscription.
        if (NetworkJobManager.getInstance(context).isAutoRenew()
                && !LicenseFacade.isLicenseValid(context)) {
            setMenuItemVisible(menu, R.id.item_extend, false);
        } else {
            setMenuItemVisible(menu, R.id.item_extend, true);
        }

        setMenuItemVisible(menu, R.id.item_apps, false);


        updateActivatedMenu(menu);
        // Shows the browser item only if setBrowserUrl stored a non-empty url before this call.
        setMenuItemVisible(menu, R.id.item_open_in_browser, !TextUtils.isEmpty(url));
    }


    /**
     * Target for the open-in-browser item. It stays null until setBrowserUrl is called, which
     * keeps that item hidden.
     */
    private String url = null;
    /**
     * When true, and the context is an Activity, the activity finishes after the page is handed to
     * the browser.
     */
    private boolean finishOnOpen = false;

    public void setBrowserUrl(String url, boolean finishOnOpen) {
        this.url = url;
        this.finishOnOpen = finishOnOpen;
    }

    private void openPageInBrowser() {
        try {
            ViewUtil.openInBrowser(context, url);
            // Finishing happens only after openInBrowser returns without throwing; any exception
            // skips it and is printed.
            if (finishOnOpen && context instanceof Activity) {
                ((Activity) context).finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true for every id handled below and false otherwise, so the caller can fall back to
     * default menu handling.
     */
    public boolean handleMenuItem(int id) {
        switch (id) {
            case R.id.item_settings:
                openSettings();
                return true;
            case R.id.item_fbaccount:
                showSignOutDialog();
                return true;
            case android.R.id.home:
                // Assumes the context is an Activity; a non-Activity context would fail at this
                // cast.
                ViewUtil.navigateUp((Activity) context);
                return true;
            case R.id.item_extend:
                // Records the purchase origin as "fromMenu" before the extend screen opens.
                LicenseStatus.recordPurchase(context, "fromMenu");
                openExtendActivity();
                return true;
            case R.id.item_help:
                openHelp();
                return true;
            case R.id.item_uninstall:
                openUninstall();
                return true;
            case R.id.item_rate:
                showRateDialog();
                return true;
            case R.id.item_share:
                shareApp();
                return true;
            case R.id.item_chat_support:
                openChatSupport();
                return true;
            case R.id.item_open_in_browser:
                openPageInBrowser();
                return true;
        }

        return false;
    }

    public void openHelp() {
        Intent intent = new Intent(context, HelpActivity.class);
        context.startActivity(intent);
    }

    public void openChatSupport() {
        // Stores 3 as the chat-support open count before the chat screen starts.
        AppPrefs.setOpenChatSupportTimes(3);
        Intent intent = new Intent(context, ChatSupportActivity.class);
        context.startActivity(intent);
    }

    public void openUninstall() {
        Intent intent = new Intent(context, Uninstall.class);
        context.startActivity(intent);
    }

    public void shareApp() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        // Add data to the intent, the receiving app will decide
        // what to do with it.
        shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                context.getString(R.string.share_subject));
        // The share text fills the share_content string with a redirect link whose last path
        // segment is the device locale, lowercased and passed through LocaleUtil.resolveLocale;
        // for example "en_US" becomes "en_us" before resolution.
        shareIntent.putExtra(Intent.EXTRA_TEXT,
                String.format(context.getString(R.string.share_content),
                        String.format("http://go2.vendor.example/fb/redirect/app/%1$s", LocaleUtil.resolveLocale(context.getResources().getConfiguration()
                                .locale.toString().toLowerCase()))));

        // NEW_TASK lets the chooser start even when the held context is not an Activity.
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(Intent.createChooser(shareIntent,
                context.getString(R.string.share)));
    }

    private void showSignOutDialog() {
        // The signed-in account name is read from the "logingAcc" preference and shown as the
        // dialog message.
        String email = SharedPreferenceControl.getString("logingAcc");
        // Both buttons only dismiss the dialog
        new Dialog2.AlertDialogBuilder(context).setTitle(R.string.menu_fbaccount).setMessage(email)
                .setPositiveButton(context.getString(R.string.sign_out), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    public void showRateDialog(){
        Intent intent = new Intent(context, RateDialogActivity.class);
        // Marks the rate screen as opened manually, as opposed to an automatic prompt.
        intent.putExtra("rate_extra_from", "fromManual");
        context.startActivity(intent);
    }

    public void rateOnStore() {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        // The Play Store app is targeted directly only when it is available and a Google account
        // is present; otherwise a web page is opened instead.
        if (GoogleAppUtil.isMarketAvailable(context)
                && GoogleAppUtil.isGoogleAccountPresent(context)) {
            intent.setData(Uri.parse("market://details?id=" + context.getApplicationContext().getPackageName()));
            intent.setPackage("com.android.vending");
            context.startActivity(intent);
        } else {
            try {
                // Fallback web page marked BROWSABLE. If no activity can handle it, the
                // ActivityNotFoundException is caught and only logged.
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + context.getApplicationContext().getPackageName()));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                context.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                Logger.debug("MenuCommonOperation", " no browser could be opened for rating");
            }
        }
    }
}
