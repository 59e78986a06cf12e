/*
 * Adapts one ad network's HTTP protocol to the ISDKWrapper interface. An AdRequest becomes a JSON
 * POST carrying app, impression, device and location data, sent through the shared OkHttp client,
 * and the JSON reply becomes an AdResponse with one AdInfo2 per parsed ad. requestAdAsync runs
 * that synchronous path in a RequestTask on a shared executor and passes the result to the
 * listener. parseAd stores landing, download and tracking URLs in each AdInfo2's extras under
 * private keys, which openLandingPage, openDownloadPage and onAdEvent read back later. init must
 * first run with a non-null Context, because request building passes that context to the Device
 * helpers.
 */
package com.norrinix.wrapper;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.norrinix.ad.AdEvent;
import com.norrinix.ad.AdInfo2;
import com.norrinix.common.Device;
import com.norrinix.common.ThreadPools;
import com.norrinix.common.log.HashUtils;
import com.norrinix.common.log.IoUtils;
import com.norrinix.common.log.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * inMobi SDK 的Wrapper
 */
public class InMobiSdkWrapper extends ISDKWrapper {
    private static final String TAG = "InMobiSDKWrapper";

    /**
     * The three GPS keys are looked up in AdRequest extras, and their values must be Strings.
     * getLongitude, getLatitude and getAccuracy parse them into the geo object of the request.
     */
    public static final String GPS_LON_KEY = "inmobi_gps_lon"; // gps 经度
    public static final String GPS_LAT_KEY = "inmobi_gps_lat"; // gps 纬度
    public static final String GPS_ACCURACY_KEY = "inmobi_gps_accuracy"; // gps 精度

    /**
     * Sent both in the request path and in the X-protocol-ver header, and also returned by
     * getVersion, so changing it changes all three.
     */
    private static final String PROTOCOL_VERSION = "v3.1";

    private static final String SCHEME = "https";
    private static final String HOST = "c2s.w.inmobi.cn";
    private static final String PATH = "showad/" + PROTOCOL_VERSION;

    private static final String CONTENT_TYPE_JSON = "application/json";

    /** 广告二维码扫描url */
    private static final String AD_SCAN_URL_KEY = "inmobi_ad_scan_url";
    /** 广告下载url */
    private static final String AD_DOWN_URL_KEY = "inmobi_ad_down_url";
    /** 广告展示上报url */
    private static final String SHOW_URLS_KEY = "inmobi_show_urls";
    /** 广告点击上报url */
    private static final String CLICK_URLS_KEY = "inmobi_click_urls";

    /**
     * Set only through setContext. It stays null until init receives a non-null context.
     */
    private Context context;
    /**
     * Uses the client held by AdOkHttpClient.INSTANCE, so ad requests and tracking pings share its
     * settings.
     */
    private OkHttpClient okHttpClient = AdOkHttpClient.INSTANCE.getOkHttpClient();;
    /** 执行异步广告请求任务的线程池 */
    private ExecutorService executor = ThreadPools.getExecutor();

    /**
     * Static, so every instance shares it, and the last non-null context passed to init decides
     * its value. It is sent as device.ua in the ad request and as the User-Agent header of
     * tracking pings.
     */
    private static String userAgent;

    @Override
    public String getVersion() {
        return PROTOCOL_VERSION;
    }

    @Override
    public String getSdkName() {
        return "inmobi";
    }

    @Override
    public void init(Context context, Map<String, Object> options) {
        setContext(context);
    }

