/*
 * Fetches store details for one package over HTTP and copies the non-empty fields of the first
 * entry in the JSON "data" array into the given AppDetails. The call runs on the calling thread.
 * The outcome is collected in a Result2, passed to the FetchCallback, and then reported as a
 * StatEvent through StatReporter, in that order. IOException and JSONException become failures
 * with their message, and the response is closed on every path.
 */
package com.norrinix.activities.details.utils;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.norrinix.aidl.AppDetails;
import com.norrinix.common.log.IoUtils;
import com.norrinix.common.log.Logger;
import com.norrinix.stat.StatEvent;
import com.norrinix.stat.StatReporter;
import com.norrinix.wrapper.AdOkHttpClient;

import java.io.IOException;
import java.util.Date;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AppStoreDetailsClient {

    private static final String TAG = "AppStore360API";

    /**
     * A single client shared by all calls, taken from AdOkHttpClient.INSTANCE when the class
     * loads.
     */
    private static OkHttpClient httpClient =
            AdOkHttpClient.INSTANCE.getOkHttpClient();

    public static void fetchAppDetails(Context context,
                                       AppDetails details, FetchCallback callback) {
        requestAppDetails(context, details, callback);
    }

    private static void requestAppDetails(Context context,
                                      AppDetails details, FetchCallback callback) {
        Response response = null;
        Request request = new Request.Builder()
                .b("content-type", "charset:utf-8")
                .url(buildUrl(details.getPackageName()))
                .build();
        // Starts with success false and no message, so a path that sets neither counts as a
        // failure.
        Result2 result = new Result2();
        try {
            response = httpClient.newCall(request).execute();
            if (response != null) {
                if (response.isSuccessful()) {
                    // parseResponse can throw JSONException from the parser, which the catch below
                    // handles.
                    result = parseResponse(details, response);
                } else {
                    result.message = "response is not successful";
                }
            } else {
                result.message = "response is null";
            }
        } catch (IOException e) {
            Logger.error(TAG, e.toString() + " fail " + new Date(System.currentTimeMillis()));
            e.printStackTrace();
            result.message = e.getMessage();
        } catch (JSONException e) {
            Logger.error(TAG, e.toString() + " fail " + new Date(System.currentTimeMillis()));
            result.message = e.getMessage();
        } finally {
            // Runs after success and after both caught exceptions; response is still null if
            // execute threw.
            IoUtils.closeQuietly(response);
        }

        if (result.success) {
            callback.onSuccess();
        } else {
            callback.onFail(result.message);
        }

        // Reported after the callback, so a callback that throws skips the report.
        reportResult(context, details.getPackageName() ,result);
    }

    private static void reportResult(Context context,
                                     String packageName, Result2 result) {
        StatEvent event = new StatEvent();
        // Event type is 1 for every outcome; only result and reason change.
        event.eventType = 1;
        event.targetPackage = packageName;
        event.appPackage = context.getPackageName();
        if (result.success) {
            event.result = "ok";
            event.reason = "";
        } else {
            event.result = "failed";
            // A null or empty message, e.g. from an IOException without one, becomes "unknown
            // reason".
            event.reason = TextUtils.isEmpty(result.message) ?
                    "unknown reason" : result.message;
        }
        StatReporter.getInstance().report(context, event);
    }

    private static Result2 parseResponse(AppDetails details, Response response) throws IOException {
        Result2 result = new Result2();
        // Reads the whole body into memory and decodes it with the default charset.
        byte[] data = response.body().bytes();
        JSONObject dataJson = JSONObject.parseObject(new String(data));
        if (dataJson != null) {
            String errno = (String) dataJson.get("errno");
            String total = (String) dataJson.get("total");
            String isFeedback = (String) dataJson.get("is_feedback");
            JSONArray detailsJson = dataJson.getJSONArray("data");
            // Success depends only on a non-empty "data" array; the first entry may still lack
            // every field.
            if (detailsJson != null && !detailsJson.isEmpty()) {
                result.success = true;
                // data is array, but only get first.
                JSONObject appJson = detailsJson.getJSONObject(0);
                // Each field below overwrites details only when non-empty, so values already set,
                // such as those from RecommendAppLoader, survive a missing or blank field.
                String singleWord = appJson.getString("single_word");
                if (!TextUtils.isEmpty(singleWord)) {
                    details.setSingleWord(singleWord);
                }
                String brief = appJson.getString("brief");
                if (!TextUtils.isEmpty(brief)) {
                    details.setIntroduction(brief);
                }
                String logoUrl = appJson.getString("logo_url");
                if (!TextUtils.isEmpty(logoUrl)) {
                    details.setIconUrl(logoUrl);
                }
                String apkMd5 = appJson.getString("apk_md5");
                if (!TextUtils.isEmpty(apkMd5)) {
                    details.setFileMd5(apkMd5);
                }
                String downloadTimes = appJson.getString("download_times");
                if (!TextUtils.isEmpty(downloadTimes)) {
                    details.setDownloadTimes(downloadTimes);
                }
                String corp = appJson.getString("corp");
                if (!TextUtils.isEmpty(corp)) {
                    details.setCorpName(corp);
                }
                String appName = appJson.getString("name");
                if (!TextUtils.isEmpty(appName)) {
                    details.setAppName(appName);
                }
                String introductionImg = appJson.getString("trumb");
                if (!TextUtils.isEmpty(introductionImg)) {
                    details.setIntroductionImg(introductionImg);
                }
                String size = appJson.getString("size");
                if (!TextUtils.isEmpty(size)) {
                    try {
                        // A size that is not a whole number is printed and ignored; the earlier
                        // package size and the success flag stay.
                        long pkgSize = Long.parseLong(size);
                        details.setPkgSize(pkgSize);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                result.message = "data is empty";
            }
        } else {
            result.message = "json response is null ";
        }
        return  result;
    }

    private static HttpUrl buildUrl(String packageName) {
        HttpUrl.Builder builder =
                new HttpUrl.Builder()
                .a("https")
                .f("openbox.mobilem.360.cn")
                .h("Iservice/GetAppDetail");
        // Only packageName changes between calls; every other part of the URL is fixed.
        builder.a("pname", packageName);
        builder.a("ch", "YOUR_CHANNEL_ID");
        builder.a("from", "osIntelligenceconverge");
        return builder.build();
    }

    /**
     * success defaults to false and message to null.
     */
    private static class Result2 {
        boolean success;
        String message;
    }

    /**
     * onSuccess carries no data; callers read the results back from the AppDetails they passed in.
     */
    public interface FetchCallback {
        void onSuccess();
        void onFail(String msg);
    }
}
