package com.dalrira.news.sdk.report;

import org.json.JSONObject;

/**
 * Further values of one event, stored with it under "x".
 */
public class EventExtras extends JSONObject {
}
