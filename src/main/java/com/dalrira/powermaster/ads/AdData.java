/*
 * Holds one ad or feed item as it moves from request to display. It carries either the SDK AdInfo
 * or another payload (a news item or a database record), the mid and source taken from the
 * response, status flags, a fail counter, and the decoded bitmap or drawable prepared for
 * rendering. Each instance gets a random UUID and a creation timestamp from the elapsed-realtime
 * clock when it is constructed. AdViewHelper compares that timestamp with an expiry, and the fail
 * counter with a retry limit, to decide whether to hide the item.
 */
package com.dalrira.powermaster.ads;

import android.graphics.Bitmap;
import android.os.SystemClock;

import com.norrinix.loader.AdInfo;
import com.dalrira.powermaster.data.db.entity.OperationData2;
import com.dalrira.powermaster.scene.SceneCard;
import com.dalrira.powermaster.toutiaonews.NewsItem;
import com.dalrira.powermaster.widgets.AdImageDrawable;

import java.util.ArrayList;
import java.util.UUID;

public class AdData {
    private AdInfo adInfo;
    private NewsItem toutiaoNews;
    private OperationData2 dbRecord;
    private boolean cached;
    private boolean loaded;
    private String mid;
    private String source;
    /**
     * Counts failed attempts for this item. AdViewHelper hides the item once the count reaches 3.
     */
    private int failCount;
    private boolean forced;

    private int adType;
    private boolean shown;

    private ArrayList<SceneCard> adSources;
    private UUID uuid;
    /**
     * Milliseconds from SystemClock.elapsedRealtime, so it keeps counting through deep sleep and
     * ignores wall-clock changes. It only means something when compared with that same clock.
     */
    private long createdTime;

    private AdImageDrawable imageDrawable;
    private Bitmap bitmap;

    public AdData() {
        loaded = false;
        failCount = 0;
        cached = false;
        // AdRequestManager saves this UUID as the current ad id, so each new AdData counts as a
        // distinct ad unless setUuid replaces the value.
        uuid = UUID.randomUUID();
        createdTime = SystemClock.elapsedRealtime();
    }

    public int getAdType() {
        return adType;
    }

    public void setAdType(int adType) {
        this.adType = adType;
    }

    public UUID getUuid() {
        return uuid;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setAdSources(ArrayList<SceneCard> adSources) {
        this.adSources = adSources;
    }

    public ArrayList<SceneCard> getAdSources() {
        return adSources;
    }

    public AdInfo getAdInfo() {
        return adInfo;
    }

    public void setAdInfo(AdInfo adInfo) {
        this.adInfo = adInfo;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean load) {
        loaded = load;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public AdImageDrawable getImageDrawable() {
        return imageDrawable;
    }

    public void setImageDrawable(AdImageDrawable imageDrawable) {
        this.imageDrawable = imageDrawable;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public int getFailCount() {
        return failCount;
    }

    public void incrementFailCount() {
        failCount++;
    }

    /**
     * Adds count to the total without any bound check, so a negative count lowers it.
     */
    public void addFailCount(int count) {
        failCount += count;
    }

    public boolean isForced() {
        return forced;
    }

    public void setForced(boolean forced) {
        this.forced = forced;
    }

    public boolean isShown() {
        return shown;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }

    public boolean isCached() {
        return cached;
    }

    public void setCached(boolean cached) {
        this.cached = cached;
    }

    public NewsItem getToutiaoNews() {
        return toutiaoNews;
    }

    public void setToutiaoNews(NewsItem toutiaoNews) {
        this.toutiaoNews = toutiaoNews;
    }

    public void setDbRecord(OperationData2 data2) {
        dbRecord = data2;
    }

    public OperationData2 getDbRecord() {
        return dbRecord;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
