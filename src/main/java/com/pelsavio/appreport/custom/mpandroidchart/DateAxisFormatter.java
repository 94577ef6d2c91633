/*
 * Builds the x-axis labels for a chart of the last 7, 14 or 30 calendar days, ending today. The
 * constructor records the current time and loads locale-specific short month names and per-month
 * day counts into static maps. It then computes the day-of-month number for each axis slot and
 * turns those numbers into label strings. The slot holding the smallest day number also gets a
 * month name on a second line. The chart then asks for each label by axis value through a(float),
 * which only indexes the prepared array. The static month maps are shared by every instance and
 * refilled on each construction.
 */
package com.pelsavio.appreport.custom.mpandroidchart;

import android.content.Context;
import android.os.Build;
import android.os.LocaleList;
import android.util.SparseArray;

import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class DateAxisFormatter extends com.github.mikephil.charting.b.d {
    /**
     * Only 7, 14 and 30 get their own layout; any other value falls back to the 7-day layout.
     */
    private int rangeDays;//days
    private long anchorTime;

    private String[] dateParts;
    private Context context;

    //day values and date labels
    private int[] dayValues;
    /**
     * Parallel to dayValues, one entry per slot; an empty string leaves that slot unlabelled.
     */
    private String[] labels;
    //range mode: 0, 1, 2 for 7, 14, 30 days
    private int rangeMode;

    private static final SparseArray<String> monthNames = new SparseArray<>(); //1-based
    private static final HashMap<String, Integer> monthDays = new HashMap<>(); //days per month name
    /**
     * Month of the first slot, the oldest day in the range, not the month of today.
     */
    private int currentMonth; //1-based

    private boolean offsetFlag = false;
    private boolean singleHighlight = false;
    /**
     * Wraps any positive month number into 1..12: 13 gives 1, 14 gives 2 and 12 stays 12. Callers
     * pass currentMonth + 1 or + 2, so ranges that cross the year end still name January and
     * February.
     */
    private int toMonthNumber(int index) {
        if ((index % 12) == 0) {
            return 12;
        } else {
            return (index % 12);
        }
    }

    /**
     * Order matters: anchorTime and context are set before init() because isLeapYear reads
     * anchorTime and getLocale reads context. computeDayValues must run before fillLabels because
     * it sets rangeMode and allocates dayValues and labels.
     */
    public DateAxisFormatter(int days) {
        rangeDays = days;
        anchorTime = System.currentTimeMillis();
        context = AppContextProvider.getContext(AppContextHolder.context);
        init();
        computeDayValues();
        fillLabels();
    }

    private void init() {
        loadMonthNames();
    }

    /**
     * Only 1 to 9 are zero-padded: 5 gives "05", 12 gives "12", and 0 stays "0".
     */
    private String padTwoDigits(int day) {
        return ((day > 0) && (day < 10) ? "0" + day : day + "");
    }

    /**
     * Fills dayValues with the day-of-month of each slot, oldest first. It wraps past up to two
     * month ends using the per-month day counts in monthDays.
     */
    private void computeDayValues() {
        long startTime;
        int dayLength = 0;

        // Day counts other than 7, 14 or 30 leave rangeMode unchanged; it is 0 at construction, so
        // they get the 7-day case.
        switch (rangeDays) {
            case 7:
                rangeMode = 0;
                break;
            case 14:
                rangeMode = 1;
                break;
            case 30:
                rangeMode = 2;
                break;
        }
        switch (rangeMode) {
            case 0:
                // The range starts N-1 days back so that today is included; for 7 days that is 6
                // days back. Days are counted as calendar days.
                startTime = anchorTime - (6 * 24 * 3600000L);
                dayLength = 7;
                dayValues = new int[7];
                labels = new String[7];
                break;
            case 1:
                startTime = anchorTime - (13 * 24 * 3600000L);
                dayLength = 14;
                dayValues = new int[14];
                labels = new String[14];
                break;
            case 2:
                startTime = anchorTime - (29 * 24 * 3600000L);
                dayLength = 30;
                dayValues = new int[30];
                labels = new String[30];
                break;
            default:
                startTime = anchorTime - (6 * 24 * 3600000L);
                dayLength = 7;
                dayValues = new int[7];
                labels = new String[7];
                break;
        }
        // The startTime chosen in the switch is replaced here. Only dayLength and the array sizes
        // from the switch are kept, and the start day is found with a calendar-day subtraction in
        // local time.
        Calendar startCal = Calendar.getInstance();
        startCal.setTimeInMillis(anchorTime);
        startCal.add(Calendar.DAY_OF_MONTH, -(dayLength - 1));
        startTime = startCal.getTimeInMillis();
        // Locale.US keeps the digits ASCII, so the split parts below can be read with
        // Integer.parseInt whatever the device language is.
        String dateStr = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(startTime));
        if ((dateStr == null) || (dateStr.isEmpty()))
            return;
        String[] parts = dateStr.split("-");
        if ((parts == null) || (parts.length != 3)) {
            return;
        }
        String day = parts[2];
        String month = parts[1];
        int dayInt = Integer.parseInt(day);
        int monthInt = Integer.parseInt(month);

        currentMonth = monthInt;

        // The lengths are looked up through the month name, so loadMonthNames must already have
        // filled both maps. February's length follows the year of anchorTime.
        int currentMonthDays = monthDays.get(monthNames.get(monthInt)).intValue();
        int nextMonthDays = monthDays.get(monthNames.get(toMonthNumber(monthInt + 1))).intValue();
        // Example: for 7 days ending on 3 March of a non-leap year, the start is 25 February, so
        // dayInt is 25 and currentMonthDays is 28. Slots 0 to 3 get 25 to 28, and slots 4 to 6 get
        // 29-28=1, 2 and 3. The third branch is reached only when the range passes a second month
        // end.
        for (int i = 0; i < dayLength; i++) {
            int dayCount = dayInt + i;
            if (dayCount <= currentMonthDays) {
                dayValues[i] = dayCount;
            } else if (dayCount <= (currentMonthDays + nextMonthDays)) {
                dayValues[i] = dayCount - currentMonthDays;
            } else {
                dayValues[i] = dayCount - currentMonthDays - nextMonthDays;
            }
        }
    }

    private void fillLabels() {
        //add month info
        if ((dayValues == null) || (dayValues.length == 0))
            return;

        // Each rangeMode has its own labelling rule; 7 days labels every slot, while 14 and 30
        // days label every other slot.
        switch (rangeMode) {
            case 0:
                fillLabelsSimple();
                break;
            case 1:
                fillLabelsAlternating();
                break;
            case 2:
                fillLabelsWithHighlight();
                break;
        }
    }

    private void fillLabelsSimple() {
        // The >= keeps the last index on ties, so if day 1 appears twice the later one is taken.
        // When no month end falls inside the range, the minimum is slot 0.
        int minValue = dayValues[0], minIndex = 0;
        for (int i = 0; i < dayValues.length; i++) {
            if (minValue >= dayValues[i]) {
                minValue = dayValues[i];
                minIndex = i;
            }
        }
        for (int i = 0; i < labels.length; i++) {
            if (minIndex == i) {
                // At slot 0 the smallest day is still in the starting month; at any later slot a
                // month end has been crossed, so the following month is named.
                if (minIndex == 0)
                    labels[i] = padTwoDigits(dayValues[i]) + "\n" + monthNames.get(currentMonth);
                else
                    labels[i] = padTwoDigits(dayValues[i]) + "\n" + monthNames.get(toMonthNumber(currentMonth + 1));
            } else {
                labels[i] = "" + padTwoDigits(dayValues[i]);
            }
        }
    }

    /**
     * Same as fillLabelsSimple, but only every other slot gets a number, chosen so that the
     * month-marked slot falls on the labelled parity.
     */
    private void fillLabelsAlternating() {
        int minValue = dayValues[0], minIndex = 0;
        for (int i = 0; i < dayValues.length; i++) {
            if (minValue >= dayValues[i]) {
                minValue = dayValues[i];
                minIndex = i;
            }
        }
        boolean showEvenIndex = false;
        // True only when day 1 sits at an odd index. Example: 14 days starting 20 January give day
        // 1 of February at slot 12, which is even. The flag is then false, so the even slots 0, 2
        // … 10 show 20 … 30, slot 12 shows "01" plus the month, and the odd slots are blank.
        showEvenIndex = (minValue == 1) && (1 == (minIndex % 2));
        for (int i = 0; i < labels.length; i++) {
            if (minIndex == i) {
                if (i == 0)
                    labels[i] = padTwoDigits(dayValues[i]) + "\n" + monthNames.get(currentMonth);
                else
                    labels[i] = padTwoDigits(dayValues[i]) + "\n" + monthNames.get(toMonthNumber(currentMonth + 1));
            } else {
                boolean isEvenIndex = (((i % 2) == 0) ? true : false);
                if ((showEvenIndex && !isEvenIndex) || (!showEvenIndex && isEvenIndex)) {
                    labels[i] = "" + padTwoDigits(dayValues[i]);
                } else {
                    labels[i] = "";
                }
            }
        }
    }

    /**
     * The 30-day range can contain day 1 twice. The first loop counts up to two occurrences and
     * records their indices; the count then selects one of three labelling rules.
     */
    private void fillLabelsWithHighlight() {
        int minValue = dayValues[0], minIndex = 0;
        int oneCount = 0;
        int firstIndexOfOne = -1;
        int secondIndexOfOne = -1;
        for (int i = 0; i < dayValues.length; i++) {
            if (dayValues[i] == 1) {
                if ((firstIndexOfOne == -1) || (secondIndexOfOne == -1)) {
                    if (firstIndexOfOne == -1) {
                        oneCount++;
                        firstIndexOfOne = i;
                    } else {
                        oneCount++;
                        secondIndexOfOne = i;
                    }
                }
            }
            if (minValue >= dayValues[i]) {
                minValue = dayValues[i];
                minIndex = i;
            }
        }
        boolean showEvenIndex = false;
        showEvenIndex = (minValue == 1) && (1 == (minIndex % 2));

        // With no day 1, the values rise from slot 0, so the minimum is slot 0 and it is tagged
        // with the starting month.
        switch (oneCount) {
            case 0: //normal
                for (int i = 0; i < labels.length; i++) {
                    if (minIndex == i) {
                        labels[i] = padTwoDigits(dayValues[i]) + "\n" + monthNames.get(currentMonth);
                    } else {
                        boolean isEvenIndex = (((i % 2) == 0) ? true : false);
                        if ((showEvenIndex && !isEvenIndex) || (!showEvenIndex && isEvenIndex)) {
                            labels[i] = "" + padTwoDigits(dayValues[i]);
                        } else {
                            labels[i] = "";
                        }
                    }
                }
                break;
            case 1: //only one
                singleHighlight = true;
                for (int i = 0; i < labels.length; i++) {
                    if (minIndex == i) {
                        if (i == 0)
                            labels[i] = padTwoDigits(dayValues[i]) + "\n" + monthNames.get(currentMonth);
                        else
                            labels[i] = padTwoDigits(dayValues[i]) + "\n" + monthNames.get(toMonthNumber(currentMonth + 1));
                    } else {
                        boolean isEvenIndex = (((i % 2) == 0) ? true : false);
                        if ((showEvenIndex && !isEvenIndex) || (!showEvenIndex && isEvenIndex)) {
                            labels[i] = "" + padTwoDigits(dayValues[i]);
                        } else {
                            labels[i] = "";
                        }
                    }
                }
                break;
            case 2:
                singleHighlight = true;
                //two month case
                boolean showFirstMonth = (firstIndexOfOne == 0) ? true : false;
                for (int i = 0; i < labels.length; i++) {
                    if (showFirstMonth) {
                        if (minIndex == i) {
                            if (i == 0)
                                labels[i] = padTwoDigits(dayValues[i]) + "\n" + monthNames.get(currentMonth);
                            else
                                labels[i] = padTwoDigits(dayValues[i]) + "\n" + monthNames.get(toMonthNumber(currentMonth + 1));
                        } else {
                            boolean isEvenIndex = (((i % 2) == 0) ? true : false);
                            if ((showEvenIndex && !isEvenIndex) || (!showEvenIndex && isEvenIndex)) {
                                labels[i] = "" + padTwoDigits(dayValues[i]);
                            } else {
                                labels[i] = "";
                            }
                        }
                    } else {
                        if (minIndex == i) {
                            labels[i] = padTwoDigits(dayValues[i]) + "\n" + monthNames.get(toMonthNumber(currentMonth + 2));
                        } else {
                            boolean isEvenIndex = (((i % 2) == 0) ? true : false);
                            if ((showEvenIndex && !isEvenIndex) || (!showEvenIndex && isEvenIndex)) {
                                labels[i] = "" + padTwoDigits(dayValues[i]);
                            } else {
                                labels[i] = "";
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Gregorian rule applied to the year of anchorTime: 2000 and 2024 are leap years, 1900 is not.
     * The split parts are also left in dateParts.
     */
    private boolean isLeapYear() {
        String dateStr = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(anchorTime));
        if ((dateStr == null) || (dateStr.isEmpty()))
            return false;
        dateParts = dateStr.split("-");
        if ((dateParts == null) || (dateParts.length != 3)) {
            return false;
        }
        int year = Integer.parseInt(dateParts[0]);
        return ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0) ? true : false;
    }

    /**
     * When no locale is available it returns at once, leaving both static maps as they were
     * before.
     */
    private void loadMonthNames() {
        Locale sysLocale = getLocale();
        if (sysLocale == null) {
            return;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM", sysLocale);
        for (int i = 0; i < 12; i++) {
            // Both fields are set before getTime() computes the date, so day 1 stops a rollover;
            // on the 31st, setting April alone would resolve to 1 May.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.MONTH, i);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            String monthName = dateFormat.format(calendar.getTime());
            monthNames.put(i + 1, monthName);
        }
        // Day counts are keyed by the localised short name, so the same names must be used for
        // lookups in computeDayValues.
        monthDays.put(monthNames.get(1), 31);
        monthDays.put(monthNames.get(2), isLeapYear() ? 29 : 28);
        monthDays.put(monthNames.get(3), 31);
        monthDays.put(monthNames.get(4), 30);
        monthDays.put(monthNames.get(5), 31);
        monthDays.put(monthNames.get(6), 30);
        monthDays.put(monthNames.get(7), 31);
        monthDays.put(monthNames.get(8), 31);
        monthDays.put(monthNames.get(9), 30);
        monthDays.put(monthNames.get(10), 31);
        monthDays.put(monthNames.get(11), 30);
        monthDays.put(monthNames.get(12), 31);
    }

    /**
     * On Android N and later it takes the first locale of the configuration; older versions read
     * the single locale field.
     */
    private Locale getLocale() {
        Locale locale = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList localeList = context.getResources().getConfiguration().getLocales();
            locale = ((localeList != null) ? localeList.get(0) : null);
        } else {
            locale = context.getResources().getConfiguration().locale;
        }
        return locale;
    }


    @Override
    public String a(float value) {
        String result = "";
        if ((labels == null) || (labels.length == 0)) {
            return result;
        }
        // The cast truncates, so 3.7 reads slot 3; an index at or past the label count returns the
        // empty string.
        int index = (int) value;

        switch (rangeMode) {
            case 0:
                if (index < labels.length)
                    result = labels[index];
                break;
            case 1:
            case 2:
                if (index < labels.length) {
                    result = labels[index];
                }
                break;
        }
        return result;
    }
}
