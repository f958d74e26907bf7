/* Stand-in for the host server's class of the same name (see README). */
package com.ibm.team.jfs.app.http.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

public class DateFormatterUtil {

    /** An xsd:dateTime in UTC, such as 2026-12-16T13:35:31.123Z. */
    public static String formatTimeXSD(Date date) {
        return DateTimeFormatter.ISO_INSTANT.format(date.toInstant());
    }

    /** An xsd:dateTime; one without a time zone is taken as UTC. */
    public static Date parseTimeXSD(String value) throws ParseException {
        try {
            XMLGregorianCalendar calendar = DatatypeFactory.newInstance().newXMLGregorianCalendar(value.trim());
            if (calendar.getTimezone() == DatatypeConstants.FIELD_UNDEFINED) {
                calendar.setTimezone(0);
            }
            return calendar.toGregorianCalendar().getTime();
        } catch (IllegalArgumentException | DatatypeConfigurationException e) {
            throw new ParseException(value, 0);
        }
    }

    /** An HTTP date, such as Wed, 16 Dec 2026 13:35:31 GMT. */
    public static Date parseTimeRFC822(String value) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.parse(value);
    }
}
