package com.dalrira.serversdk.custom;

import org.json.JSONObject;

/**
 * Receives the reply of an asynchronous RestClient request on the main thread; null when it failed.
 */
public interface RestClientResponseCallback {
    void resHandler(JSONObject result);
}
