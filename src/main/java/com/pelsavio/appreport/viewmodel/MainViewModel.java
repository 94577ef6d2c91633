/*
 * Holds the report screen's selected period and builds its chart and list data from
 * ReportDataManager. The period length in days (7, 14 or 30, default 14) chooses the range code
 * sent to the manager: 7 maps to 3, 14 to 2 and 30 to 1. loadBarEntries turns per-day stats into
 * stacked bar entries. loadReportItems pairs per-feature scan and threat totals with enabled
 * checks from PermissionHelper to build SortKey items. Both methods take a fill flag that swaps
 * the fetched data for newly allocated placeholders, and onCleared drops the context and empties
 * the lists and arrays kept between calls.
 */
package com.pelsavio.appreport.viewmodel;

import android.arch.lifecycle.ViewModel;
import android.content.Context;

import com.github.mikephil.charting.data.BarEntry;
import com.pelsavio.appreport.PermissionHelper;
import com.pelsavio.appreport.cache.ReportDataManager;
import com.pelsavio.appreport.cache.SortKey;
import com.pelsavio.appreport.model.ChartDimens;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;

import java.util.ArrayList;
import java.util.List;

public class MainViewModel extends ViewModel {

    private int selectedPosition = 0;
    /**
     * Only 7, 14 and 30 are handled by the switch statements below, so setPeriodDays should be
     * given one of those values.
     */
    private int periodDays = 14;
    private int[] scanCounts;
    private int[] threatCounts;
    /**
     * Range code for the current period; only loadReportItems sets it, so it reads 0 until that
     * method has run with a handled period.
     */
    private int periodType;

    private List<String> browsingApps;
    private List<String> emailApps;
    private List<String> enabledApps;
    private List<String> socialApps;
    private List<String> otherApps;
    private ChartDimens[] dayStats;

    /**
     * Resolved once when the model is built, through the provider under
     * AppContextHolder.CONTEXT_KEY; used by the permission checks in loadReportItems.
     */
    private Context context = AppContextProvider.getContext(AppContextHolder.CONTEXT_KEY);

    private void clearIntArray(int[] arrayN) {
        if(arrayN != null && arrayN.length != 0) {
            for (int i = 0; i < arrayN.length; i++) {
                arrayN[i] = 0;
            }
        }
    }

    /**
     * Puts a new default-constructed ChartDimens in every slot so loadBarEntries can call getters
     * on each entry without meeting a null.
     */
    private void fillStats(ChartDimens[] dayStatsN) {
        if(dayStatsN != null && dayStatsN.length != 0) {
            for (int i = 0; i < dayStatsN.length; i++) {
                dayStatsN[i] = new ChartDimens();
            }
        }
    }

    private void clearObjectArray(Object[] objectArray) {
        if(objectArray != null && objectArray.length != 0) {
            for (int i = 0; i < objectArray.length; i++) {
                objectArray[i] = null;
            }
        }
    }

    public int getPeriodDays(){
        return periodDays;
    }

    /**
     * With fill set, the bars come from new placeholder stats; otherwise they come from the report
     * data for the period's range code. For example, periodDays 14 with fill false requests
     * getDailyStats(2) and yields 14 entries with x values 0 to 13.
     */
    public ArrayList<BarEntry> loadBarEntries(boolean fill){
        ArrayList<BarEntry> barEntries = new ArrayList<>();
        switch (periodDays){
            case 7:
                if(fill) {
                    dayStats = new ChartDimens[7];
                    fillStats(dayStats);
                } else {
                    dayStats = ReportDataManager.getInstance().getDailyStats(3);
                }
                break;
            case 14:
                if(fill) {
                    dayStats = new ChartDimens[14];
                    fillStats(dayStats);
                } else {
                    dayStats = ReportDataManager.getInstance().getDailyStats(2);
                }
                break;
            case 30:
                if(fill) {
                    dayStats = new ChartDimens[30];
                    fillStats(dayStats);
                } else {
                    dayStats = ReportDataManager.getInstance().getDailyStats(1);
                }
                break;
        }
        // The loop reads periodDays entries, so the fetched array must hold at least that many; a
        // period outside 7, 14 or 30 leaves dayStats as it was before the call.
        for (int i = 0; i < periodDays; i++) {
            ChartDimens stats = dayStats[i];
            // The stack order is fixed here: other, Wi-Fi, billing, social, email, browsing, scan
            // counts. Reordering changes which segment each value becomes.
            barEntries.add(new BarEntry(i, new float[] {stats.getOtherCount(), stats.getWifiCount(), stats.getBillingCount(),
                    stats.getSocialCount(), stats.getEmailCount(), stats.getBrowsingCount(), stats.getScanCount()}));
        }
        return barEntries;
    }

