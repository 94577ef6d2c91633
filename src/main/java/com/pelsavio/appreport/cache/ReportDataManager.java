/*
 * Builds an in-memory summary of protection activity for the report screens. refresh clears every
 * counter and fixes the 7-, 14- and 30-day windows that end today. It then reads six record
 * sources from the report start time and folds them into per-day arrays of 30 slots, where slot 29
 * is today, and into per-category totals. Each loader sorts a record by getPeriod into the older
 * 16 days, the middle 7 days or the last 7 days, and adds it to every window that contains it, so
 * 30-day figures include the 14-day ones and those include the 7-day ones. The loaders must run in
 * order: installed apps are grouped before data usage is split by group, and data usage fills the
 * per-package maps before app history can create app items. The public getters are synchronized
 * with refresh and return copied arrays, lists and maps; a period argument selects the window,
 * where 1 means 30 days, 2 means 14 days and any other value 7 days.
 */
package com.pelsavio.appreport.cache;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.pelsavio.appreport.WtpHelper;
import com.pelsavio.appreport.model.AppIconItem;
import com.pelsavio.appreport.model.AppInfoItem;
import com.pelsavio.appreport.model.AppUsageEntry;
import com.pelsavio.appreport.model.CategoryItem;
import com.pelsavio.appreport.model.ItemDetail;
import com.pelsavio.appreport.model.UsageDetail;
import com.pelsavio.appreport.model.UsageSession;
import com.pelsavio.appreport.model.ChartDimens;
import com.pelsavio.billingsecurity.database.history.HistoryEntity;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.antimalware.scandata.scandb.history.ScanHistoryEntry;
import com.pelsavio.tmmssuite.antimalware.scaninfo.ThreatLabel;
import com.pelsavio.tmmssuite.consumer.util.usagedata.UsageRepositoryFactory;
import com.pelsavio.tmmssuite.consumer.util.usagedata.scan.ScanUsage;
import com.pelsavio.tmmssuite.consumer.util.usagedata.wrs.WrsUsage;
import com.pelsavio.tmmssuite.consumer.vpn.CategoryCache;
import com.pelsavio.tmmssuite.consumer.vpn.VpnUtil;
import com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.database.WifiEntry;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.core.util.PackageUtils;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.util.RecordQuery;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.tmmssuite.wtp.database.WtpHistoryEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

/**
 * Loads and caches the protection activity data shown on the report screens so the UI can read
 * ready counters, chart values and model lists.
 */
public class ReportDataManager {
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * manager to threads that read the field without taking the lock.
     */
    private static volatile ReportDataManager instance;

    /**
     * Private, so getInstance is the only way to get the manager. The field initializers run here,
     * but no record is read until refresh is called, so every counter is zero and isLoading is
     * true before the first refresh.
     */
    private ReportDataManager() {

    }

    /**
     * Application context, obtained once when the singleton is built. It is used for string
     * resources, package grouping, category names and every record query.
     */
    private Context context = AppContextProvider.getContext(AppContextHolder.app);
    /**
     * Scan-count rows read by refresh. Their scan times are in seconds, so accumulateUsage
     * multiplies them by 1000 before comparing with nowTime and the window starts.
     */
    private List<ScanUsage> usageRecords;
    /**
     * One ChartDimens for each day of the 30-day window: slot 0 is 29 days before today and slot
     * 29 is today. The loaders add scan, Wi-Fi, billing and per-group counts into these same slot
     * objects.
     */
    private ChartDimens[] dailyStats = new ChartDimens[30];
    /**
     * Per-category totals with indexes 0 scans, 1 browsing, 2 email, 3 social, 4 billing, 5
     * Wi-Fi, 6 other. usageTotals holds the 7-day window, usageSums the 14-day window and
     * scanTotals the 30-day window.
     */
    private int[] usageTotals = new int[7];
    private int[] usageSums = new int[7];
    private int[] scanTotals = new int[7];
    /**
     * Threat totals by the same seven category indexes as the usage totals. This array holds the
     * 7-day window, threatTotals the 14-day window and threatCounts the 30-day window, which is
     * the selection getThreatTotals makes.
     */
    private int[] threatScanTotals = new int[7];
    private int[] threatTotals = new int[7];
    private int[] threatCounts = new int[7];
    /**
     * Scan counts per day slot, summed over the three scan types. After all rows are in,
     * accumulateUsage folds this array into the category 0 totals.
     */
    private int[] dailyUsage = new int[30];
    /**
     * Detections per day slot, taken from scan history only. Wi-Fi and billing issues are kept in
     * their own daily arrays.
     */
    private int[] dailyThreats = new int[30];
    private int[] summaryCounts = new int[3];
    /**
     * Per-type scan counts per day slot. getScanUsageSums adds these three arrays over the
     * selected window.
     */
    private int[] preinstallScanUsage = new int[30];
    private int[] realtimeScanUsage = new int[30];
    private int[] manualScanUsage = new int[30];
    /**
     * Detection entries split by the record source: source 1 goes to scanItemsType1, source 2 to
     * scanItemsType2 and any other source here. The Wi-Fi, billing and app lists below split by
     * window instead, not by source.
     */
    private ArrayList<AppUsageEntry> scanItems = new ArrayList<>();
    private ArrayList<AppUsageEntry> scanItemsType1 = new ArrayList<>();
    private ArrayList<AppUsageEntry> scanItemsType2 = new ArrayList<>();
    /**
     * Wi-Fi checks per day slot. wifiThreatCountsDaily counts, per slot, the checks that were
     * flagged.
     */
    private int[] wifiCountsDaily = new int[30];
    private int[] wifiThreatCountsDaily = new int[30];
    /**
     * Wi-Fi items per window: wifiItemsType1 takes checks from all 30 days, wifiItemsType2 from
     * the last 14 and wifiItems from the last 7. Each list has a map by SSID that points at the
     * same objects, so an update made through the map is seen in the list.
     */
    private ArrayList<CategoryItem> wifiItems = new ArrayList<>();
    private ArrayList<CategoryItem> wifiItemsType2 = new ArrayList<>();
    private ArrayList<CategoryItem> wifiItemsType1 = new ArrayList<>();
    private HashMap<String, CategoryItem> wifiItemsByName = new HashMap<>();
    private HashMap<String, CategoryItem> wifiItemsByName2 = new HashMap<>();
    private HashMap<String, CategoryItem> wifiItemsByName1 = new HashMap<>();
    /**
     * Billing checks per day slot. billingIssuesDaily adds one for each nonzero risk field of each
     * record.
     */
    private int[] billingCountsDaily = new int[30];
    private int[] billingIssuesDaily = new int[30];
    /**
     * Billing items per window, keyed by package in the matching map: Type1 covers 30 days, Type2
     * 14 days and the unsuffixed list 7 days.
     */
    private ArrayList<AppIconItem> billingApps = new ArrayList<>();
    private ArrayList<AppIconItem> billingAppsType2 = new ArrayList<>();
    private ArrayList<AppIconItem> billingAppsType1 = new ArrayList<>();
    private HashMap<String, AppIconItem> billingAppsByName = new HashMap<>();
    private HashMap<String, AppIconItem> billingAppsByName2 = new HashMap<>();
    private HashMap<String, AppIconItem> billingAppsByName1 = new HashMap<>();
    /**
     * Package groups in the order loadInstalledApps finds them. The getters return these lists,
     * while the loaders test membership through the sets below.
     */
    private List<String> browsingPackages = new ArrayList<>();
    private List<String> emailPackages = new ArrayList<>();
    private List<String> socialPackages = new ArrayList<>();
    private List<String> otherPackages = new ArrayList<>();
    /**
     * Membership sets read by loadDataUsage and loadAppUsage. A package that is in none of them
     * adds nothing to any group counter, usage map or app item.
     */
    private HashSet<String> browsingPackageSet = new HashSet<>();
    private HashSet<String> emailPackageSet = new HashSet<>();
    private HashSet<String> socialPackageSet = new HashSet<>();
    private HashSet<String> otherPackageSet = new HashSet<>();
    /**
     * Packages from the web-protection list whose application is installed and enabled.
     */
    private List<String> enabledPackages = new ArrayList<>();
    /**
     * VPN-list packages that pass the category test in loadInstalledApps. Each of them is also
     * placed in one of the four groups.
     */
    private List<String> vpnBlockedPackages = new ArrayList<>();
    /**
     * Sum of checkCount per package for the 7-day window; usageMinutesByPackage2 holds 14 days and
     * usageMinutesByPackage1 holds 30 days. addAppRecord creates an app item only for a package
     * present in the map of its window.
     */
    private HashMap<String, Integer> usageMinutesByPackage = new HashMap<>();
    private HashMap<String, Integer> usageMinutesByPackage2 = new HashMap<>();
    private HashMap<String, Integer> usageMinutesByPackage1 = new HashMap<>();
    /**
     * App items per window, keyed by package and shared by all four groups of that window. The
     * per-group lists hold the same objects, so one package has a single item per window.
     */
    private HashMap<String, AppInfoItem> appEntriesByName = new HashMap<>();
    private HashMap<String, AppInfoItem> appEntriesByName2 = new HashMap<>();
    private HashMap<String, AppInfoItem> appEntriesByName1 = new HashMap<>();
    /**
     * Per-day sums of checkCount for browsing packages, filled by loadDataUsage.
     */
    private int[] browsingUsage = new int[30];
    /**
     * Per-day counts of browsing history records, filled by loadAppUsage; each record adds one.
     */
    private int[] browsingCounts = new int[30];
    /**
     * Browsing app items per window: browsingAppsType1 for 30 days, browsingAppsType2 for 14 days
     * and the unsuffixed list for 7. The email, social and other lists below follow the same
     * pattern.
     */
    private ArrayList<AppInfoItem> browsingApps = new ArrayList<>();
    private ArrayList<AppInfoItem> browsingAppsType2 = new ArrayList<>();
    private ArrayList<AppInfoItem> browsingAppsType1 = new ArrayList<>();
    /**
     * The email, social and other groups each keep the same pair of daily arrays as browsing:
     * checkCount sums from usage rows and counts of history records.
     */
    private int[] emailUsage = new int[30];
    private int[] emailCounts = new int[30];
    private ArrayList<AppInfoItem> emailAppItems = new ArrayList<>();
    private ArrayList<AppInfoItem> emailAppItemsType2 = new ArrayList<>();
    private ArrayList<AppInfoItem> emailAppItemsType1 = new ArrayList<>();
    private int[] socialUsage = new int[30];
    private int[] socialCounts = new int[30];
    private ArrayList<AppInfoItem> socialApps = new ArrayList<>();
    private ArrayList<AppInfoItem> socialAppsType2 = new ArrayList<>();
    private ArrayList<AppInfoItem> socialAppsType1 = new ArrayList<>();
    private int[] otherUsage = new int[30];
    private int[] otherCounts = new int[30];
    private ArrayList<AppInfoItem> otherApps = new ArrayList<>();
    private ArrayList<AppInfoItem> otherAppsType2 = new ArrayList<>();
    private ArrayList<AppInfoItem> otherAppsType1 = new ArrayList<>();
    /**
     * Record lists replaced on each refresh; clearData empties the previous ones before the new
     * queries run.
     */
    private List<WtpHistoryEntry> appRecords;
    private List<ScanHistoryEntry> scanDbRecords;
    private List<WifiEntry> wifiRecords;
    private List<HistoryEntity> billingRecords;
    private List<WrsUsage> dataUsageRecords;
    /**
     * Sum of scan counts, Wi-Fi checks, billing checks and group check counts in the 14-day
     * window. Records of period 1 never add to it.
     */
    private int totalScanCount;
    /**
     * Sum of scan detections, flagged Wi-Fi checks, billing issues and group history records in
     * the 14-day window. Records of period 1 never add to it.
     */
    private int totalThreatCount;
    /**
     * Volatile so that isLoading, which takes no lock, sees the values refresh writes. It starts
     * true and stays true until the first refresh ends.
     */
    private volatile boolean loading = true;
    /**
     * Start time for the record queries: the stored report start time, or a default when none is
     * stored, but never earlier than start30DaysAgo.
     */
    private long lastUpdateTime;

