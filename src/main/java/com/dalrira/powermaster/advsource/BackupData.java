/*
 * Holds one item for display: a delivered ad with its source, position id and view type, plus
 * fields for an overheat message, a list of items, a memo and an added flag. Each instance gets a
 * random UUID and the elapsedRealtime at construction. AdvBusinessDelegate stores that UUID to
 * spot lock ads that were never shown, and AdvDiversityUtil.isAdvExpired measures age from
 * downloadTime.
 */
package com.dalrira.powermaster.advsource;

import android.os.SystemClock;

import com.norrinix.loader.AdInfo;
import com.dalrira.powermaster.beans.ListDataItem;
import com.dalrira.powermaster.beans.OverHeatMessage;

import java.util.ArrayList;
import java.util.UUID;

public class BackupData {
    /**
     * AdvBusinessDelegate sets 2011 on the lock path and 2016 on the recommendation path; it stays
     * 0 until setViewType is called.
     */
    private int viewType;
    private AdInfo mAdInfo;
    private OverHeatMessage mHeatMessage;
    private ArrayList<ListDataItem> listData;
    private String advMid;
    private String advSource;
    private boolean isAdded;
    private String memoInfo;
    private UUID dataId;
    private long downloadTime;

    /**
     * downloadTime is fixed here, so an ad's age counts from when its result was wrapped, not from
     * when it was shown.
     */
    public BackupData() {
        isAdded = false;
        dataId = UUID.randomUUID();
        downloadTime = SystemClock.elapsedRealtime();
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public String getMemoInfo() {
        return memoInfo;
    }

    public void setMemoInfo(String memoInfo) {
        this.memoInfo = memoInfo;
    }

    public UUID getDataId() {
        return dataId;
    }

    public long getDownloadTime() {
        return downloadTime;
    }

    public void setListData(ArrayList<ListDataItem> data) {
        this.listData = data;
    }

    public ArrayList<ListDataItem> getListData() {
        return listData;
    }

    public AdInfo getAdInfo() {
        return mAdInfo;
    }

    public void setAdInfo(AdInfo adInfo) {
        this.mAdInfo = adInfo;
    }

    public OverHeatMessage getHeatMessage() {
        return mHeatMessage;
    }

    public void setHeatMessage(OverHeatMessage heatMessage) {
        this.mHeatMessage = heatMessage;
    }

    public boolean isAdded() {
        return isAdded;
    }

    public void setAdded(boolean isAdded) {
        this.isAdded = isAdded;
    }

    public String getAdvMid() {
        return advMid;
    }

    public void setAdvMid(String advMid) {
        this.advMid = advMid;
    }

    public String getAdvSource() {
        return advSource;
    }

    public void setAdvSource(String advSource) {
        this.advSource = advSource;
    }
}
