/*
 * Prepares one report detail screen from ReportDataManager's billing data: daily bar values,
 * highlights for days with a positive issue count, the app items with their total, and flattened
 * list rows. loadChartData picks the time frame from the intent and refreshes every field, so the
 * getters reflect only the last load. buildRows turns app items into header and detail rows, and
 * onCleared zeroes the arrays and empties the lists in place.
 */
package com.pelsavio.appreport.viewmodel;

import android.arch.lifecycle.ViewModel;
import android.content.Intent;

import com.github.mikephil.charting.data.BarEntry;
import com.pelsavio.appreport.cache.ReportDataManager;
import com.pelsavio.appreport.model.AppIconItem;
import com.pelsavio.appreport.model.PgmDetailItem;
import com.pelsavio.appreport.model.UsageDetail;

import java.util.ArrayList;
import java.util.List;

/**
 * loadChartData must run before getItems, getTotal or getHighlights return data.
 */
public class DetailPGMViewModel extends ViewModel {

    private ArrayList<com.github.mikephil.charting.c.d> highlights;
    private int[] dailyTotals;
    private int[] highlightCounts;
    private ArrayList<AppIconItem> items;
    private int timeFrame;
    private int total;

    private void clearArray(int[] array) {
        if (array != null && array.length != 0) {
            for (int i = 0; i < array.length; i++) {
                array[i] = 0;
            }
        }
    }

    public ArrayList<com.github.mikephil.charting.c.d> getHighlights() {
        return highlights;
    }

    public ArrayList<BarEntry> loadChartData(Intent intent) {

        timeFrame = 3;

        if (intent != null) {
            timeFrame = intent.getIntExtra("time_frame_type", 3);
        }

        dailyTotals = ReportDataManager.getInstance().getBillingCounts(timeFrame);
        highlightCounts = ReportDataManager.getInstance().getBillingIssues(timeFrame);

        items = ReportDataManager.getInstance().getBillingApps(timeFrame);

        // Reset before summing so a reload does not add to the previous total. The total sums
        // getPriority over the items; for example, priorities 2, 0 and 5 give 7.
        total = 0;
        for (AppIconItem item : items) {
            total += item.getPriority();
        }

        ArrayList<BarEntry> chartValues = new ArrayList<>();
        // number of bars for the selected time frame
        int frames = 7;

        // Type 1 gives 30 bars, 2 gives 14 and anything else 7; dailyTotals must have at least
        // that many entries.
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

        // One list object is refilled on every load, so a list obtained earlier from getHighlights
        // changes with it.
        if (highlights == null) {
            highlights = new ArrayList<>();
        }

        highlights.clear();

        // Only positive counts become highlights, and each keeps its original index as x.
        for (int i = 0; i < highlightCounts.length; i++) {
            if (highlightCounts[i] > 0) {
                highlights.add(new com.github.mikephil.charting.c.d(i, highlightCounts[i], 0));
            }
        }

        return chartValues;
    }

    public ArrayList<PgmDetailItem> buildRows(List<AppIconItem> items) {
        // Null or empty input gives null rather than an empty list.
        if (items == null || items.isEmpty()) {
            return null;
        }

        ArrayList<PgmDetailItem> result = new ArrayList<>();

        // Each item gives a type 0 row followed by one type 1 row per detail, with no closing row.
        // Item X with two details and item Y with none give X, detail, detail, Y.
        for (int i = 0; i < items.size(); i++) {
            AppIconItem item = items.get(i);

            result.add(new PgmDetailItem(0, item, null));

            List<UsageDetail> details = item.getDetails();
            if (details != null && !details.isEmpty()) {
                for (int j = 0; j < details.size(); j++) {
                    result.add(new PgmDetailItem(1, null, details.get(j)));
                }
            }
        }

        return result;
    }

    public ArrayList<AppIconItem> getItems() {
        return items;
    }

    public int getTotal() {
        return total;
    }

    public int getTimeFrame() {
        return timeFrame;
    }

    @Override
    protected void onCleared() {
        super.onCleared();

        // Contents are cleared in place and the fields keep their references, so anything handed
        // out earlier is emptied too.
        clearArray(dailyTotals);
        clearArray(highlightCounts);

        if (items != null)
            items.clear();

        if (highlights != null)
            highlights.clear();
    }
}
