/*
 * Holds the values for a report sent when a cached ad times out, as a plain bean of private fields
 * with matching getters and setters and no logic of its own. Most fields are Strings; pgnum,
 * currentcache and type are ints, so any of those left unset read as 0 rather than null. Several
 * names (slotid, qid, typeid, imei, mac, currentcache) also appear on ToutiaoCacheAdReq, but
 * nothing here links the two; each class is filled through its own setters.
 */
package com.dalrira.news.feed.res.toutiaoad.bean;

import com.dalrira.news.annotation.KeepClass;

/**
 * 缓存广告上报超时
 */
@KeepClass
public class ToutiaoAdOvertimeReport {
    /**
     * Identifier strings are stored exactly as given, since no setter checks for null or empty
     * values, so one that is never set stays null.
     */
    private String qid;
    private String slotid;
    private String advid;
    private String imei;
    private String deviceid;
    private String mac;
    private String os;
    private String ver;
    private String appver;
    private String typeid;
    private String softtype;
    private String softname;
    private String ttaccid;
    /**
     * Page number; an int, so a report built without calling setPgnum carries 0.
     */
    private int pgnum;
    /**
     * Kept as a String although pgnum beside it is an int, so the value is passed through as text
     * with no parsing or range check.
     */
    private String idx;
    /**
     * Same name and int type as currentcache on ToutiaoCacheAdReq; it defaults to 0 if never set.
     */
    private int currentcache;
    /**
     * No constants in this class name the allowed values of type, so any int is accepted, and 0 is
     * also what an unset report holds.
     */
    private int type;
    private String adsource;
    private String position;

    public String getQid() {
        return qid;
    }

    public void setQid(String qid) {
        this.qid = qid;
    }

    public String getSlotid() {
        return slotid;
    }

    public void setSlotid(String slotid) {
        this.slotid = slotid;
    }

    public String getAdvid() {
        return advid;
    }

    public void setAdvid(String advid) {
        this.advid = advid;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getDeviceid() {
        return deviceid;
    }

    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public String getAppver() {
        return appver;
    }

    public void setAppver(String appver) {
        this.appver = appver;
    }

    public String getTypeid() {
        return typeid;
    }

    public void setTypeid(String typeid) {
        this.typeid = typeid;
    }

    public String getSofttype() {
        return softtype;
    }

    public void setSofttype(String softtype) {
        this.softtype = softtype;
    }

    public String getSoftname() {
        return softname;
    }

    public void setSoftname(String softname) {
        this.softname = softname;
    }

    public String getTtaccid() {
        return ttaccid;
    }

    public void setTtaccid(String ttaccid) {
        this.ttaccid = ttaccid;
    }

    public int getPgnum() {
        return pgnum;
    }

    public void setPgnum(int pgnum) {
        this.pgnum = pgnum;
    }

    public String getIdx() {
        return idx;
    }

    public void setIdx(String idx) {
        this.idx = idx;
    }

    public int getCurrentcache() {
        return currentcache;
    }

    public void setCurrentcache(int currentcache) {
        this.currentcache = currentcache;
    }

    public int getType() {
        return type;
    }

    /**
     * Stores the value as given; like every setter in this class it returns void, unlike the
     * touch-coordinate setters on the other report classes, so calls here cannot be chained.
     */
    public void setType(int type) {
        this.type = type;
    }

    public String getAdsource() {
        return adsource;
    }

    public void setAdsource(String adsource) {
        this.adsource = adsource;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }
}
