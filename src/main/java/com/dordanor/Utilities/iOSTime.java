/*
 * Converts between Java millisecond times and a count of seconds from a fixed reference date, by
 * subtracting the reference in milliseconds and dividing by 1000, or the reverse.
 */
package com.dordanor.Utilities;

import java.util.Date;

/**
 * Times as the iOS app and the server keep them: seconds since 2001-01-01 00:00 UTC.
 */
public class iOSTime {
    private static final long REFERENCE_DATE_MILLIS = 978307200000L;

    public static long getTimestamp() {
        // Integer division truncates toward zero, so a time 1500 ms after the reference gives 1,
        // and one 1500 ms before it gives -1.
        return (System.currentTimeMillis() - REFERENCE_DATE_MILLIS) / 1000;
    }

    public static double getTimestampDouble() {
        return (System.currentTimeMillis() - REFERENCE_DATE_MILLIS) / 1000.0;
    }

    public static double dateToDouble(Date date) {
        return (date.getTime() - REFERENCE_DATE_MILLIS) / 1000.0;
    }

    public static Date dateFromDouble(double timestamp) {
        // The cast drops fractional milliseconds: 2.5 seconds becomes 2500 ms after the reference.
        return new Date(REFERENCE_DATE_MILLIS + (long) (timestamp * 1000));
    }
}
