/*
 * Formats and reads timestamps in the day/month/year hour:minute:second pattern. Each call builds
 * its own SimpleDateFormat, because those instances are not thread-safe.
 */
package fr.c3t.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
    private static final String FRENCH_DATE_TIME = "dd/MM/yyyy HH:mm:ss";

    private DateUtil() {
    }

    public static String formatFrenchDateTime(Date date) {
        return new SimpleDateFormat(FRENCH_DATE_TIME).format(date);
    }

    /**
     * Reads a dd/MM/yyyy HH:mm:ss date; null when the text is not one.
     */
    public static Date parseDateTime(String string) {
        SimpleDateFormat format = new SimpleDateFormat(FRENCH_DATE_TIME);
        // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them into
        // the next year.
        format.setLenient(false);
        try {
            return format.parse(string);
        } catch (ParseException e) {
            return null;
        }
    }
}
