/*
 * Formats a Date with the device's locale date and time formats, and formatRelative picks the
 * shortest form that still identifies the day.
 */
package com.pelsavio.tmmssuite.util;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.Time;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTextFormatter {
  public static String formatRelative(Context context, Date date) {
    Time now = new Time();
    now.setToNow();

    Time dated = new Time();
    dated.set(date.getTime());

    // A different year gives the full date. The same year but another day gives the date without
    // its year. Today gives only the time.
    if (dated.year != now.year) {
      return formatLocalDate(context, date);
    }

    if (dated.yearDay != now.yearDay) {
      return formatDateWithoutYear(context, date);
    }
    return formatLocalTime(context, date);
  }

  public static String formatDate(Context context, Date date) {
    return formatLocalDate(context, date);
  }

  public static String formatLocalTime(Context context, Date date) {
    return DateFormat.getTimeFormat(context).format(Long.valueOf(date.getTime()));
  }

  public static String formatLocalDate(Context context, Date date) {
    return DateFormat.getDateFormat(context).format(Long.valueOf(date.getTime()));
  }

  private static String formatDateWithoutYear(Context context, Date date) {
    SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateFormat(context);
    // The regex drops the year letters along with any adjoining non-letters, so M/d/yyyy becomes
    // M/d and yyyy-MM-dd becomes MM-dd.
    sdf.applyPattern(sdf.toPattern().replaceAll("[^\\p{Alpha}]*y+[^\\p{Alpha}]*", ""));
    return sdf.format(date);
  }
}
