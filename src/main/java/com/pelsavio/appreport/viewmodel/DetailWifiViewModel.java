/*
 * Prepares one report detail screen from ReportDataManager's Wi-Fi data: daily bar values,
 * highlights for days with a positive threat count, the category items with their total, and
 * flattened list rows. loadChartData reads the time frame from the intent and refreshes every
 * field, so the getters reflect only the last load. buildRows turns items into header and session
 * rows, and onCleared zeroes the arrays and empties the lists in place.
 */
package com.pelsavio.appreport.viewmodel;

import android.arch.lifecycle.ViewModel;
import android.content.Intent;

import com.github.mikephil.charting.c.d;
import com.github.mikephil.charting.data.BarEntry;
import com.pelsavio.appreport.cache.ReportDataManager;
import com.pelsavio.appreport.model.CategoryItem;
import com.pelsavio.appreport.model.WifiDetailItem;
import com.pelsavio.appreport.model.UsageSession;

import java.util.ArrayList;
import java.util.List;

/**
 * loadChartData must run before getItems, getTotal or getHighlights return data.
 */
public class DetailWifiViewModel extends ViewModel {

    private ArrayList<d> highlights;
    private int[] dailyTotals;
    private int[] highlightCounts;
    private ArrayList<CategoryItem> items;
    private int timeFrame;
    private int total;

    private void clearArray(int[] array) {
        if (array != null && array.length != 0) {
            for (int i = 0; i < array.length; i++) {
                array[i] = 0;
            }
        }
    }

    public ArrayList<d> getHighlights() {
        return highlights;
    }

    public ArrayList<BarEntry> loadChartData(Intent intent) {

        // Frame type 3 is used when there is no intent or no time_frame_type extra.
        timeFrame = 3;

        if (intent != null) {
            timeFrame = intent.getIntExtra("time_frame_type", 3);
        }

        dailyTotals = ReportDataManager.getInstance().getWifiCounts(timeFrame);
        highlightCounts = ReportDataManager.getInstance().getWifiThreatCounts(timeFrame);
        items = ReportDataManager.getInstance().getWifiItems(timeFrame);

        // Reset before summing so a reload does not add to the previous total. The total sums
        // getCount over the items; for example, counts 3 and 4 give 7.
        total = 0;
        for (CategoryItem item : items) {
            total += item.getCount();
        }

        // number of bars for the selected time frame
        int frames = 7;

        // Type 1 gives 30 bars, 2 gives 14 and anything else 7; dailyTotals must hold at least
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

        ArrayList<BarEntry> chartValues = new ArrayList<>();

        for (int i = 0; i < frames; i++) {
            chartValues.add(new BarEntry(i, new float[]{dailyTotals[i]}));
        }

        // The list is created once and refilled on every load, so a list obtained earlier from
        // getHighlights changes with it.
        if (highlights == null) {
            highlights = new ArrayList<>();
        }

        highlights.clear();

        // Only positive counts become highlights, and each keeps its original index as x.
        for (int i = 0; i < highlightCounts.length; i++) {
            if (highlightCounts[i] > 0) {
                highlights.add(new d(i, highlightCounts[i], 0));
            }
        }

        return chartValues;
    }

    public ArrayList<WifiDetailItem> buildRows(List<CategoryItem> items) {
        // Null or empty input gives null, not an empty list.
        if (items == null || items.isEmpty()) {
            return null;
        }

        ArrayList<WifiDetailItem> result = new ArrayList<>();

        // Each item adds a type 0 row followed by one type 1 row per session. Items with two and
        // zero sessions give four rows.
        for (int i = 0; i < items.size(); i++) {
            CategoryItem item = items.get(i);

            result.add(new WifiDetailItem(0, item, null));

            List<UsageSession> sessions = item.getEntries();
            if (sessions != null && !sessions.isEmpty()) {
                for (int j = 0; j < sessions.size(); j++) {
                    result.add(new WifiDetailItem(1, null, sessions.get(j)));
                }
            }
        }

        return result;
    }

    public ArrayList<CategoryItem> getItems() {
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

        // Contents are cleared in place while the fields keep their references, so lists handed
        // out earlier become empty.
        clearArray(dailyTotals);
        clearArray(highlightCounts);

        if (items != null)
            items.clear();

        if (highlights != null)
            highlights.clear();
    }
}
