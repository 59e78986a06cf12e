package com.dalrira.news.sdk.report.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.dalrira.news.sdk.device.DeviceIdentifier;
import com.dalrira.news.sdk.report.LogLevel;
import com.dalrira.news.utils.DeviceUtils;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The header of a report: app key, SDK version, app and device. Built once per app key and handed
 * out as copies, until refresh.
 */
public class HeaderBuilder {

    private static final Map<String, JSONObject> headers = new HashMap<>();
    private static boolean mainThread;

    public static synchronized JSONObject build(Context context, String appKey, boolean exception) throws Exception {
        JSONObject header = headers.get(appKey);
        if (header == null) {
            header = new JSONObject();
            header.put("k", appKey);
            header.put("vn", SdkConfig.getVersion());
            header.put("pk", context.getPackageName());
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            header.putOpt("av", info.versionName);
            header.put("ai", LogLevel.getAppId());
            header.putOpt("ch", DeviceIdentifier.getChannel());
            header.put("os", Build.VERSION.RELEASE);
            header.put("mo", Build.MODEL);
            header.put("br", Build.BRAND);
            header.put("mf", Build.MANUFACTURER);
            header.put("co", DeviceUtils.getCountryCode(context));
            header.putOpt("op", DeviceUtils.getSimOperator2(context));
            header.putOpt("m2", CodecUtil.getM2Param(context));
            headers.put(appKey, header);
        }
        JSONObject copy = new JSONObject(header.toString());
        copy.put("mt", mainThread ? 1 : 0);
        if (exception) {
            copy.put("ex", 1);
        }
        return copy;
    }

    /** Notes whether events now come from the main thread. */
    public static void update(Context context, boolean isMainThread) {
        mainThread = isMainThread;
    }

    /** Drops the built headers, so the next ones take the current settings. */
    public static synchronized void refresh(Context context) {
        headers.clear();
    }

    /** Writes the fields of a current header into the given one. */
    public static void refresh(Context context, String appKey, JSONObject header) throws Exception {
        JSONObject current = build(context, appKey, true);
        for (Iterator<String> keys = current.keys(); keys.hasNext(); ) {
            String key = keys.next();
            header.put(key, current.get(key));
        }
    }

    /** Reports can be merged when they come from the same app key, SDK version and app version. */
    public static boolean isCompatible(JSONObject header1, long type1, JSONObject header2, long type2) {
        return header1.optString("k").equals(header2.optString("k"))
                && header1.optString("vn").equals(header2.optString("vn"))
                && header1.optString("av").equals(header2.optString("av"));
    }
}
