package com.dalrira.news.time.ntp;

/**
 * The callback functional interface for NTP time
 */

public interface TimeCallback {
    /**
     * @param unixTime 0, if failed; >0, unix time in ms
     */
    void onTimeSynced(long unixTime);
}
