/*
 * Keeps one exposure record per news source id, each holding a tab position, a base time and an
 * expire time, and reports these records through the EventTracker singleton when their tab
 * position is visible. put creates a record whose expireTime is 0, and setDelay moves that time to
 * baseTime plus a delay. reportExposure sends a red point click event for one source, and
 * reportExpired sends a red point show event for each record whose time has passed and whose
 * position is not the current one. Both events carry the channel id set through setChannelId.
 */
package com.dalrira.news.view;

import com.dalrira.news.utils.EventTracker;
import com.dalrira.news.view.widget.smarttab.SmartTabLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 曝光埋点工具
 */
public class ExposureTracker {
    /**
     * Keyed by news source id, so a second put for the same id replaces the earlier record and its
     * delay.
     */
    private Map<String, ExposureEntry> entries = new HashMap<String, ExposureEntry>();
    private String channelId;

    ExposureTracker() {}

    void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    /**
     * Works only after put for the same id, and unknown ids are ignored. Example: baseTime 1000
     * and delay 500 give expireTime 1500.
     */
    void setDelay(String newsSourceId, long delay) {
        ExposureEntry entry = entries.get(newsSourceId);
        if (entry != null) {
            entry.expireTime = entry.baseTime + delay;
        }
    }

    void reportExposure(String newsSourceId, SmartTabLayout tabLayout) {
        ExposureEntry entry = entries.get(newsSourceId);
        // A source with no record, or whose position the tab layout does not report as visible,
        // sends nothing.
        if (entry != null && tabLayout.isPositionVisible(false, entry.position)) {
            EventTracker.getInstance().reportRedPointClick(channelId, newsSourceId, entry.position);
        }
    }

    void clear() {
        entries.clear();
    }

    void put(String newsSourceId, long baseTime, int position) {
        ExposureEntry entry = new ExposureEntry();
        entry.baseTime = baseTime;
        entry.position = position;
        entries.put(newsSourceId, entry);
    }

    void reportExpired(int currentPosition, SmartTabLayout tabLayout) {
        Set<Map.Entry<String, ExposureEntry>> entrySet = entries.entrySet();
        for (Map.Entry<String, ExposureEntry> entry : entrySet) {
            String newsSourceId = entry.getKey();
            ExposureEntry exposureEntry = entry.getValue();

            // A record at currentPosition is skipped. An expireTime of 0, left by put when
            // setDelay was not called, always counts as passed. Records are not removed here, so
            // the same source can be reported on every call until clear runs.
            if (exposureEntry.position != currentPosition
                    && exposureEntry.expireTime <= System.currentTimeMillis()
                    && tabLayout.isPositionVisible(true, exposureEntry.position)) {
                EventTracker.getInstance().reportRedPointShow(channelId, newsSourceId, exposureEntry.position);
            }
        }
    }

    private static class ExposureEntry {
        private long baseTime = 0;
        private long expireTime = 0;
        private int position;
    }
}
