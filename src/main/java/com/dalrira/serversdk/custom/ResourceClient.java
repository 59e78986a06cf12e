package com.dalrira.serversdk.custom;

import android.content.Context;

import com.dalrira.news.api.ApiConfig;

import java.util.Map;

import org.json.JSONObject;

/**
 * The combo client of the cloud sync: POSTs a JSON body to the resource its config names, on the
 * server that ApiConfig resolves.
 */
public class ResourceClient {
    private final ApiConfig config;

    public ResourceClient(String conf, Context context) throws Exception {
        config = new ApiConfig(conf);
    }

    public void setDebugTag(String tag) {
        config.setDebugTag(tag);
    }

    public void setDebugMode(boolean debug) {
        config.setDebugMode(debug);
    }

    public JSONObject post(Map<String, String> params, JSONObject body) {
        return config.post(params, body);
    }
}
