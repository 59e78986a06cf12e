/*
 * Maps one row of tb_event_cache through ORMLite: a time, an int event code, and the content,
 * event and scenario identifiers, each with a chained setter that returns this. content_id and
 * event_id use snake_case for both the JSON key and the column, while time, event and scenario
 * fall back to their field names.
 */
package com.dalrira.news.feed.res.zhizi.event;

import com.google.gson.annotations.SerializedName;
import com.dalrira.news.annotation.KeepClass;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Desc: Event缓存
 */
@DatabaseTable(tableName = "tb_event_cache")
@KeepClass
public class EventCache {

    /**
     * Generated by the database; it is not transient here, so unlike the id in Event, Gson
     * includes it in JSON.
     */
    @DatabaseField(generatedId = true)
    private int id; // 主键
    @DatabaseField
    private long time;
    @SerializedName("content_id")
    @DatabaseField(columnName = "content_id")
    private String contentId; // 文章id
    /**
     * Stored as a plain int; nothing here limits which codes it may hold.
     */
    @DatabaseField
    private int event;
    @SerializedName("event_id")
    @DatabaseField(columnName = "event_id")
    private String eventId; // 事件id
    @DatabaseField
    private String scenario; // 场景参数

    public int getId() {
        return id;
    }

    public EventCache setId(int id) {
        this.id = id;
        return this;
    }

    public long getTime() {
        return time;
    }

    public EventCache setTime(long time) {
        this.time = time;
        return this;
    }

    public String getContentId() {
        return contentId;
    }

    public EventCache setContentId(String contentId) {
        this.contentId = contentId;
        return this;
    }

    public int getEvent() {
        return event;
    }

    public EventCache setEvent(int event) {
        this.event = event;
        return this;
    }

    public String getEventId() {
        return eventId;
    }

    public EventCache setEventId(String eventId) {
        this.eventId = eventId;
        return this;
    }

    public String getScenario() {
        return scenario;
    }

    public EventCache setScenario(String scenario) {
        this.scenario = scenario;
        return this;
    }
}
