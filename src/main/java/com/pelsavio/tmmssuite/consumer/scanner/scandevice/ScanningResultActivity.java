/*
 * Builds the security-scan result screen from three LiveData lists: virus entries and privacy
 * records from a ScanResultViewModel, and trust entries from a ScanTrustViewModel that exists only
 * while the license is valid. Each observer sorts its rows into risk lists, and refreshUi counts
 * them for the protection level saved in AppPrefs. Depending on the count and the license,
 * refreshUi shows a good result, a risk list with an advice footer, or a blurred icon summary with
 * a purchase button. initViews must create the lists before onCreate registers the observers, and
 * three of the lists are static so getRiskApps can read them from outside. Deletions that fail on
 * external storage are retried through a document-tree URI, and package removals update the
 * adapter and the view model.
 */
package com.pelsavio.tmmssuite.consumer.scanner.scandevice;

import android.arch.lifecycle.Observer;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.provider.DocumentFile;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavio.appmanager.util.PackageMonitor;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.antimalware.factory.ScanViewModelFactory;
import com.pelsavio.tmmssuite.antimalware.scan.ScanUtils;
import com.pelsavio.tmmssuite.antimalware.scandata.marsdb.repository.MarsRecord;
import com.pelsavio.tmmssuite.antimalware.scandata.scandb.repository.PrivacyApprovedEntity;
import com.pelsavio.tmmssuite.antimalware.scandata.virusdb.VirusEntry;
import com.pelsavio.tmmssuite.antimalware.ui.ScanNotification;
import com.pelsavio.tmmssuite.consumer.ProviderConfig;
import com.pelsavio.tmmssuite.consumer.license.ui.InputAKActivity;
import com.pelsavio.tmmssuite.consumer.main.ui.ExtendProtection;
import com.pelsavio.tmmssuite.consumer.main.ui.FooterAdapter;
import com.pelsavio.tmmssuite.consumer.main.ui.PremiumFeaturesPurchaseActivity;
import com.pelsavio.tmmssuite.consumer.main.ui.RateDialogActivity;
import com.pelsavio.tmmssuite.consumer.main.ui.permission.AllowPermissionsActivity;
import com.pelsavio.tmmssuite.consumer.scanner.healthcheck.DeviceScanActivity;
import com.pelsavio.tmmssuite.consumer.tutorial.BackgroundView;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.license.LicenseFacade;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.tracker.EventReporter;
import com.pelsavio.tmmssuite.tracker.LicenseStatus;
import com.pelsavio.tmmssuite.tracker.RemoteConfigManager;
import com.pelsavio.tmmssuite.tracker.TrackedMenuActivity;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.ViewBlur;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.uicomponent.Dialog2;

import java.util.ArrayList;
import java.util.List;

/**
 * Of the PackageMonitor callbacks only onPackageRemoved does any work. The VirusAppAdapter calls
 * onDeleteFailed when it cannot delete a file on its own.
 */
public class ScanningResultActivity extends TrackedMenuActivity implements PackageMonitor.PackageChangeListener,VirusAppAdapter.OnDeleteFailedListener {

    private static final String logTag = LogTagUtil.getTag(ScanningResultActivity.class);

    /**
     * Holds this activity so anonymous listeners and helper calls can pass a Context without
     * qualifying this.
     */
    private final Context context = this;

    /**
     * Once true, showRiskResults shows the locked summary unless a package has been removed and
     * the list is empty. It is saved under "is_buy_activate" and restored in onCreate, so it
     * survives recreation.
     */
    private boolean licenseExpired = false;

    /**
     * Risk found container
     */
    private RelativeLayout showResultLayout = null;
    private LinearLayout footerLayout = null;
    private ImageView statusBackgroundImage = null;
    private TextView numRisksText = null;
    private ImageView scanningEffectImage = null;
    private TextView riskFoundText = null;
    private TextView riskFoundTempText = null;
    private TextView checkAppsText = null;
    private Button scanAgainButton = null;

    private LinearLayout permTipBar;

    private LinearLayout badResultLayout = null;
    private LinearLayout goodResultLayout = null;
    private LinearLayout adviceUninstallLayout = null;
    private LinearLayoutManager layoutManager = null;
    private RecyclerView mustUninstallList = null;
    private RelativeLayout noNetworkWarnLayout = null;
    private VirusAppAdapter adapter = null;
    private LinearLayout highVulPrivacyLayout = null;
    private TextView risksDescText = null;

    /**
     * Risk found upgrade
     */
    private FrameLayout showResultRisksLayout = null;
    private TextView scanResultRisksText = null;
    private TextView checkRiskFilesText = null;
    private GridView riskIconsGrid = null;
    private LinearLayout riskIconsLayout = null;
    private ImageView blurImage = null;
    private Button extendLicenseButton = null;

    /**
     * App advice list
     */
    private TextView adviceUninstallNumberText = null;
    private GridView adviceUninstallIconsGrid = null;

    /**
     * Bit flags copied from AppPrefs.getLastScanType in onCreate: bit 1 selects the virus data and
     * the threat-scan checked count, and bit 2 selects the privacy (mars) data.
     */
    private int scanFlags = 0;
    /**
     * Set by refreshUi and reused by showScanResultsView, which shows whatever the last refresh
     * computed.
     */
    private String checkedSummary = null;
    /**
     * riskCount is rewritten by updateRiskCounts on each refresh. previousRiskCount starts at the
     * saved total and lets refreshUi detect a drop to zero.
     */
    private int checkedCount = 0, riskCount = 0, previousRiskCount = 0;
    private boolean isErrorStopped = false;
    private Menu menu = null;
    private ArrayList<VirusAppInfo> nonSdcardVirusApps = null,
            nonSdcardRiskApps = null, systemRiskApps = null, privacyHighRiskApps = null, privacyMediumRiskApps = null,
            sdcardVirusApps = null, privacyNoPkgApps = null, sdcardRiskApps = null, pendingApps = null;
    private PackageMonitor packageMonitor;
    /**
     * Set by onPackageRemoved. It lets showRiskResults keep the list view even after the list has
     * emptied.
     */
    private boolean packageRemoved = false;
    private ScanTrustViewModel scanTrustViewModel;
    private ScanResultViewModel scanResultViewModel;
    /**
     * True when the launching intent carried an "is_cancel" extra. Each observer update then sends
     * a security-scan report.
     */
    private boolean isCancelled = false;

