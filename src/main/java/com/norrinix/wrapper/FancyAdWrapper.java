/*
 * Adapts a remote server-to-server ad endpoint to the ISDKWrapper contract. init stores the
 * context and reads package details and the user agent into static fields, and requestAdAsync
 * hands each request to a shared executor whose task calls requestAdSync. requestAdSync sends a
 * URL carrying device, GPS and app parameters, then convertResponse turns the JSON "ad" array into
 * AdInfo2 objects through parseAdInfo, which keeps landing and tracking URLs as extras. onEvent
 * later reads those extras by event code, and sendTrackUrls calls each URL, retrying a failure
 * once. init must run first, because the URL, headers and device data read the context and static
 * fields it fills.
 */
package com.norrinix.wrapper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.norrinix.ad.AdEvent;
import com.norrinix.ad.AdInfo2;
import com.norrinix.common.Device;
import com.norrinix.common.ThreadPools;
import com.norrinix.common.log.IoUtils;
import com.norrinix.common.log.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FancyAdWrapper extends ISDKWrapper {
    /**
     * Keys looked up in AdRequest.getExtraParams(); their values are read as strings and parsed by
     * getGpsLat, getGpsLon and getCurrentSeconds, each falling back to 0 when the key is absent,
     * null or not numeric.
     */
    public static final String GPS_LAT_KEY = "fancy_gps_lat";
    public static final String GPS_LON_KEY = "fancy_gps_lon";
    /**
     * The value is in milliseconds and is divided by 1000 before it is sent, so "1500" is sent as
     * 1 second.
     */
    public static final String CUR_MILLIS_KEY = "fancy_cur_millis";
    // When set, requests go to the test host with the test media id
    public static boolean testMode = false;
    private static final String TAG = "FancySDKWrapper";
    private static final String DEVICE_TYPE_ANDROID = "1";
    private static final String HTTP_SCHEME = "http";
    private static final String PROD_HOST = "g.fancyapi.com";
    private static final String TEST_HOST = "g.test.amnetapi.com";
    /**
     * Test mode swaps host and media id together in buildRequestUrl, so a request never pairs the
     * test host with the production id.
     */
    private static final String S2S_PATH = "s2s";
    private static final String PROD_MID = "131";
    private static final String TEST_MID = "109";
    private static final String JSON_CONTENT_TYPE = "application/json;charset=utf-8";
    /**
     * Keys under which parseAdInfo stores per-ad values in AdInfo2 extras; onOpenWebAction,
     * onDownloadAppAction and buildEventReport read them back, so writer and readers must use the
     * same strings.
     */
    private static final String SCAN_URL_KEY = "fancy_ad_scan_url";
    private static final String DOWN_URL_KEY = "fancy_ad_down_url";
    /**
     * These keys hold List<String> values and are set only when the matching JSON array is
     * non-empty, so a missing key means nothing is reported for that event.
     */
    private static final String SHOW_URLS_KEY = "fancy_show_urls";
    private static final String CLICK_URLS_KEY = "fancy_click_urls";
    private static final String START_DOWNLOAD_URLS_KEY = "fancy_start_download_urls";
    private static final String DOWNLOADED_URLS_KEY = "fancy_downloaded_urls";
    private static final String INSTALLED_URLS_KEY = "fancy_installed_urls";
    private static final String AD_CLICK_URL_KEY = "fancy_ad_click_url";
    /**
     * Store the requested slot size on each ad, separate from the creative's own width and height.
     */
    private static final String REQUEST_WIDTH_KEY = "fancy_request_width";
    private static final String REQUEST_HEIGHT_KEY = "fancy_request_height";
    private OkHttpClient httpClient;
    private ExecutorService executor;
    /**
     * Set only by loadPackageInfo; stays null if init never ran or got a null context, yet
     * buildRequestUrl and buildDeviceJson pass it to the Device helpers.
     */
    private Context context;
    /**
     * These statics are shared by every instance and overwritten by each successful
     * loadPackageInfo; userAgent is sent as a header on both ad requests and tracking calls.
     */
    private static String appName;
    private static String packageName;
    private static String versionName;
    private static String versionCode;
    private static String userAgent;
    private PackageManager packageManager;

    public FancyAdWrapper() {
        httpClient = AdOkHttpClient.INSTANCE.getOkHttpClient();
        executor = ThreadPools.getExecutor();
    }

    @Override
    public void init(Context context, Map<String, Object> iniParams) {
        // Because of the or-assignment, once testMode is true, whether set directly or by the
        // device flag, a later init cannot turn it back off.
        testMode |= Device.isTestEnabled("fancy");
        loadPackageInfo(context);
    }

    @Override
    public String getSdkName() {
        return "fancy";
    }

    @Override
    public String getSdkVersion() {
        return null;
    }

    @Override
    public boolean isRequestAdSupported() {
        return true;
    }

    /**
     * Returns without calling the listener when either argument is null; otherwise the network
     * work runs on the executor, not on the calling thread.
     */
    @Override
    public void requestAdAsync(AdRequest adRequest, final AdResponseListener adResponseListener) throws Exception {

        if (adRequest == null) {
            Logger.error(TAG, "requestAdAsync , adRequest == null");
            return;
        }

        if (adResponseListener == null) {
            Logger.error(TAG, "requestAdAsync , adResponseListener == null");
            return;
        }

        executor.execute(new AdRequestTask(adRequest, adResponseListener));
    }

    /**
     * Runs requestAdSync off the caller's thread and turns any exception into buildNoResponse, so
     * the listener still hears about a failure; the listener is skipped only when requestAdSync
     * returns null.
     */
    private class AdRequestTask implements Runnable {

        private AdRequest adRequest;

        private AdResponseListener listener;

        AdRequestTask(AdRequest adRequest, AdResponseListener listener) {
            this.adRequest = adRequest;
            this.listener = listener;
        }

        @Override
        public void run() {
            AdResponse response = null;
            try {
                response = requestAdSync(adRequest);
            } catch (Exception e) {
                Logger.error(TAG, "exception when request ad : " + e);
                e.printStackTrace();
                response = buildNoResponse(adRequest);
            }

            if (listener != null && response != null) {
                listener.onAdResponse(response);
            }
        }
    }

    /**
     * Only IOException is turned into buildNoResponse here; other exceptions, such as a JSON parse
     * error from convertResponse, reach the caller, where AdRequestTask catches them. adResponse
     * stays null if the call returns no response object.
     */
    @Override
    public AdResponse requestAdSync(AdRequest adRequest) throws Exception {
        AdResponse adResponse = null;
        Request request = null;
        Response response = null;

        try {
            request = new Request.Builder()
                          .b("content-type", JSON_CONTENT_TYPE)
                          .b("User-Agent", userAgent)
                          .url(buildRequestUrl(adRequest))
                          .d();

            response = httpClient.newCall(request).b();
            if (response != null) {
                // response.d() picks the branch: true sends the body to convertResponse, false
                // sends the response to convertFailedResponse.
                if (response.d()) {
                    adResponse = convertResponse(adRequest, response);
                } else {
                    adResponse = convertFailedResponse(adRequest, response);
                }
            }
        } catch (IOException e) {
            Logger.error(TAG, e.toString() + " fail " + new Date(System.currentTimeMillis()));
            adResponse = buildNoResponse(adRequest);
            e.printStackTrace();
        } finally {
            // Runs on every path, including the failure branch and exceptions, so the response is
            // closed whatever happened.
            IoUtils.close(response);
        }

        return adResponse;
    }

    @Override
    public boolean isOpenWebOwn() {
        return false;
    }

    /**
     * parseAdInfo sets SCAN_URL_KEY only when the ad's action is not 0; download ads keep their
     * URL under DOWN_URL_KEY, which onDownloadAppAction reads.
     */
    @Override
    public void onOpenWebAction(AdInfo2 adInfo, AdClickCallback callback) throws Exception {
        callback.onResult((String) adInfo.getExtra(SCAN_URL_KEY));
    }

    @Override
    public boolean isDownloadOwn() {
        return false;
    }

    @Override
    public void onDownloadAppAction(AdInfo2 adInfo, AdClickCallback callback) throws Exception {
        callback.onResult((String) adInfo.getExtra(DOWN_URL_KEY));
    }

    /**
     * Returns null when the event code has no tracking list or the list is empty, since
     * buildEventReport then makes no request.
     */
    @Override
    public ReportResult onEvent(int adEvent, AdInfo2 adInfo) {
        ReportResult result = null;

        Logger.debug(TAG, "adEvent " + AdEvent.getEventName(adEvent) + " adInfo " + adInfo);
        result = buildEventReport(adEvent, adInfo);
        return result;
    }

    /**
     * A null context leaves all fields untouched. If the package lookup fails, the context is
     * still stored but the static fields keep their old values. A failure loading the label,
     * including one that is not a String, leaves appName unchanged.
     */
    private void loadPackageInfo(Context context) {
        if (context == null) {
            return;
        }

        this.context = context;
        PackageInfo pi = null;
        PackageManager pm = this.context.getPackageManager();

        try {
            pi = pm.getPackageInfo(this.context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (pi != null) {
            versionName = pi.versionName;
            versionCode = String.valueOf(pi.versionCode);
            packageManager = this.context.getPackageManager();
            try {
                appName = (String) this.context.getApplicationInfo().loadLabel(packageManager);
            } catch (Exception e) {
            }
            packageName = this.context.getPackageName();
            userAgent = Device.getUserAgent(this.context);
        }
    }

    /**
     * device and gps are JSON objects serialized to strings and placed as query values. appName,
     * packageName, versionName and userAgent come from loadPackageInfo and are unset if init never
     * filled them.
     */
    private HttpUrl buildRequestUrl(AdRequest adRequest) {
        HttpUrl.Builder builder = new HttpUrl.Builder()
                                      .a(HTTP_SCHEME)
                                      .f(testMode ? TEST_HOST : PROD_HOST)
                                      .g(S2S_PATH)
                                      .a("mid", testMode ? TEST_MID : PROD_MID)
                                      .a("si", adRequest.getPosId())
                                      .a("ip", Device.getClientIp(context))
                                      .a("ua", userAgent)
                                      .a("device_type", DEVICE_TYPE_ANDROID)
                                      .a("device", buildDeviceJson())
                                      .a("gps", buildGpsJson(adRequest))
                                      .a("mimes", "jpg,png,txt,icon")
                                      .a("app_name", appName)
                                      .a("pkg_name", packageName)
                                      .a("app_version", versionName)
                                      .a("v", "1");

        Logger.debug(TAG, "url = " + builder.toString());

        return builder.c();
    }

    /**
     * Maps the network type to the code sent in the device JSON: wifi 1, 2G 2, 3G 3, 4G 4, and 0
     * for any other type.
     */
    private int getNetwork() {
        int network = 0;
        Device.NetworkType networkType = Device.getNetworkType(context);
        switch (networkType) {
        case NETWORK_WIFI:
            network = 1;
            break;
        case NETWORK_2G:
            network = 2;
            break;
        case NETWORK_3G:
            network = 3;
            break;
        case NETWORK_4G:
            network = 4;
            break;
        default:
            break;
        }
        return network;
    }

    /**
     * Fails with a message when the body parses to null or has no non-empty "ad" array. Otherwise
     * each non-null entry goes through parseAdInfo, and the response succeeds only if at least one
     * ad was added. An IOException while reading the body is logged and the builder is created
     * without succeed being set.
     */
    private AdResponse convertResponse(AdRequest adRequest, Response response) {
        String resBody = null;
        JSONObject resBodyJson = null;
        AdResponse.Builder builder = adRequest.createResponseBuilder("fancy");
        AdInfo2 adInfo = null;

        try {
            resBody = new String(response.h().e());

            Logger.debug(TAG, "resBody:" + resBody);

            resBodyJson = JSONObject.parseObject(resBody);
            if (resBodyJson == null) {
                return builder.succeed(false).errMsg("resBody is null").create();
            }

            JSONArray ads = resBodyJson.getJSONArray("ad");
            if (ads == null || ads.size() <= 0) {
                builder.succeed(false).errMsg("ads is null");
                return builder.create();
            } else {
                for (int j = 0, size = ads.size(); j < size; j++) {
                    // Each array element is cast to JSONObject, so every entry of "ad" is expected
                    // to be an object.
                    JSONObject ad = (JSONObject) ads.get(j);
                    if (ad != null) {
                        adInfo = parseAdInfo(adRequest, ad);
                        if (adInfo != null) {
                            builder.addAdInfo(adInfo);
                        }
                    }
                }
            }
            Logger.debug(TAG,
                     "version = " + resBodyJson.getString("version") + " pt = " + resBodyJson.getString("pt"));
            if (builder.isAdInfoEmpty()) {
                builder.succeed(false).errMsg("no ad return from this posId.");
            } else {
                builder.succeed(true);
            }
        } catch (IOException exception) {
            Logger.error(TAG, "convertResponse exception" + exception.toString());
            exception.printStackTrace();
        }

        return builder.create();
    }

    /**
     * Builds one AdInfo2 from an ad object, copying display fields and keeping landing, deep-link
     * and tracking URLs as extras for the later action and event calls.
     */
    private AdInfo2 parseAdInfo(AdRequest adRequest, JSONObject ad) {
        AdInfo2 adInfo = null;
        if (ad == null) {
            return adInfo;
        }

        adInfo = adRequest.createAdInfo("fancy");

        adInfo.setExtra(REQUEST_WIDTH_KEY, adRequest.getAdWidth());
        adInfo.setExtra(REQUEST_HEIGHT_KEY, adRequest.getAdHeight());

        String sid = ad.getString("sid");
        String mime = ad.getString("mime");
        String src = ad.getString("src");
        // getIntValue gives 0 for a missing field, so an ad without a size gets 0 by 0.
        int width = ad.getIntValue("width");
        int height = ad.getIntValue("height");

        adInfo.setImgSize(width, height);

        String title = ad.getString("title");
        adInfo.setTitle(title);

        String desc = ad.getString("desc");
        adInfo.setDesc(desc);

        // A non-empty ext_urls gives content type 5 and a multi-image list: src first if present,
        // then ext_urls in order, all without sizes. For example, src "a" and ext_urls ["b","c"]
        // give [a, b, c]. Otherwise src is the only image and keeps the size; the content type is
        // 3 when a title or description exists and 2 when both are empty.
        JSONArray arrayImageUrls = ad.getJSONArray("ext_urls");
        if (arrayImageUrls != null && arrayImageUrls.size() > 0) {
            adInfo.setContentType(5);
            List<String> list = new ArrayList<>();
            if (!TextUtils.isEmpty(src)) {
                adInfo.addImage(new AdInfo2.AdImage(src));
                list.add(src);
            }
            for (int i = 0, size = arrayImageUrls.size(); i < size; i++) {
                String imageUrl = (String) arrayImageUrls.get(i);
                adInfo.addImage(new AdInfo2.AdImage(imageUrl));
                list.add(imageUrl);
            }
            adInfo.setImgUrls(list);
        } else {
            adInfo.setImgUrl(src);
            adInfo.addImage(new AdInfo2.AdImage(src, width, height));
            if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(desc)) {
                adInfo.setContentType(3);
            } else {
                adInfo.setContentType(2);
            }
        }

        // The URL is always stored as the click URL and under AD_CLICK_URL_KEY. It is also stored
        // under DOWN_URL_KEY when action is 0, or under SCAN_URL_KEY in every other case,
        // including when action is missing.
        String url = ad.getString("url");
        Integer action = ad.getInteger("action");
        // action 0 means the ad leads to a download, anything else opens a page
        if (action != null && action == 0) {
            adInfo.setActionType(2);
            adInfo.setExtra(DOWN_URL_KEY, url);
        } else {
            adInfo.setActionType(1);
            adInfo.setExtra(SCAN_URL_KEY, url);
        }
        adInfo.setClickUrl(url);
        adInfo.setExtra(AD_CLICK_URL_KEY, url);

        // A non-empty dp_url marks the ad as deep-link, which later decides whether dp_clk
        // replaces the click tracking list.
        String dp_url = ad.getString("dp_url");
        if (!TextUtils.isEmpty(dp_url)) {
            adInfo.setDeepLinkAd(true);
            adInfo.setDeepLinkUrl(dp_url);
        }


        // The icon is also added to the image list, with a second argument of 1 that sets it apart
        // from the creative images.
        JSONObject appObj = ad.getJSONObject("app");
        if (appObj != null) {
            String iconUrl = appObj.getString("icon_url");
            if (!TextUtils.isEmpty(iconUrl)) {
                adInfo.setAppIconUrl(iconUrl);
                adInfo.addImage(new AdInfo2.AdImage(iconUrl, 1));
            }
            String appName = appObj.getString("name");
            if (!TextUtils.isEmpty(appName)) {
                adInfo.setAppName(appName);
            }
            String pkg_name = appObj.getString("package_name");
            if (!TextUtils.isEmpty(pkg_name)) {
                adInfo.setAppPackageName(pkg_name);
            }
        }

        // Only the array under key "0" of the imp object becomes the show tracking list; any other
        // keys are ignored.
        JSONObject impsObj = ad.getJSONObject("imp");
        if (impsObj != null) {
            JSONArray showUrlsArray = impsObj.getJSONArray("0");
            if (showUrlsArray != null && showUrlsArray.size() > 0) {
                List<String> showUrls = showUrlsArray.toJavaList(String.class);
                adInfo.setExtra(SHOW_URLS_KEY, showUrls);
            }
        }

        JSONArray clkUrlsArray = ad.getJSONArray("clk");
        if (clkUrlsArray != null && clkUrlsArray.size() > 0) {
            List<String> clkUrls = clkUrlsArray.toJavaList(String.class);
            adInfo.setExtra(CLICK_URLS_KEY, clkUrls);
        }

        // This block must stay after the clk block: for deep-link ads a non-empty dp_clk replaces
        // the clk list under the same key, so only dp_clk URLs are reported on click.
        if (adInfo.isDeepLinkAd()) {
            JSONArray dpClkUrlsArray = ad.getJSONArray("dp_clk");
            if (dpClkUrlsArray != null && dpClkUrlsArray.size() > 0) {
                List<String> dpClkUrls = dpClkUrlsArray.toJavaList(String.class);
                adInfo.setExtra(CLICK_URLS_KEY, dpClkUrls);
            }
        }

        // Download and install tracking lists follow the same rule: each is stored only when
        // non-empty.
        JSONArray downloadUrlsArray = ad.getJSONArray("download_urls");
        if (downloadUrlsArray != null && downloadUrlsArray.size() > 0) {
            List<String> downloadUrls = downloadUrlsArray.toJavaList(String.class);
            adInfo.setExtra(START_DOWNLOAD_URLS_KEY, downloadUrls);
        }

        JSONArray downloadedUrlsArray = ad.getJSONArray("downloaded_urls");
        if (downloadedUrlsArray != null && downloadedUrlsArray.size() > 0) {
            List<String> downloadedUrls = downloadedUrlsArray.toJavaList(String.class);
            adInfo.setExtra(DOWNLOADED_URLS_KEY, downloadedUrls);
        }

        JSONArray installedUrlsArray = ad.getJSONArray("installed_urls");
        if (installedUrlsArray != null && installedUrlsArray.size() > 0) {
            List<String> installedUrls = installedUrlsArray.toJavaList(String.class);
            adInfo.setExtra(INSTALLED_URLS_KEY, installedUrls);
        }

        return adInfo;
    }

    /**
     * Builds a response whose errMsg is a JSON string; a code of 500 with an empty message gives
     * {"httpResponseCode":500,"errMsg":"not define"}.
     */
    private AdResponse convertFailedResponse(AdRequest adRequest, Response response) throws IOException {

        AdResponse adResponse = null;

        String msg = null;
        int code = response.c();
        msg = response.e();
        if (TextUtils.isEmpty(msg)) {
            msg = "not define";
        }

        JSONObject object = new JSONObject();
        object.put("httpResponseCode", code);
        object.put("errMsg", msg);

        adResponse = adRequest.createResponseBuilder("fancy").errMsg(object.toJSONString()).create();

        return adResponse;
    }

    /**
     * Built from scratch rather than through createResponseBuilder, copying the request id,
     * position id and ad type so the caller can still match the failure to its request.
     */
    private AdResponse buildNoResponse(AdRequest adRequest) {
        AdResponse.Builder builder = new AdResponse.Builder()
                                        .sdkName("fancy")
                                        .requestId(adRequest.getRequestId())
                                        .posId(adRequest.getPosId())
                                        .adType(adRequest.getAdType())
                                        .errMsg("Request has no response.");
        return builder.create();
    }

    /**
     * Chooses the tracking list by event code: 0 uses the show list, 1 the click list with
     * coordinates filled in, 10 the start-download list, 12 the downloaded list and 16 the
     * installed list. Any other code, or a missing or empty list, returns null without a network
     * call.
     */
    private ReportResult buildEventReport(int adEvent, AdInfo2 adInfo) {
        ReportResult result = null;
        List<String> urls = null;
        switch (adEvent) {
        case 0:
            urls = (List<String>) adInfo.getExtra(SHOW_URLS_KEY);
            break;
        case 1:
            List<String> clickUrls = (List<String>) adInfo.getExtra(CLICK_URLS_KEY);
            clickUrls = replaceClickCoordinates(adInfo, clickUrls);
            urls = clickUrls;
            break;
        case 10:
            urls = (List<String>) adInfo.getExtra(START_DOWNLOAD_URLS_KEY);
            break;
        case 12:
            urls = (List<String>) adInfo.getExtra(DOWNLOADED_URLS_KEY);
            break;
        case 16:
            urls = (List<String>) adInfo.getExtra(INSTALLED_URLS_KEY);
            break;
        default:
            break;
        }

        if (urls == null || urls.size() == 0) {
            Logger.debug(TAG, "ignore event type " + AdEvent.getEventName(adEvent));
            return result;
        }
        result = sendTrackUrls(urls, adEvent);
        Logger.debug(TAG, "adInfo " + adInfo.getUuid() + " report event " + AdEvent.getEventName(adEvent)
                + " report succeed " + result);
        return result;
    }

    /**
     * Empty URL strings are skipped. A URL whose first attempt fails is tried once more, and only
     * the second attempt's result is recorded. The result is built even if every URL was skipped,
     * and a null list returns null.
     */
    private ReportResult sendTrackUrls(List<String> trackUrls, int adEvent) {
        ReportResult result = null;

        if (trackUrls == null) {
            return result;
        }

        ReportResult.Builder resultBuilder = new ReportResult.Builder();

        for (String trackUrl : trackUrls) {
            if (TextUtils.isEmpty(trackUrl)) {
                continue;
            }
            ReportResult tmp = sendTrackUrl(trackUrl, adEvent);
            if (tmp.isSucceed()) {
                resultBuilder.addResult(tmp);
            } else {
                // a failed report is retried once
                tmp = sendTrackUrl(trackUrl, adEvent);
                resultBuilder.addResult(tmp);
            }
        }
        result = resultBuilder.build();

        return result;
    }

    /**
     * Runs synchronously on the caller's thread, so onEvent blocks until every tracking call ends.
     * The builder starts as failed and becomes successful only when response.d() is true; an
     * IOException is recorded as code "-1" with "no net".
     */
    private ReportResult sendTrackUrl(String trackUrl, int adEvent) {
        ReportResult.Builder resultBuilder = new ReportResult.Builder(trackUrl);
        resultBuilder.succeed(false);
        Response response = null;

        Request request = new Request.Builder()
                              .b("content-type", JSON_CONTENT_TYPE)
                              .b("User-Agent", userAgent)
                              .a(trackUrl)
                              .d();

        try {
            response = httpClient.newCall(request).b();
            if (response.d()) {
                Logger.debug(TAG, trackUrl + " event report requestTrackUrl succeed adEvent is "
                        + AdEvent.getEventName(adEvent));
                resultBuilder.succeed(true);
            } else {
                Logger.debug(TAG, "Event report requestTrackUrl failed adEvent is " + AdEvent.getEventName(adEvent));
                resultBuilder.errMsg(response.e()).errCode(String.valueOf(response.c()));
            }
        } catch (IOException e) {
            Logger.error(TAG, "report event failed " + e.toString());
            resultBuilder.errCode("-1").errMsg("no net").errDetail(e.toString());
            e.printStackTrace();
        } finally {
            IoUtils.close(response);
        }

        return resultBuilder.build();
    }

    // Fills the touch coordinates into the click url placeholders, -999 when unknown
    private List<String> replaceClickCoordinates(AdInfo2 adInfo, List<String> clickUrls) {
        // The down coordinates fill __AZMX__ and __AZMY__, and the up coordinates fill __AZCX__
        // and __AZCY__. With downX 120 and no upY, "x=__AZMX__&cy=__AZCY__" becomes
        // "x=120&cy=-999".
        Map<String, Object> extParams = adInfo.getEventParams();
        int nDownX = -999;
        int nDownY = -999;
        int nUpX = -999;
        int nUpY = -999;
        if (extParams != null) {
            if (extParams.containsKey("downX")) {
                nDownX = (Integer) extParams.get("downX");
            }
            if (extParams.containsKey("downY")) {
                nDownY = (Integer) extParams.get("downY");
            }
            if (extParams.containsKey("upX")) {
                nUpX = (Integer) extParams.get("upX");
            }
            if (extParams.containsKey("upY")) {
                nUpY = (Integer) extParams.get("upY");
            }
        }
        // Returns a new list and leaves the stored extra unchanged, so each click event fills the
        // placeholders from the original templates; a null or empty list is returned as it came
        // in.
        if (clickUrls != null && clickUrls.size() != 0) {
            List<String> clickUrlList = new ArrayList<>();
            for (String clickUrl : clickUrls) {
                clickUrlList.add(clickUrl.replace("__AZMX__", String.valueOf(nDownX))
                                     .replace("__AZMY__", String.valueOf(nDownY))
                                     .replace("__AZCX__", String.valueOf(nUpX))
                                     .replace("__AZCY__", String.valueOf(nUpY)));
            }
            return clickUrlList;
        }
        return clickUrls;
    }

    private String getAdTypeCode(AdRequest adRequest) {
        if (adRequest != null) {
            String adSlotType = adRequest.getAdType();
            if ("banner_adv".equals(adSlotType)) {
                return "5";
            }
            if ("openapp_adv".equals(adSlotType)) {
                return "6";
            }
            if ("insert_adv".equals(adSlotType)) {
                return "7";
            }
            if ("feed_adv".equals(adSlotType)) {
                return "8";
            }
        }
        return "";
    }

    /**
     * Maps the SIM operator to the code sent in the device JSON: 1, 2 or 3 for the three named
     * operators, and 0 for any other.
     */
    private int getOperator() {
        int operator = 0;

        Device.SimOperator os = Device.getSimOperator(context);
        switch (os) {
        case SIM_OPERATOR_CHINA_MOBILE:
            operator = 1;
            break;
        case SIM_OPERATOR_CHINA_UNICOM:
            operator = 2;
            break;
        case SIM_OPERATOR_CHINA_TELCOM:
            operator = 3;
            break;
        default:
            break;
        }

        return operator;
    }

    /**
     * Parses the longitude string from the request extras; "116.4" gives 116.4, and a missing,
     * null or non-numeric value gives 0.
     */
    private double getGpsLon(AdRequest adRequest) {

        Map<String, Object> resObj = adRequest.getExtraParams();
        if (resObj != null && resObj.containsKey(GPS_LON_KEY)) {
            String gpsLon = (String) resObj.get(GPS_LON_KEY);
            if (gpsLon != null) {
                try {
                    return Double.valueOf(gpsLon);
                } catch (Exception e) {
                }
            }
        }
        return 0;
    }

    /**
     * Same parsing as getGpsLon, for the latitude key.
     */
    private double getGpsLat(AdRequest adRequest) {

        Map<String, Object> resObj = adRequest.getExtraParams();
        if (resObj != null && resObj.containsKey(GPS_LAT_KEY)) {
            String gpsLat = (String) resObj.get(GPS_LAT_KEY);
            if (gpsLat != null) {
                try {
                    return Double.valueOf(gpsLat);
                } catch (Exception e) {
                }
            }
        }
        return 0;
    }

    /**
     * Integer division truncates, so "1999" gives 1 second; a missing, null or non-numeric value
     * gives 0.
     */
    private long getCurrentSeconds(AdRequest adRequest) {

        Map<String, Object> resObj = adRequest.getExtraParams();
        if (resObj != null && resObj.containsKey(CUR_MILLIS_KEY)) {
            String curMillis = (String) resObj.get(CUR_MILLIS_KEY);
            if (curMillis != null) {
                try {
                    return Long.valueOf(curMillis) / 1000;
                } catch (Exception e) {
                }
            }
        }
        return 0;
    }

    /**
     * The IMEI is sent as udid even when it is empty, with only an error logged. density is sent
     * as a string, while width, height, network and operator are sent as numbers, and os is always
     * 1.
     */
    private String buildDeviceJson() {
        JSONObject device = new JSONObject();

        String imei = Device.getImei(context);
        if (TextUtils.isEmpty(imei)) {
            Logger.error(TAG, "get m1 value is null");
        }

        device.put("udid", imei);
        device.put("identify_type", "imei");
        device.put("android_id", Device.getAndroidId(context));
        device.put("mac", Device.getMacAddress(context));
        device.put("vendor", Device.getVendor());
        device.put("model", Device.getModel());
        device.put("os", 1);
        device.put("os_version", Device.getOsVersion());
        device.put("network", getNetwork());
        device.put("operator", getOperator());
        device.put("density", Device.getDensity(context) + "");
        device.put("width", Device.getScreenWidth(context));
        device.put("height", Device.getScreenHeight(context));

        return device.toString();
    }

    /**
     * Without GPS extras, latitude, longitude and timestamp are all sent as 0.
     */
    private String buildGpsJson(AdRequest adRequest) {
        JSONObject gps = new JSONObject();
        gps.put("lat", getGpsLat(adRequest));
        gps.put("lng", getGpsLon(adRequest));
        gps.put("timestamp", getCurrentSeconds(adRequest));
        return gps.toString();
    }
}
