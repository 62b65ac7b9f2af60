/*
 * Date formatting for exported files: the export time as yyyyMMddHHmmss, a form that sorts by time
 * and is safe in a file name.
 */
package kd.mmc.mps.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    private DateUtils() {
    }

    /**
     * @return date as yyyyMMddHHmmss; an empty string for null
     */
    public static String formatExportDate(Date date) {
        return date == null ? "" : new SimpleDateFormat("yyyyMMddHHmmss").format(date);
    }
}