    public void setPeriodDays(int periodDays){
        this.periodDays = periodDays;
    }

    public int getSelectedPosition(){
        return selectedPosition;
    }

    /**
     * Refreshes the package lists first, because the browsing, email, social and other keys
     * compare each category's packages against the enabled set.
     */
    public ArrayList<SortKey> loadReportItems(boolean fill){

        enabledApps = ReportDataManager.getInstance().getEnabledPackages();
        browsingApps = ReportDataManager.getInstance().getBrowsingPackages();
        emailApps = ReportDataManager.getInstance().getEmailPackages();
        socialApps = ReportDataManager.getInstance().getSocialPackages();
        otherApps = ReportDataManager.getInstance().getOtherPackages();

        ArrayList<SortKey> reportSorter = new ArrayList<>();
        // Fill mode allocates new int arrays, which Java zero-initialises, so every key then
        // carries zero scans and zero threats.
        switch (periodDays){
            case 7:
                if(fill) {
                    scanCounts = new int[7];
                    threatCounts = new int[7];
                } else {
                    scanCounts = ReportDataManager.getInstance().getUsageTotals(3);
                    threatCounts = ReportDataManager.getInstance().getThreatTotals(3);
                }
                periodType = 3;
                break;
            case 14:
                if(fill) {
                    scanCounts = new int[14];
                    threatCounts = new int[14];
                } else {
                    scanCounts = ReportDataManager.getInstance().getUsageTotals(2);
                    threatCounts = ReportDataManager.getInstance().getThreatTotals(2);
                }
                periodType = 2;
                break;
            case 30:
                if(fill) {
                    scanCounts = new int[30];
                    threatCounts = new int[30];
                } else {
                    scanCounts = ReportDataManager.getInstance().getUsageTotals(1);
                    threatCounts = ReportDataManager.getInstance().getThreatTotals(1);
                }
                periodType = 1;
                break;
        }

        // Indexes 0 to 6 of the totals each belong to one feature, and the first argument repeats
        // that index. The last argument is whether the feature counts as active; antimalware needs
        // both the feature switch and the report permission.
        SortKey antimalwareKey = new SortKey(0, scanCounts[0], threatCounts[0]
                ,PermissionHelper.isAntimalwareEnabled() && PermissionHelper.isReportPermissionGranted(context));
        SortKey browsingKey = new SortKey(1, scanCounts[1], threatCounts[1]
                ,PermissionHelper.shouldUpdateWtpList(browsingApps, this.enabledApps));
        SortKey emailKey = new SortKey(2, scanCounts[2], threatCounts[2]
                , PermissionHelper.shouldUpdateWtpList(emailApps, this.enabledApps));
        SortKey socialKey = new SortKey(3, scanCounts[3], threatCounts[3]
                ,PermissionHelper.shouldUpdateWtpList(socialApps, enabledApps));
        SortKey billingKey = new SortKey(4, scanCounts[4], threatCounts[4]
                ,PermissionHelper.isBillingValid(context));
        SortKey wifiKey = new SortKey(5, scanCounts[5], threatCounts[5]
                ,PermissionHelper.isLocationFeatureEnabled(context));
        SortKey otherKey = new SortKey(6, scanCounts[6], threatCounts[6]
                ,PermissionHelper.shouldUpdateWtpList(otherApps, enabledApps));
        // The list order differs from the ids: Wi-Fi (5) is added before billing (4).
        reportSorter.add(antimalwareKey);
        reportSorter.add(browsingKey);
        reportSorter.add(emailKey);
        reportSorter.add(socialKey);
        reportSorter.add(wifiKey);
        reportSorter.add(billingKey);
        reportSorter.add(otherKey);
        return reportSorter;
    }

    public int getPeriodType(){
        return periodType;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        if(context != null) {
            this.context = null;
        }
        // clear() empties the list objects in place rather than only dropping this model's
        // references.
        if(enabledApps != null) {
            enabledApps.clear();
        }

        if(browsingApps != null) {
            browsingApps.clear();
        }

        if(emailApps != null) {
            emailApps.clear();
        }

        if(socialApps != null) {
            socialApps.clear();
        }

        if(otherApps != null) {
            otherApps.clear();
        }

        clearObjectArray(dayStats);
        clearIntArray(scanCounts);
        clearIntArray(threatCounts);
    }
}
