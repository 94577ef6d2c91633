/*
 * Prepares the data for one report detail screen: bar chart values, chart highlights, three
 * category groups and flattened list rows. loadChartData must run first, since it reads the time
 * frame from the intent and fills every data field from ReportDataManager. buildCategories then
 * wraps the stored counts and item lists into three AppUsageGroup objects, and buildRows flattens
 * such groups into typed rows. The getters return values from the last load, and onCleared drops
 * the context and zeroes or empties what was loaded.
 */
package com.pelsavio.appreport.viewmodel;

import android.arch.lifecycle.ViewModel;
import android.content.Context;
import android.content.Intent;

import com.github.mikephil.charting.c.d;
import com.github.mikephil.charting.data.BarEntry;
import com.pelsavio.appreport.PermissionHelper;
import com.pelsavio.appreport.cache.ReportDataManager;
import com.pelsavio.appreport.model.AppUsageEntry;
import com.pelsavio.appreport.model.AppUsageGroup;
import com.pelsavio.appreport.model.AppUsageSlot;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DetailAppViewModel extends ViewModel {

    private Context context;
    private ArrayList<d> highlights;
    private int timeFrame;
    private int total;

    private int[] dailyTotals;
    private int[] highlightCounts;
    private int[] categoryCounts;

    private ArrayList<AppUsageEntry> categoryOneItems;
    private ArrayList<AppUsageEntry> categoryTwoItems;
    private ArrayList<AppUsageEntry> categoryThreeItems;

    public DetailAppViewModel() {
        // The context comes from an application-wide holder, not an activity, and is only used for
        // the permission check in buildCategories.
        context = AppContextProvider.getContext(AppContextHolder.instance);
    }

    /**
     * Zeroes in place, so any other holder of the same array sees zeros too; null and empty arrays
     * are skipped.
     */
    private void clearArray(int[] array) {
        if (array != null && array.length != 0) {
            for (int i = 0; i < array.length; i++) {
                array[i] = 0;
            }
        }
    }

    /**
     * Needs loadChartData to have run, since categoryCounts stays null until then and must hold at
     * least three entries.
     */
    public ArrayList<AppUsageGroup> buildCategories() {
        // Each group gets its index, 0 to 2, and the matching count. Only the third is always
        // enabled; the first follows the report permission and the second follows whether
        // antimalware is enabled.
        AppUsageGroup categoryOne = new AppUsageGroup(PermissionHelper.isReportPermissionGranted(context),
                0, categoryCounts[0], categoryOneItems);

        AppUsageGroup categoryTwo = new AppUsageGroup(PermissionHelper.isAntimalwareEnabled(),
                1, categoryCounts[1], categoryTwoItems);

        AppUsageGroup categoryThree = new AppUsageGroup(true,
                2, categoryCounts[2], categoryThreeItems);

        ArrayList<AppUsageGroup> categories = new ArrayList<>();

        categories.add(categoryOne);
        categories.add(categoryTwo);
        categories.add(categoryThree);

        return categories;
    }

    public ArrayList<BarEntry> loadChartData(Intent intent) {

        // Frame type 3 is used when the intent or its time_frame_type extra is missing.
        timeFrame = 3;

        if (intent != null) {
            timeFrame = intent.getIntExtra("time_frame_type", 3);
        }

        dailyTotals = ReportDataManager.getInstance().getDailyUsage(timeFrame);
        highlightCounts = ReportDataManager.getInstance().getDailyThreats(timeFrame);
        categoryCounts = ReportDataManager.getInstance().getScanUsageSums(timeFrame);

        categoryOneItems = ReportDataManager.getInstance().getScanItems(timeFrame);
        categoryTwoItems = ReportDataManager.getInstance().getScanItemsType1(timeFrame);
        categoryThreeItems = ReportDataManager.getInstance().getScanItemsType2(timeFrame);

        // Sorts by the natural order of AppUsageEntry, in place on the lists ReportDataManager
        // returned.
        Collections.sort(categoryOneItems);
        Collections.sort(categoryTwoItems);
        Collections.sort(categoryThreeItems);

        total = categoryCounts[0] + categoryCounts[2] + categoryCounts[1];

        ArrayList<BarEntry> chartValues = new ArrayList<>();
        // number of bars for the selected time frame
        int frames = 7;

        // Type 1 gives 30 bars, 2 gives 14 and any other value 7, so dailyTotals must hold at
        // least that many entries.
        switch (timeFrame) {
            case 1:
                frames = 30;
                break;
            case 2:
                frames = 14;
                break;
            default:
                break;
        }

        for (int i = 0; i < frames; i++) {
            chartValues.add(new BarEntry(i, new float[]{dailyTotals[i]}));
        }

        // The same list is refilled on every load, so a list obtained earlier from getHighlights
        // changes too.
        if (highlights == null) {
            highlights = new ArrayList<>();
        }

        highlights.clear();

        // Only positive counts become highlights, and each keeps its array index. For example, {0, 4,
        // 2} yields (1, 4) and (2, 2).
        for (int i = 0; i < highlightCounts.length; i++) {
            if (highlightCounts[i] > 0) {
                highlights.add(new d(i, highlightCounts[i], 0));
            }
        }

        return chartValues;
    }

    public ArrayList<AppUsageSlot> buildRows(List<AppUsageGroup> items) {
        // Null or empty input yields null, not an empty list, so callers must check for it.
        if (items == null || items.size() == 0) {
            return null;
        }

        ArrayList<AppUsageSlot> result = new ArrayList<>();

        // Each group becomes a type 0 row, then one type 1 row per entry, then a type 2 row. For
        // example, group A with two apps and group B with none give A0, a1, a1, A2, B0, B2, six
        // rows in all.
        for (int i = 0; i < items.size(); i++) {

            result.add(new AppUsageSlot(0, items.get(i), null));

            List<AppUsageEntry> entries = items.get(i).getApps();

            if (entries != null && !entries.isEmpty()) {
                for (int j = 0; j < entries.size(); j++) {
                    AppUsageEntry entry = entries.get(j);
                    result.add(new AppUsageSlot(1, null, entry));
                }
            }

            result.add(new AppUsageSlot(2, items.get(i), null));
        }

        return result;
    }

    public int getTotal() {
        return total;
    }

    public ArrayList<d> getHighlights() {
        return highlights;
    }

    public int getTimeFrame() {
        return timeFrame;
    }

    @Override
    protected void onCleared() {
        super.onCleared();

        // Only contents are cleared and the fields keep their references, so lists and arrays
        // handed out earlier are empty or zeroed afterwards.
        context = null;

        clearArray(dailyTotals);
        clearArray(highlightCounts);
        clearArray(categoryCounts);

        if (categoryOneItems != null)
            categoryOneItems.clear();

        if (categoryTwoItems != null)
            categoryTwoItems.clear();

        if (categoryThreeItems != null)
            categoryThreeItems.clear();

        if (highlights != null)
            highlights.clear();
    }
}
