package com.valtenor.sdk;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The API's form of a date: ISO 8601 in UTC with milliseconds, e.g. 2026-03-01T09:30:00.000Z.
 */
public class DateFormatter {
    private static final String PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    public static String format(Date date) {
        return create().format(date);
    }

    static Date parse(String text) throws ParseException {
        return create().parse(text);
    }

    // SimpleDateFormat is not thread-safe, so each call gets its own.
    private static SimpleDateFormat create() {
        SimpleDateFormat format = new SimpleDateFormat(PATTERN, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
