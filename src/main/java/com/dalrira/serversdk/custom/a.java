package com.dalrira.serversdk.custom;

import android.content.Context;

import com.dalrira.news.api.ApiConfig;

import java.util.Map;

import org.json.JSONObject;

/**
 * The combo client of the cloud sync: POSTs a JSON body to the resource its config names, on the
 * server that ApiConfig resolves.
 */
public class a {
    private final ApiConfig config;

    public a(String conf, Context context) throws Exception {
        config = new ApiConfig(conf);
    }

    public void a(String tag) {
        config.setDebugTag(tag);
    }

    public void a(boolean debug) {
        config.setDebugMode(debug);
    }

    public JSONObject a(Map<String, String> params, JSONObject body) {
        return config.post(params, body);
    }
}
