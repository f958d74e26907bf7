/* Stand-in for the host server's class of the same name (see README). */
package com.ibm.team.repository.common.utils;

import java.time.format.DateTimeFormatter;
import java.util.Date;

public class DateUtils {

    public static String formatTimeRFC3339(Date date) {
        return DateTimeFormatter.ISO_INSTANT.format(date.toInstant());
    }
}
