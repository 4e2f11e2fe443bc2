/*
 * Converts between epoch milliseconds held as decimal text and compact time texts, building a new
 * SimpleDateFormat in the default time zone and locale on every call, so calls share no formatter
 * state.
 */
package com.calnenex.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Time texts of records. Type 1 is the full time, which also names a record's folder; type 3 is
 * the date alone.
 */
public final class DataUtil {

    private static SimpleDateFormat format(int type) {
        // Any type other than 3 gets the full pattern, 14 digits; type 3 gives 8.
        return new SimpleDateFormat(type == 3 ? "yyyyMMdd" : "yyyyMMddHHmmss");
    }

    /**
     * Milliseconds, as text, to a time text of the given type.
     */
    public static String formatTime(String millis, int type) {
        // Unlike the other two methods, text that is not a number throws NumberFormatException
        // from Long.parseLong instead of returning "".
        return format(type).format(new Date(Long.parseLong(millis)));
    }

    /**
     * A type 1 time text as the given type; "" when it does not parse.
     */
    public static String formatDate(String time, int type) {
        try {
            // The input is always parsed with the full pattern; with type 3 the hours, minutes and
            // seconds are dropped in the output.
            return format(type).format(format(1).parse(time));
        } catch (ParseException e) {
            return "";
        }
    }

    /**
     * A time text of the given type to milliseconds, as text; "" when it does not parse.
     */
    public static String toTimeMillis(String time, int type) {
        try {
            return String.valueOf(format(type).parse(time).getTime());
        } catch (ParseException e) {
            return "";
        }
    }
}
