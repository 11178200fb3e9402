package kd.bos.ext.fi.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Stand-in for the host platform's date helpers.
 */
public class DateUtils {

    /** Today at 00:00. */
    public static Date getCurrentDate() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static String formatString(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }
}
