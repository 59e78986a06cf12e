/*
 * Stand-in (not part of the product) for the ad SDK's ad, which no registry serves: one entry of the JSON file
 * that the system property "stubs.ads" names (see ReaperApi and stubs/data/ads.json). Its keys are the getters'
 * names (title, desc, imgUrl, imgFile, appIconUrl, appName, contentType, uuid), "clickUrl" (the landing page a
 * click opens) and "extra" (adName, adPosId, btnText, smallImgUrl, smallImgFile, expire_time in seconds,
 * imgUrls, ...). A show is only logged.
 */
package com.norrinix.loader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AdInfo {
    private final JSONObject json;
    private final String uuid;
    private final long loadedAt = SystemClock.elapsedRealtime();

    AdInfo(JSONObject json) {
        this.json = json;
        this.uuid = json.optString("uuid", UUID.randomUUID().toString());
    }

    /** Arrays come back as lists, other values as strings; null when the key is absent. */
    public Object getExtra(String key) {
        JSONObject extra = json.optJSONObject("extra");
        Object value = extra == null ? null : extra.opt(key);
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(((JSONArray) value).opt(i));
            }
            return list;
        }
        return value == null ? null : value.toString();
    }

    /** False once its expire_time has passed since it was loaded. */
    public boolean isAvailable() {
        Object expire = getExtra("expire_time");
        return expire == null
                || SystemClock.elapsedRealtime() - loadedAt < Long.parseLong((String) expire) * 1000;
    }

    public String getUuid() {
        return uuid;
    }

    public String getTitle() {
        return json.optString("title", null);
    }

    public String getDesc() {
        return json.optString("desc", null);
    }

    public String getImgUrl() {
        return json.optString("imgUrl", null);
    }

    /** The ad image cached on this machine, or null. */
    public File getImgFile() {
        String path = json.optString("imgFile", null);
        return path == null ? null : new File(path);
    }

    public String getAppIconUrl() {
        return json.optString("appIconUrl", null);
    }

    public String getAppName() {
        return json.optString("appName", null);
    }

    /** 5 is an ad with several images in the extra "imgUrls". */
    public int getContentType() {
        return json.optInt("contentType");
    }

    public void onAdShow(View view) {
        Log.i(ReaperApi.TAG, "show " + uuid + " " + getExtra("adPosId"));
    }

    /** Opens the ad's landing page; a null activity uses the view's context. */
    public void onAdClicked(Activity activity, View view, int downX, int downY, int upX, int upY) {
        Log.i(ReaperApi.TAG, "click " + uuid + " " + getExtra("adPosId"));
        String url = json.optString("clickUrl", null);
        if (url == null) {
            return;
        }
        Context context = activity != null ? activity : view.getContext();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e(ReaperApi.TAG, "no page for " + url, e);
        }
    }
}