    /**
     * Divides by the display density and adds 0.5 before truncating, so the result rounds to the
     * nearest dp. Example: 1080 px at density 3 gives 360 + 0.5, which truncates to 360.
     */
    private int pxToDp(Context context, float px) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (px / scale + 0.5f);
    }

    /**
     * These lists are static, so every instance shares them. initViews replaces them with new
     * lists and onDestroy clears them only if this instance stored them, so getRiskApps sees whatever the latest instance
     * stored.
     */
    private static ArrayList<VirusAppInfo> privacyRiskApps = null, highRiskApps = null, mediumRiskApps = null;
    private ArrayList<VirusAppInfo> ownRiskApps = null;

    /**
     * Level 1 returns mediumRiskApps and level 2 returns privacyRiskApps. Any other level, 3
     * included, returns highRiskApps. The result is the shared static list and can be null before
     * any instance has run initViews.
     */
    public static ArrayList<VirusAppInfo> getRiskApps (){

        if (AppPrefs.getScanProtectLevel() == 1) {

            return mediumRiskApps;

        } else if (AppPrefs.getScanProtectLevel() == 2) {

            return privacyRiskApps;

        } else
            return highRiskApps;

    }

    /**
     * Fills the footer grid with one cell per column: app icons, a single SD-card placeholder for
     * entries without an install path, and a "more" image when the list does not fit.
     */
    private void showUninstallAdvice(ArrayList<VirusAppInfo> riskApps) {
        this.adviceUninstallLayout.setVisibility(View.VISIBLE);

        int count = riskApps.size();
        String statusText = ViewUtil.pluralString(this.context, com.pelsavio.tmmspersonal.apac.R.string.risk_need_manage_singular, com.pelsavio.tmmspersonal.apac.R.string.risk_need_manage_non_singular,
                count);


        ViewUtil.showText(this.context, statusText, this.adviceUninstallNumberText);

        ArrayList<Drawable> icons = new ArrayList<Drawable>();
        int numColumns = getIconColumnCount();

        try {
            PackageManager pm = this.context.getPackageManager();
            boolean isMore = false;
            boolean isSdcard = false;
            // Only numColumns - 1 cells are filled here, so one cell stays free for the "more"
            // image. Example: 5 columns and 7 installed apps give 4 icons plus "more". The first
            // entry without an install path becomes the SD-card icon, and a second one becomes
            // "more" and ends the loop.
            for (int i = 0; i < numColumns - 1; i++) {

                if (i >= riskApps.size()) {
                    break;
                }

                if(riskApps.get(i).getInstallPath()!= null){
                    Drawable icon = pm.getApplicationIcon(riskApps.get(i).getPackageName());
                    icons.add(icon);
                }else if(!isSdcard){
                    icons.add(getResources().getDrawable(R.drawable.icon_sd_card));
                    isSdcard = true;
                }else{
                    icons.add(getResources().getDrawable(R.drawable.img_more));
                    isMore = true;
                    break;
                }

            }

            // Adds "more" only when the list fills or overflows the row and the loop has not
            // already added one.
            if (riskApps.size() >= numColumns && !isMore) {
                icons.add(getResources().getDrawable(R.drawable.img_more));
            }

        } catch (Exception ex) {
            // Any exception, such as a package that cannot be found when getApplicationIcon runs,
            // ends the loop. The icons collected so far are still shown below.
            Logger.warn(logTag, "NameNotFoundException");
        }

        IconListAdapter adapter = new IconListAdapter(icons, this.context);
        this.adviceUninstallIconsGrid.setAdapter(adapter);

    }

    /**
     * Appends src to dest in order. A null src adds nothing, and dest must not be null.
     */
    private void appendList(ArrayList<VirusAppInfo> dest, ArrayList<VirusAppInfo> src) {
        if (src != null) {
            for (int i = 0; i < src.size(); i++) {
                dest.add(src.get(i));
            }
        }
    }

    /**
     * Rebuilds the virus lists from the stored entries. resultDetail is read as lines: the first
     * line is the type tag and the virus name around its first ':', and the second line, after its
     * first '#', is the app name. malwareInfo is "virus name | install path". Example:
     * "Fake:X\n1#Demo" gives type "Fake", virus "X" and name "Demo".
     */
    private void updateVirusResults(List<VirusEntry> resultVirusList) {
        // Only the four virus-side lists are emptied. The privacy and trust lists filled by the
        // other observers stay as they are.
        clearVirusLists();

        if (resultVirusList != null) {
            Logger.info(logTag, "threat_found_count:" + resultVirusList.size());
            for (int i = 0; i < resultVirusList.size(); i++) {

                VirusAppInfo info = new VirusAppInfo();

                int code = resultVirusList.get(i).getScanResultType();
                String packageName = resultVirusList.get(i).getPackageName();
                String[] appNameInfo = null;
                String resultDetail = resultVirusList.get(i).getScanResultDetail();
                String malwareinfo = resultVirusList.get(i).getMalwareInfo();
                // The install path is the second field of malwareInfo split on " | ". An empty
                // malwareInfo leaves the path null, and the entry is then left out of every list
                // below.
                String installPath = !TextUtils.isEmpty(malwareinfo) ? malwareinfo.split(" \\| ")[1] : null;
                if (!TextUtils.isEmpty(resultDetail)) {
                    // Only a leading "FAKE" is rewritten, so the type tag taken from the first
                    // line reads "Fake".
                    if (resultDetail.startsWith("FAKE")) {
                        resultDetail = resultDetail.replaceFirst("FAKE", "Fake");
                    }
                }

                // Without a second line appNameInfo stays null, so the app name is not set and the
                // entry is filed as a non-SD-card entry.
                String[] desc = resultDetail.split("\\n");
                if (desc.length > 1) {
                    appNameInfo = desc[1].split("#");
                }

                String[] fileInfo = desc[0].split(":");

                if (appNameInfo != null && appNameInfo.length > 1 && appNameInfo[1] != null) {
                    info.setAppName(appNameInfo[1].trim());
                }

                info.setVirusType(fileInfo[0].trim());
                info.setVirusName(fileInfo.length > 1 ? fileInfo[1].trim() : null);
                info.setFilePath(installPath);
                info.setInstallPath(installPath);
                info.setPackageName(packageName.trim());
                info.setSummary(packageName.trim());
                info.setScanType(code);

                // Entries without an install path are still converted, but they are dropped here
                // and never reach the lists or the counts.
                if (!TextUtils.isEmpty(installPath)) {

                    boolean isSdcard = false;

                    // An app-name field that starts with '/' marks an entry stored on the SD card.
                    // Example: "Fake:X\n1#/storage/a.apk" goes to sdcardVirusApps and
                    // sdcardRiskApps.
                    if (appNameInfo != null && appNameInfo.length > 1 && appNameInfo[1].trim().startsWith("/")) {
                        //for sdcard
                        sdcardVirusApps.add(info);
                        isSdcard = true;
                    } else {
                        //for system installed app
                        nonSdcardVirusApps.add(info);
                    }
                    if (isSdcard) {
                        sdcardRiskApps.add(info);
                    } else {
                        nonSdcardRiskApps.add(info);
                    }
                }
            }

            // After these appends the nonSdcard lists hold every listed entry, with the SD-card
            // ones at the end. The counts and the report read these combined lists.
            appendList(nonSdcardVirusApps, sdcardVirusApps);
            appendList(nonSdcardRiskApps, sdcardRiskApps);

            // A null list skips both the redraw and the report.
            refreshUi();
            if (isCancelled) {
                reportScanResults();
            }
        }

    }

    /**
     * With skip true, each data set the last scan covered (bit 1 virus, bit 2 mars) is passed to
     * the view model's clear call. With skip false nothing happens, and every caller shown passes
     * true.
     */
    private void refreshScanResults(boolean skip) {
        if ((this.scanFlags & 1) != 0) {
            if (skip) {
                scanResultViewModel.clearVirus();
            }
        }
        if ((this.scanFlags & 2) != 0) {
            if (skip) {
                scanResultViewModel.clearMars();
            }
        }
    }

    private void showRiskResults(ArrayList<VirusAppInfo> riskApps) {
        // The list view is chosen when there are virus entries and the flag is not yet set, or
        // when the list has emptied after a package removal. In any other case the screen switches
        // to the locked summary and sets the flag.
        if ((nonSdcardRiskApps.size() > 0 && !licenseExpired) || (nonSdcardRiskApps.size() == 0 && packageRemoved)) {
            this.adviceUninstallLayout.setVisibility(View.GONE);
            // The FooterAdapter wraps the virus adapter so the footer inflated in initViews
            // follows the last row. The activity is passed as the OnDeleteFailedListener.
            adapter = new VirusAppAdapter(nonSdcardRiskApps, ScanningResultActivity.this);
            FooterAdapter adapter2 = new FooterAdapter(adapter);
            adapter2.addFooterView(footerLayout);
            mustUninstallList.setAdapter(adapter2);
            adapter2.notifyDataSetChanged();

            //show high vulnerability apps
            int numHighRisk = systemRiskApps.size() + riskApps.size();
            Logger.info(logTag, "numHighRisk:" + numHighRisk);

            // numHighRisk adds the trusted installed apps to the list for the current level.
            // Example: 1 system app and 2 level entries show the plural text with 2 + 1 = 3.
            if (numHighRisk == 0) {
                highVulPrivacyLayout.setVisibility(View.GONE);
            } else {
                highVulPrivacyLayout.setVisibility(View.VISIBLE);

                // The plural format is built first and replaced only when the count is exactly 1.
                String message = String.format(getResources().getString(R.string.apps_need_attention_non_singular), numHighRisk);

                if (numHighRisk == 1) {
                    message = String.format(getResources().getString(R.string.apps_need_attention_singular), numHighRisk);
                }

                ViewUtil.setTextView(context, message, risksDescText);

            }

        } else {
            // Override action bar title
            getSupportActionBar().setTitle(com.pelsavio.tmmspersonal.apac.R.string.license_expired_title);
            // Setting the flag here makes later refreshes take this branch again directly.
            licenseExpired = true;
            showScanResultsView(riskApps);
        }
    }

    private void updatePrivacyResults(List<MarsRecord> resultMarsList) {
        // Clears the privacy-side lists and the trust lists, which are refilled below. The virus
        // lists filled by the other observer are kept, so the observers can fire in any order.
        clearAllLists();

        // With a null list the privacy and trust lists stay empty and nothing is redrawn.
        if (resultMarsList != null) {
            for (int j = 0; j < resultMarsList.size(); j++) {
                Logger.info(logTag, "privacy_found_count:" + resultMarsList.size());
                MarsRecord record = resultMarsList.get(j);
                VirusAppInfo marsInfo = new VirusAppInfo();

                String packageName = record.getPackageName();
                String appName = record.getAppName();
                String path = record.getFilePath();
                // getIsInstalled is stored as the scan type. Only a value of 1 also sets the
                // install path below, which the icon code uses to tell installed apps from SD-card
                // files.
                int malware_flag = record.getIsInstalled();
                String leak = record.getLeak();
                int code = record.getPrivacyRiskLevel();
                String newAddLeak = record.getNewAddLeak();
                int newPrivacyLevel = record.getNewAddPrivacyLevel();



                if (!TextUtils.isEmpty(appName)) {
                    marsInfo.setAppName(appName.trim());
                }

                if (!TextUtils.isEmpty(packageName)) {
                    marsInfo.setPackageName(packageName.trim());
                }

                if (!TextUtils.isEmpty(path)) {
                    marsInfo.setSummary(path.trim());
                }

                marsInfo.setScanType(malware_flag);
                marsInfo.setLeak(leak);
                marsInfo.setNewAddLeak(newAddLeak);
                marsInfo.setNewAddPrivacyLevel(newPrivacyLevel);

                // Level 3 is tagged "HIGH_PRIVACY" as the virus type, and every other level is
                // tagged "Privacy".
                String virusType = "Privacy";

                if (code == 3) {
                    virusType = "HIGH_PRIVACY";
                }

                marsInfo.setVirusType(virusType);
                marsInfo.setFilePath(path);
                // Records that are not installed keep a null install path, so the icon code shows
                // them as SD-card placeholders.
                if (malware_flag == 1) {
                    marsInfo.setInstallPath(path);
                }

                // Levels 0 and below are skipped. Named records with a level above 0 always go to
                // mediumRiskApps, level 3 also goes to highRiskApps, and levels 2 and 3 go to
                // privacyRiskApps. Example: named records at levels 1, 2 and 3 give medium 3,
                // privacy 2, high 1. Unnamed records follow the same rule through their own lists
                // and are merged below.
                if (code > 0) {
                    if (!TextUtils.isEmpty(appName)) {
                        mediumRiskApps.add(marsInfo);

                        if(code == 3){
							highRiskApps.add(marsInfo);
                        }else if(code != 2){ // no need process code 1
                            continue;
                        }

                        privacyRiskApps.add(marsInfo);

                    } else {
                        privacyNoPkgApps.add(marsInfo);

                        if (code == 3) {
                            privacyHighRiskApps.add(marsInfo);

                        } else if (code != 2) {
                            // no need process code 1
                            continue;
                        }

                        privacyMediumRiskApps.add(marsInfo);
                    }
                }
            }

            // The unnamed lists are merged at the end of their level lists, so each final list has
            // its named records first.
            appendList(mediumRiskApps, privacyNoPkgApps);
            appendList(highRiskApps, privacyHighRiskApps);
            appendList(privacyRiskApps, privacyMediumRiskApps);

            // clearAllLists also emptied the trust observer's lists, so they are refilled here.
            if (scanTrustViewModel != null) {
                // The trust refill runs after the appends. The trust entries put into
                // privacyNoPkgApps therefore do not reach mediumRiskApps. When no trust view model
                // exists, the trust lists stay empty.
                updateTrustResults(scanTrustViewModel.getTrustSnapshot());
            }

            refreshUi();
            if (isCancelled) {
                reportScanResults();
            }
        }

    }

    private void showScanResultsView(ArrayList<VirusAppInfo> riskApps) {
        // Hides the menu and every other result panel and shows the risk-summary panel with a
        // blurred icon row and the purchase button.
        hideMenuItems();
        showResultLayout.setVisibility(View.GONE);
        badResultLayout.setVisibility(View.GONE);
        goodResultLayout.setVisibility(View.GONE);
        permTipBar.setVisibility(View.GONE);
        noNetworkWarnLayout.setVisibility(View.GONE);
        showResultRisksLayout.setVisibility(View.VISIBLE);

        ArrayList<Drawable> icons = new ArrayList<Drawable>();
        ArrayList<Drawable> localSdIcons = new ArrayList<Drawable>();
        int numColumns = getIconColumnCount();

        try {
            PackageManager pm = this.context.getPackageManager();

            // The number of cells is capped at the total number of entries. Example: 2 system apps
            // and 1 level entry with 5 possible columns give 3 cells.
            int numRow = systemRiskApps.size() + riskApps.size();
            if (numRow <= numColumns) {
                numColumns = numRow;
            }

            for (int i = 0; i < systemRiskApps.size(); i++) {
                if(systemRiskApps.get(i).getInstallPath()!= null){
                    Drawable icon = pm.getApplicationIcon(systemRiskApps.get(i).getPackageName());
                    icons.add(icon);
                }else{
                    localSdIcons.add(getResources().getDrawable(R.drawable.icon_sd_card));
                }
            }

            for (int i = 0; i < riskApps.size(); i++) {
                if(riskApps.get(i).getInstallPath()!= null){
                    Drawable icon = pm.getApplicationIcon(riskApps.get(i).getPackageName());
                    icons.add(icon);
                }else{
                    localSdIcons.add(getResources().getDrawable(R.drawable.icon_sd_card));
                }
            }

            // SD-card placeholders are placed after all real app icons, so installed apps take the
            // first cells.
            for(int i=0; i< localSdIcons.size(); i++){
                icons.add(localSdIcons.get(i));
            }

            localSdIcons.clear();

            // localSdIcons is reused as the output list and receives the first numColumns icons.
            for (int i = 0; i < numColumns; i++) {
                localSdIcons.add(icons.get(i));
            }

        } catch (Exception ex) {
            Logger.warn(logTag, "NameNotFoundException");
        }

        // If the try block failed, the grid gets whatever localSdIcons held at that moment.
        IconListAdapter adapter = new IconListAdapter(localSdIcons, this.context);
        this.riskIconsGrid.setAdapter(adapter);

        // The grid has to be laid out before it can be captured, so the blur is taken in a
        // pre-draw callback rather than right away.
        this.riskIconsLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                // Removing the listener first makes the capture run once per call of this method
                // instead of on every frame.
                riskIconsLayout.getViewTreeObserver().removeOnPreDrawListener(this);

                Bitmap bluredBitmap = ViewBlur.captureBlurred(riskIconsLayout);
                blurImage.setImageBitmap(bluredBitmap);

                LinearLayout.LayoutParams imageParams = (LinearLayout.LayoutParams) blurImage
                        .getLayoutParams();
                // The top margin equals the icon layout's top, so the blurred bitmap covers the
                // real icons.
                imageParams.setMargins(0, riskIconsLayout.getTop(), 0, 0);
                blurImage.setLayoutParams(imageParams);
                blurImage.requestLayout();

                return true;
            }
        });

        // The count shown is the same sum used for the grid, system apps plus the level list.
        scanResultRisksText.setText(ViewUtil.pluralString(this, com.pelsavio.tmmspersonal.apac.R.string.apps_need_attention_singular, com.pelsavio.tmmspersonal.apac.R.string.apps_need_attention_non_singular, systemRiskApps.size() + riskApps.size()));
        // checkedSummary is null until the first refreshUi, which the observers and onResume
        // trigger.
        checkRiskFilesText.setText(this.checkedSummary);
    }

    /**
     * Refills systemRiskApps and privacyNoPkgApps from the trust list: installed flag 1 goes to
     * systemRiskApps, which the summary counts with the risks, and anything else goes to
     * privacyNoPkgApps. The privacy observer clears the same lists and then refills them through
     * this method. Nothing is redrawn here; the next refreshUi shows the change.
     */
    private void updateTrustResults(List<PrivacyApprovedEntity> resultTrustList) {
        // Both lists are cleared before the refill, so repeated trust updates replace entries
        // rather than add to them.
        if (systemRiskApps != null) {
            systemRiskApps.clear();
        }

        if (privacyNoPkgApps != null) {
            privacyNoPkgApps.clear();
        }

        if (resultTrustList != null) {
            for (int i = 0; i < resultTrustList.size(); i++) {

                VirusAppInfo info = new VirusAppInfo();
                PrivacyApprovedEntity temp = resultTrustList.get(i);

                String packageName = temp.getPackageName();
                String appName = temp.getAppName();
                String path = temp.getFilePath();
                int malware_flag = temp.getInstalled();
                String leak = temp.getMalwareInfo();

                info.setAppName(appName);
                info.setPackageName(packageName);
                info.setSummary(path);
                info.setScanType(malware_flag);
                info.setLeak(leak);

                //general prevacy risk
                if (malware_flag == 1) {
                    // Installed trusted apps go to systemRiskApps and are added to the counts in
                    // showRiskResults and showScanResultsView.
                    systemRiskApps.add(info);
                } else {
                    privacyNoPkgApps.add(info);
                }
            }
        }
    }

    private void updateScanState() {
        // Clears any pending scan notifications and the flag that asks for one, since the result
        // is now on screen.
        Context appContext = AppContextProvider.getAppContext(AppContextHolder.appContext);

        ScanNotification.cancelNotifications(appContext);
        AppPrefs.setScanShouldNotify(false);

    }

    private void initViews() {
        Logger.info(logTag, "init views");

        // These mask values are static settings on BackgroundView, so they also apply to other
        // screens that use it.
        BackgroundView.setMaskColor(0xff000000);
        BackgroundView.setMaskAlpha(176 + 2);

        this.statusBackgroundImage = (ImageView) findViewById(com.pelsavio.tmmspersonal.apac.R.id.status_background);
        this.showResultLayout = (RelativeLayout) findViewById(R.id.rl_show_result);
        this.badResultLayout = (LinearLayout) findViewById(R.id.ll_scan_result_bad);
        this.goodResultLayout = (LinearLayout) findViewById(R.id.ll_scan_result_good);
        this.mustUninstallList = (RecyclerView) findViewById(R.id.lv_must_uninstall);
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        this.mustUninstallList.setLayoutManager(layoutManager);
        LayoutInflater inflater = LayoutInflater.from(this);
        // The footer is inflated without a parent because FooterAdapter adds it as the last row of
        // the RecyclerView. The footer views below are looked up inside it, not in the activity
        // layout.
        this.footerLayout = (LinearLayout) inflater.inflate(R.layout.scanning_result_footer, null, false);
        this.noNetworkWarnLayout = (RelativeLayout) findViewById(R.id.rl_no_network_warn);
        this.scanningEffectImage = (ImageView) findViewById(com.pelsavio.tmmspersonal.apac.R.id.iv_scanning_effect);
        this.numRisksText = (TextView) findViewById(R.id.tv_num_risks);
        this.riskFoundText = (TextView) findViewById(R.id.tv_risk_found);
        this.riskFoundTempText = (TextView) findViewById(R.id.tv_risk_found_temp);
        this.checkAppsText = (TextView) findViewById(R.id.tv_check_apps);
        this.scanAgainButton = (Button) findViewById(R.id.btn_scan_again);
        this.adviceUninstallLayout = (LinearLayout)footerLayout.findViewById(R.id.ll_advice_uninstall);
        this.adviceUninstallNumberText = (TextView)footerLayout.findViewById(R.id.tv_advice_uninstall_number);
        this.adviceUninstallIconsGrid = (GridView)footerLayout.findViewById(R.id.lv_advice_uni_icons);
        this.highVulPrivacyLayout = (LinearLayout)footerLayout.findViewById(R.id.ll_high_vul_privacy);
        this.risksDescText = (TextView)footerLayout.findViewById(R.id.tv_risks_desc);

        this.permTipBar = (LinearLayout) findViewById(R.id.perm_tip_bar);

        // The interrupted-scan tip is shown only when AppPrefs records a cancelled security scan.
        if (AppPrefs.getSecurityScanCancel()) {
            initPermissionTip();
        } else {
            permTipBar.setVisibility(View.GONE);
        }

        // Tapping the no-network warning hides it until the next refreshUi decides again.
        this.noNetworkWarnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noNetworkWarnLayout.setVisibility(View.GONE);
            }
        });

        // Any cell of the advice grid opens the advice screen, whichever icon was tapped.
        this.adviceUninstallIconsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent intent = new Intent(ScanningResultActivity.this, AdviceUninstallResult.class);
                // Start the new activity
                startActivity(intent);
            }
        });

        // Start a new security scan
        this.scanAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This static flag is set on DeviceScanActivity before it starts. NEW_TASK and
                // SINGLE_TOP reuse a running instance at the top instead of stacking another one.
                DeviceScanActivity.fromSecurityScan = true;
                Intent intent = new Intent(context, DeviceScanActivity.class);
                intent.putExtra("is_source", "security_scan");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });

        this.highVulPrivacyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Override action bar title
                ScanningResultActivity.this.getSupportActionBar().setTitle(R.string.license_expired_title);
                // Same change as the else branch of showRiskResults, but the list is picked here
                // with the refreshUi mapping: 3 high, 2 privacy, anything else medium.
                licenseExpired = true;
                ArrayList<VirusAppInfo> riskApps = null;
                if (AppPrefs.getScanProtectLevel() == 3) {
                    riskApps = highRiskApps;
                } else if (AppPrefs.getScanProtectLevel() == 2) {
                    riskApps = privacyRiskApps;
                } else {
                    riskApps = mediumRiskApps;
                }
                showScanResultsView(riskApps);
            }
        });

        this.showResultRisksLayout = (FrameLayout) findViewById(R.id.ll_show_result_risks);
        this.scanResultRisksText = (TextView) findViewById(R.id.scan_result_risks);
        this.checkRiskFilesText = (TextView) findViewById(R.id.tv_check_risk_files);
        this.riskIconsGrid = (GridView) findViewById(R.id.lv_risk_icons);
        this.riskIconsLayout = (LinearLayout) findViewById(R.id.ll_risk_icons);
        this.blurImage = (ImageView) findViewById(R.id.image_blur);
        this.extendLicenseButton = (Button)findViewById(R.id.btn_extend_license);
        this.extendLicenseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Purchase Now
                LicenseStatus.recordPurchase(context, "FromSecurityScan");

                // CESSP2 builds go to key entry. Other builds go to the premium purchase screen
                // during a free trial and to ExtendProtection otherwise.
                Intent intent = new Intent(context,
                        ProviderConfig.isCESSP2() ? InputAKActivity.class :
                                (RemoteConfigManager.isInFreeTrial(context) ? PremiumFeaturesPurchaseActivity.class : ExtendProtection.class));
                context.startActivity(intent);
            }
        });

        // The three risk lists are static, so these assignments replace the lists every instance
        // sees through getRiskApps. The others belong to this instance.
        this.nonSdcardVirusApps = new ArrayList<VirusAppInfo>();
        this.mediumRiskApps = new ArrayList<VirusAppInfo>();
        this.highRiskApps = new ArrayList<VirusAppInfo>();
        this.privacyRiskApps = new ArrayList<VirusAppInfo>();
        this.nonSdcardRiskApps = new ArrayList<VirusAppInfo>();
        this.systemRiskApps = new ArrayList<VirusAppInfo>();
        this.privacyHighRiskApps = new ArrayList<VirusAppInfo>();
        this.privacyMediumRiskApps = new ArrayList<VirusAppInfo>();
        this.sdcardVirusApps = new ArrayList<VirusAppInfo>();
        this.privacyNoPkgApps = new ArrayList<VirusAppInfo>();
        this.sdcardRiskApps = new ArrayList<VirusAppInfo>();
        this.pendingApps = new ArrayList<VirusAppInfo>();
        // Remembers this instance's mediumRiskApps so onDestroy can tell whether a later instance
        // has since replaced the static lists.
        this.ownRiskApps = mediumRiskApps;
    }

    private void initPermissionTip() {
        // Shows the interrupted-scan text in the tip bar, hides its description and arrow, and
        // wires the close icon to hide the bar.
        ImageView imgClose = (ImageView) findViewById(R.id.tip_close);
        TextView tvExpire = (TextView) findViewById(R.id.tv_expire_in_days);
        findViewById(R.id.tv_desc).setVisibility(View.GONE);
        findViewById(R.id.img_arrow_down).setVisibility(View.GONE);
        tvExpire.setText(getString(R.string.health_check_activity_device_scanned_interrupt,
                getString(R.string.scan_again)));

        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                permTipBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Each list is cleared only if it exists, so calls before initViews or after onDestroy do
     * nothing.
     */
    private void clearVirusLists() {
        if(this.nonSdcardVirusApps!= null){
            this.nonSdcardVirusApps.clear();
        }

        if(this.nonSdcardRiskApps!= null){
            this.nonSdcardRiskApps.clear();
        }

        if(this.sdcardVirusApps!= null){
            this.sdcardVirusApps.clear();
        }

        if(this.sdcardRiskApps!= null){
            this.sdcardRiskApps.clear();
        }
    }

    /**
     * Clears the privacy, trust and pending lists. It leaves the four virus lists alone, which
     * clearVirusLists handles.
     */
    private void clearAllLists(){
        if(this.mediumRiskApps!= null){
            this.mediumRiskApps.clear();
        }

        if(this.highRiskApps!= null){
            this.highRiskApps.clear();
        }

        if(this.privacyRiskApps!= null){
            this.privacyRiskApps.clear();
        }

        if(this.systemRiskApps!= null){
            this.systemRiskApps.clear();
        }

        if(this.privacyNoPkgApps!= null){
            this.privacyNoPkgApps.clear();
        }

        if(this.privacyHighRiskApps!= null){
            this.privacyHighRiskApps.clear();
        }

        if(this.privacyMediumRiskApps!= null){
            this.privacyMediumRiskApps.clear();
        }

        if(this.pendingApps!= null){
            this.pendingApps.clear();
        }
    }

    /**
     * Passes the package names of all virus entries, SD-card ones included after the append, and
     * of every mediumRiskApps entry. An empty list is passed as null, not as an empty array.
     */
    private void reportScanResults() {

        String[] dangerousApps = null;
        if (this.nonSdcardVirusApps.size() > 0)  {
            dangerousApps = new String[this.nonSdcardVirusApps.size()];
            for(int i = 0; i < dangerousApps.length; i++){
                dangerousApps[i]=this.nonSdcardVirusApps.get(i).getPackageName();
            }
        }

        String[] pri_apps = null;
        if (this.mediumRiskApps.size() > 0)  {
            pri_apps = new String[this.mediumRiskApps.size()];
            for(int i = 0; i < pri_apps.length; i++){
            pri_apps[i]=this.mediumRiskApps.get(i).getPackageName();
            }
        }

        EventReporter.reportSecurityScan(this, dangerousApps, pri_apps);
    }

    /**
     * The checked count follows the same bit 1 as the virus data. Any scan without it uses the
     * privacy-scan count.
     */
    private void updateCheckedCount() {
        if ((this.scanFlags & 1) != 0) {
            this.checkedCount = AppPrefs.getLastThreatScanNum();
        } else {
            this.checkedCount = AppPrefs.getLastPrivacyScanNum();
        }
    }

    /**
     * Saves three totals, each the virus count plus one level list, then keeps the one for the
     * current level. Example: 2 viruses, high 1, privacy 2, medium 4 save 3, 4 and 6, and level 2
     * leaves riskCount at 4.
     */
    private void updateRiskCounts(){
        this.riskCount = this.nonSdcardVirusApps.size()+this.highRiskApps.size();
        AppPrefs.setScanHighRisks(this.riskCount);
        this.riskCount = this.nonSdcardVirusApps.size()+this.privacyRiskApps.size();
        AppPrefs.setScanMediumRisks(this.riskCount);
        this.riskCount = this.nonSdcardVirusApps.size()+this.mediumRiskApps.size();
        AppPrefs.setScanLowRisks(this.riskCount);

        if (AppPrefs.getScanProtectLevel() == 3) {
            this.riskCount = this.nonSdcardVirusApps.size()+this.highRiskApps.size();
        } else if (AppPrefs.getScanProtectLevel() == 2) {
            this.riskCount = this.nonSdcardVirusApps.size()+this.privacyRiskApps.size();
        } else {
            this.riskCount = this.nonSdcardVirusApps.size()+this.mediumRiskApps.size();
        }

        Logger.warn(logTag, "High Risk:"+this.highRiskApps.size()+"; Medium Risk:"+this.mediumRiskApps.size());

    }

    /**
     * Every observer update, onResume and each configuration change run this. The counts are
     * recomputed first, because the visibility and license branches below depend on riskCount.
     */
    private void refreshUi() {
        updateRiskCounts();
        AppPrefs.setScanTotalRisks(this.riskCount);
        updateCheckedCount();
        showMenuItems();

        this.showResultLayout.setVisibility(View.VISIBLE);
        this.showResultRisksLayout.setVisibility(View.GONE);

        int resID = com.pelsavio.tmmspersonal.apac.R.string.apps_checked_singular;
        int resNonID = com.pelsavio.tmmspersonal.apac.R.string.apps_checked_non_singular;

        // With SD-card scanning enabled, the summary uses the apps-and-files strings.
        if (AppPrefs.getScanSdcard()) {
            resID = R.string.apps_files_checked_singular;
            resNonID = com.pelsavio.tmmspersonal.apac.R.string.apps_files_checked_non_singular;
        }

        this.checkedSummary = ViewUtil.pluralString(this.context, resID, resNonID, this.checkedCount);
        ViewUtil.showStatus(this, this.checkedSummary, this.checkAppsText);

        Logger.info(logTag, "Scan Status:" + isErrorStopped + ":" + AppPrefs.getScanNetworkError());

        // The warning shows after an error stop, a stored network error or no current network. The
        // stored error flag is reset once shown, so later refreshes show the warning only for the
        // other two reasons.
        if (isErrorStopped || AppPrefs.getScanNetworkError() || !ScanUtils.isNetworkAvailable()) {
            if (AppPrefs.getScanNetworkError()) {
                AppPrefs.setScanNetworkError(false);
            }
            this.noNetworkWarnLayout.setVisibility(View.VISIBLE);
        } else {
            this.noNetworkWarnLayout.setVisibility(View.GONE);
        }

        int riskType = AppPrefs.getScanProtectLevel();

        // A positive count shows the bad layout. The rest of this branch depends on the license
        // check.
        if (this.riskCount > 0) {
            this.badResultLayout.setVisibility(View.VISIBLE);
            this.goodResultLayout.setVisibility(View.GONE);
            updateRiskHeader();

            // check if license is valid
            if (!LicenseFacade.isLicenseValid(this)) {
                // In this branch the virus list is always shown, and the footer offers uninstall
                // advice for the current level when that level's list is not empty.
                this.highVulPrivacyLayout.setVisibility(View.GONE);
                mustUninstallList.setVisibility(View.VISIBLE);
                adapter = new VirusAppAdapter(this.nonSdcardVirusApps, ScanningResultActivity.this);
                FooterAdapter adapter2 = new FooterAdapter(adapter);
                adapter2.addFooterView(footerLayout);
                mustUninstallList.setAdapter(adapter2);
                adapter2.notifyDataSetChanged();

                // Show uninstall advice in footer layout for the current protection level
                if (this.mediumRiskApps.size() > 0 && AppPrefs.getScanProtectLevel() == 1) {
                    showUninstallAdvice(this.mediumRiskApps);
                } else if (this.highRiskApps.size() > 0 && AppPrefs.getScanProtectLevel() == 3) {
                    showUninstallAdvice(this.highRiskApps);
                } else if (this.privacyRiskApps.size() > 0 && AppPrefs.getScanProtectLevel() == 2) {
                    if (this.privacyRiskApps.size() > 0) {
                        showUninstallAdvice(this.privacyRiskApps);
                    }
                } else {
                    this.adviceUninstallLayout.setVisibility(View.GONE);
                }
            } else {
                // Picks the level list with the same mapping as the highVulPrivacyLayout listener
                // and hands it to showRiskResults.
                ArrayList<VirusAppInfo> riskApps = null;
                if (riskType == 3) {
                    riskApps = highRiskApps;
                } else if (riskType == 2) {
                    riskApps = privacyRiskApps;
                } else {
                    riskApps = mediumRiskApps;
                }
                showRiskResults(riskApps);
            }
        } else {
            this.badResultLayout.setVisibility(View.GONE);
            this.goodResultLayout.setVisibility(View.VISIBLE);
            updateRiskHeader();

            // The rate prompt opens only when the count drops from non-zero to zero, the user has
            // not opted out, and the build allows it. Example: previous 3 and now 0 opens it,
            // while 0 to 0 does not.
            if (!(AppPrefs.getNeverShowRateRecommend()) &&
                    (ProviderConfig.isNotCessp() || ProviderConfig.isFeatureBDisabled()) &&
                    previousRiskCount != 0 ) {

                Intent intent = new Intent(this, RateDialogActivity.class);
                intent.putExtra("rate_extra_from", "FromScan");
                startActivity(intent);

            }
        }

        // Stored at the end so the next refresh compares with this one.
        previousRiskCount = riskCount;
    }

    /**
     * Sets the header text and then colors the header, effect image, button and status background
     * red when there are risks and green when there are none.
     */
    private void updateRiskHeader() {
        String text = ViewUtil.pluralString(this.context, com.pelsavio.tmmspersonal.apac.R.string.scanning_risk_found_singular, com.pelsavio.tmmspersonal.apac.R.string.scanning_risk_found_non_singular, this.riskCount);
        ViewUtil.setRiskSummary(context, riskFoundTempText, numRisksText, riskFoundText, text, this.riskCount);

        if (this.riskCount > 0) {
            this.riskFoundTempText.setTextColor(getResources().getColor(R.color.health_check_poor));
            this.numRisksText.setTextColor(getResources().getColor(R.color.health_check_poor));
            this.riskFoundText.setTextColor(getResources().getColor(R.color.health_check_poor));
            this.scanningEffectImage.setBackgroundResource(R.drawable.bg_ss_result_red);
            this.scanAgainButton.setBackgroundResource(R.drawable.btn_things_scan_red);
            this.statusBackgroundImage.setBackgroundResource(R.drawable.bg_ss_status_red);
        } else {
            this.riskFoundTempText.setTextColor(getResources().getColor(R.color.charcoal));
            this.numRisksText.setTextColor(getResources().getColor(R.color.status_green));
            this.riskFoundText.setTextColor(getResources().getColor(R.color.charcoal));
            this.scanningEffectImage.setBackgroundResource(R.drawable.bg_ss_result_green);
            this.scanAgainButton.setBackgroundResource(R.drawable.btn_things_scan_green);
            this.statusBackgroundImage.setBackgroundResource(R.drawable.bg_ss_status_green);
        }
    }

    /**
     * The column count is the free width divided by padding plus icon height, truncated. The width
     * first goes through pxToDp, and the two integer resources are then used as they are. Example:
     * a converted width of 360, padding 16 and icon 48 give (360 - 32) / 64 = 5.
     */
    private int getIconColumnCount() {

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        int width = displaymetrics.widthPixels;

        int freeSpace = (this.pxToDp(context, width) - (getResources()
                .getInteger(R.integer.scanning_result_padding) * 2));
        int unit = (getResources()
                .getInteger(R.integer.scanning_result_padding) + getResources()
                .getInteger(R.integer.advice_icon_height));

        return freeSpace / unit;
    }

    /**
     * Does nothing until onPrepareOptionsMenu has stored the menu.
     */
    private void hideMenuItems() {
        if (this.menu != null) {
            for (int i = 0; i < this.menu.size(); i++) {
                this.menu.getItem(i).setVisible(false);
                this.menu.getItem(i).setEnabled(false);
            }
        }
    }

    /**
     * Makes every item visible and enabled except the two excluded ids, whose state is left as it
     * was.
     */
    private void showMenuItems() {
        if (this.menu != null) {
            for (int i = 0; i < this.menu.size(); i++) {
                if (this.menu.getItem(i).getItemId() != com.pelsavio.tmmspersonal.apac.R.id.item_fbaccount && this.menu.getItem(i).getItemId() != com.pelsavio.tmmspersonal.apac.R.id.item_uninstall) {
                    this.menu.getItem(i).setVisible(true);
                    this.menu.getItem(i).setEnabled(true);
                }

            }
        }
    }

    /**
     * Kept between onDeleteFailed and the request-code-20 result, which deletes this path once
     * access is granted.
     */
    private String selectedPath;

    /**
     * On Lollipop and later, the saved tree URI is tried first. Only if there is none or the
     * delete fails does the user get asked for access. On older versions nothing happens.
     */
    @Override
    public void onDeleteFailed(String path) {
        selectedPath = path;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (AppPrefs.getHasGrantPermissionForExternalStorage()) {
                String uriSaved = AppPrefs.getExternalStorageUri();
                Uri uri = Uri.parse(uriSaved);
                Logger.info(logTag, "uri string:" + uriSaved + ", uri name:" + uri);
                // On success the entry is removed from the view model and the adapter, and the
                // method returns before any permission request.
                if (ViewUtil.deleteFileByTreeUri(this, uri, selectedPath)) {
                    scanResultViewModel.deleteVirus(selectedPath);
                    ScanUtils.recordUsage(this.context);
                    adapter.removeByPath(selectedPath);

                    return;
                }
            }
            requestSdcardPermission();
        }
    }

    /**
     * Request code 20 sends the result to the tree-URI branch of onActivityResult.
     */
    private void requestSdcardPermission() {
        Intent intent = new Intent(this, AllowPermissionsActivity.class);
        intent.putExtra("is_source", "from_scan_result");
        startActivityForResult(intent, 20);
    }

    /**
     * This PackageMonitor callback and the other empty ones below are required by the interface
     * and do nothing here.
     */
    @Override
    public void onPackageChanged(String packageName, int uid) {

    }

    @Override
    public void onPackagesChanged(String new_status, int reinstall, String[] packages) {

    }

    @Override
    public void onPackagesUpdated(String[] packages) {

    }

    @Override
    public boolean onPackageIntent(Intent intent, String packageName, int uid, boolean remove) {

        return false;
    }

    /**
     * Drops the package from the shown list, marks that a removal happened and clears the scanned
     * data sets. The package name is then passed to deleteVirus.
     */
    @Override
    public void onPackageRemoved(String packageName, int uid) {
        Logger.info("onPackageRemoved: " + packageName + ", reason: " + uid);
        if (adapter != null) {
            adapter.removeByPackage(packageName);
        }
        // Must be set before the next refreshUi so showRiskResults keeps the list view when the
        // list becomes empty.
        packageRemoved = true;
        refreshScanResults(true);
        scanResultViewModel.deleteVirus(packageName);
    }

    @Override
    public void onPackagesRemoved(String[] packages) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 returns a deleted file path in "KEY_FILE_PATH".
        if (requestCode == 1 && resultCode == RESULT_OK) {

            String virusPath = data.getStringExtra("KEY_FILE_PATH");
            boolean isDeleted = false;

            for (int i = 0; i < nonSdcardVirusApps.size(); i++) {

                // Only the first entry matching the path with risk type 2 is removed. The adapter
                // is then told that its data changed.
                if (nonSdcardVirusApps.get(i).getFilePath().equals(virusPath) && nonSdcardVirusApps.get(i).getRiskType() == 2) {
                    nonSdcardVirusApps.remove(i);
                    scanResultViewModel.deleteVirus(virusPath);
                    ScanUtils.recordUsage(this.context);
                    isDeleted = true;
                    break;
                }
            }

            if (isDeleted) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        // Request code 20 comes from requestSdcardPermission or from the retry dialog below. The
        // URI is taken from the result data or, failing that, from the "uri" extra, and an empty
        // value ends here.
        if (requestCode == 20 && resultCode == RESULT_OK) {
            String uriStr = data.getData() != null ? data.getData().toString() : data.getStringExtra("uri");
            if(TextUtils.isEmpty(uriStr)){
                return;
            }
            Uri treeUri = Uri.parse(uriStr);
            Logger.info(logTag, "treeUri:" + treeUri.toString());
            DocumentFile.fromTreeUri(this, treeUri);
            if (ViewUtil.deleteFileByTreeUri(this, treeUri, selectedPath)) {
                scanResultViewModel.deleteVirus(selectedPath);
                ScanUtils.recordUsage(this.context);
                adapter.removeByPath(selectedPath);

                // Only the read and write grant bits returned with the result are persisted. The
                // URI is then saved so later deletions in onDeleteFailed can use it without asking
                // again.
                final int takeFlags = data.getFlags()
                        & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
                AppPrefs.setHasGrantPermissionForExternalStorage(true);
                AppPrefs.setExternalStorageUri(treeUri.toString());
                Logger.info(logTag, "set permission grant:" + treeUri.toString());
            } else {
                // When the delete fails, a dialog offers the system tree picker. Its result comes
                // back with code 20, so this branch runs again with the newly chosen URI.
                new Dialog2.AlertDialogBuilder(this)
                        .setMessage(R.string.sdcard_delete_file_fail)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).setPositiveButton(R.string.start, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                        startActivityForResult(intent, 20);
                        Toast.makeText(ScanningResultActivity.this, getResources().getString(R.string.sdcard_hint), Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                    }
                })
                        .create()
                        .show();
            }

        }

    }

    /**
     * Only the advice layout's id opens a screen, and every other view id is ignored.
     */
    public void onClick(View v) {
        switch(v.getId()) {
            case com.pelsavio.tmmspersonal.apac.R.id.ll_advice_uninstall:
                Intent intent = new Intent(this, AdviceUninstallResult.class);
                this.startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * The result views are rebuilt for the new configuration before the superclass handles it.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        refreshUi();
        Logger.info(logTag, "on Configuration Changed");
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Reads the intent extras and saved state, registers for package changes, builds the views and
     * only then observes the view models, because each observer writes into the lists and views
     * that initViews creates.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(com.pelsavio.tmmspersonal.apac.R.string.premium_security_scanner);
        ViewUtil.applyTheme(this);
        setContentView(R.layout.scanning_result);
        Intent intent = getIntent();

        // Starting previousRiskCount at the saved total lets the first refresh open the rate
        // prompt if the risks dropped to zero since the last visit.
        this.riskCount = AppPrefs.getScanTotalRisks();
        this.previousRiskCount = this.riskCount;
        this.isErrorStopped = intent.getBooleanExtra("is_error_stopped", false);
        // Only the presence of the "is_cancel" extra matters, not its value.
        this.isCancelled = intent.hasExtra("is_cancel");
        AppPrefs.setOpenScanResultPageCount(AppPrefs.getOpenScanResultPageCount()+1);

        if (savedInstanceState != null) {
            this.licenseExpired = savedInstanceState.getBoolean("is_buy_activate");
        }

        // Registered here and unregistered in onDestroy.
        this.packageMonitor = new PackageMonitor();
        this.packageMonitor.register(this, false, this);
        this.scanFlags = AppPrefs.getLastScanType();
        initViews();
        // The observers are bound to this activity's lifecycle, so their updates stop when it is
        // destroyed.
        this.scanResultViewModel = ScanViewModelFactory.createScanResultViewModel(this);
        this.scanResultViewModel.getVirusList().observe(this, new Observer<List<VirusEntry>>() {
            @Override
            public void onChanged(@Nullable List<VirusEntry> virusEntries) {
                updateVirusResults(virusEntries);
            }
        });
        this.scanResultViewModel.getMarsList().observe(this, new Observer<List<MarsRecord>>() {
            @Override
            public void onChanged(@Nullable List<MarsRecord> marsRecords) {
                updatePrivacyResults(marsRecords);
            }
        });
        // The trust view model is created only while the license is valid. Otherwise
        // scanTrustViewModel stays null and the trust lists stay empty.
        if (LicenseFacade.isLicenseValid(this)) {
            this.scanTrustViewModel = ScanViewModelFactory.createScanTrustViewModel(this);
            this.scanTrustViewModel.getTrustList().observe(this, new Observer<List<PrivacyApprovedEntity>>() {
                @Override
                public void onChanged(@Nullable List<PrivacyApprovedEntity> privacyApprovedEntities) {
                    updateTrustResults(privacyApprovedEntities);
                }
            });
        }
    }

    /**
     * Releases this instance's lists and views. The three static lists are cleared rather than
     * nulled, so getRiskApps then returns an empty list.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.info(logTag, "onDestroy");
        if (this.packageMonitor != null) {
            this.packageMonitor.unregister();
        }
        if(this.adviceUninstallIconsGrid!= null){
            this.adviceUninstallIconsGrid = null;
        }

        if(this.mustUninstallList!= null){
            this.mustUninstallList = null;
        }

        if(this.nonSdcardVirusApps!= null){
            this.nonSdcardVirusApps = null;
        }

        // All three static clears test mediumRiskApps against ownRiskApps, so they run only while
        // this instance's lists are still the shared ones.
        if(this.mediumRiskApps!= null && this.mediumRiskApps == this.ownRiskApps){
            this.mediumRiskApps.clear();
        }

        if(this.highRiskApps!= null && this.mediumRiskApps == this.ownRiskApps){
            this.highRiskApps.clear();
        }

        if(this.privacyRiskApps!= null && this.mediumRiskApps == this.ownRiskApps){
            this.privacyRiskApps.clear();
        }

        if(this.nonSdcardRiskApps!= null){
            this.nonSdcardRiskApps = null;
        }

        if(this.systemRiskApps!= null){
            this.systemRiskApps = null;
        }

        if(this.sdcardVirusApps!= null){
            this.sdcardVirusApps = null;
        }

        if(this.privacyNoPkgApps!= null){
            this.privacyNoPkgApps = null;
        }

        if(this.privacyHighRiskApps!= null){
            this.privacyHighRiskApps = null;
        }

        if(this.privacyMediumRiskApps!= null){
            this.privacyMediumRiskApps = null;
        }

        if(this.sdcardRiskApps!= null){
            this.sdcardRiskApps = null;
        }

        if(this.pendingApps!= null){
            this.pendingApps = null;
        }
    }

    /**
     * Back finishes the activity and still passes the event to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Keeps the menu so hideMenuItems and showMenuItems can change it later.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        this.menu = menu;
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Clears the scanned data sets, redraws from the current lists and dismisses pending scan
     * notifications before the superclass resumes.
     */
    @Override
    protected void onResume() {
        refreshScanResults(true);
        Logger.info(logTag, "onResume");
        refreshUi();
        updateScanState();
        super.onResume();
    }

    /**
     * Saves licenseExpired under the key that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("is_buy_activate", this.licenseExpired);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
