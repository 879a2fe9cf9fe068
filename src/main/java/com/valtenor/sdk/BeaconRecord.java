package com.valtenor.sdk;

import java.util.Date;

/**
 * What BeaconExitMonitor keeps of a beacon it has heard, keyed by its serial number: when it was
 * last seen, how many scans in a row have missed it, and its state (1 present, 2 exited).
 */
public class BeaconRecord {
    private final String key;
    private Date lastSeen;
    private int missedCount;
    private int state = 1;

    public BeaconRecord(Date lastSeen, String key) {
        this.lastSeen = lastSeen;
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public Date getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(Date lastSeen) {
        this.lastSeen = lastSeen;
    }

    public int getMissedCount() {
        return missedCount;
    }

    public void setMissedCount(int missedCount) {
        this.missedCount = missedCount;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
