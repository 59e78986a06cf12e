/*
 * Persists and serializes one user-behaviour report. ORMLite maps the annotated fields to rows of
 * tb_event, and Gson names them through SerializedName. Every setter returns this, so a report can
 * be built in one chained expression. Fields without DatabaseField are not stored in the table, so
 * they come back at their defaults when a row is read: taskId, the long timestamps, startTime and
 * the two transient flags. setEventTimeLong is the one setter that writes two fields, keeping the
 * string event time in step with the numeric one.
 */
package com.dalrira.news.feed.res.zhizi.event;

import com.google.gson.annotations.SerializedName;
import com.dalrira.news.annotation.KeepClass;
import com.dalrira.news.utils.JSONConverter;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Map;

/**
 * Desc: 事件
 */
@DatabaseTable(tableName = "tb_event")
@KeepClass
public class Event {

    /**
     * Assigned by the database as a generated key; transient keeps Gson from writing it to JSON,
     * so the id stays local to the table.
     */
    @DatabaseField(generatedId = true)
    private transient int id; // 主键
    /**
     * Not a table column, so a row loaded from tb_event comes back with taskId 0; Gson still
     * writes it under the field name taskId.
     */
    @JSONConverter.KeepField
    private int taskId; // 任务id
    @SerializedName("event_id")
    @DatabaseField(columnName = "event_id")
    private String eventId; // 事件id
    @SerializedName("content_id")
    @DatabaseField(columnName = "content_id")
    private String contentId; // 文章id
    /**
     * No column name is given, so ORMLite uses the field name; the same holds for dwelltime, refer
     * and cpack, which Gson also serializes under their field names.
     */
    @DatabaseField
    private String scenario; // 场景参数
    @SerializedName("event_time")
    @DatabaseField(columnName = "event_time")
    private String eventTime; // 事件时间
    /**
     * Not stored in the table and filled only by setEventTimeLong; setEventTime leaves it
     * untouched, so after setEventTime alone the string and the number can disagree.
     */
    @JSONConverter.KeepField
    private long eventTimeLong; // 事件时间戳
    @DatabaseField
    private String dwelltime; // 停留时间
    @SerializedName("server_time")
    @DatabaseField(columnName = "server_time")
    private String serverTime; // 服务端时间
    @SerializedName("click_type")
    @DatabaseField(columnName = "click_type")
    private String clickType; // 点击类型
    @SerializedName("extra_msg")
    @DatabaseField(columnName = "extra_msg")
    private String extraMsg; // 扩展内容
    /**
     * Transient and without DatabaseField, so neither Gson nor the table carries it; the same
     * holds for referMap.
     */
    private transient Map<String, String> extraMsgMap;
    @SerializedName("stay_time")
    @DatabaseField(columnName = "stay_time")
    private String stayTime; // 停留时间
    @JSONConverter.KeepField
    private long stayTimeLong; // 停留时间戳
    @DatabaseField
    private String refer;
    private transient Map<String, String> referMap;
    @DatabaseField
    private String cpack;
    /**
     * Not a column, so a reloaded row has startTime 0 even if it was set before saving.
     */
    @JSONConverter.KeepField
    private long startTime; // 开始时间
    /**
     * Starts true, so a new event asks for the cache check unless setCheckCache(false) is called;
     * being transient and not a column, the choice is lost both on serialization and on reload.
     */
    private transient boolean checkCache = true; // 是否检查缓存标识
    /**
     * Defaults to false; like checkCache it is neither serialized by Gson nor stored in the table.
     */
    private transient boolean immediately; // 是否立即上报

    public long getStartTime() {
        return startTime;
    }

    public Event setStartTime(long startTime) {
        this.startTime = startTime;
        return this;
    }

    public String getClickType() {
        return clickType;
    }

    public Event setClickType(String clickType) {
        this.clickType = clickType;
        return this;
    }

    public String getContentId() {
        return contentId;
    }

    public Event setContentId(String contentId) {
        this.contentId = contentId;
        return this;
    }

    public String getCpack() {
        return cpack;
    }

    public Event setCpack(String cpack) {
        this.cpack = cpack;
        return this;
    }

    public int getTaskId() {
        return taskId;
    }

    public Event setTaskId(int taskId) {
        this.taskId = taskId;
        return this;
    }

    public String getDwelltime() {
        return dwelltime;
    }

    public Event setDwelltime(String dwelltime) {
        this.dwelltime = dwelltime;
        return this;
    }

    public String getEventId() {
        return eventId;
    }

    public Event setEventId(String eventId) {
        this.eventId = eventId;
        return this;
    }

    public boolean isCheckCache() {
        return checkCache;
    }

    public Event setCheckCache(boolean checkCache) {
        this.checkCache = checkCache;
        return this;
    }

    public long getEventTimeLong() {
        return eventTimeLong;
    }

    /**
     * Writes both forms of the event time: for example 1500 stores eventTimeLong 1500 and
     * eventTime "1500", the decimal text from String.valueOf.
     */
    public Event setEventTimeLong(long eventTimeLong) {
        this.eventTimeLong = eventTimeLong;
        setEventTime(String.valueOf(this.eventTimeLong));
        return this;
    }

    public String getEventTime() {
        return eventTime;
    }

    public Event setEventTime(String eventTime) {
        this.eventTime = eventTime;
        return this;
    }

    public String getStayTime() {
        return stayTime;
    }

    public Event setStayTime(String stayTime) {
        this.stayTime = stayTime;
        return this;
    }

    public int getId() {
        return id;
    }

    public Event setId(int id) {
        this.id = id;
        return this;
    }

    public String getScenario() {
        return scenario;
    }

    public Event setScenario(String scenario) {
        this.scenario = scenario;
        return this;
    }

    public String getServerTime() {
        return serverTime;
    }

    public Event setServerTime(String serverTime) {
        this.serverTime = serverTime;
        return this;
    }

    public boolean isImmediately() {
        return immediately;
    }

    public Event setImmediately(boolean immediately) {
        this.immediately = immediately;
        return this;
    }

    @Override
    public String toString() {
        // Leaves out extraMsg, refer and cpack, so log output does not show those payloads.
        return "Event{" +
                "id=" + id +
                ", taskId=" + taskId +
                ", eventId='" + eventId + '\'' +
                ", contentId='" + contentId + '\'' +
                ", scenario='" + scenario + '\'' +
                ", eventTime='" + eventTime + '\'' +
                ", eventTimeLong=" + eventTimeLong +
                ", dwelltime='" + dwelltime + '\'' +
                ", serverTime='" + serverTime + '\'' +
                ", clickType='" + clickType + '\'' +
                ", stayTime='" + stayTime + '\'' +
                ", stayTimeLong=" + stayTimeLong +
                ", startTime=" + startTime +
                ", immediately=" + immediately +
                ", checkCache=" + checkCache +
                '}';
    }
}
