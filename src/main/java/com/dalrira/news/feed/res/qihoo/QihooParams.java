/*
 * Builds the query maps for token, news list and click-report requests, and keeps token and
 * session state in a private SharedPreferences file. initParams fills a shared base map from
 * QihooConfig and device information; each builder copies that map into a new one and adds its own
 * keys, so a request never changes the base. The token request is signed with SHA-1 over a
 * timestamp, a nonce, the credentials and the app secret. The factory calls getCachedToken before
 * each list request, and saveToken after a fetch or to clear the token.
 */
package com.dalrira.news.feed.res.qihoo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.dalrira.news.uid.UidKeeper;
import com.dalrira.news.utils.CodecUtils;
import com.dalrira.news.utils.DeviceUtils;
import com.dalrira.news.utils.TimeUtils;
import com.dalrira.news.utils.Logger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class QihooParams {
    private String appId;
    private String appKey;
    private String osName;
    private String osVersion;
    private String version;
    private String packageName;
    private String language;
    private String deviceModel;
    private String deviceType;
    private String sdkVersion;
    private String format;
    private String carrierName;
    private String screenResolution;
    private String sessionId;
    private String uid;
    /**
     * Filled in place by initParams, so a rerun overwrites every key with fresh config and device
     * values.
     */
    private Map<String, String> baseParams = new HashMap<>();
    private Random random = new Random();
    private SharedPreferences prefs;
    private Context context;

    public QihooParams(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("com.dalrira.news.prefer.QIHOO_NEWS", Context.MODE_PRIVATE);
        // initParams runs here, so QihooConfig must already hold its final values when this object
        // is built.
        initParams();
    }

    public void initParams() {
        Map<String, String> params = baseParams;
        putParam(params, "ap", appId = QihooConfig.appId);
        // The "sign" key carries the app key; the token request's computed signature goes under
        // "chc".
        putParam(params, "sign", appKey = QihooConfig.appKey);
        putParam(params, "pn", packageName = QihooConfig.appPackage);
        putParam(params, "os", osName = "android");
        putParam(params, "ov", osVersion = Build.VERSION.RELEASE);
        putParam(params, "dm", deviceModel = Build.MODEL);
        putParam(params, "version", version = "2.5.0001");
        putParam(params, "sr", screenResolution = DeviceUtils.getScreenWidth() + "x" + DeviceUtils.getScreenHeight());
        putParam(params, "ln", language = getLocale());
        putParam(params, "cn", carrierName = DeviceUtils.getNetworkOperatorName(context));
        putParam(params, "device", deviceType = "0");
        putParam(params, "f", format = "json");
        // Each initParams call stores a new session id and its timestamp.
        putParam(params, "usid", sessionId = getSessionId(true));
        putParam(params, "sv", sdkVersion = "1");
        putParam(params, "u", uid = fetchUid());

    }

    private String fetchUid() {
        String uid = UidKeeper.getHashedUid(context);
        Logger.debug("QihooNews", "getUid =%s", uid);
        return uid;
    }

    Map<String, String> buildTokenParams() {
        Map<String, String> params = new HashMap<>();
        params.putAll(baseParams);
        String timestamp = String.valueOf(TimeUtils.currentTimeSeconds());
        String nonce = randomNonce();
        putParam(params, "ts", timestamp);
        putParam(params, "rn", nonce);
        // The signature covers the same timestamp and nonce that are sent, so both must come from
        // these two locals.
        String sign = computeSign(timestamp, nonce);
        putParam(params, "chc", sign);
        return params;
    }

    Map<String, String> buildNewsParams(int count, String token, String action, String channel) {
        Map<String, String> params = new HashMap<>();
        params.putAll(baseParams);
        putParam(params, "access_token", token);
        // This replaces the base session id with the stored one, which is regenerated once it is
        // 60 seconds old.
        putParam(params, "usid", getSessionId(false));
        putParam(params, "n", count);
        putParam(params, "scene", QihooConfig.appScene);
        putParam(params, "c", channel);
        putParam(params, "action", action);
        return params;
    }

    Map<String, String> buildReportParams(String cat, String channel, QihooNews.News news) {
        Map<String, String> params = new HashMap<>();
        params.putAll(baseParams);
        putParam(params, "uid", uid);
        putParam(params, "url", CodecUtils.encodeUrl(news.getU()));
        putParam(params, "channel", cat);
        putParam(params, "a", news.getA());
        putParam(params, "sid", news.getSid());
        putParam(params, "c", news.getC());
        putParam(params, "source", news.getSource());
        // This timestamp is in milliseconds, while the token request sends seconds.
        putParam(params, "t", System.currentTimeMillis());
        putParam(params, "scene", QihooConfig.appScene);
        putParam(params, "func", "click");
        putParam(params, "s", sdkVersion);
        putParam(params, "act", "click");
        putParam(params, "referer", "list");
        putParam(params, "style", news.getStyleStr());
        return params;
    }

    private String randomNonce() {
        // The nonce is a decimal number from 0 to Integer.MAX_VALUE - 1.
        return String.valueOf(random.nextInt(Integer.MAX_VALUE));
    }

    private String computeSign(String timestamp, String nonce) {
        // The field order is fixed and has to match what the service checks; the app secret is
        // read live from QihooConfig.
        String source = timestamp + nonce + appId + appKey + packageName + QihooConfig.appSecret;
        String str = "";
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            md.update(source.getBytes());
            byte[] bytes = md.digest();
            int j = bytes.length;
            StringBuilder sb = new StringBuilder(j * 2);
            for (byte _byte : bytes) {
                int i = _byte;
                final int MASK = 0xF;
                // Masking handles negative bytes: -1 gives (i >> 4) & 0xF = 15 and i & 0xF = 15,
                // so "ff".
                sb.append(hexDigits[(i >> 4) & MASK]);
                sb.append(hexDigits[i & MASK]);
            }
            str = sb.toString();
        } catch (NoSuchAlgorithmException ignored) {
        }
        return str;
    }

    private String getSessionId(boolean reset) {
        String sessionId;
        if (reset) {
            sessionId = UUID.randomUUID().toString();
            prefs.edit().putString("sid", sessionId).putLong("sid_ts", TimeUtils.currentTimeSeconds()).apply();
        } else {
            long cachedTs = prefs.getLong("sid_ts", 0);
            sessionId = prefs.getString("sid", null);
            // The stored timestamp is not refreshed on reuse, so the id rotates 60 seconds after
            // creation; created at 1000, it is reused at 1059 and replaced at 1060.
            if (sessionId == null || TimeUtils.currentTimeSeconds() >= cachedTs + 60) {
                sessionId = getSessionId(true);
            }
        }
        return sessionId;
    }

    String getCachedToken() {
        long expires = prefs.getLong("expires", 0);
        String token = prefs.getString("token", null);
        String cachedUid = prefs.getString("uid", null);
        // A token is returned only if it was stored for the current uid and its expiry is no
        // earlier than 60 seconds before now; otherwise the result is null.
        if (TextUtils.equals(cachedUid, uid) && expires >= TimeUtils.currentTimeSeconds() - 60) {
            return token;
        }
        return null;
    }

    void saveToken(String token, long expires) {
        // The uid is saved with the token, so a later uid change makes getCachedToken ignore it.
        prefs.edit().putString("uid", uid).putLong("expires", expires).putString("token", token).apply();
    }

    private static void putParam(Map<String, String> params, String key, Object value) {
        putParamOrEmpty(params, key, value, true);
    }

    private static void putParamOrEmpty(Map<String, String> params, String key, Object value, boolean allowEmpty) {
        String val;
        // putParam always allows empty values, so null or empty values are stored as "" and every
        // key is always present.
        if (value == null || TextUtils.isEmpty(String.valueOf(value))) {
            if (!allowEmpty) return;
            val = "";
        } else {
            val = String.valueOf(value);
        }
        params.put(key, val);
    }


    private static char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    private static String getLocale() {
        // This joins language and country, e.g. "en-US"; an empty country gives "en-".
        return Locale.getDefault().getLanguage() + "-"
                + Locale.getDefault().getCountry();
    }
}
