/*
 * Turns a one-entry map into a count paired with an elapsed time, and formats that time as a
 * localized singular or plural string. parse reads the entry in one of two ways. In the first, the
 * key is a count and the value an epoch-millisecond timestamp, and the time since then is reduced
 * to its largest non-zero unit. In the second, the key is a ready month amount and the value a
 * count. format then picks the resource string for the unit.
 */
package com.pelsavio.tmmssuite.consumer.main.ui;

import android.content.Context;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class RelativeTime {

	private static final String TAG = LogTagUtil.getTag(RelativeTime.class);
	
    public enum RelativeUnit {
        MINUTE,
        HOUR,
        DAY,
        MONTH
    }

    /**
     * count is the caller's figure, passed through unchanged; amount is how many of unit the time
     * spans.
     */
    private int count;
    private int amount;
    private RelativeUnit unit;

    private RelativeTime(int count, int amount, RelativeUnit unit) {
        this.count = count;
        this.amount = amount;
        this.unit = unit;
    }

    /**
     * Returns null for a null map or for any negative or non-numeric part. An empty map throws
     * from the index lookup, and with several entries only the first key in the map's iteration
     * order is read.
     */
    static public RelativeTime parse(Map<String, String> map, boolean isMonthCount) {
        RelativeTime result = null;
    	

        if (map == null) {
            return null;
        }
                    
        // get parameter
        String count = (String) map.keySet().toArray()[0];
        String time = map.get(count);            

        int countNumber;
        if (!isMonthCount)
        {
        	// points to timestamp
	        try {
	            countNumber = Integer.parseInt(count);
	            if (countNumber < 0) {
	                return null;
	            }
	
	        } catch (NumberFormatException nfe) {
	            return null;
	        }
	        
	        long timestamp = 0;
	        try {
	        	timestamp = Long.parseLong(time);
	        	if (timestamp < 0) {
	                return null;
	            }
	        }
	        catch (NumberFormatException exc) {
	            return null;
	        }
	        
	        long now = (new Date()).getTime();
	        long sinceThen = now - timestamp;
	        
	        SimpleDateFormat sdf;
	        sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	        Date tsDate = new Date(timestamp);
	        String timestring = sdf.format(tsDate);
	
	        sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	        Date nowDate = new Date(now);
	        String nowstring = sdf.format(nowDate);
	        
	        // Months are fixed 30-day blocks, and each smaller unit is the remainder of the next
	        // larger one. For example, 277,200,000 ms elapsed gives 0 months, 3 days and 5 hours,
	        // so the result is 3 DAY.
	        int months = (int) (sinceThen / (1000L * 60 * 60 * 24 * 30));
	        int days = (int) (sinceThen % (1000L * 60 * 60 * 24 * 30) / (1000L * 60 * 60 * 24));
	        int hours = (int) (sinceThen % (1000L * 60 * 60 * 24) / (1000L * 60 * 60));
	        int minutes = (int) (sinceThen % (1000L * 60 * 60) / (1000L * 60));
	        
	        // A zero timestamp is reported as 12 months rather than as time since the epoch. A
	        // future timestamp makes sinceThen negative, so no part is positive and the result
	        // falls to 1 minute, as does anything under a minute.
	        if (timestamp == 0) {
	        	result = new RelativeTime(countNumber, 12, RelativeUnit.MONTH);
	        }
	        else if (months > 0) {
	            result = new RelativeTime(countNumber, months, RelativeUnit.MONTH);
	        } else if (days > 0) {
	            result = new RelativeTime(countNumber, days, RelativeUnit.DAY);
	        } else if (hours > 0) {
	            result = new RelativeTime(countNumber, hours, RelativeUnit.HOUR);
	        } else if (minutes > 0) {
	            result = new RelativeTime(countNumber, minutes, RelativeUnit.MINUTE);
	        } else {
	        	result = new RelativeTime(countNumber, 1, RelativeUnit.MINUTE);
	        }
        }
        else
        {
        	// points to month
	        int months;
	        try {
	        	months = Integer.parseInt(count);
	            if (months < 0) {
	                return null;
	            }
	
	        } catch (NumberFormatException nfe) {
	            return null;
	        }
	
	        int countMonth;
	        try {
	        	countMonth = Integer.parseInt(time);
	            if (countMonth < 0) {
	                return null;
	            }
	
	        } catch (NumberFormatException nfe) {
	            return null;
	        }
	        
	        result = new RelativeTime(countMonth, months, RelativeUnit.MONTH);
        }
        
        return result;
    }

    public int getCount() {
        return count;
    }

    //UI plurals exceptions handler
    private String formatPlural(Context context,
                                    int moreLabel, int oneLabel, int value, Object... formatArgs) {

        String label;
        // Only exactly 1 takes the singular string; 0 and every other value take the plural.
        if (value == 1) {
            label = context.getResources().getString(oneLabel);
        } else {
            label = context.getResources().getString(moreLabel);
        }

        // The chosen resource string is used as a String.format pattern, so its placeholders must
        // match formatArgs.
        return String.format(label, formatArgs);
    }

    /**
     * Each unit passes amount both to choose the form and as the only format argument. For
     * example, amount 3 with DAY gives the day_plural string filled with 3.
     */
    public String format(Context context) {
        String date = null;
        switch (this.unit) {
            case MONTH:
                date = formatPlural(context, R.string.month_plural,
                        R.string.month_singular, this.amount, this.amount);
                break;
            case DAY:
                date = formatPlural(context, R.string.day_plural,
                        R.string.day_singular, this.amount, this.amount);
                break;
            case HOUR:
                date = formatPlural(context, R.string.hour_plural,
                        R.string.hour_singular, this.amount, this.amount);
                break;
            case MINUTE:
                date = formatPlural(context, R.string.minute_plural,
                        R.string.minute_singular, this.amount, this.amount);
                break;
            default:
                break;
        }
        
        return date;
    }


    @Override
    public String toString() {
        // For example, a count of 4 over 3 days gives "4 in 3 DAY".
        return count + " in " + amount + " " + unit;
    }
}
