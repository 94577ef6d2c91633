/*
 * Handles a URL that has been flagged as blocked by reading the blocked address, its check result,
 * the browser flags and the browser package from the action settings. It reports the block through
 * UrlBlockNotifier, then warns in one of two ways. Packages in the ImAccessibility filter get an
 * in-app alert dialog. Other packages have their browser sent to an online block page built from
 * the check result. showBlockPage is static and is also called by WebCrawler, and it reads the
 * browserComponent and browserComponents statics, which only execute fills.
 */
package com.pelsavio.tmmssuite.ext.wtp.action;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.pelsavio.billingsecurity.launcher.ScanSummary;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.MainService;
import com.pelsavio.tmmssuite.consumer.wtp.common.UrlBlockNotifier;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.base.Action;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.ext.wtp.AlertPackageRegistry;
import com.pelsavio.tmmssuite.ext.wtp.ids.ResourceIds;
import com.pelsavio.tmmssuite.util.LocaleUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.tmmssuite.wtp.WtpSettingKeys;
import com.pelsavio.tmmssuite.wtp.browseroper.BaseAccessibility;
import com.pelsavio.tmmssuite.wtp.browseroper.ImAccessibility;
import com.pelsavio.tmmssuite.wtp.browseroper.ImBlockAccessibility;
import com.pelsavio.tmmssuite.wtp.browseroper.kindle.BrowserHistoryChecker;
import com.pelsavio.tmmssuite.wtp.urlcheck.ParsedUrl;
import com.pelsavio.tmmssuite.wtp.urlcheck.UrlChecker2;
import com.pelsavio.tmmssuite.wtp.urlcheck.UrlCheckResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BlockedUrlAction extends Action {
    /**
     * Set by each execute call and read by showDialog to choose the alert class for that package.
     */
    private String packageName = null;

    /**
     * Cache from browser package name to its launcher component, filled once per package by
     * execute. A null lookup result is stored as well, and containsKey then stops the lookup from
     * being repeated.
     */
    private static Map<String, ComponentName> browserComponents = new HashMap<String, ComponentName>();
    /**
     * Copied from BrowserHistoryChecker on every non-IM execute and used as the explicit target
     * for non-Chrome block-page intents.
     */
    private static ComponentName browserComponent = null;

    /**
     * Asks the package manager for MAIN/LAUNCHER activities limited to pkgName and returns the
     * component of the first match. It returns null for null or empty input, a null or empty
     * result list, or any exception.
     */
    private static ComponentName findLauncherActivity(Context context, String pkgName) {
        if (context == null || pkgName == null || pkgName.length() == 0) {
            return null;
        }

        try {
            PackageManager pm = context.getPackageManager();

            Intent mainActivity = new Intent(Intent.ACTION_MAIN);
            mainActivity.addCategory(Intent.CATEGORY_LAUNCHER);
            mainActivity.setPackage(pkgName);

            List<ResolveInfo> result = pm.queryIntentActivities(mainActivity, 0);
            if (result == null) {
                Logger.error("HistoryBlockedAction", pkgName + " has no launcher");
                return null;
            }

            Logger.debug("HistoryBlockedAction", pkgName + " has launcher: " + result.size());

            // The loop returns on its first entry, so only the first launcher found is used; an
            // empty list skips straight to the final null.
            for (ResolveInfo info : result) {
                ComponentInfo ci = info.activityInfo;
                if (ci == null) {
                    ci = info.serviceInfo;
                }

                Logger.debug("HistoryBlockedAction", pkgName + " has launcher: " + ci.name);
                return new ComponentName(pkgName, ci.name);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Builds the block-page query from the locale and the encoded address, then adds type and
     * rating parameters chosen by blockType. A blockType outside 0 to 3 adds nothing after
     * Address.
     */
    private static String buildBlockPageUrl(String url, UrlCheckResult urlEntry, Context ctx) {
        String onlineBlockPage = "https://blockpage.example/utility/mobile/WTPBlockPage?";
        onlineBlockPage += String.format("LOCALE=%s&Address=%s",
            LocaleUtil.resolveLocale(ctx.getResources().getConfiguration().locale.toString()), Uri.encode(url));

        String type;
        String rating;
        int category = urlEntry.category;
        // A risk at or past the end of extraStringIds falls back to index 0; for example, risk 7
        // with a four-entry table sends RatingInt=0.
        int ratingIndex = urlEntry.risk < ResourceIds.extraStringIds.length ? urlEntry.risk : 0;
        switch (urlEntry.blockType) {
            // Block type 0 sends both the category text and rating text and their numeric forms,
            // tagged as WRS.
            case 0:
                type = ViewUtil.getTypeName(category, ctx);
                rating = ctx.getString(ResourceIds.extraStringIds[ratingIndex]);
                onlineBlockPage += String.format("&Type=%s", Uri.encode(type)) + String.format("&Rating=%s", Uri.encode(rating)) +
                        String.format("&TypeInt=%s", ViewUtil.getTypeInt(category)) + String.format("&RatingInt=%d", ratingIndex) + "&BlockedType=WRS";
                break;

            // Block type 1 sends only the category name, with zero numeric fields, tagged as PC.
            case 1:
                type = ViewUtil.getTypeName(category, ctx);
                onlineBlockPage += "&Type=" + Uri.encode(type) + "&BlockedType=PC&TypeInt=0&RatingInt=0";
                break;

            // Types 2 and 3 both report the blocked-list label and differ only in the BlockedType
            // tag, WRS or PC.
            case 2:
                type = ctx.getString(R.string.risk_type_on_blocked_list);
                onlineBlockPage += String.format("&Type=%s&TypeInt=0&RatingInt=0&BlockedType=WRS", Uri.encode(type));
                break;

            case 3:
                type = ctx.getString(R.string.risk_type_on_blocked_list);
                onlineBlockPage += String.format("&Type=%s&TypeInt=0&RatingInt=0&BlockedType=PC", Uri.encode(type));
                break;
        }

        Logger.info("HistoryBlockedAction", "TEST_WtpUrlEntry createOnlineBlockPage onlineBlockPage=" + onlineBlockPage);
        return onlineBlockPage;
    }

    /**
     * Starts the realtime alert with the alert class registered for the current packageName; the
     * check result is not passed on.
     */
    private void showDialog(Context ctx, String url, UrlCheckResult urlEntryResult) {
        Logger.info("HistoryBlockedAction", "showDialog: " + url);

        Class alertCls = AlertPackageRegistry.getAlertClass(this.packageName);

        RealtimeAlert4Url.startAlert(ctx, url, alertCls);
    }

    //Show WTP block page
    public static void showBlockPage(String url, UrlCheckResult urlEntryResult, Context ctx, boolean isChrome, boolean isSamsungS4, String browserPkgName) {
        // Returns silently when the url, the result or the context is null.
        if (url == null || urlEntryResult == null || ctx == null) {
            return;
        }

        Logger.debug("HistoryBlockedAction", "in showBlockPage, isFromChrome: " + isChrome + ", isSamsungS4: " + isSamsungS4 + ", wtpEntry: " + urlEntryResult.toString());
        String onlineBlockPage = buildBlockPageUrl(url, urlEntryResult, ctx);

        Intent intent = new Intent();
        // Chrome and the Samsung browser receive the block page as VIEW data, while other browsers
        // receive it as a SEARCH query extra.
        if (isChrome || isSamsungS4) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(onlineBlockPage));
        } else {
            intent.setAction(Intent.ACTION_SEARCH);
            intent.putExtra(SearchManager.QUERY, onlineBlockPage);
        }

        // NEW_TASK is required because ctx may be the application context rather than an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        // Non-Chrome intents target the cached browserComponent; the Chrome path targets the
        // cached component for browserPkgName. A null component leaves the intent implicit, so the
        // system resolves it.
        if (!isChrome) {
            intent.setComponent(browserComponent);
            if (isSamsungS4) {
                intent.putExtra("com.android.browser.application_id", "com.sec.android.app.sbrowser");
            } else {
                intent.putExtra("create_new_tab", false);
            }
        } else {
            intent.setComponent(browserComponents.get(browserPkgName));
            intent.putExtra("com.android.browser.application_id", browserPkgName);
        }

        // A failed start, such as no matching activity, is printed and swallowed.
        try {
            ctx.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean execute() {
        Context ctx = AppContextProvider.get(AppContextHolder.app);
        String blocked = getSetting(WtpSettingKeys.blockUrlKey);
        UrlCheckResult urlEntryResult = getSetting(WtpSettingKeys.urlEntryKey);
        boolean isChrome = getSetting(WtpSettingKeys.isChromeKey);
        boolean isSamsungS4 = getSetting(WtpSettingKeys.isSamsungS4Key);
        packageName = getSetting(WtpSettingKeys.browserPkgNameKey);
        // An empty package setting defaults to the Chrome package, so packageName is never empty
        // below.
        if (TextUtils.isEmpty(packageName)) {
            packageName = "com.android.chrome";
        }

        Logger.info("HistoryBlockedAction", "Blocked: " + blocked + ", Package: " + packageName);

        // A URL blocked inside this app's own package produces no notification or page, and the
        // action reports false.
        if (packageName.equals("com.pelsavio.tmmspersonal.apac")) {
            return false;
        }

        // The parsed URL feeds the notifier and the block page, while the dialog receives the raw
        // blocked string.
        ParsedUrl parsedUrl = UrlChecker2.parseUrl(blocked);
        UrlBlockNotifier.handleUrlBlock(ctx, false, packageName, parsedUrl.url, urlEntryResult);

        if (ImAccessibility.isInPackageFilter(packageName)) {
            ScanSummary billingAgent = MainService.getBillingAgent();
            String currentPkg = null;
            if (billingAgent != null) {
                currentPkg = billingAgent.getReportedPackage();
            }
            // The warning shows when any of these holds: a secondary package, no reported current
            // package, the package in the foreground, or the reported package equal to it. The
            // isEmpty check comes before currentPkg.equals, so a null currentPkg never reaches
            // equals.
            if (ImBlockAccessibility.isSecondaryPkg(packageName) || TextUtils.isEmpty(currentPkg) || BaseAccessibility.isForeground(packageName) || currentPkg.equals(packageName)) {
                showDialog(ctx, blocked, urlEntryResult);
            } else {
                Logger.error("HistoryBlockedAction", "Current is " + currentPkg + ", do not show warning for " + packageName);
            }
        } else {
            // The launcher lookup runs here before showBlockPage, so the cache and
            // browserComponent are filled before they are read.
            browserComponent = BrowserHistoryChecker.browserComponent;
            if (!TextUtils.isEmpty(packageName) && !browserComponents.containsKey(packageName)) {
                ComponentName componentName = findLauncherActivity(ctx, packageName);
                browserComponents.put(packageName, componentName);
            }

            showBlockPage(parsedUrl.url, urlEntryResult, ctx, isChrome, isSamsungS4, packageName);
        }

        // Every path except the own-package case reports success.
        return true;
    }
}
