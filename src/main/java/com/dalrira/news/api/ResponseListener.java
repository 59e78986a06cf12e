/*
 * Callback that receives a parsed JSON result.
 */
package com.dalrira.news.api;

import org.json.JSONObject;

public interface ResponseListener {

    public void onResult(JSONObject result);

}
