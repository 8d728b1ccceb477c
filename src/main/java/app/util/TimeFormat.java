package app.util;

import java.util.Locale;

/**
 * Class that formats time.
 *
 */
public abstract class TimeFormat {

    /**
     * Format milliseconds.
     * Millisecond to XXX:XX format
     * Add - sign
     *
     * @param pMilliSeconds milliseconds
     * @return Format Time
     */
    public static String formatNegativeMillis(int pMilliSeconds) {
        // The minus sign is always prepended, so pass the magnitude. For example, 125500 gives 2
        // minutes and 5 seconds, which formats as "-2:05".
        int min = pMilliSeconds / 60000;
        int sec = (pMilliSeconds % 60000) / 1000;
        String s = String.format(Locale.US, "-%1$01d:%2$02d", min, sec);
        return s;
    }

    /**
     * Format milliseconds.
     * Millisecond to XXX:XX format
     *
     * @param pMilliSeconds milliseconds
     * @return Format Time
     */
    public static String formatMillis(int pMilliSeconds) {
        // Minutes are not padded and have no upper bound, and leftover milliseconds are truncated.
        // For example, 65999 formats as "1:05".
        int min = pMilliSeconds / 60000;
        int sec = (pMilliSeconds % 60000) / 1000;
        String s = String.format(Locale.US, "%1$01d:%2$02d", min, sec);
        return s;
    }

    /**
     * Convert time from string to H:MM format.
     *
     * @param dateFrom Reception time format yyyyMMddHHmmss
     * @return Converted time H:MM format
     */
    public static String formatTime(String dateFrom) {
        // The input needs at least 12 characters, or substring throws. An hour of "09" and minute
        // of "30" format as "9:30".
        String strHH = dateFrom.substring(8, 10);
        String strMM = dateFrom.substring(10, 12);
        if (strHH.substring(0, 1).equals("0")) {
            strHH = strHH.substring(1, 2);
        }

        Object Args[] = new Object[]{
                strHH,
                strMM
        };
        String dispTime = String.format(Locale.US, "%S:%S", Args);
        return dispTime;
    }

    /**
     * Convert time format string to display string.
     *
     * @param dateFrom Date format yyyyMMddHHmmss
     * @return Converted date YYYY / M / d format
     */
    public static String formatDate(String dateFrom) {
        // The input needs at least 8 characters. Month and day lose a leading zero, so "01" and
        // "05" become "1/5" after the year.
        String strYYYY = dateFrom.substring(0, 4);
        String strMM = dateFrom.substring(4, 6);
        String strDD = dateFrom.substring(6, 8);
        if (strMM.substring(0, 1).equals("0")) {
            strMM = strMM.substring(1, 2);
        }
        if (strDD.substring(0, 1).equals("0")) {
            strDD = strDD.substring(1, 2);
        }

        Object Args[] = new Object[]{
                strYYYY,
                strMM,
                strDD
        };

        String dispDate = String.format(Locale.US, "%S/%S/%S", Args);
        return dispDate;
    }

}
