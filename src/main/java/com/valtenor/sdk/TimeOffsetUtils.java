package com.valtenor.sdk;

import java.util.TimeZone;

/**
 * The device's offset from UTC, in minutes, as the API takes it.
 */
public class TimeOffsetUtils {
    public static String getOffset() {
        return String.valueOf(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000);
    }
}
