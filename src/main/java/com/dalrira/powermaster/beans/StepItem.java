/*
 * Holds a step number and a long time value, and converts to and from a JSON object keyed "step"
 * and "time". toJson writes the same keys the JSON constructor reads, so an item survives a round
 * trip unchanged.
 */
package com.dalrira.powermaster.beans;

import org.json.JSONException;
import org.json.JSONObject;

public class StepItem {
    private static final String JSON_STEP = "step";
    private static final String JSON_TIME = "time";
    private int step;
    private long time;

    /**
     * Throws JSONException when either key is missing or cannot be read as a number.
     */
    public StepItem(JSONObject object) throws JSONException {
        this.step = object.getInt(JSON_STEP);
        this.time = object.getLong(JSON_TIME);
    }

    public StepItem(int step, long time) {
        this.step = step;
        this.time = time;
    }

    public int getStep() {
        return this.step;
    }

    public long getTime() {
        return this.time;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put(JSON_STEP, this.step);
        object.put(JSON_TIME, this.time);
        return object;
    }

    public String toString() {
        return "step:" + this.step + " time:" + this.time;
    }
}
