/*
 * Stand-in (not part of the product) for the ad SDK's API, which no registry serves. An ad service is not rebuilt:
 * every request gets no fill, unless the system property "stubs.ads" names a local JSON file of ads (an array of
 * AdInfo objects, see stubs/data/ads.json); then a request for a mid is answered with up to the asked count of the
 * entries whose extra "adPosId" is that mid. "{base}" in the file becomes the running stand-in server's address
 * (StubServer), which serves the images.
 */
package com.norrinix.loader;

import android.app.Application;
import android.util.Log;

import com.dalrira.stubs.server.StubServer;

import org.json.JSONArray;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReaperApi {
    static final String TAG = "ReaperApi";
    public void init(Application app, String appId, String appKey, boolean debug) {
        Log.i(TAG, "init appId=" + appId + " debug=" + debug);
    }

    public void initConfigValue(Map<String, Object> values) {
        Log.i(TAG, "initConfigValue " + values);
    }

    /** imageCached asks for the ad image to be cached in the SDK first; ads from the file name their imgFile. */
    public AdRequester getAdRequester(String mid, AdRequester.AdRequestCallback callback, boolean imageCached) {
        return new AdRequester(this, mid, callback);
    }

    /** The ads of the file for the mid, at most count; empty when no file is set. */
    List<AdInfo> loadAds(String mid, int count) throws Exception {
        List<AdInfo> ads = new ArrayList<>();
        String path = System.getProperty("stubs.ads");
        if (path == null) {
            return ads;
        }
        String json = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        if (json.contains("{base}")) {
            json = json.replace("{base}", StubServer.shared().baseUrl());
        }
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length() && ads.size() < count; i++) {
            AdInfo ad = new AdInfo(array.getJSONObject(i));
            if (mid.equals(ad.getExtra("adPosId"))) {
                ads.add(ad);
            }
        }
        return ads;
    }
}
