/*
 * Converts dates to spreadsheet serial numbers and derives spreadsheet-style format patterns from
 * DateFormat objects. toSerialDate adds the time of day, as a fraction of a day, to a day count
 * built from the year and the day of year.
 */
package com.galtanix.commons.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class SpreadsheetDates {
    public static double toSerialDate(Date date) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        // Every date before 1900 maps to serial 1.0.
        if (calendar.get(Calendar.YEAR) < 1900) return 1.0;
        double hours = calendar.get(Calendar.HOUR_OF_DAY);
        double minutes = hours * 60.0 + calendar.get(Calendar.MINUTE);
        double seconds = minutes * 60.0 + calendar.get(Calendar.SECOND);
        // Day fraction in the default time zone, ignoring milliseconds. For example, 12:00:00
        // gives 43200 s and 0.5.
        double f = (1000.0 * seconds) / 86400000.0;
        // The lone get() calls make the calendar compute its fields before and after the sets.
        calendar.get(Calendar.HOUR_OF_DAY);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.get(Calendar.HOUR_OF_DAY);
        f += serialDayCount(calendar);
        // Serials from 60 on are shifted by one to match spreadsheets, which count a 29 February
        // 1900. So 1 March 1900, day 60, becomes 61.
        if (f >= 60.0) f += 1;
        return f;
    }

    private static int daysBeforeYear(int year) {
        int y = year - 1;
        // Days in the whole years from 1900 up to year, with leap days counted by the Gregorian
        // rule. The 460 cancels the leap days before 1900, so 1900 gives 0 and 2000 gives 36524.
        return ((((y / 4) - (y / 100)) + (y / 400)) - 460) + ((year - 1900) * 365);
    }

    private static int serialDayCount(Calendar calendar) {
        // Adding the 1-based day of year makes 1 January 1900 serial 1 and 1 January 2000 serial
        // 36525, before the shift by one.
        return calendar.get(Calendar.DAY_OF_YEAR) + daysBeforeYear(calendar.get(Calendar.YEAR));
    }

    public static String datePattern(DateFormat df) {
        if (df instanceof SimpleDateFormat) {
            try {
                SimpleDateFormat sdf = (SimpleDateFormat) df;
                // Lowercasing turns HH into hh and M into m. Every run of y becomes yyyy and every
                // run of a becomes AM/PM, so M/d/yy gives m/d/yyyy.
                String format = sdf.toPattern().toLowerCase(Locale.US);
                return format.replaceAll("y+", "yyyy").replaceAll("a+", "AM/PM");
            } catch (Exception ignore) {
            }
        }
        // Used when the format is not a SimpleDateFormat or reading its pattern fails.
        return "yyyy-mm-dd";
    }

    public static String timePattern(DateFormat df) {
        if (df instanceof SimpleDateFormat) {
            try {
                SimpleDateFormat sdf = (SimpleDateFormat) df;
                // Same rewriting as datePattern; h:mm a gives h:mm AM/PM.
                String format = sdf.toPattern().toLowerCase(Locale.US);
                return format.replaceAll("y+", "yyyy").replaceAll("a+", "AM/PM");
            } catch (Exception ignore) {
            }
        }
        return "hh:mm:ss";
    }
}