    /**
     * Package labels resolved by addAppRecord. They are kept until the next clearData, so the
     * three addAppRecord calls for one record, and later records for the same package, skip
     * PackageUtils.getAppLabel.
     */
    private HashMap<String, String> appLabelCache = new HashMap<>();
    /**
     * Checked by addBillingRecord and addAppRecord before they call PackageUtils.getAppIcon; when
     * there is no entry they use that call instead.
     */
    private HashMap<String, Drawable> iconCache = new HashMap<>();

    /**
     * Looks up installed package metadata without failing when the package is no longer available.
     */
    private PackageInfo queryPackageInfo(String pkg) {
        // GET_SIGNATURES asks for signing data as well. Any exception, such as the
        // NameNotFoundException that getPackageInfo throws for a package that is not installed,
        // returns null, and the callers then skip the package.
        try {
            return com.pelsavio.tmmssuite.core.util.PackageUtils.getPackageManager().getPackageInfo(pkg, android.content.pm.PackageManager.GET_SIGNATURES);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Fixed by initTimeWindows at the start of each refresh. Every window start is a local
     * midnight; getPeriod, getDayOffset and the scan-item getters read these values until the next
     * refresh.
     */
    private long nowTime;
    private long todayStart;
    private long start7DaysAgo;
    private long start14DaysAgo;
    private long start30DaysAgo;

    /**
     * Returns the shared report data manager.
     */
    public static ReportDataManager getInstance() {
        // The first check runs without the lock, so calls made after creation do not synchronize.
        // The second check inside the lock stops two threads that both saw null from each creating
        // an instance.
        if (instance == null) {
            synchronized (ReportDataManager.class) {
                if (instance == null) {
                    instance = new ReportDataManager();
                }
            }
        }
        return instance;
    }

    /**
     * Merges recorded scan counts into the matching time-period buckets.
     */
    private void accumulateUsage(long since) {
        // Returning early also skips the totals loop. After clearData the scan arrays are all
        // zero, so the category 0 totals stay zero in that case.
        if (usageRecords == null || usageRecords.isEmpty()) {
            return;
        }
        for (ScanUsage record : usageRecords) {
            // A time after nowTime would fall in period 3 with an offset above 6 and point past
            // slot 29, so such rows are skipped. The multiplication by 1000 turns seconds into
            // milliseconds.
            if (record.getScanTime() * 1000L <= nowTime) {
                // This offset is counted within the record's own window; the branches below add 0,
                // 16 or 23 to reach the 30-slot index. Example: a period 2 record at offset 4
                // lands in slot 20.
                int index = getDayOffset(record.getScanTime() * 1000L);
                String scanType = record.getType();
                // Rows with a null or empty type are dropped. A type other than the three names
                // tested below falls through every branch and is not counted either.
                if (scanType != null && !scanType.isEmpty()) {
                    int period = getPeriod(record.getScanTime() * 1000L);
                    // The nested tests read as follows: period 1 is handled by the last else-if
                    // chain with no shift, period 2 by the middle chain with a shift of 16, and
                    // period 3 by the innermost block with a shift of 23.
                    if (period != 1) {
                        if (period != 2) {
                            if (period == 3) {
                                // Period 3 goes to slots 23 to 29; the dailyStats scan count
                                // carries the same running scan count as dailyUsage.
                                if (scanType.equals("PREINSTALLSCAN")) {
                                    preinstallScanUsage[index + 23] += record.getScanCount();
                                    dailyUsage[index + 23] += record.getScanCount();
                                    dailyStats[index + 23].setScanCount(dailyStats[index + 23].getScanCount() + record.getScanCount());
                                } else if (scanType.equals("REALTIMESCAN")) {
                                    realtimeScanUsage[index + 23] += record.getScanCount();
                                    dailyUsage[index + 23] += record.getScanCount();
                                    dailyStats[index + 23].setScanCount(dailyStats[index + 23].getScanCount() + record.getScanCount());
                                } else if (scanType.equals("MANUALSCAN")) {
                                    manualScanUsage[index + 23] += record.getScanCount();
                                    dailyUsage[index + 23] += record.getScanCount();
                                    dailyStats[index + 23].setScanCount(dailyStats[index + 23].getScanCount() + record.getScanCount());
                                }
                            }
                        } else if (scanType.equals("PREINSTALLSCAN")) {
                            preinstallScanUsage[index + 16] += record.getScanCount();
                            dailyUsage[index + 16] += record.getScanCount();
                            dailyStats[index + 16].setScanCount(dailyStats[index + 16].getScanCount() + record.getScanCount());
                        } else if (scanType.equals("REALTIMESCAN")) {
                            realtimeScanUsage[index + 16] += record.getScanCount();
                            dailyUsage[index + 16] += record.getScanCount();
                            dailyStats[index + 16].setScanCount(dailyStats[index + 16].getScanCount() + record.getScanCount());
                        } else if (scanType.equals("MANUALSCAN")) {
                            manualScanUsage[index + 16] += record.getScanCount();
                            dailyUsage[index + 16] += record.getScanCount();
                            dailyStats[index + 16].setScanCount(dailyStats[index + 16].getScanCount() + record.getScanCount());
                        }
                    } else if (scanType.equals("PREINSTALLSCAN")) {
                        preinstallScanUsage[index] += record.getScanCount();
                        dailyUsage[index] += record.getScanCount();
                        dailyStats[index].setScanCount(dailyStats[index].getScanCount() + record.getScanCount());
                    } else if (scanType.equals("REALTIMESCAN")) {
                        realtimeScanUsage[index] += record.getScanCount();
                        dailyUsage[index] += record.getScanCount();
                        dailyStats[index].setScanCount(dailyStats[index].getScanCount() + record.getScanCount());
                    } else if (scanType.equals("MANUALSCAN")) {
                        manualScanUsage[index] += record.getScanCount();
                        dailyUsage[index] += record.getScanCount();
                        dailyStats[index].setScanCount(dailyStats[index].getScanCount() + record.getScanCount());
                    }
                }
            }
        }
        // Runs only after every row is in, and folds the daily scan counts into category 0. Every
        // slot adds to the 30-day total; slots 16 to 29 add to the 14-day total and to
        // totalScanCount; slots 23 to 29 add to the 7-day total. Example: 4 scans in slot 10 and 2
        // in slot 25 give 6, 2 and 2.
        for (int i = 0; i < preinstallScanUsage.length; i++) {
            if (i >= 23) {
                scanTotals[0] += dailyUsage[i];
                usageSums[0] += dailyUsage[i];
                usageTotals[0] += dailyUsage[i];
                totalScanCount += dailyUsage[i];
            } else if (i >= 16) {
                scanTotals[0] += dailyUsage[i];
                usageSums[0] += dailyUsage[i];
                totalScanCount += dailyUsage[i];
            } else {
                scanTotals[0] += dailyUsage[i];
            }
        }
    }

    /**
     * Adds suspicious billing checks as detail rows below the app record.
     */
    private void addBillingDetails(HistoryEntity entity, AppIconItem item) {
        // The Wi-Fi, device and app risk fields are tested bit by bit. Each set bit adds its own
        // detail row with the record's timestamp, so one record can add several rows. Example: an
        // app risk of 6 sets bits 2 and 4 and adds the malware row and the fake-app row.
        if ((entity.getWifiRisk() & 1) != 0) {
            UsageDetail detail = new UsageDetail(this.context.getResources().getString(R.string.payguard_history_wifi_suspicious), entity.getTimestamp());
            item.getDetails().add(detail);
        }
        if ((entity.getWifiRisk() & 2) != 0) {
            UsageDetail detail = new UsageDetail(this.context.getResources().getString(R.string.payguard_history_wifi_missing_password), entity.getTimestamp());
            item.getDetails().add(detail);
        }
        if ((entity.getDeviceRisk() & 1) != 0) {
            UsageDetail detail = new UsageDetail(this.context.getResources().getString(R.string.payguard_history_device_integrity), entity.getTimestamp());
            item.getDetails().add(detail);
        }
        if ((entity.getAppRisk() & 1) != 0) {
            UsageDetail detail = new UsageDetail(this.context.getResources().getString(R.string.payguard_history_app_ransom), entity.getTimestamp());
            item.getDetails().add(detail);
        }
        if ((entity.getAppRisk() & 2) != 0) {
            UsageDetail detail = new UsageDetail(this.context.getResources().getString(R.string.payguard_history_app_malware), entity.getTimestamp());
            item.getDetails().add(detail);
        }
        if ((entity.getAppRisk() & 4) != 0) {
            UsageDetail detail = new UsageDetail(this.context.getResources().getString(R.string.payguard_history_app_fake), entity.getTimestamp());
            item.getDetails().add(detail);
        }
        if ((entity.getAppRisk() & 8) != 0) {
            UsageDetail detail = new UsageDetail(this.context.getResources().getString(R.string.payguard_history_app_unwanted), entity.getTimestamp());
            item.getDetails().add(detail);
        }
        // Overlay risk is compared as a whole value, not as bits: 1 and 2 each add one row, and
        // any other value adds none. Every case returns, so this switch is the last step.
        switch (entity.getOverlayRisk()) {
            case 1: {
                UsageDetail detail = new UsageDetail(this.context.getResources().getString(R.string.payguard_history_overlay_suspicious), entity.getTimestamp());
                item.getDetails().add(detail);
                return;
            }
            case 2: {
                UsageDetail detail = new UsageDetail(this.context.getResources().getString(R.string.payguard_history_overlay_dangerous), entity.getTimestamp());
                item.getDetails().add(detail);
                return;
            }
            default:
                return;
        }
    }

    /**
     * Adds a billing security record to the selected category.
     */
    private void addBillingRecord(HistoryEntity entity, int period) {
        HashMap<String, AppIconItem> map;
        ArrayList<AppIconItem> list;
        // The period picks the window's list and map: 1 the 30-day pair, 2 the 14-day pair and any
        // other value the 7-day pair. loadBillingRecords calls this method once for each window
        // that contains the record.
        switch (period) {
            default:
                map = billingAppsByName;
                list = billingApps;
                break;
            case 2:
                map = billingAppsByName2;
                list = billingAppsType2;
                break;
            case 1:
                map = billingAppsByName1;
                list = billingAppsType1;
                break;
        }
        // The first record for a package in this window creates the item, passing 1, together with
        // its detail rows. A repeat record raises getPriority by one and appends its own rows. The
        // map and the list hold the same object, so changes made through the map are seen in the
        // list.
        if (!map.containsKey(entity.getPackageName())) {
            Drawable icon = iconCache.get(entity.getPackageName());
            if (icon == null) {
                icon = PackageUtils.getAppIcon(entity.getPackageName());
            }
            ArrayList<UsageDetail> details = new ArrayList<>();
            AppIconItem item = new AppIconItem(icon, entity.getAppName(), entity.getPackageName(), 1, details);
            addBillingDetails(entity, item);
            list.add(item);
            map.put(entity.getPackageName(), item);
            return;
        }
        AppIconItem existing = map.get(entity.getPackageName());
        if (existing != null) {
            existing.setPriority(existing.getPriority() + 1);
            addBillingDetails(entity, existing);
        }
    }

    /**
     * Adds an app's history record and its detail rows.
     */
    private void addAppRecord(WtpHistoryEntry record, HashMap<String, AppInfoItem> itemByName, ArrayList<AppInfoItem> items, HashMap<String, Integer> usageMap) {
        // The item is created only when the window's usage map has the package, so loadDataUsage
        // must run first. Without a usage entry the record is dropped, and because the package
        // never enters itemByName, every later record for it in this window is dropped too.
        if (!itemByName.containsKey(record.getPkgName())) {
            Drawable icon = iconCache.get(record.getPkgName());
            if (icon == null) {
                icon = PackageUtils.getAppIcon(record.getPkgName());
            }
            // Labels are cached across all windows and groups, so a record added to three windows
            // resolves its label once.
            String appName = appLabelCache.get(record.getPkgName());
            if (appName == null) {
                appName = PackageUtils.getAppLabel(record.getPkgName());
                appLabelCache.put(record.getPkgName(), appName);
            }
            if (usageMap.containsKey(record.getPkgName())) {
                Integer usage = usageMap.get(record.getPkgName());
                // The usage map holds summed checkCount values; a null value becomes 0.
                int minutes = usage == null ? 0 : usage;
                ArrayList<ItemDetail> details = new ArrayList<>();
                AppInfoItem item = new AppInfoItem(icon, appName, record.getPkgName(), minutes, details, enabledPackages);
                // Each history record becomes one session row holding the category name, the URL
                // and the creation time.
                String category = ViewUtil.getCategoryName(record.getCategory(), context);
                ItemDetail detail = new ItemDetail(category, record.getUrl(), record.getDateCreated());
                item.getSessions().add(detail);
                itemByName.put(record.getPkgName(), item);
                items.add(item);
            }
            return;
        }
        // A repeat record for the same package adds one more session row to the existing item. The
        // usage value stored when the item was created is not changed.
        AppInfoItem existing = itemByName.get(record.getPkgName());
        if (existing != null) {
            String category = ViewUtil.getCategoryName(record.getCategory(), context);
            ItemDetail detail = new ItemDetail(category, record.getUrl(), record.getDateCreated());
            existing.getSessions().add(detail);
        }
    }

    /**
     * Adds a package's usage value to the map of the given period.
     */
    private void addPackageUsage(String pkg, int period, int duration) {
        // Null or empty package names are ignored, so they never appear as keys.
        if (pkg == null || pkg.isEmpty()) {
            return;
        }
        HashMap<String, Integer> usageMap;
        // Same window selection as the other add methods: 1 is 30 days, 2 is 14 days and any other
        // value 7 days.
        switch (period) {
            default:
                usageMap = usageMinutesByPackage;
                break;
            case 2:
                usageMap = usageMinutesByPackage2;
                break;
            case 1:
                usageMap = usageMinutesByPackage1;
                break;
        }
        Integer value;
        // Sums durations per package. Example: checks of 3 and then 5 for one package leave 8. A
        // key that maps to null is left as it is, and this duration is not added.
        if (!usageMap.containsKey(pkg)) {
            value = duration;
        } else {
            Integer existing = usageMap.get(pkg);
            if (existing == null) {
                return;
            }
            value = existing + duration;
        }
        usageMap.put(pkg, value);
    }

    /**
     * Adds a Wi-Fi security record to the selected list after marking suspicious or unsecured networks.
     */
    private void addWifiRecord(WifiEntry record, int period) {
        HashMap<String, CategoryItem> itemByName;
        ArrayList<CategoryItem> items;
        // Same window selection as addBillingRecord, but items are keyed by SSID.
        switch (period) {
            default:
                itemByName = wifiItemsByName;
                items = wifiItems;
                break;
            case 2:
                itemByName = wifiItemsByName2;
                items = wifiItemsType2;
                break;
            case 1:
                itemByName = wifiItemsByName1;
                items = wifiItemsType1;
                break;
        }
        // A new SSID starts with one session row per flag in this record: a suspicious flag adds a
        // row whose first flag is true, and a password status of 1 adds a row whose second flag is
        // true. The second constructor argument counts those flags and the third starts at 1.
        if (!itemByName.containsKey(record.getSsid())) {
            int count = 0;
            ArrayList<UsageSession> entries = new ArrayList<>();
            if (record.getSuspicious() == 1) {
                count = 1;
                entries.add(new UsageSession(true, false, record.getCheckDate()));
            }
            if (record.getPasswordStatus() == 1) {
                count++;
                entries.add(new UsageSession(false, true, record.getCheckDate()));
            }
            CategoryItem item = new CategoryItem(record.getSsid(), count, 1, entries);
            itemByName.put(record.getSsid(), item);
            items.add(item);
        } else {
            // A repeat SSID raises getSortOrder by one per flag and getCount by one per check.
            // Example: after a first check with both flags, a second check with only the password
            // flag adds 1 to getSortOrder, 1 to getCount and a third session row.
            CategoryItem existing = itemByName.get(record.getSsid());
            if (existing != null) {
                if (record.getSuspicious() == 1) {
                    existing.setSortOrder(existing.getSortOrder() + 1);
                    existing.getEntries().add(new UsageSession(true, false, record.getCheckDate()));
                }
                if (record.getPasswordStatus() == 1) {
                    existing.setSortOrder(existing.getSortOrder() + 1);
                    existing.getEntries().add(new UsageSession(false, true, record.getCheckDate()));
                }
                existing.setCount(existing.getCount() + 1);
            }
        }
    }

    /**
     * Clears an integer array between refreshes.
     */
    private void resetIntArray(int[] values) {
        if (values == null || values.length == 0) {
            return;
        }
        for (int i = 0; i < values.length; i++) {
            values[i] = 0;
        }
    }

    /**
     * Clears object arrays between refreshes.
     */
    private void resetObjectArray(Object[] values) {
        if (values == null || values.length == 0) {
            return;
        }
        // Sets every slot to null. For dailyStats this means initDailyStats must run afterwards,
        // before any loader reads a slot.
        for (int i = 0; i < values.length; i++) {
            values[i] = null;
        }
    }

    /**
     * Matches the 30-day, 14-day and 7-day report windows.
     */
    private int getPeriod(long time) {
        // The window starts are local midnights 6 and 13 days before today. Any time from
        // start7DaysAgo on gives 3, any time from start14DaysAgo on gives 2, and anything earlier
        // gives 1. Example: a record from 10 days ago gives 2. This 1 covers only the older 16
        // days, whereas the getters' argument 1 means all 30 days.
        if (time >= start7DaysAgo) {
            return 3;
        }
        if (time >= start14DaysAgo) {
            return 2;
        }
        return 1;
    }

    /**
     * Maps a scan result label to one of the four report card indexes.
     */
    private int classifyScanResult(String virusName) {
        // Checked from high to low, so a label that matches several levels gets the highest one.
        // An unmatched label gets 4, so in loadScanRecords every non-empty label counts as a
        // detection.
        if (ThreatLabel.isHighRisk(virusName)) {
            return 1;
        }
        if (ThreatLabel.isMediumRisk(virusName)) {
            return 2;
        }
        if (ThreatLabel.isLowRisk(virusName)) {
            return 3;
        }
        return 4;
    }

    /**
     * Converts an event timestamp into a day offset from the start of its report window.
     */
    private int getDayOffset(long time) {
        int period = getPeriod(time);
        long windowStart;
        if (period != 1) {
            if (period != 2) {
                if (period != 3) {
                    return 0;
                }
                windowStart = start7DaysAgo;
            } else {
                windowStart = start14DaysAgo;
            }
        } else {
            windowStart = start30DaysAgo;
        }
        // Counts whole local days from the window start, truncating; the zone offsets keep a 23-
        // or 25-hour day one day. Example: a record at 03:00 ten days before today's midnight is
        // 3 days and 3 hours after start14DaysAgo, giving offset 3 and slot 3 + 16 = 19; today is
        // slot 29. Period 1 offsets run 0 to 15, period 2 and 3 offsets 0 to 6. A time before
        // start30DaysAgo gives a negative offset.
        TimeZone zone = TimeZone.getDefault();
        return (int) ((time + zone.getOffset(time) - windowStart - zone.getOffset(windowStart)) / 86400000L);
    }

    /**
     * Builds the current reporting window and respects the last valid protection start time.
     */
    private void initTimeWindows() {
        // Captured once, so every loader compares its records against the same present time.
        nowTime = System.currentTimeMillis();
        // todayStart must be set before the window starts, because startOfDayBefore counts back
        // from it.
        todayStart = startOfToday();
        // The windows include today: local midnight 6, 13 and 29 days before today's, giving 7, 14
        // and 30 calendar days.
        start7DaysAgo = startOfDayBefore(6);
        start14DaysAgo = startOfDayBefore(13);
        start30DaysAgo = startOfDayBefore(29);
        this.lastUpdateTime = AppPrefs.getReportValidDataStartTime();
        long j = this.lastUpdateTime;
        // A stored value of -1 is replaced by ViewUtil.getDefaultStartTime.
        if (j == -1) {
            j = ViewUtil.getDefaultStartTime(this.context);
        }
        this.lastUpdateTime = j;
        // Clamping keeps every queried record at or after slot 0 of the 30-day window. Example: a
        // stored start 45 days back becomes start30DaysAgo, while a start 3 days back stays as it
        // is and leaves the earlier slots empty.
        this.lastUpdateTime = Math.max(this.lastUpdateTime, start30DaysAgo);
    }

    /**
     * Creates a fresh chart-dimension object for each day slot.
     */
    private void initDailyStats() {
        // Needed after clearData, which nulls every slot. The loaders call the getters and setters
        // of the slot objects directly.
        for (int i = 0; i < dailyStats.length; i++) {
            dailyStats[i] = new ChartDimens();
        }
    }

    /**
     * Returns local midnight as epoch milliseconds.
     */
    private long startOfToday() {
        Calendar calendar = Calendar.getInstance();
        // Zeroing these fields gives midnight in the default time zone.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime().getTime();
    }

    /**
     * Steps back in calendar days from todayStart. Calendar.add keeps the wall-clock time, so the
     * result is a local midnight even across a daylight-saving change, where subtracting 86400000
     * per day could land an hour off.
     */
    private long startOfDayBefore(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(todayStart);
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        return calendar.getTimeInMillis();
    }

    /**
     * Summarizes security scan records into detection counts for the report cards.
     */
    private void loadScanRecords() {
        if (scanDbRecords == null || scanDbRecords.isEmpty()) {
            return;
        }
        for (ScanHistoryEntry record : scanDbRecords) {
            // Scan history times are already in milliseconds, unlike the seconds in the usage
            // rows. Future times are skipped, which keeps every index at 29 or below.
            if (record.getScanTime() <= nowTime) {
                int dayIndex = getDayOffset(record.getScanTime());
                // -1 marks a row without a virus name. classifyScanResult returns 1 to 4, so every
                // row with a name counts as a detection.
                int categoryIndex = -1;
                String virusName = record.getVirusName();
                if (virusName != null && !virusName.isEmpty()) {
                    categoryIndex = classifyScanResult(virusName);
                }
                // Each detection counts in every window that contains it: threatCounts for every
                // period, threatTotals and totalThreatCount from period 2 on, and threatScanTotals
                // for period 3 only. Scan history adds no scan counts; those come from
                // accumulateUsage.
                switch (getPeriod(record.getScanTime())) {
                    case 1:
                        if (categoryIndex > 0) {
                            threatCounts[0]++;
                            dailyThreats[dayIndex]++;
                        }
                        break;
                    case 2:
                        if (categoryIndex > 0) {
                            threatCounts[0]++;
                            threatTotals[0]++;
                            totalThreatCount++;
                            dailyThreats[dayIndex + 16]++;
                        }
                        break;
                    case 3:
                        if (categoryIndex > 0) {
                            threatCounts[0]++;
                            threatTotals[0]++;
                            threatScanTotals[0]++;
                            dailyThreats[dayIndex + 23]++;
                            totalThreatCount++;
                        }
                        break;
                }
                // Entries are stored without regard to window; getScanItems and its variants
                // filter them by getLastUsed when they are read.
                if (categoryIndex > 0) {
                    AppUsageEntry entry;
                    ArrayList<AppUsageEntry> items;
                    // The three branches build the same entry and differ only in the list it is
                    // added to.
                    if (record.getSource() == 1) {
                        entry = new AppUsageEntry(record.getAppName(), record.getPackageName(), categoryIndex, record.getScanTime());
                        items = scanItemsType1;
                    } else if (record.getSource() == 2) {
                        entry = new AppUsageEntry(record.getAppName(), record.getPackageName(), categoryIndex, record.getScanTime());
                        items = scanItemsType2;
                    } else {
                        entry = new AppUsageEntry(record.getAppName(), record.getPackageName(), categoryIndex, record.getScanTime());
                        items = scanItems;
                    }
                    items.add(entry);
                }
            }
        }
    }

    /**
     * Summarizes Wi-Fi safety records into detection counts for the report cards.
     */
    private void loadWifiRecords() {
        if (wifiRecords == null || wifiRecords.isEmpty()) {
            return;
        }
        for (WifiEntry record : wifiRecords) {
            // Future check dates are skipped for the same reason as in the scan loaders, so the
            // slot index stays at 29 or below.
            if (record.getCheckDate() <= nowTime) {
                int dayIndex = getDayOffset(record.getCheckDate());
                // Every check counts once in its day slot and in its window totals. A check is
                // flagged once when it is suspicious, has password status 1, or both.
                switch (getPeriod(record.getCheckDate())) {
                    case 1:
                        dailyStats[dayIndex].setWifiCount(dailyStats[dayIndex].getWifiCount() + 1);
                        scanTotals[5]++;
                        wifiCountsDaily[dayIndex]++;
                        if (record.getSuspicious() == 1 || record.getPasswordStatus() == 1) {
                            threatCounts[5]++;
                            wifiThreatCountsDaily[dayIndex]++;
                        }
                        // Period 1 checks reach only the 30-day list. Period 2 also reaches the
                        // 14-day list, and period 3 reaches the 7-day list as well.
                        addWifiRecord(record, 1);
                        break;
                    case 2:
                        dailyStats[dayIndex + 16].setWifiCount(dailyStats[dayIndex + 16].getWifiCount() + 1);
                        scanTotals[5]++;
                        usageSums[5]++;
                        totalScanCount++;
                        wifiCountsDaily[dayIndex + 16]++;
                        if (record.getSuspicious() == 1 || record.getPasswordStatus() == 1) {
                            threatCounts[5]++;
                            threatTotals[5]++;
                            totalThreatCount++;
                            wifiThreatCountsDaily[dayIndex + 16]++;
                        }
                        addWifiRecord(record, 1);
                        addWifiRecord(record, 2);
                        break;
                    case 3:
                        dailyStats[dayIndex + 23].setWifiCount(dailyStats[dayIndex + 23].getWifiCount() + 1);
                        scanTotals[5]++;
                        usageSums[5]++;
                        usageTotals[5]++;
                        totalScanCount++;
                        if (record.getSuspicious() == 1 || record.getPasswordStatus() == 1) {
                            threatCounts[5]++;
                            threatTotals[5]++;
                            threatScanTotals[5]++;
                            wifiThreatCountsDaily[dayIndex + 23]++;
                            totalThreatCount++;
                        }
                        wifiCountsDaily[dayIndex + 23]++;
                        addWifiRecord(record, 1);
                        addWifiRecord(record, 2);
                        addWifiRecord(record, 3);
                        break;
                }
            }
        }
    }

    /**
     * Adds billing security history into detection summaries and billing items.
     */
    private void loadBillingRecords() {
        if (billingRecords == null || billingRecords.isEmpty()) {
            return;
        }
        for (HistoryEntity record : billingRecords) {
            if (record.getTimestamp() <= nowTime) {
                int dayIndex = getDayOffset(record.getTimestamp());
                // Each record counts once as a check, but each nonzero risk field counts as a
                // separate issue. Example: a record with device and Wi-Fi risk set adds 1 check
                // and 2 issues to its slot and to its window totals.
                switch (getPeriod(record.getTimestamp())) {
                    case 1:
                        dailyStats[dayIndex].setBillingCount(dailyStats[dayIndex].getBillingCount() + 1);
                        scanTotals[4]++;
                        billingCountsDaily[dayIndex]++;
                        if (record.getDeviceRisk() != 0) {
                            threatCounts[4]++;
                            billingIssuesDaily[dayIndex]++;
                        }
                        if (record.getAppRisk() != 0) {
                            threatCounts[4]++;
                            billingIssuesDaily[dayIndex]++;
                        }
                        if (record.getWifiRisk() != 0) {
                            threatCounts[4]++;
                            billingIssuesDaily[dayIndex]++;
                        }
                        if (record.getOverlayRisk() != 0) {
                            threatCounts[4]++;
                            billingIssuesDaily[dayIndex]++;
                        }
                        // Items go to every window that contains the record, as with Wi-Fi, and
                        // each call also adds detail rows for that window's item.
                        addBillingRecord(record, 1);
                        break;
                    case 2:
                        dailyStats[dayIndex + 16].setBillingCount(dailyStats[dayIndex + 16].getBillingCount() + 1);
                        scanTotals[4]++;
                        usageSums[4]++;
                        totalScanCount++;
                        billingCountsDaily[dayIndex + 16]++;
                        if (record.getDeviceRisk() != 0) {
                            threatCounts[4]++;
                            threatTotals[4]++;
                            totalThreatCount++;
                            billingIssuesDaily[dayIndex + 16]++;
                        }
                        if (record.getAppRisk() != 0) {
                            threatCounts[4]++;
                            threatTotals[4]++;
                            totalThreatCount++;
                            billingIssuesDaily[dayIndex + 16]++;
                        }
                        if (record.getWifiRisk() != 0) {
                            threatCounts[4]++;
                            threatTotals[4]++;
                            totalThreatCount++;
                            billingIssuesDaily[dayIndex + 16]++;
                        }
                        if (record.getOverlayRisk() != 0) {
                            threatCounts[4]++;
                            threatTotals[4]++;
                            totalThreatCount++;
                            billingIssuesDaily[dayIndex + 16]++;
                        }
                        addBillingRecord(record, 1);
                        addBillingRecord(record, 2);
                        break;
                    case 3:
                        dailyStats[dayIndex + 23].setBillingCount(dailyStats[dayIndex + 23].getBillingCount() + 1);
                        scanTotals[4]++;
                        usageSums[4]++;
                        usageTotals[4]++;
                        billingCountsDaily[dayIndex + 23]++;
                        totalScanCount++;
                        if (record.getDeviceRisk() != 0) {
                            threatCounts[4]++;
                            threatTotals[4]++;
                            threatScanTotals[4]++;
                            billingIssuesDaily[dayIndex + 23]++;
                            totalThreatCount++;
                        }
                        if (record.getAppRisk() != 0) {
                            threatCounts[4]++;
                            threatTotals[4]++;
                            threatScanTotals[4]++;
                            billingIssuesDaily[dayIndex + 23]++;
                            totalThreatCount++;
                        }
                        if (record.getWifiRisk() != 0) {
                            threatCounts[4]++;
                            threatTotals[4]++;
                            threatScanTotals[4]++;
                            billingIssuesDaily[dayIndex + 23]++;
                            totalThreatCount++;
                        }
                        if (record.getOverlayRisk() != 0) {
                            threatCounts[4]++;
                            threatTotals[4]++;
                            threatScanTotals[4]++;
                            billingIssuesDaily[dayIndex + 23]++;
                            totalThreatCount++;
                        }
                        addBillingRecord(record, 1);
                        addBillingRecord(record, 2);
                        addBillingRecord(record, 3);
                        break;
                }
            }
        }
    }

    /**
     * Separates installed packages into browsing, email and observed social groups.
     */
    private void loadInstalledApps() {
        // Four inputs: the browser packages, the web-protection package list, the VPN app list and
        // the VPN category data. The two package lists are grouped in two separate passes.
        List<String> browserList = WtpHelper.getBrowserPackages();
        List<String> wtpList = WtpHelper.getWtpPackages(context);
        List<String> vpnApps = WtpHelper.getVpnAppList(context);
        VpnUtil.AppCategoryMap vpnCategoryMap = VpnUtil.getSupportedApps(context);
        for (String pkg : wtpList) {
            PackageInfo info = queryPackageInfo(pkg);
            // A package that cannot be looked up, has no application info or is disabled is
            // skipped before it reaches any list or set.
            if (info == null || info.applicationInfo == null || !info.applicationInfo.enabled) {
                continue;
            }
            enabledPackages.add(pkg);
            // Precedence: the browser list first, then isMailApp as email, then
            // isSocialApp as social, otherwise other.
            if (WtpHelper.isInList(browserList, pkg)) {
                browsingPackages.add(pkg);
                browsingPackageSet.add(pkg);
            } else if (WtpHelper.isMailApp(pkg)) {
                emailPackages.add(pkg);
                emailPackageSet.add(pkg);
            } else if (WtpHelper.isSocialApp(pkg)) {
                socialPackages.add(pkg);
                socialPackageSet.add(pkg);
            } else {
                otherPackages.add(pkg);
                otherPackageSet.add(pkg);
            }
        }
        // Second pass, over the VPN-list packages; only packages from this pass can enter
        // vpnBlockedPackages.
        for (String pkg : vpnApps) {
            PackageInfo info = queryPackageInfo(pkg);
            if (info == null || info.applicationInfo == null || !info.applicationInfo.enabled) {
                continue;
            }
            // A package is taken when its VPN category map entry is neither normal-or-missing nor
            // shared, or when its app category is not allowed for its mapped category. Every other
            // VPN app is left out of all groups.
            if (!vpnCategoryMap.isNormalOrMissing(pkg) && !vpnCategoryMap.isShared(pkg) || !VpnUtil.isCategoryAllowed(VpnUtil.getAppCategory(context, pkg), vpnCategoryMap.getCategory(pkg))) {
                vpnBlockedPackages.add(pkg);
                // A package already grouped in the first pass is appended to a list again, and may
                // land in a different group. The sets keep one copy, and the loaders test
                // browsing, social, email and other in that order.
                if (WtpHelper.isInList(browserList, pkg)) {
                    browsingPackages.add(pkg);
                    browsingPackageSet.add(pkg);
                } else if (WtpHelper.isMailApp(pkg)) {
                    emailPackages.add(pkg);
                    emailPackageSet.add(pkg);
                } else {
                    String vpnCategory = CategoryCache.getCategory(pkg, true);
                    // For VPN apps the social group is decided by the cached category string
                    // instead of isSocialApp; a null category falls to other.
                    if (vpnCategory != null && vpnCategory.equals("12020")) {
                        socialPackages.add(pkg);
                        socialPackageSet.add(pkg);
                    } else {
                        otherPackages.add(pkg);
                        otherPackageSet.add(pkg);
                    }
                }
            }
        }
    }

    /**
     * Summarizes app usage records by time period and package group.
     */
    private void loadDataUsage() {
        if (dataUsageRecords == null || dataUsageRecords.isEmpty()) {
            return;
        }
        for (WrsUsage record : dataUsageRecords) {
            // Check times are in seconds and are scaled to milliseconds before every window test.
            // Future times are skipped so the slot index stays in range.
            if (record.getCheckTime() * 1000L <= nowTime) {
                int dayIndex = getDayOffset(record.getCheckTime() * 1000L);
                // checkCount is the amount added to every counter in the branches below.
                int checkCount = record.getCheckCount();
                switch (getPeriod(record.getCheckTime() * 1000L)) {
                    case 1:
                        // The sets are checked browsing, social, email, other and the first
                        // match wins; a package in none is skipped by continue, adding to no total
                        // and no usage map.
                        if (browsingPackageSet.contains(record.getPackageName())) {
                            // Each group has its own dailyStats field: browsingCount for
                            // browsing, socialCount for social, emailCount for email,
                            // otherCount for other.
                            dailyStats[dayIndex].setBrowsingCount(dailyStats[dayIndex].getBrowsingCount() + record.getCheckCount());
                            scanTotals[1] += record.getCheckCount();
                            browsingUsage[dayIndex] += record.getCheckCount();
                        } else if (socialPackageSet.contains(record.getPackageName())) {
                            dailyStats[dayIndex].setSocialCount(dailyStats[dayIndex].getSocialCount() + checkCount);
                            scanTotals[3] += checkCount;
                            socialUsage[dayIndex] += checkCount;
                        } else if (emailPackageSet.contains(record.getPackageName())) {
                            dailyStats[dayIndex].setEmailCount(dailyStats[dayIndex].getEmailCount() + checkCount);
                            scanTotals[2] += checkCount;
                            emailUsage[dayIndex] += checkCount;
                        } else if (otherPackageSet.contains(record.getPackageName())) {
                            dailyStats[dayIndex].setOtherCount(dailyStats[dayIndex].getOtherCount() + checkCount);
                            scanTotals[6] += checkCount;
                            otherUsage[dayIndex] += checkCount;
                        } else {
                            continue;
                        }
                        // Period 1 records add only to the 30-day usage map and are left out of
                        // totalScanCount.
                        addPackageUsage(record.getPackageName(), 1, checkCount);
                        break;
                    case 2:
                        if (browsingPackageSet.contains(record.getPackageName())) {
                            dailyStats[dayIndex + 16].setBrowsingCount(dailyStats[dayIndex + 16].getBrowsingCount() + checkCount);
                            scanTotals[1] += checkCount;
                            usageSums[1] += checkCount;
                            browsingUsage[dayIndex + 16] += checkCount;
                        } else if (socialPackageSet.contains(record.getPackageName())) {
                            dailyStats[dayIndex + 16].setSocialCount(dailyStats[dayIndex + 16].getSocialCount() + checkCount);
                            scanTotals[3] += checkCount;
                            usageSums[3] += checkCount;
                            socialUsage[dayIndex + 16] += checkCount;
                        } else if (emailPackageSet.contains(record.getPackageName())) {
                            dailyStats[dayIndex + 16].setEmailCount(dailyStats[dayIndex + 16].getEmailCount() + checkCount);
                            scanTotals[2] += checkCount;
                            usageSums[2] += checkCount;
                            emailUsage[dayIndex + 16] += checkCount;
                        } else if (otherPackageSet.contains(record.getPackageName())) {
                            dailyStats[dayIndex + 16].setOtherCount(dailyStats[dayIndex + 16].getOtherCount() + checkCount);
                            scanTotals[6] += checkCount;
                            usageSums[6] += checkCount;
                            otherUsage[dayIndex + 16] += checkCount;
                        } else {
                            continue;
                        }
                        // Period 2 records add to the 30-day and 14-day usage maps and to
                        // totalScanCount.
                        addPackageUsage(record.getPackageName(), 1, checkCount);
                        addPackageUsage(record.getPackageName(), 2, checkCount);
                        totalScanCount += checkCount;
                        break;
                    case 3:
                        // Period 3 counts reach every window: all three totals arrays and all
                        // three usage maps. Example: a browsing package with 2 checks in period 1
                        // and 3 in period 3 ends with 5 in usageMinutesByPackage1, 3 in the 14-day
                        // and 7-day maps, and totalScanCount raised by 3.
                        if (browsingPackageSet.contains(record.getPackageName())) {
                            dailyStats[dayIndex + 23].setBrowsingCount(dailyStats[dayIndex + 23].getBrowsingCount() + checkCount);
                            scanTotals[1] += checkCount;
                            usageSums[1] += checkCount;
                            usageTotals[1] += checkCount;
                            browsingUsage[dayIndex + 23] += checkCount;
                            addPackageUsage(record.getPackageName(), 1, checkCount);
                            addPackageUsage(record.getPackageName(), 2, checkCount);
                            addPackageUsage(record.getPackageName(), 3, checkCount);
                        } else if (socialPackageSet.contains(record.getPackageName())) {
                            dailyStats[dayIndex + 23].setSocialCount(dailyStats[dayIndex + 23].getSocialCount() + checkCount);
                            scanTotals[3] += checkCount;
                            usageSums[3] += checkCount;
                            usageTotals[3] += checkCount;
                            socialUsage[dayIndex + 23] += checkCount;
                            addPackageUsage(record.getPackageName(), 1, checkCount);
                            addPackageUsage(record.getPackageName(), 2, checkCount);
                            addPackageUsage(record.getPackageName(), 3, checkCount);
                        } else if (emailPackageSet.contains(record.getPackageName())) {
                            dailyStats[dayIndex + 23].setEmailCount(dailyStats[dayIndex + 23].getEmailCount() + checkCount);
                            scanTotals[2] += checkCount;
                            usageSums[2] += checkCount;
                            usageTotals[2] += checkCount;
                            emailUsage[dayIndex + 23] += checkCount;
                            addPackageUsage(record.getPackageName(), 1, checkCount);
                            addPackageUsage(record.getPackageName(), 2, checkCount);
                            addPackageUsage(record.getPackageName(), 3, checkCount);
                        } else if (otherPackageSet.contains(record.getPackageName())) {
                            dailyStats[dayIndex + 23].setOtherCount(dailyStats[dayIndex + 23].getOtherCount() + checkCount);
                            scanTotals[6] += checkCount;
                            usageSums[6] += checkCount;
                            usageTotals[6] += checkCount;
                            otherUsage[dayIndex + 23] += checkCount;
                            addPackageUsage(record.getPackageName(), 1, checkCount);
                            addPackageUsage(record.getPackageName(), 2, checkCount);
                            addPackageUsage(record.getPackageName(), 3, checkCount);
                        } else {
                            continue;
                        }
                        totalScanCount += checkCount;
                        break;
                }
            }
        }
    }

    /**
     * Summarizes app history records into category counts and grouped app items.
     */
    private void loadAppUsage() {
        if (appRecords == null || appRecords.isEmpty()) {
            return;
        }
        for (WtpHistoryEntry record : appRecords) {
            // Runs after loadDataUsage in refresh, because addAppRecord needs the usage maps
            // filled before an item can appear. Future dates are skipped to keep the slot index in
            // range.
            if (record.getDateCreated() <= nowTime) {
                int dayIndex = getDayOffset(record.getDateCreated());
                // Each history record counts as one threat in its group, at index 1 for browsing,
                // 2 email, 3 social and 6 other, the same indexes as the usage totals. The record
                // then goes to the item list of every window that contains it.
                switch (getPeriod(record.getDateCreated())) {
                    case 1:
                        // Groups are tested in the order browsing, social, email, other. A package
                        // in none of the sets is counted nowhere.
                        if (browsingPackageSet.contains(record.getPkgName())) {
                            threatCounts[1]++;
                            browsingCounts[dayIndex]++;
                            // All four groups of one window share one map, so each package gets a
                            // single item per window, listed under the group it matched.
                            addAppRecord(record, appEntriesByName1, browsingAppsType1, usageMinutesByPackage1);
                        } else if (socialPackageSet.contains(record.getPkgName())) {
                            threatCounts[3]++;
                            socialCounts[dayIndex]++;
                            addAppRecord(record, appEntriesByName1, socialAppsType1, usageMinutesByPackage1);
                        } else if (emailPackageSet.contains(record.getPkgName())) {
                            threatCounts[2]++;
                            emailCounts[dayIndex]++;
                            addAppRecord(record, appEntriesByName1, emailAppItemsType1, usageMinutesByPackage1);
                        } else if (otherPackageSet.contains(record.getPkgName())) {
                            threatCounts[6]++;
                            otherCounts[dayIndex]++;
                            addAppRecord(record, appEntriesByName1, otherAppsType1, usageMinutesByPackage1);
                        }
                        break;
                    case 2:
                        if (browsingPackageSet.contains(record.getPkgName())) {
                            threatCounts[1]++;
                            threatTotals[1]++;
                            // From period 2 on, the record also adds to the 14-day totals and to
                            // totalThreatCount.
                            totalThreatCount++;
                            browsingCounts[dayIndex + 16]++;
                            addAppRecord(record, appEntriesByName1, browsingAppsType1, usageMinutesByPackage1);
                            addAppRecord(record, appEntriesByName2, browsingAppsType2, usageMinutesByPackage2);
                        } else if (socialPackageSet.contains(record.getPkgName())) {
                            threatCounts[3]++;
                            threatTotals[3]++;
                            totalThreatCount++;
                            socialCounts[dayIndex + 16]++;
                            addAppRecord(record, appEntriesByName1, socialAppsType1, usageMinutesByPackage1);
                            addAppRecord(record, appEntriesByName2, socialAppsType2, usageMinutesByPackage2);
                        } else if (emailPackageSet.contains(record.getPkgName())) {
                            threatCounts[2]++;
                            threatTotals[2]++;
                            totalThreatCount++;
                            emailCounts[dayIndex + 16]++;
                            addAppRecord(record, appEntriesByName1, emailAppItemsType1, usageMinutesByPackage1);
                            addAppRecord(record, appEntriesByName2, emailAppItemsType2, usageMinutesByPackage2);
                        } else if (otherPackageSet.contains(record.getPkgName())) {
                            threatCounts[6]++;
                            threatTotals[6]++;
                            totalThreatCount++;
                            otherCounts[dayIndex + 16]++;
                            addAppRecord(record, appEntriesByName1, otherAppsType1, usageMinutesByPackage1);
                            addAppRecord(record, appEntriesByName2, otherAppsType2, usageMinutesByPackage2);
                        }
                        break;
                    case 3:
                        if (browsingPackageSet.contains(record.getPkgName())) {
                            threatCounts[1]++;
                            threatTotals[1]++;
                            threatScanTotals[1]++;
                            browsingCounts[dayIndex + 23]++;
                            totalThreatCount++;
                            addAppRecord(record, appEntriesByName1, browsingAppsType1, usageMinutesByPackage1);
                            addAppRecord(record, appEntriesByName2, browsingAppsType2, usageMinutesByPackage2);
                            addAppRecord(record, appEntriesByName, browsingApps, usageMinutesByPackage);
                        } else if (socialPackageSet.contains(record.getPkgName())) {
                            threatCounts[3]++;
                            threatTotals[3]++;
                            threatScanTotals[3]++;
                            socialCounts[dayIndex + 23]++;
                            totalThreatCount++;
                            addAppRecord(record, appEntriesByName1, socialAppsType1, usageMinutesByPackage1);
                            addAppRecord(record, appEntriesByName2, socialAppsType2, usageMinutesByPackage2);
                            addAppRecord(record, appEntriesByName, socialApps, usageMinutesByPackage);
                        } else if (emailPackageSet.contains(record.getPkgName())) {
                            threatCounts[2]++;
                            threatTotals[2]++;
                            threatScanTotals[2]++;
                            emailCounts[dayIndex + 23]++;
                            totalThreatCount++;
                            addAppRecord(record, appEntriesByName1, emailAppItemsType1, usageMinutesByPackage1);
                            addAppRecord(record, appEntriesByName2, emailAppItemsType2, usageMinutesByPackage2);
                            addAppRecord(record, appEntriesByName, emailAppItems, usageMinutesByPackage);
                        } else if (otherPackageSet.contains(record.getPkgName())) {
                            threatCounts[6]++;
                            threatTotals[6]++;
                            threatScanTotals[6]++;
                            otherCounts[dayIndex + 23]++;
                            totalThreatCount++;
                            addAppRecord(record, appEntriesByName1, otherAppsType1, usageMinutesByPackage1);
                            addAppRecord(record, appEntriesByName2, otherAppsType2, usageMinutesByPackage2);
                            addAppRecord(record, appEntriesByName, otherApps, usageMinutesByPackage);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Returns a copy of the daily counters for the given period.
     */
    public synchronized int[] getOtherCounts(int period) {
        // Period 1 copies all 30 slots, period 2 the last 14 (slots 16 to 29) and any other value
        // the last 7 (slots 23 to 29). Every daily getter uses the same slicing.
        switch (period) {
            default:
                return Arrays.copyOfRange(otherCounts, otherCounts.length - 7, otherCounts.length);
            case 2:
                return Arrays.copyOfRange(otherCounts, otherCounts.length - 14, otherCounts.length);
            case 1:
                return Arrays.copyOf(otherCounts, otherCounts.length);
        }
    }

    /**
     * Returns a copy of the item list for the given period.
     */
    public synchronized ArrayList<AppInfoItem> getOtherApps(int period) {
        // Copies the list but not the items. refresh clears the maps before it rebuilds, so it
        // creates new items, and items already handed out are not changed afterwards.
        switch (period) {
            default:
                return new ArrayList<>(otherApps);
            case 2:
                return new ArrayList<>(otherAppsType2);
            case 1:
                return new ArrayList<>(otherAppsType1);
        }
    }

    /**
     * Returns a copy of the current usage minutes keyed by package name.
     */
    public synchronized HashMap<String, Integer> getUsageByPackage(int period) {
        // Values are summed checkCount per package for the chosen window, not times.
        switch (period) {
            default:
                return new HashMap<>(usageMinutesByPackage);
            case 2:
                return new HashMap<>(usageMinutesByPackage2);
            case 1:
                return new HashMap<>(usageMinutesByPackage1);
        }
    }

    /**
     * Returns a detached snapshot of the calculated daily chart bars.
     */
    public synchronized ChartDimens[] getDailyStats(int period) {
        // Copies references only, so callers share the ChartDimens objects. refresh puts new
        // objects into the slots instead of changing the old ones, so an array returned earlier
        // keeps the values it had.
        switch (period) {
            default:
                return Arrays.copyOfRange(dailyStats, dailyStats.length - 7, dailyStats.length);
            case 2:
                return Arrays.copyOfRange(dailyStats, dailyStats.length - 14, dailyStats.length);
            case 1:
                return Arrays.copyOf(dailyStats, dailyStats.length);
        }
    }

    /**
     * Rebuilds the in-memory report cache from the protection databases.
     */
    public synchronized void refresh() {
        System.currentTimeMillis();
        // Set first so that isLoading reports true for the whole rebuild. Readers of that flag
        // take no lock, while the synchronized getters wait for refresh to finish.
        loading = true;
        // clearData nulls the dailyStats slots, so initDailyStats must follow it before any loader
        // runs.
        clearData();
        initDailyStats();
        // The windows and lastUpdateTime must be set before the queries, which use lastUpdateTime,
        // and before any call to getPeriod or getDayOffset.
        initTimeWindows();
        // Scan usage is the only query given nowTime as an upper bound; the other sources are read
        // from lastUpdateTime on, and their loaders skip times after nowTime.
        usageRecords = UsageRepositoryFactory.createScanStore(context).getScanUsagesBetween(lastUpdateTime, nowTime);
        appRecords = RecordQuery.wtpHistory(context).queryFrom(lastUpdateTime);
        billingRecords = RecordQuery.billingHistory(context).queryFrom(lastUpdateTime);
        scanDbRecords = RecordQuery.scanHistory(context).queryFrom(lastUpdateTime);
        wifiRecords = RecordQuery.wifiHistory(context).queryFrom(lastUpdateTime);
        dataUsageRecords = RecordQuery.wrsUsage(context).queryFrom(lastUpdateTime);
        accumulateUsage(lastUpdateTime);
        loadScanRecords();
        loadWifiRecords();
        loadBillingRecords();
        // loadInstalledApps must fill the package sets before loadDataUsage and loadAppUsage, and
        // loadDataUsage must fill the usage maps before loadAppUsage. The scan, Wi-Fi and billing
        // loaders do not depend on each other.
        loadInstalledApps();
        loadDataUsage();
        loadAppUsage();
        loading = false;
    }

    /**
     * Returns a copy of the per-category totals for the given period.
     */
    public synchronized int[] getUsageTotals(int period) {
        // Index 4 counts billing checks and index 5 Wi-Fi checks, not issues; the issues are in
        // getThreatTotals.
        switch (period) {
            default:
                return Arrays.copyOf(usageTotals, usageTotals.length);
            case 2:
                return Arrays.copyOf(usageSums, usageSums.length);
            case 1:
                return Arrays.copyOf(scanTotals, scanTotals.length);
        }
    }

    /**
     * Returns a copy of the package list.
     */
    public synchronized List<String> getBrowsingPackages() {
        return new ArrayList<>(browsingPackages);
    }

    /**
     * Returns a copy of the per-category threat totals for the given period.
     */
    public synchronized int[] getThreatTotals(int period) {
        // Index 0 counts scan detections, 4 billing issues (one per nonzero risk field), 5 flagged
        // Wi-Fi checks, and 1 to 3 and 6 history records per group.
        switch (period) {
            default:
                return Arrays.copyOf(threatScanTotals, threatScanTotals.length);
            case 2:
                return Arrays.copyOf(threatTotals, threatTotals.length);
            case 1:
                return Arrays.copyOf(threatCounts, threatCounts.length);
        }
    }

    /**
     * Returns a copy of the package list.
     */
    public synchronized List<String> getEmailPackages() {
        return new ArrayList<>(emailPackages);
    }

    /**
     * Returns a copy of the daily counters for the given period.
     */
    public synchronized int[] getDailyUsage(int period) {
        switch (period) {
            default:
                return Arrays.copyOfRange(dailyUsage, dailyUsage.length - 7, dailyUsage.length);
            case 2:
                return Arrays.copyOfRange(dailyUsage, dailyUsage.length - 14, dailyUsage.length);
            case 1:
                // copyOfRange from length minus 30 copies the whole array, the same result as the
                // copyOf used by the other daily getters.
                return Arrays.copyOfRange(dailyUsage, dailyUsage.length - 30, dailyUsage.length);
        }
    }

    /**
     * Returns a copy of the package list.
     */
    public synchronized List<String> getSocialPackages() {
        return new ArrayList<>(socialPackages);
    }

    /**
     * Returns a copy of the daily counters for the given period.
     */
    public synchronized int[] getDailyThreats(int period) {
        // Counts scan detections only; Wi-Fi and billing issues have their own daily getters.
        switch (period) {
            default:
                return Arrays.copyOfRange(dailyThreats, dailyThreats.length - 7, dailyThreats.length);
            case 2:
                return Arrays.copyOfRange(dailyThreats, dailyThreats.length - 14, dailyThreats.length);
            case 1:
                return Arrays.copyOfRange(dailyThreats, dailyThreats.length - 30, dailyThreats.length);
        }
    }

    /**
     * Returns a copy of the package list.
     */
    public synchronized List<String> getOtherPackages() {
        return new ArrayList<>(otherPackages);
    }

    /**
     * Returns the scan usage totals for one period.
     */
    public synchronized int[] getScanUsageSums(int period) {
        // Index 0 holds preinstall scans, 1 realtime scans and 2 manual scans, summed over the
        // window's slots. Example: period 2 adds slots 16 to 29, so 3 manual scans in slot 20 and
        // 1 in slot 29 give 4 at index 2.
        int[] totals = new int[3];
        switch (period) {
            default:
                // The loop bound uses the preinstall array's length for all three arrays; all
                // three have 30 slots.
                for (int i = preinstallScanUsage.length - 7; i < preinstallScanUsage.length; i++) {
                    totals[0] += preinstallScanUsage[i];
                    totals[1] += realtimeScanUsage[i];
                    totals[2] += manualScanUsage[i];
                }
                break;
            case 2:
                for (int i = preinstallScanUsage.length - 14; i < preinstallScanUsage.length; i++) {
                    totals[0] += preinstallScanUsage[i];
                    totals[1] += realtimeScanUsage[i];
                    totals[2] += manualScanUsage[i];
                }
                break;
            case 1:
                for (int i = preinstallScanUsage.length - 30; i < preinstallScanUsage.length; i++) {
                    totals[0] += preinstallScanUsage[i];
                    totals[1] += realtimeScanUsage[i];
                    totals[2] += manualScanUsage[i];
                }
                break;
        }
        return totals;
    }

    /**
     * Returns the scan entries that fall into the given period.
     */
    public synchronized ArrayList<AppUsageEntry> getScanItems(int period) {
        // Filters when read, because entries are stored for all windows together. The 7-day case
        // keeps getLastUsed at or after start7DaysAgo, the 14-day case at or after start14DaysAgo,
        // and period 1 returns every stored entry. The window starts are those of the last
        // refresh.
        ArrayList<AppUsageEntry> items = new ArrayList<>();
        switch (period) {
            default:
                for (AppUsageEntry item : scanItems) {
                    if (item.getLastUsed() >= start7DaysAgo) {
                        items.add(item);
                    }
                }
                break;
            case 2:
                for (AppUsageEntry item : scanItems) {
                    if (item.getLastUsed() >= start14DaysAgo) {
                        items.add(item);
                    }
                }
                break;
            case 1:
                for (AppUsageEntry item : scanItems) {
                    items.add(item);
                }
                break;
        }
        return items;
    }

    /**
     * Returns a copy of the package list.
     */
    public synchronized List<String> getEnabledPackages() {
        return new ArrayList<>(enabledPackages);
    }

    /**
     * Returns the scan entries that fall into the given period.
     */
    public synchronized ArrayList<AppUsageEntry> getScanItemsType1(int period) {
        // Same filtering as getScanItems, over the entries whose record source was 1.
        ArrayList<AppUsageEntry> items = new ArrayList<>();
        switch (period) {
            default:
                for (AppUsageEntry item : scanItemsType1) {
                    if (item.getLastUsed() >= start7DaysAgo) {
                        items.add(item);
                    }
                }
                break;
            case 2:
                for (AppUsageEntry item : scanItemsType1) {
                    if (item.getLastUsed() >= start14DaysAgo) {
                        items.add(item);
                    }
                }
                break;
            case 1:
                for (AppUsageEntry item : scanItemsType1) {
                    items.add(item);
                }
                break;
        }
        return items;
    }

    /**
     * Returns a copy of the package list.
     */
    public synchronized List<String> getVpnBlockedPackages() {
        return new ArrayList<>(vpnBlockedPackages);
    }

    /**
     * Returns the scan entries that fall into the given period.
     */
    public synchronized ArrayList<AppUsageEntry> getScanItemsType2(int period) {
        // Same filtering as getScanItems, over the entries whose record source was 2.
        ArrayList<AppUsageEntry> items = new ArrayList<>();
        switch (period) {
            default:
                for (AppUsageEntry item : scanItemsType2) {
                    if (item.getLastUsed() >= start7DaysAgo) {
                        items.add(item);
                    }
                }
                break;
            case 2:
                for (AppUsageEntry item : scanItemsType2) {
                    if (item.getLastUsed() >= start14DaysAgo) {
                        items.add(item);
                    }
                }
                break;
            case 1:
                for (AppUsageEntry item : scanItemsType2) {
                    items.add(item);
                }
                break;
        }
        return items;
    }

    /**
     * Returns the enabled packages as a set.
     */
    public synchronized HashSet<String> getEnabledPackageSet() {
        // Built from enabledPackages on each call, so a package listed twice appears once.
        return new HashSet<>(enabledPackages);
    }

    /**
     * Returns the total usage or scan count.
     */
    public synchronized int getTotalScanCount() {
        // Covers the 14-day window only: scan counts, Wi-Fi checks, billing checks and group check
        // counts from periods 2 and 3.
        return totalScanCount;
    }

    /**
     * Returns a copy of the daily counters for the given period.
     */
    public synchronized int[] getWifiCounts(int period) {
        // All checks per slot, flagged or not; getWifiThreatCounts returns only the flagged ones.
        switch (period) {
            default:
                return Arrays.copyOfRange(wifiCountsDaily, wifiCountsDaily.length - 7, wifiCountsDaily.length);
            case 2:
                return Arrays.copyOfRange(wifiCountsDaily, wifiCountsDaily.length - 14, wifiCountsDaily.length);
            case 1:
                return Arrays.copyOf(wifiCountsDaily, wifiCountsDaily.length);
        }
    }

    /**
     * Returns the total detected threat count.
     */
    public synchronized int getTotalThreatCount() {
        // Covers the 14-day window only: scan detections, flagged Wi-Fi checks, billing issues and
        // group history records from periods 2 and 3.
        return totalThreatCount;
    }

    /**
     * Returns a copy of the daily counters for the given period.
     */
    public synchronized int[] getWifiThreatCounts(int period) {
        switch (period) {
            default:
                return Arrays.copyOfRange(wifiThreatCountsDaily, wifiThreatCountsDaily.length - 7, wifiThreatCountsDaily.length);
            case 2:
                return Arrays.copyOfRange(wifiThreatCountsDaily, wifiThreatCountsDaily.length - 14, wifiThreatCountsDaily.length);
            case 1:
                return Arrays.copyOf(wifiThreatCountsDaily, wifiThreatCountsDaily.length);
        }
    }

    /**
     * Returns a copy of the item list for the given period.
     */
    public synchronized ArrayList<CategoryItem> getWifiItems(int period) {
        // Each item gathers every check of one SSID within the chosen window.
        switch (period) {
            default:
                return new ArrayList<>(wifiItems);
            case 2:
                return new ArrayList<>(wifiItemsType2);
            case 1:
                return new ArrayList<>(wifiItemsType1);
        }
    }

    /**
     * Returns whether report data is still loading.
     */
    public boolean isLoading() {
        // Not synchronized, so it answers even while refresh holds the lock; the volatile field
        // makes the latest value visible.
        return loading;
    }

    /**
     * Clears all cached records, counters and lists before the next refresh.
     */
    public synchronized void clearData() {
        // Record lists are emptied before refresh assigns new ones, and every counter, list, map
        // and cache returns to its starting state. If any step throws, it is logged, and the
        // fields after that step keep their old contents.
        try {
            if (usageRecords != null) {
                usageRecords.clear();
            }
            if (appRecords != null) {
                appRecords.clear();
            }
            if (scanDbRecords != null) {
                scanDbRecords.clear();
            }
            if (wifiRecords != null) {
                wifiRecords.clear();
            }
            if (billingRecords != null) {
                billingRecords.clear();
            }
            if (dataUsageRecords != null) {
                dataUsageRecords.clear();
            }

            appLabelCache.clear();
            iconCache.clear();
            // Nulls the chart slots instead of zeroing them. refresh recreates them with
            // initDailyStats, but after a clearData call on its own, getDailyStats returns nulls
            // until the next refresh.
            resetObjectArray(dailyStats);
            resetIntArray(usageTotals);
            resetIntArray(usageSums);
            resetIntArray(scanTotals);
            resetIntArray(threatScanTotals);
            resetIntArray(threatTotals);
            resetIntArray(threatCounts);
            resetIntArray(dailyUsage);
            resetIntArray(dailyThreats);
            resetIntArray(preinstallScanUsage);
            resetIntArray(realtimeScanUsage);
            resetIntArray(manualScanUsage);
            scanItems.clear();
            scanItemsType1.clear();
            scanItemsType2.clear();
            resetIntArray(wifiCountsDaily);
            resetIntArray(wifiThreatCountsDaily);
            wifiItems.clear();
            wifiItemsType2.clear();
            wifiItemsType1.clear();
            wifiItemsByName.clear();
            wifiItemsByName2.clear();
            wifiItemsByName1.clear();
            resetIntArray(billingCountsDaily);
            resetIntArray(billingIssuesDaily);
            billingApps.clear();
            billingAppsType2.clear();
            billingAppsType1.clear();
            billingAppsByName.clear();
            billingAppsByName2.clear();
            billingAppsByName1.clear();
            browsingPackages.clear();
            emailPackages.clear();
            socialPackages.clear();
            otherPackages.clear();
            browsingPackageSet.clear();
            emailPackageSet.clear();
            socialPackageSet.clear();
            otherPackageSet.clear();
            appEntriesByName.clear();
            appEntriesByName2.clear();
            appEntriesByName1.clear();
            enabledPackages.clear();
            vpnBlockedPackages.clear();
            usageMinutesByPackage.clear();
            usageMinutesByPackage2.clear();
            usageMinutesByPackage1.clear();
            resetIntArray(browsingUsage);
            resetIntArray(browsingCounts);
            browsingApps.clear();
            browsingAppsType2.clear();
            browsingAppsType1.clear();
            resetIntArray(emailUsage);
            resetIntArray(emailCounts);
            emailAppItems.clear();
            emailAppItemsType2.clear();
            emailAppItemsType1.clear();
            resetIntArray(socialUsage);
            resetIntArray(socialCounts);
            socialApps.clear();
            socialAppsType2.clear();
            socialAppsType1.clear();
            resetIntArray(otherUsage);
            resetIntArray(otherCounts);
            otherApps.clear();
            otherAppsType2.clear();
            otherAppsType1.clear();
            totalScanCount = 0;
            totalThreatCount = 0;
        } catch (Exception e) {
            Log.d("ReportDataManager", "clean data failed");
            e.printStackTrace();
        }
    }

    /**
     * Returns a copy of the daily counters for the given period.
     */

    public synchronized int[] getBillingCounts(int period) {
        // Billing checks per slot, one per record, sliced like the other daily getters.
        switch (period) {
            default:
                return Arrays.copyOfRange(billingCountsDaily, billingCountsDaily.length - 7, billingCountsDaily.length);
            case 2:
                return Arrays.copyOfRange(billingCountsDaily, billingCountsDaily.length - 14, billingCountsDaily.length);
            case 1:
                return Arrays.copyOf(billingCountsDaily, billingCountsDaily.length);
        }
    }

    /**
     * Returns a copy of the daily counters for the given period.
     */

    public synchronized int[] getBillingIssues(int period) {
        // Issues per slot, where a record adds one for each nonzero risk field.
        switch (period) {
            default:
                return Arrays.copyOfRange(billingIssuesDaily, billingIssuesDaily.length - 7, billingIssuesDaily.length);
            case 2:
                return Arrays.copyOfRange(billingIssuesDaily, billingIssuesDaily.length - 14, billingIssuesDaily.length);
            case 1:
                return Arrays.copyOf(billingIssuesDaily, billingIssuesDaily.length);
        }
    }

    /**
     * Returns a copy of the item list for the given period.
     */

    public synchronized ArrayList<AppIconItem> getBillingApps(int period) {
        // Each item gathers every billing record of one package within the chosen window, with its
        // detail rows.
        switch (period) {
            default:
                return new ArrayList<>(billingApps);
            case 2:
                return new ArrayList<>(billingAppsType2);
            case 1:
                return new ArrayList<>(billingAppsType1);
        }
    }

    /**
     * Returns a copy of the app entries keyed by package name for the given period.
     */

    public synchronized HashMap<String, AppInfoItem> getAppEntries(int period) {
        // The map spans all four groups of the window and holds the same items as the group lists.
        switch (period) {
            default:
                return new HashMap<>(appEntriesByName);
            case 2:
                return new HashMap<>(appEntriesByName2);
            case 1:
                return new HashMap<>(appEntriesByName1);
        }
    }

    /**
     * Returns a copy of the daily counters for the given period.
     */

    public synchronized int[] getBrowsingUsage(int period) {
        // Per-slot checkCount sums for browsing packages; getBrowsingCounts returns history record
        // counts instead.
        switch (period) {
            default:
                return Arrays.copyOfRange(browsingUsage, browsingUsage.length - 7, browsingUsage.length);
            case 2:
                return Arrays.copyOfRange(browsingUsage, browsingUsage.length - 14, browsingUsage.length);
            case 1:
                return Arrays.copyOf(browsingUsage, browsingUsage.length);
        }
    }

    /**
     * Returns a copy of the daily counters for the given period.
     */

    public synchronized int[] getBrowsingCounts(int period) {
        switch (period) {
            default:
                return Arrays.copyOfRange(browsingCounts, browsingCounts.length - 7, browsingCounts.length);
            case 2:
                return Arrays.copyOfRange(browsingCounts, browsingCounts.length - 14, browsingCounts.length);
            case 1:
                return Arrays.copyOf(browsingCounts, browsingCounts.length);
        }
    }

    /**
     * Returns a copy of the item list for the given period.
     */

    public synchronized ArrayList<AppInfoItem> getBrowsingApps(int period) {
        // Items exist only for packages that had usage rows in the same window.
        switch (period) {
            default:
                return new ArrayList<>(browsingApps);
            case 2:
                return new ArrayList<>(browsingAppsType2);
            case 1:
                return new ArrayList<>(browsingAppsType1);
        }
    }

    /**
     * Returns a copy of the daily counters for the given period.
     */

    public synchronized int[] getEmailUsage(int period) {
        // Per-slot checkCount sums for email packages, from loadDataUsage.
        switch (period) {
            default:
                return Arrays.copyOfRange(emailUsage, emailUsage.length - 7, emailUsage.length);
            case 2:
                return Arrays.copyOfRange(emailUsage, emailUsage.length - 14, emailUsage.length);
            case 1:
                return Arrays.copyOf(emailUsage, emailUsage.length);
        }
    }

    /**
     * Returns a copy of the daily counters for the given period.
     */

    public synchronized int[] getEmailCounts(int period) {
        // Per-slot counts of email history records, from loadAppUsage.
        switch (period) {
            default:
                return Arrays.copyOfRange(emailCounts, emailCounts.length - 7, emailCounts.length);
            case 2:
                return Arrays.copyOfRange(emailCounts, emailCounts.length - 14, emailCounts.length);
            case 1:
                return Arrays.copyOf(emailCounts, emailCounts.length);
        }
    }

    /**
     * Returns a copy of the item list for the given period.
     */

    public synchronized ArrayList<AppInfoItem> getEmailAppItems(int period) {
        switch (period) {
            default:
                return new ArrayList<>(emailAppItems);
            case 2:
                return new ArrayList<>(emailAppItemsType2);
            case 1:
                return new ArrayList<>(emailAppItemsType1);
        }
    }

    /**
     * Returns a copy of the daily counters for the given period.
     */

    public synchronized int[] getSocialUsage(int period) {
        // Per-slot checkCount sums for social packages, from loadDataUsage.
        switch (period) {
            default:
                return Arrays.copyOfRange(socialUsage, socialUsage.length - 7, socialUsage.length);
            case 2:
                return Arrays.copyOfRange(socialUsage, socialUsage.length - 14, socialUsage.length);
            case 1:
                return Arrays.copyOf(socialUsage, socialUsage.length);
        }
    }

    /**
     * Returns a copy of the daily counters for the given period.
     */

    public synchronized int[] getSocialCounts(int period) {
        // Per-slot counts of social history records, from loadAppUsage.
        switch (period) {
            default:
                return Arrays.copyOfRange(socialCounts, socialCounts.length - 7, socialCounts.length);
            case 2:
                return Arrays.copyOfRange(socialCounts, socialCounts.length - 14, socialCounts.length);
            case 1:
                return Arrays.copyOf(socialCounts, socialCounts.length);
        }
    }

    /**
     * Returns a copy of the item list for the given period.
     */

    public synchronized ArrayList<AppInfoItem> getSocialApps(int period) {
        switch (period) {
            default:
                return new ArrayList<>(socialApps);
            case 2:
                return new ArrayList<>(socialAppsType2);
            case 1:
                return new ArrayList<>(socialAppsType1);
        }
    }

    /**
     * Returns a copy of the daily counters for the given period.
     */

    public synchronized int[] getOtherUsage(int period) {
        // Per-slot checkCount sums for packages in the other group, from loadDataUsage.
        switch (period) {
            default:
                return Arrays.copyOfRange(otherUsage, otherUsage.length - 7, otherUsage.length);
            case 2:
                return Arrays.copyOfRange(otherUsage, otherUsage.length - 14, otherUsage.length);
            case 1:
                return Arrays.copyOf(otherUsage, otherUsage.length);
        }
    }
}