    /**
     * A null context is ignored and keeps the earlier context and userAgent. This also means a
     * later init(null, ...) does not clear them.
     */
    private void setContext(Context context) {
        if (null != context) {
            this.context = context;
            userAgent = Device.getUserAgent(this.context);
        }
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public void requestAdAsync(AdRequest adRequest,
                               AdResponseListener adResponseListener) throws Exception {
        // A null request or listener is only logged. No task is queued, so the listener is never
        // called for that call.
        if (null == adRequest) {
            Logger.error(TAG, "requestAdAsync , adRequest == null");
            return;
        }

        if (null == adResponseListener) {
            Logger.error(TAG, "requestAdAsync , adResponseListener == null");
            return;
        }

        // The network call never runs on the caller's thread. The RequestTask builds the response
        // and delivers it from the executor's thread.
        executor.execute(new RequestTask(adRequest, adResponseListener));
    }

    @Override
    public boolean supportsPreload() {
        return false;
    }

    /**
     * Returns null when the call yields no Response object. An IOException becomes the "no
     * response" result. Otherwise the body is parsed when response.d() is true, and an error
     * result is built from the status otherwise.
     */
    @Override
    public AdResponse requestAdSync(AdRequest adRequest) throws Exception {
        AdResponse adResponse = null;

        // 使用okhttp 发送post请求, 解析输出流
        Request request = new Request.Builder()
                .b("content-type", CONTENT_TYPE_JSON)
                .b("X-protocol-ver", PROTOCOL_VERSION)
                .url(buildUrl())
                .a(buildRequestBody(adRequest))
                .d();

        Response response = null;
        try {
            response = okHttpClient.newCall(request).b();
            Logger.error(TAG, "requestAdSync response = " + response);
            if (null != response) {
                if (response.d()) {
                    adResponse = convertResponse(adRequest, response);
                } else {
                    adResponse = convertErrorResponse(adRequest, response);
                }
            }
        } catch (IOException e) {
            Logger.error(TAG, e.toString() + " fail " + new Date(System.currentTimeMillis()));
            adResponse = buildNoResponseResult(adRequest);
            e.printStackTrace();
        } finally {
            // Runs on every path, including after an IOException, so the response is always handed
            // to closeQuietly before returning.
            IoUtils.closeQuietly(response);
        }
        return adResponse;
    }

    /**
     * Builds the endpoint from SCHEME, HOST and PATH, where PATH ends with PROTOCOL_VERSION.
     */
    private HttpUrl buildUrl() {
        return new HttpUrl.Builder()
                .a(SCHEME)
                .f(HOST)
                .h(PATH)
                .c();
    }

    private RequestBody buildRequestBody(AdRequest adRequest) {
        JSONObject postData = buildRequestJson(adRequest);
        return RequestBody.create(
                MediaType.a(CONTENT_TYPE_JSON),
                postData.toString().getBytes());
    }

    /**
     * Shape of the body: app {id, bundle}, imp {trackertype, ext {ads}, native {layout}}, device
     * {identifiers, hashes, ua, ip, ext {orientation}, connectiontype, geo}, and a top-level ext
     * that asks for a JSON response. The count in imp.ext.ads comes from adRequest.getAdCount().
     */
    private JSONObject buildRequestJson(AdRequest adRequest) {
        JSONObject postData = new JSONObject();
        JSONObject app = new JSONObject();
        app.put("id", adRequest.getAppId());
        app.put("bundle", adRequest.getPackageName());
        postData.put("app", app);

        JSONObject preload = new JSONObject();
        preload.put("trackertype", "url_ping");
        JSONObject ext = new JSONObject();
        ext.put("ads", adRequest.getAdCount());
        preload.put("ext", ext);
        JSONObject nativeObj = new JSONObject();
        nativeObj.put("layout", 0);
        preload.put("native", nativeObj);

        postData.put("imp", preload);

        JSONObject device = new JSONObject();
        String imei = Device.getImei(context);
        // An empty IMEI is only logged. The request still goes out with that value in iem and in
        // its hashed forms.
        if (TextUtils.isEmpty(imei)) {
            Logger.error(TAG, "get m1 value is null");
        }

        device.put("iem", imei);
        // Each hash is lowercased, so the digests are sent in lowercase hex whatever case
        // HashUtils returns.
        device.put("md5_imei", HashUtils.md5(imei).toLowerCase());
        device.put("sha1_imei", HashUtils.sha1(imei).toLowerCase());
        String deviceId = Device.getDeviceId(context);
        // The device id is sent only in hashed form, as SHA-1 under o1 and as MD5 under um5.
        device.put("o1", HashUtils.sha1(deviceId).toLowerCase());
        device.put("um5", HashUtils.md5(deviceId).toLowerCase());
        device.put("ua", userAgent);
        device.put("ip", Device.getIpAddress(context));
        JSONObject deviceExt = new JSONObject();
        // Sends 1 when Device.isPortrait is true and 3 otherwise.
        deviceExt.put("orientation", Device.isPortrait(context) ? 1 : 3);
        device.put("ext", deviceExt);
        device.put("connectiontype", getConnectionType());

        JSONObject geo = new JSONObject();
        // A missing or unparseable GPS extra sends 0 in that field. For example, no extras at all
        // gives lat 0, lon 0, accu 0.
        geo.put("lat", getLatitude(adRequest));
        geo.put("lon", getLongitude(adRequest));
        geo.put("accu", getAccuracy(adRequest));
        device.put("geo", geo);

        postData.put("device", device);

        JSONObject ext2 = new JSONObject();
        ext2.put("responseformat", "json");
        ext2.put("externalSupported", true);
        postData.put("ext", ext2);
        return postData;
    }

    /** connectiontype 网络类型码
     * type		名称	    描述
     * 2	CONNECTION_WIFI	        WiFi 网络
     * 3	CONNECTION_CELL_UNKNOWN	蜂窝网络（未知）
     * 4	CONNECTION_CELL_2G  	2G 网络
     * 5	CONNECTION_CELL_3G	    3G 网络
     * 6	CONNECTION_CELL_4G	    4G 网络
     */
    private int getConnectionType() {
        // Only WIFI, 2G, 3G and 4G are mapped. Any other network type keeps the default 3. For
        // example, NETWORK_3G gives 5 and NETWORK_WIFI gives 2.
        Device.NetworkType networkType = Device.getNetworkType(context);
        int connectionType = 3; // 默认CONNECTION_CELL_UNKNOWN
        switch (networkType) {
            case NETWORK_WIFI:
                connectionType = 2; // type：CONNECTION_WIFI
                break;
            case NETWORK_2G:
                connectionType = 4; // type：CONNECTION_CELL_2G
                break;
            case NETWORK_3G:
                connectionType = 5; // type：CONNECTION_CELL_3G
                break;
            case NETWORK_4G:
                connectionType = 6; // type：CONNECTION_CELL_4G
                break;
        }
        return connectionType;
    }

    /**
     * 解析广告response
     * @param adRequest adRequest
     * @param response 广告服务器的响应
     * @return 转换后的广告响应的对象
     */
    private AdResponse convertResponse(AdRequest adRequest, Response response) {
        // The builder comes from the request, so the result carries that request's identity
        // fields. Only the steps below that return early set an error before building.
        AdResponse.AdResponseBuilder builder = adRequest.createResponseBuilder("inmobi");
        try {
            byte[] response_bytes = response.h().e();
            // new String(bytes) decodes with the platform default charset.
            JSONObject resBody = JSONObject.parseObject(new String(response_bytes));
            if (resBody == null) {
                return builder.setSucceed(false).setErrMsg("resBody is null").build();
            }

            JSONArray ads = (JSONArray) resBody.getJSONArray("ads");
            // A missing "ads" array and an empty one both fail with the same message.
            if (ads == null || ads.size() <= 0) {
                builder.setSucceed(false).setErrMsg("ads is null");
                return builder.build();
            }

            JSONObject ret = null;
            int length = ads.size();
            // Null entries and entries for which parseAd returns null are skipped. For example,
            // three entries with one null add two ads, and the response still succeeds.
            for (int i = 0; i < length; i++) {
                ret = (JSONObject) ads.get(i);
                if (ret != null) {
                    AdInfo2 adInfo2 = parseAd(adRequest, ret);
                    if (adInfo2 != null) {
                        builder.addAdInfo(adInfo2);
                    }

                }
            }

            resBody.getString("requestId");

            // Success depends only on whether at least one ad was added, not on how many entries
            // the array had.
            if (builder.isEmpty()) {
                // 如果所有的广告均没有被解析出来，AdResponse设置错误，错误原因为"no ad".
                builder.setSucceed(false).setErrMsg("no ad return from this posId.");
            } else {
                builder.setSucceed(true);
            }
        } catch (IOException e) {
            Logger.error(TAG, "convertResponse exception" + e.toString() );
            e.printStackTrace();
        }
        return builder.build();
    }

    /**
     *
     * @param adRequest 广告请求参数对象
     * @param ad    json对象中的一个广告对象
     * @return 解析后的广告对象, ad 为空时返回 null
     */
    private AdInfo2 parseAd(AdRequest adRequest,
       JSONObject ad) {
        if (null == ad) {
            return null;
        }
        AdInfo2 adInfo2 = adRequest.createAdInfo("inmobi");

        // openExternal controls only whether landingURL is copied as the external URL. An empty
        // landingURL leaves the ad not marked external even when the flag is true.
        boolean openExternal = ad.getBoolean("openExternal");

        JSONObject pubContent = (JSONObject) ad.getJSONObject("pubContent");
        if (pubContent != null) {
            String title = pubContent.getString("title");
            adInfo2.setTitle(title);

            String desc = pubContent.getString("description");
            adInfo2.setDesc(desc);

            if (openExternal) {
                String landingUrl = pubContent.getString("landingURL");
                if (!TextUtils.isEmpty(landingUrl)) {
                    adInfo2.setExternalUrl(landingUrl);
                    adInfo2.setOpenExternal(true);
                }
            }

            //set button text
            String cta  = pubContent.getString("cta");
            adInfo2.setBtnText(cta);

            // icon
            JSONObject iconObj = pubContent.getJSONObject("icon");
            // The icon is added as image type 1 and also becomes the app icon URL. Its width and
            // height are taken from the same object.
            if (iconObj != null) {
                Integer icw = iconObj.getInteger("width");
                Integer ich = iconObj.getInteger("height");
                String icUrl = iconObj.getString("url");
                AdInfo2.AdImage image = new AdInfo2.AdImage(icUrl, icw.intValue(), ich.intValue());
                image.setType(1);
                adInfo2.addImage(image);
                adInfo2.setAppIconUrl(icUrl);
            }

            // screenshot
            JSONObject ssObj = pubContent.getJSONObject("screenshots");
            // The screenshot is added as image type 0 and also sets the main image URL and image
            // size.
            if (ssObj != null) {
                Integer picw = ssObj.getInteger("width");
                Integer pich = ssObj.getInteger("height");
                String picUrl = ssObj.getString("url");
                adInfo2.setImageUrl(picUrl);
                AdInfo2.AdImage image = new AdInfo2.AdImage(picUrl, picw.intValue(), pich.intValue());
                image.setType(0);
                adInfo2.addImage(image);
                adInfo2.setImageSize(picw.intValue(), pich.intValue());
            }

            // 无标题和描述时为纯图片样式
            if (TextUtils.isEmpty(title) && TextUtils.isEmpty(desc)) {
                adInfo2.setDesignType(2);
            } else {
                adInfo2.setDesignType(3);
            }
            
        }

        boolean isApp = ad.getBoolean("isApp");
        String landingPage = ad.getString("landingPage");

        // 保存url
        if (isApp) {
            // app 下载url
            adInfo2.putExtra(AD_DOWN_URL_KEY, landingPage);
            adInfo2.setActionType(2);
        } else {
            adInfo2.putExtra(AD_SCAN_URL_KEY, landingPage);
            adInfo2.setActionType(1);
        }
        adInfo2.setLandingPageUrl(landingPage);

        JSONObject eventTracking = (JSONObject) ad.getJSONObject("eventTracking");
        if (eventTracking != null) {
            // Tracking object "8" supplies the click URLs and "18" supplies the show URLs. An
            // array is stored only when it exists and is non-empty, so reportEvent treats a
            // missing key as nothing to report.
            JSONObject click = (JSONObject) eventTracking.getJSONObject("8");
            if (click != null) {
                JSONArray click_urls = click.getJSONArray("urls");
                if (click_urls != null && click_urls.size() > 0) {
                    adInfo2.putExtra(CLICK_URLS_KEY, click_urls.toJavaList(String.class));
                }
            }

            JSONObject show = (JSONObject) eventTracking.getJSONObject("18");
            if (show != null) {
                JSONArray show_urls = show.getJSONArray("urls");
                if (show_urls != null && show_urls.size() > 0) {
                    adInfo2.putExtra(SHOW_URLS_KEY, show_urls.toJavaList(String.class));
                }
            }
        }

        return adInfo2;
    }

    /**
     * Produces a response that carries only an error message and never calls setSucceed. For
     * example, status 500 with an empty message gives {"httpResponseCode":500,"errMsg":"not
     * define"}.
     */
    private AdResponse convertErrorResponse(AdRequest adRequest, Response response) throws IOException {
        int resCode = response.c();
        String resMsg = response.e();

        response.h().g();

        // http 响应码和错误信息以 json 形式作为错误信息返回
        JSONObject reObj = new JSONObject();
        reObj.put("httpResponseCode", resCode);
        reObj.put("errMsg", TextUtils.isEmpty(resMsg) ? "not define" : resMsg);
        return adRequest.createResponseBuilder("inmobi").setErrMsg(reObj.toJSONString()).build();
    }

    /**
     * Used for IOException in requestAdSync and for any exception in RequestTask. It builds from a
     * fresh builder and copies the sdk name, request id, app id and pos id by hand.
     */
    private AdResponse buildNoResponseResult(AdRequest adRequest) {
        return new AdResponse.AdResponseBuilder()
                .setSdkName("inmobi")
                .setRequestId(adRequest.getRequestId())
                .setAppId(adRequest.getAppId())
                .setPosId(adRequest.getPosId())
                .setErrMsg("Request has no response.")
                .build();
    }

    @Override
    public void openLandingPage(AdInfo2 adInfo, AdClickCallback adClickCallback) throws Exception {
        // The URL is the one parseAd stored only for ads whose isApp is false.
        adClickCallback.openUrl((String) adInfo.getExtra(AD_SCAN_URL_KEY));
    }

    @Override
    public boolean supportsDeepLink() {
        return false;
    }

    @Override
    public void openDownloadPage(AdInfo2 adInfo, AdClickCallback adClickCallback) throws Exception {
        //app下载点击情形
        adClickCallback.openUrl((String) adInfo.getExtra(AD_DOWN_URL_KEY));
    }

    /**
     * Returns null when the event has no stored URLs. Otherwise returns the combined result of
     * pinging each URL.
     */
    @Override
    public ReportResult onAdEvent(int type, AdInfo2 adInfo) {
        Logger.debug(TAG, "adEvent " + AdEvent.nameOf(type) + " adInfo " + adInfo);
        ReportResult result = null;
        result = reportEvent(type, adInfo);
        return result;
    }

    /** report track */
    @SuppressWarnings("unchecked")
    private ReportResult reportEvent(int type, AdInfo2 adInfo) {
        List<String> urls = null;
        // Only type 0 (show URLs) and type 1 (click URLs) are reported. Every other type leaves
        // urls null and is logged as ignored.
        switch (type) {
        case 0: {
            urls = (List<String>) adInfo.getExtra(SHOW_URLS_KEY);
            break;
        }
        case 1: {
            urls = (List<String>) adInfo.getExtra(CLICK_URLS_KEY);
            break;
        }
        default:
            break;
        }

        ReportResult result = null;
        if (urls == null || urls.size() == 0) {
            Logger.debug(TAG, "ignore event type " + AdEvent.nameOf(type));
            return result;
        }

        result = reportUrls(urls);
        Logger.debug(TAG, "adInfo " + adInfo.getAdId() + " report event " + AdEvent.nameOf(type)
                + " report succeed " + result);
        return result;
    }

    /**
     * 上报各种曝光、点击等
     * @param urls 上报地址列表
     * @return ReportResult
     */
    private ReportResult reportUrls(List<String> urls) {
        if (null == urls) {
            return null;
        }

        ReportResult.Builder builder = new ReportResult.Builder();
        List<String> unregisterUrls = new ArrayList<>();
        for (String url : urls) {
            if (!TextUtils.isEmpty(url)) {
                ReportResult result = reportTrackUrl(url);
                if (!result.isAnyConnected()) {
                    // 上报失败时再尝试上报一次
                    // 上报成功的地址不再上报
                    result = reportTrackUrl(url);
                    if (result.isAnyConnected()) {
                        // Only URLs that connected on either attempt are queued for removal. URLs
                        // that failed twice stay in the list, so a later event of the same type
                        // tries them again.
                        unregisterUrls.add(url);
                    }
                } else {
                    unregisterUrls.add(url);
                }
                builder.addChild(result);
            }
        }

        //移除不再上报的地址
        for (String unregisterUrl : unregisterUrls){
            urls.remove(unregisterUrl);
        }

        return builder.build();
    }

    /**
     * @param url 若原始 url 中有 $TS 则会被替换
     * @return ReportResult 联网上报情况
     */
    private ReportResult reportTrackUrl(String url) {
        // $TS 替换成13位时间戳
        url = url.replace("&ts=$TS", "&ts=" + System.currentTimeMillis());

        ReportResult.Builder builder = new ReportResult.Builder(url);
        // The result starts as not connected, so the non-success and exception paths need not
        // reset it. Only the success branch sets it to true.
        builder.connect(false);

        // 使用okhttp 发送get请求
        Request request = new Request.Builder()
                .b("content-type", CONTENT_TYPE_JSON)
                .b("User-Agent", userAgent)
                .a(url)
                .d();

        Response response = null;
        try {
            response = okHttpClient.newCall(request).b();
            if (response.d()) {
                Logger.debug(TAG, url + " event report requestTrackUrl succeed");
                builder.connect(true);
            } else {
                Logger.debug(TAG, "Event report requestTrackUrl failed");
                builder.setMsg(response.e()).setCode(String.valueOf(response.c()));
            }
        } catch (IOException e) {
            Logger.error(TAG, "report event failed " + e.toString());
            // A network exception is recorded with code "-1", so it can be told apart from an HTTP
            // status code stored as text.
            builder.setCode("-1").setMsg("no net").setBody(e.toString());
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(response);
        }
        return builder.build();
    }

    /**
     * Returns 0 when extras are null, the key is absent, the value is null, or it does not parse.
     * For example, "116.4" gives 116.4 and "abc" gives 0.
     */
    private double getLongitude(AdRequest adRequest) {
        double longitude = 0;
        Map<String, Object> extras = adRequest.getExtras();
        if (extras != null && extras.containsKey(GPS_LON_KEY)) {
            String s = (String) extras.get(GPS_LON_KEY);

            if (s != null) {
                try {
                    longitude = Double.valueOf(s);
                } catch (Exception e) {
                }
            }
        }

        return longitude;
    }

    private double getLatitude(AdRequest adRequest) {
        double latitude = 0;
        Map<String, Object> extras = adRequest.getExtras();
        if (extras != null && extras.containsKey(GPS_LAT_KEY)) {
            String s = (String) extras.get(GPS_LAT_KEY);

            if (s != null) {
                try {
                    latitude = Double.valueOf(s);
                } catch (Exception e) {
                }
            }
        }

        return latitude;
    }

    /**
     * Parsed with Integer.valueOf, so a decimal such as "12.5" fails and leaves 0, while "12"
     * gives 12.
     */
    private int getAccuracy(AdRequest adRequest) {
        int accuracy = 0;
        Map<String, Object> extras = adRequest.getExtras();
        if (extras != null && extras.containsKey(GPS_ACCURACY_KEY)) {
            String s = (String) extras.get(GPS_ACCURACY_KEY);

            if (s != null) {
                try {
                    accuracy = Integer.valueOf(s);
                } catch (Exception e) {
                }
            }
        }

        return accuracy;
    }

    /**
     * Carries one request and its listener from requestAdAsync to a pool thread.
     */
    private class RequestTask implements Runnable {
        private AdRequest adRequest;
        private AdResponseListener adResponseListener;

        RequestTask(AdRequest adRequest, AdResponseListener adResponseListener) {
            this.adRequest = adRequest;
            this.adResponseListener = adResponseListener;
        }

        @Override
        public void run() {
            AdResponse adResponse = null;
            // Any exception from requestAdSync, runtime ones included, becomes the "no response"
            // result, so the listener still gets an answer in that case.
            try {
                adResponse = requestAdSync(adRequest);
            } catch (Exception e) {
                Logger.error(TAG, "exception when request ad : " + e);
                e.printStackTrace();
                adResponse = buildNoResponseResult(adRequest);
            }

            // The listener is not called when requestAdSync returns null, so the caller gets no
            // response for that request.
            if (adResponseListener == null || adResponse == null){
                return;
            }

            adResponseListener.onAdResponse(adResponse);
        }
    }
}
