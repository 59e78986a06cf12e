/*
 * Parses a JSON config, picks the API server and sends GET and POST calls to one resource URL
 * through a RestClient. The server comes from the config's baseUrl, then a debug system property,
 * then a built-in domestic or overseas list. The constructor also fills two static fields, a
 * device serial and a model-plus-build string, which all instances share and which request() adds
 * to every query.
 */
package com.dalrira.news.api;

import android.os.Build;
import android.os.SystemProperties;
import android.util.Base64;
import android.util.Log;

import com.dalrira.serversdk.custom.RestClient;

import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiConfig {
    /**
     * Path used by every client call; optString makes it an empty string when the key is missing.
     */
    private String resourceUrl;
    private RestClient client;

    private static String deviceSerial;
    private static String romInfo;

    public ApiConfig(String conffile) throws Exception {
        JSONObject conf;
        try {
            conf = new JSONObject(conffile);
        } catch (JSONException e) {
            Log.i("AppConf", "Parse Conffile To Json Failed");
            throw e;
        }

        String baseUrl = conf.optString("baseUrl");
        resourceUrl = conf.optString("resourceUrl");
        String keyStorePath = conf.optString("keyStorePath");
        // With no baseUrl in the config, the setting debug.qiku.configcenter.url names the server.
        if (baseUrl.equals("")) {
            baseUrl = SystemProperties.get("debug.qiku.configcenter.url", "");
        }

        if (baseUrl.equals("")) {
            String env_server = isAbroad() ? "api-en.os.newsfeed.example" : "api.os.newsfeed.example";
            // A hostName in the config overrides the built-in host, while the URL list still comes
            // from ApiUrls.
            String hostName = conf.optString("hostName", env_server);
            String[] baseUrls = isAbroad() ? ApiUrls.overseasUrls : ApiUrls.defaultUrls;
            client = new RestClient(keyStorePath, hostName, baseUrls);
        } else {
            try {
                URL url = new URL(baseUrl);
                // Unless the config names a hostName, the host part of baseUrl is used.
                String hostName = conf.optString("hostName", url.getHost());
                client = new RestClient(keyStorePath, hostName, new String[]{baseUrl});
                Log.i("AppConf", url.getHost());
            } catch (MalformedURLException e) {
                // A baseUrl that URL cannot parse is still handed to the client, with no host
                // name.
                client = new RestClient(keyStorePath, null, new String[]{baseUrl});
            }
        }

        romInfo = Build.MODEL + "_" + Build.VERSION.INCREMENTAL;
        deviceSerial = null;
        try {
            Class<?> SystemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method method = SystemPropertiesClass.getMethod("get", String.class, String.class);
            // The serial is read by reflection, and the default "unknown" marks it as absent.
            String deviceId = (String) method.invoke(SystemPropertiesClass, "gsm.serial", "unknown");

            if (deviceId.equals("unknown")) {
                deviceId = (String) method.invoke(SystemPropertiesClass, "ro.serialno", "");
                MessageDigest digest = MessageDigest.getInstance("sha1");
                digest.update(deviceId.getBytes("utf-8"));
                // SHA-1 of the serial gives 20 bytes, and the first 9 encode to 12 URL-safe Base64
                // characters without padding. The first 4 characters of the raw serial follow, for
                // 16 in all.
                deviceSerial = Base64.encodeToString(digest.digest(), 0, 9, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE) + deviceId.substring(0, 4);
            } else if (deviceId.length() > 15) {
                // Longer serials are cut to their first 15 characters.
                deviceSerial = deviceId.substring(0, 15);
            } else {
                deviceSerial = deviceId;
            }
        } catch (Exception e) {
            // Any failure above ends here with "unknown", whether it comes from reflection, from
            // hashing or from a serial too short for substring(0, 4).
            deviceSerial = "unknown";
        }
    }

    private static boolean isAbroad() {
        // Only the value 1 counts as overseas, and a missing property reads as 0.
        int i = SystemProperties.getInt("persist.qiku.operators.isabroad", 0);
        return i == 1 ? true : false;
    }

    public JSONObject request(String app, String version, String api, String time,
                              Map<String, String> params) {
        // TreeMap keeps keys sorted, so the query runs _rom, _v, _wd, api, app, time, version,
        // because '_' sorts before lowercase letters. Caller params are added last and replace any
        // of these keys they repeat.
        TreeMap<String, String> kvs = new TreeMap<>();
        kvs.put("app", app);
        kvs.put("version", version);
        kvs.put("api", api);
        kvs.put("time", time);
        if (!kvs.containsKey("_wd")) {
            kvs.put("_wd", deviceSerial);
        }
        if (!kvs.containsKey("_v")) {
            kvs.put("_v", "2.0.5");
        }
        kvs.put("_rom", romInfo);
        if (null != params) {
            kvs.putAll(params);
        }
        return client.get(resourceUrl, kvs, null);
    }

    /**
     * A synchronous POST of body to the resource, with params as the query (serversdk.custom.ResourceClient).
     */
    public JSONObject post(Map<String, String> params, JSONObject body) {
        return client.post(resourceUrl, params, body, null);
    }

    public void setDebugMode(boolean debugMode) {
        client.setDebugLog(debugMode);
    }

    public void setDebugTag(String tag) {
        client.setTag(tag);
    }
}
