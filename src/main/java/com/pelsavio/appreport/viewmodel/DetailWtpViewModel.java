/*
 * Prepares a report detail screen for one of four app categories chosen by mode. Modes 1, 2, 3 and
 * 6 match the browsing, email, social and other package lists from ReportDataManager. setMode must
 * be called before loadChartData to take effect. loadChartData loads the package lists, a count
 * per package and the recorded entries per package, then the chosen category's daily totals, daily
 * counts and items. It appends an item for each package of that category that has no recorded
 * entry, sums the items into totalCount, and builds the bars and highlights. buildRows flattens
 * the items into rows, and onCleared empties everything in place.
 */
package com.pelsavio.appreport.viewmodel;

import android.arch.lifecycle.ViewModel;
import android.content.Intent;

import com.github.mikephil.charting.c.d;
import com.github.mikephil.charting.data.BarEntry;
import com.pelsavio.appreport.cache.ReportDataManager;
import com.pelsavio.appreport.model.AppInfoItem;
import com.pelsavio.appreport.model.DisplayRow;
import com.pelsavio.appreport.model.ItemDetail;
import com.pelsavio.tmmssuite.core.util.PackageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class DetailWtpViewModel extends ViewModel {

    /**
     * Defaults to 1, so a screen that never calls setMode shows the mode 1 category.
     */
    private int mode = 1;
    private ArrayList<d> highlights;
    private int[] dailyTotals;
    private int[] highlightCounts;
    private ArrayList<AppInfoItem> items;
    private int timeFrame;
    private int totalCount;
    /**
     * Count per package name, read only for packages that have no key in itemsByName.
     */
    private HashMap<String, Integer> countByName;
    private List<String> knownNames;
    private HashSet<String> uniqueNames;
    private List<String> modeOneNames;
    private List<String> modeTwoNames;
    private List<String> modeThreeNames;
    private List<String> modeSixNames;
    /**
     * Keyed by package name; a name present here is not appended to items again.
     */
    private HashMap<String, AppInfoItem> itemsByName;

    private void clearArray(int[] array) {
        if (array != null && array.length != 0) {
            for (int i = 0; i < array.length; i++) {
                array[i] = 0;
            }
        }
    }

    public int getMode() {
        return mode;
    }

    public ArrayList<BarEntry> loadChartData(Intent intent) {

        // Frame type 3 is used when there is no intent or no time_frame_type extra.
        timeFrame = 3;

        if (intent != null) {
            timeFrame = intent.getIntExtra("time_frame_type", 3);
        }

        knownNames = ReportDataManager.getInstance().getEnabledPackages();
        uniqueNames = ReportDataManager.getInstance().getEnabledPackageSet();

        modeOneNames = ReportDataManager.getInstance().getBrowsingPackages();
        modeTwoNames = ReportDataManager.getInstance().getEmailPackages();
        modeThreeNames = ReportDataManager.getInstance().getSocialPackages();
        modeSixNames = ReportDataManager.getInstance().getOtherPackages();

        countByName = ReportDataManager.getInstance().getUsageByPackage(timeFrame);
        itemsByName = ReportDataManager.getInstance().getAppEntries(timeFrame);

        // packages without recorded entries are added with their stored count
        switch (mode) {
            case 1:
                dailyTotals = ReportDataManager.getInstance().getBrowsingUsage(timeFrame);
                highlightCounts = ReportDataManager.getInstance().getBrowsingCounts(timeFrame);
                items = ReportDataManager.getInstance().getBrowsingApps(timeFrame);
                // These two variables are declared in this case but also used by cases 3, 2 and 6,
                // since a switch body is one scope; moving this case or wrapping it in braces
                // breaks the others.
                AppInfoItem newAppItem;
                int value;
                for (String name : modeOneNames) {
                    if (!itemsByName.containsKey(name)) {
                        // A key mapped to null also gives 0, which keeps null from being unboxed
                        // into value. For example, with countByName {a=5}, itemsByName holding b
                        // and modeOneNames [a, b, c], a is appended with 5, c with 0, and b is
                        // skipped.
                        if (!countByName.containsKey(name) || countByName.get(name) == null) {
                            value = 0;
                        } else {
                            value = countByName.get(name);
                        }
                        // New items start with an empty session list, so buildRows gives them a
                        // header row only.
                        newAppItem = new AppInfoItem(PackageUtils.getAppIcon(name),
                                PackageUtils.getAppName(name),
                                name, value, new ArrayList<>(), knownNames);
                        // Appends to the list ReportDataManager returned for this mode.
                        items.add(newAppItem);
                    }

                }
                break;
            case 3:
                dailyTotals = ReportDataManager.getInstance().getSocialUsage(timeFrame);
                highlightCounts = ReportDataManager.getInstance().getSocialCounts(timeFrame);
                items = ReportDataManager.getInstance().getSocialApps(timeFrame);
                // Same fill as mode 1, over modeThreeNames.
                for (String name : modeThreeNames) {
                    if (!itemsByName.containsKey(name)) {
                        if (!countByName.containsKey(name) || countByName.get(name) == null) {
                            value = 0;
                        } else {
                            value = countByName.get(name);
                        }
                        newAppItem = new AppInfoItem(PackageUtils.getAppIcon(name),
                                PackageUtils.getAppName(name),
                                name, value, new ArrayList<>(), knownNames);
                        items.add(newAppItem);
                    }
                }
                break;
            case 2:
                dailyTotals = ReportDataManager.getInstance().getEmailUsage(timeFrame);
                highlightCounts = ReportDataManager.getInstance().getEmailCounts(timeFrame);
                items = ReportDataManager.getInstance().getEmailAppItems(timeFrame);
                for (String name : modeTwoNames) {
                    if (!itemsByName.containsKey(name)) {
                        if (!countByName.containsKey(name) || countByName.get(name) == null) {
                            value = 0;
                        } else {
                            value = countByName.get(name);
                        }
                        newAppItem = new AppInfoItem(PackageUtils.getAppIcon(name),
                                PackageUtils.getAppName(name),
                                name, value, new ArrayList<>(), knownNames);
                        items.add(newAppItem);
                    }
                }
                break;
            case 6:
                dailyTotals = ReportDataManager.getInstance().getOtherUsage(timeFrame);
                highlightCounts = ReportDataManager.getInstance().getOtherCounts(timeFrame);
                items = ReportDataManager.getInstance().getOtherApps(timeFrame);
                for (String name : modeSixNames) {
                    if (!itemsByName.containsKey(name)) {
                        if (!countByName.containsKey(name) || countByName.get(name) == null) {
                            value = 0;
                        } else {
                            value = countByName.get(name);
                        }
                        newAppItem = new AppInfoItem(PackageUtils.getAppIcon(name),
                                PackageUtils.getAppName(name),
                                name, value, new ArrayList<>(), knownNames);
                        items.add(newAppItem);
                    }
                }
                break;
            // Any other mode assigns nothing, leaving dailyTotals, highlightCounts and items as
            // the previous load left them.
            default:
                break;
        }

        // Reset before summing so a reload does not add to the previous sum; the items appended
        // above count too, through getPriority.
        totalCount = 0;
        for (AppInfoItem item : items) {
            totalCount += item.getPriority();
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

        // The same list is refilled on every load, so a list obtained earlier from getHighlights
        // changes too.
        if (highlights == null) {
            highlights = new ArrayList<>();
        }

        highlights.clear();

        // Only positive counts become highlights, and each keeps its original index as x. For example,
        // {3, 0, 1} yields (0, 3) and (2, 1).
        for (int i = 0; i < highlightCounts.length; i++) {
            if (highlightCounts[i] > 0) {
                highlights.add(new d(i, highlightCounts[i], 0));
            }
        }

        return chartValues;
    }

    public ArrayList<DisplayRow> buildRows(List<AppInfoItem> items) {
        // Null or empty input gives null, not an empty list.
        if (items == null || items.isEmpty()) {
            return null;
        }

        ArrayList<DisplayRow> result = new ArrayList<>();

        // Each item adds a type 0 row and one type 1 row per session, so an item with three
        // sessions gives four rows.
        for (int i = 0; i < items.size(); i++) {
            AppInfoItem item = items.get(i);

            result.add(new DisplayRow(0, item, null));

            List<ItemDetail> sessions = item.getSessions();
            if (sessions != null && !sessions.isEmpty()) {
                for (int j = 0; j < sessions.size(); j++) {
                    result.add(new DisplayRow(1, null, sessions.get(j)));
                }
            }
        }

        return result;
    }

    /**
     * Only stores the mode; the data changes on the next loadChartData.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public ArrayList<d> getHighlights() {
        return highlights;
    }

    public ArrayList<AppInfoItem> getItems() {
        return items;
    }

    /**
     * The getters return the live lists, which onCleared empties.
     */
    public List<String> getKnownNames() {
        return knownNames;
    }

    public HashSet<String> getUniqueNames() {
        return uniqueNames;
    }

    public List<String> getModeOneNames() {
        return modeOneNames;
    }

    public List<String> getModeTwoNames() {
        return modeTwoNames;
    }

    public List<String> getModeThreeNames() {
        return modeThreeNames;
    }

    public List<String> getModeSixNames() {
        return modeSixNames;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getTimeFrame() {
        return timeFrame;
    }

    @Override
    protected void onCleared() {
        super.onCleared();

        clearArray(dailyTotals);
        clearArray(highlightCounts);

        if (items != null)
            items.clear();

        if (countByName != null)
            countByName.clear();

        // Clearing knownNames empties the list object itself, the same one that was passed to
        // every AppInfoItem built in loadChartData.
        if (knownNames != null)
            knownNames.clear();

        if (uniqueNames != null)
            uniqueNames.clear();

        if (itemsByName != null)
            itemsByName.clear();

        if (modeOneNames != null)
            modeOneNames.clear();

        if (modeTwoNames != null)
            modeTwoNames.clear();

        if (modeThreeNames != null)
            modeThreeNames.clear();

        if (modeSixNames != null)
            modeSixNames.clear();

        if (highlights != null)
            highlights.clear();
    }
}
