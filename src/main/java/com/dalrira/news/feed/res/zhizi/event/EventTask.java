/*
 * Maps one row of tb_event_task through ORMLite: a generated id, a long time and an int event
 * code, each with a getter and a chained setter that returns this.
 */
package com.dalrira.news.feed.res.zhizi.event;

import com.dalrira.news.annotation.KeepClass;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Desc: Event任务
 */
@DatabaseTable(tableName = "tb_event_task")
@KeepClass
public class EventTask {

    /**
     * Filled by the database when the row is created, so a new object holds 0 until then unless
     * setId is called.
     */
    @DatabaseField(generatedId = true)
    private int id; // 主键
    @DatabaseField
    private long time;
    @DatabaseField
    private int event;

    public int getId() {
        return id;
    }

    public EventTask setId(int id) {
        this.id = id;
        return this;
    }

    public long getTime() {
        return time;
    }

    public EventTask setTime(long time) {
        this.time = time;
        return this;
    }

    public int getEvent() {
        return event;
    }

    public EventTask setEvent(int event) {
        this.event = event;
        return this;
    }
}
