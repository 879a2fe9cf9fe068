package com.valtenor.sdk;

/**
 * The scanning settings: the app's remote options where they set them, else the defaults.
 */
public class ScanConfig {
    static final int DEFAULT_ALARM_INTERVAL_MINUTES = 15;

    public int getAlarmIntervalMinutes() {
        String value = DataManager.getInstance().getRemoteOptionsCache().getOption("alarmIntervalMinutes");
        return value == null ? DEFAULT_ALARM_INTERVAL_MINUTES : Integer.parseInt(value);
    }

    public boolean isTokenVerificationRequired() {
        String value = DataManager.getInstance().getRemoteOptionsCache().getOption("tokenVerificationRequired");
        return value == null || Boolean.parseBoolean(value);
    }
}
