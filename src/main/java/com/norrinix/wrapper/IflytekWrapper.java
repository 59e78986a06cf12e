/*
 * Connects the app to one ad network's JSON-over-HTTP API behind the ISDKWrapper contract. init
 * stores the context and caches the app name, package, version code and user agent in static
 * fields, and every later request reads them; context stays null until init runs with a non-null
 * context. requestAdAsync hands a RequestTask to a shared executor, and that task calls fetchAd:
 * buildRequestJson collects ad slot, device, location, app and cell data, and the reply's first ad
 * is turned into an AdInfo2 by buildAdInfo. Click and tracking URLs from the reply are kept in
 * AdInfo2 extras under the private keys below. reportClick, reportLandingClick and reportEvent
 * later read them back, fill in placeholders and send them with the same OkHttpClient.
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

public class IflytekWrapper extends ISDKWrapper {
    // interface for user add more info
    public static final String GPS_LAT_KEY = "iflytek_gps_lat";
    public static final String GPS_LON_KEY = "iflytek_gps_lon";

    // log tag
    private static final String LOG_TAG = "IflytekSDKWrapper";
    /**
     * Sent as api_ver in every request body and returned by getApiVersion.
     */
    private static final String API_VERSION = "2.0";
    // sdk name
    private static final String SDK_NAME = "iflytek";
    /**
     * Together with AD_REQUEST_PATH, buildRequestUrl joins these into the single URL that ad
     * requests are sent to.
     */
    private static final String SCHEME = "https";
    private static final String HOST = "ws.voiceads.cn";
    // host suffix, the request will use it to combine the request url
    private static final String AD_REQUEST_PATH = "ad/request";

    // content type
    private static final String JSON_CONTENT_TYPE = "application/json;charset=utf-8";
    /**
     * Keys for values that buildAdInfo stores in AdInfo2 extras. The click, tracking, app action
     * and download id keys are read back by buildClickUrl, reportEventUrls and getEventUrls, so
     * the writing and reading sides must use the same constant.
     */
    private static final String AD_SCAN_URL_KEY = "iflytek_ad_scan_url";
    private static final String AD_DOWN_URL_KEY = "iflytek_ad_down_url";
    private static final String SHOW_URLS_KEY = "iflytek_show_urls";
    private static final String CLICK_URLS_KEY = "iflytek_click_urls";
    private static final String START_DOWNLOAD_URLS_KEY = "iflytek_start_download_urls";
    private static final String DOWNLOADED_URLS_KEY = "iflytek_downloaded_urls";
    private static final String START_INSTALLED_URLS_KEY = "iflytek_start_installed_urls";
    private static final String INSTALLED_URLS_KEY = "iflytek_installed_urls";
    private static final String AD_CLICK_URL_KEY = "iflytek_ad_click_url";
    private static final String REQUEST_WIDTH_KEY = "iflytek_request_width";
    private static final String REQUEST_HEIGHT_KEY = "iflytek_request_height";
    /**
     * Written by requestDetailUrl from the detail reply's clickid. getEventUrls puts it in place
     * of __CLICK_ID__ in download and install tracking URLs.
     */
    private static final String APP_DOWNLOAD_ID_KEY = "iflytek_app_download_id";
    /**
     * Set only for download ads whose download_type is 1. When present, buildClickUrl makes the
     * extra detail request and returns its dstlink instead of the filled click URL.
     */
    private static final String AD_APP_ACTION_KEY = "iflytek_ad_app_action";

    /**
     * The client and executor come from shared singletons in the constructor, so every instance
     * sends requests and runs tasks on the same resources.
     */
    private OkHttpClient httpClient;
    private ExecutorService executor;
    /**
     * Set only by loadAppInfo. buildRequestJson dereferences it for display metrics, so requests
     * made before a successful init fail there.
     */
    private Context context;
    private PackageManager packageManager;

    /**
     * These fields are static, so they are shared by every instance, and each call to loadAppInfo
     * overwrites them for all instances.
     */
    private static String appVersionName;
    private static String appVersionCode;
    private static String appName;
    private static String appPackageName;
    private static String userAgent;

    public IflytekWrapper() {
        super();
        httpClient = AdOkHttpClient.INSTANCE.getOkHttpClient();
        executor = ThreadPools.getExecutor();
    }

    @Override
    public String getApiVersion() {
        return API_VERSION;
    }

    @Override
    public String getSdkName() {
        return SDK_NAME;
    }

    @Override
    public void init(Context currentContext, Map<String, Object> initInfo) {
        // Only the context is used here. The app info must be loaded before the first request,
        // because the request JSON and the User-Agent value read these cached fields.
        loadAppInfo(currentContext);
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public void requestAdAsync(final AdRequest adRequest,
            final AdResponseListener adResponseListener) throws Exception {
        // A null request or listener is logged and dropped, and the listener is never called.
        if (adRequest == null) {
            Logger.error(LOG_TAG, "requestAdAsync , adRequest == null");
            return;
        }
        if (adResponseListener == null) {
            Logger.error(LOG_TAG, "requestAdAsync , adResponseListener == null");
            return;
        }
        // fetchAd blocks on the network, so it runs on the executor thread. The listener is later
        // called from that thread, not from the caller's thread.
        executor.execute(new RequestTask(adRequest, adResponseListener));
    }

    @Override
    public AdResponse fetchAd(AdRequest adRequest) throws Exception {
        AdResponse adResponse = null;
        // The request sends the JSON from buildRequestBody to the URL from buildRequestUrl.
        // userAgent is whatever loadAppInfo cached, so it stays null if package info could not be
        // read.
        Request request = new Request.Builder().b("content-type",
                JSON_CONTENT_TYPE).b("X-protocol-ver", API_VERSION)
                .b("User-Agent", userAgent).url(buildRequestUrl())
                .a(buildRequestBody(adRequest)).build();
        Response response = null;
        try {
            Response response1 = httpClient.newCall(request).execute();
            response = response1;
            if (response != null) {
                // When response.d() is true, the body is parsed as an ad reply. Otherwise
                // parseErrorResponse turns the HTTP code and message into the error text.
                adResponse = response.d() ? parseResponse(adRequest, response) :
                        parseErrorResponse(adRequest, response);
            }
            // 请求失败，返回错误信息，比如无网络
        } catch (IOException e) {
            Logger.error(LOG_TAG, e.toString() + " fail " + new Date(System.currentTimeMillis()));
            // Only IOException, for example no network, becomes the "no response" error here.
            // Other exceptions leave fetchAd, and RequestTask catches them.
            adResponse = buildNoResponseError(adRequest);
            e.printStackTrace();
        } finally {
            // The response is closed in every path, including the early returns inside
            // parseResponse.
            IoUtils.closeQuietly(response);
        }
        return adResponse;
    }

    private HttpUrl buildRequestUrl() {
        HttpUrl httpUrl = new HttpUrl.Builder().a(SCHEME).f(HOST).h(AD_REQUEST_PATH).build();
        return httpUrl;
    }

    private RequestBody buildRequestBody(AdRequest adRequest) {
        JSONObject jsonObject = buildRequestJson(adRequest);
        // getBytes() uses the platform default charset, which is UTF-8 on Android, matching the
        // charset named in JSON_CONTENT_TYPE.
        RequestBody body = RequestBody.create(
                MediaType.a(JSON_CONTENT_TYPE),
                jsonObject.toString().getBytes());
        return body;
    }

    /**
     * A null request gives an empty object. Otherwise fields are added in groups: ad slot, device,
     * optional geo, app, then cell information.
     */
    private JSONObject buildRequestJson(AdRequest adRequest) {
        JSONObject jsonObject = new JSONObject();
        if (adRequest == null) {
            return jsonObject;
        }
        jsonObject.put("adunitid", adRequest.getPosId());
        jsonObject.put("tramaterialtype", "json");
        jsonObject.put("api_ver", API_VERSION);
        jsonObject.put("is_support_deeplink", "1");// 深度支持
        jsonObject.put("secure", Integer.valueOf(3));
        jsonObject.put("devicetype", "0");

        // 设备信息
        jsonObject.put("os", "android");
        jsonObject.put("osv", Device.getOsVersion());
        jsonObject.put("adid", Device.getAndroidId(context));
        String imei = Device.getImei(context);
        // IMEI and MAC are sent only as lowercased MD5 values from HashUtils, never raw.
        jsonObject.put("imeimd5", HashUtils.md5(imei).toLowerCase());
        jsonObject.put("imeimd5", HashUtils.md5(imei).toLowerCase());
        jsonObject.put("macmd5", HashUtils.md5(Device.getMacAddress(context)).toLowerCase());
        jsonObject.put("density", context.getResources().getDisplayMetrics().density);
        String operator = Device.getOperator(context);
        // A null or empty operator is replaced by the fixed default value "46000".
        jsonObject.put("operator", TextUtils.isEmpty(operator) ? "46000" : operator);
        // The int from getNetworkCode is sent as a string, for example "2" rather than 2.
        jsonObject.put("net", "" + getNetworkCode());
        jsonObject.put("ip", Device.getIpAddress(context));
        jsonObject.put("ua", userAgent);
        // Epoch milliseconds at the time the body is built.
        jsonObject.put("ts", System.currentTimeMillis());
        jsonObject.put("dvw", Device.getScreenWidth(context));
        jsonObject.put("dvh", Device.getScreenHeight(context));
        jsonObject.put("adw", adRequest.getWidth());
        jsonObject.put("adh", adRequest.getHeight());
        // "0" is sent for portrait and "1" for any other orientation.
        jsonObject.put("orientation", Device.isPortrait(context) ? "0" : "1");
        jsonObject.put("vendor", Device.getManufacturer());
        jsonObject.put("model", Device.getModel());
        jsonObject.put("lan", Device.getLanguage());
        // Calling equals on the literal means a null ad type gives 0 instead of throwing. Only
        // "openapp_adv" gives 1.
        jsonObject.put("isboot", "openapp_adv".equals(adRequest.getAdType()) ? 1 : 0);
        // 批量返回广告数量
        jsonObject.put("batch_cnt", "1");

        // 尝试从映射中获取可选参数
        Map<String, Object> additionInfo = adRequest.getExtras();
        // Longitude comes first in geo. For example, lat "31.2" and lon "121.5" give "121.5,31.2".
        // A non-String value under either key throws ClassCastException out of fetchAd, and
        // RequestTask turns that into the no-response error.
        if (additionInfo != null) {
            String latitude = null;
            String longitude = null;
            if (additionInfo.containsKey(GPS_LAT_KEY)) {
                latitude = (String) additionInfo.get(GPS_LAT_KEY);
            }
            if (additionInfo.containsKey(GPS_LON_KEY)) {
                longitude = (String) additionInfo.get(GPS_LON_KEY);
            }
            if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {
                jsonObject.put("geo", longitude + "," + latitude);
            }
        }

        // 应用信息
        jsonObject.put("appid", adRequest.getAppId());
        jsonObject.put("appname", appName);// 当前应用的名字
        jsonObject.put("pkgname", appPackageName);// 当前应用的包名
        // This is the numeric version code stored as a string, not the version name.
        jsonObject.put("appver", appVersionCode);// 当前应用的版本号

        // 基站信息
        String cellInfoString = Device.getCellInfo(context);
        // The field layout is chosen by comma count. For example, "a,b,c,d,e" has five parts and
        // sends mcc, mnc, lac and cid from the first four. Eight parts send mcc, mnc, sid, nid and
        // bid from the first five. Any other count sends csinfo with only ptype.
        if (!TextUtils.isEmpty(cellInfoString)) {
            JSONObject csInfo = new JSONObject();
            String[] cells = cellInfoString.split(",");
            csInfo.put("ptype", Device.getPhoneType(context));
            if (cells.length == 5) {
                csInfo.put("mcc", cells[0]); // 移动国家代码
                csInfo.put("mnc", cells[1]); // 移动网号
                csInfo.put("lac", cells[2]); // 地域编码
                csInfo.put("cid", cells[3]); // 基站id
            } else if (cells.length == 8) {
                csInfo.put("mcc", cells[0]); // 移动国家代码
                csInfo.put("mnc", cells[1]); // 移动网号
                csInfo.put("sid", cells[2]); // 系统ID
                csInfo.put("nid", cells[3]); // 网络ID
                csInfo.put("bid", cells[4]); // 基站ID
            }
            jsonObject.put("csinfo", csInfo);
        }
        return jsonObject;
    }

    /**
     * 网络类型对应的请求代码，未识别的类型为 0
     */
    private int getNetworkCode() {
        int code = 0;
        // If getNetworkType returns null, switching on it throws NullPointerException. Enum values
        // not listed keep the code at 0.
        Device.NetworkType type = Device.getNetworkType(context);
        switch (type) {
            case NETWORK_WIFI:
                code = 2;
                break;
            case NETWORK_2G:
                code = 4;
                break;
            case NETWORK_3G:
                code = 5;
                break;
            case NETWORK_4G:
                code = 6;
                break;
        }
        return code;
    }

    private AdResponse parseResponse(AdRequest adRequest, Response response) {
        AdResponse.AdResponseBuilder adResponseBuilder = adRequest.newResponseBuilder(SDK_NAME);
        try {
            // The body is decoded with the default charset before JSON parsing.
            byte[] bodyData = response.body().bytes();
            String resBody = new String(bodyData);
            JSONObject resJson = JSONObject.parseObject(resBody);
            // If parsing yields null, a failed response is returned straight away with a fixed
            // message.
            if (resJson == null) {
                return adResponseBuilder.succeed(false).errMsg("resBody is null").build();
            }
            int status_code = resJson.getIntValue("rc");
            Logger.error(LOG_TAG, "convertResponse status_code:" + status_code);
            // Only rc 70200 counts as success. A missing rc reads as 0 through getIntValue and so
            // also fails, and the error text carries the raw body plus the message looked up for
            // the code.
            if (status_code != 70200) {
                String errMsg = ErrorMessages.getMessage(SDK_NAME, String.valueOf(status_code));
                return adResponseBuilder.succeed(false).errMsg("no ads return from this posId. resBody:" + resBody
                        + " errorMessage:" + errMsg).build();
            }
            // Any elements after the first in batch_ma are ignored.
            JSONArray ads = resJson.getJSONArray("batch_ma");
            if (ads == null || ads.size() <= 0) {
                adResponseBuilder.succeed(false).errMsg("ad is null");
                return adResponseBuilder.build();
            }
            JSONObject item = (JSONObject) ads.get(0);
            AdInfo2 adInfo = buildAdInfo(adRequest, item);
            if (adInfo != null) {
                adResponseBuilder.addAdInfo(adInfo);
            }
            // buildAdInfo returns null for ad types other than 1, so such replies end here as
            // failures.
            if (adResponseBuilder.isAdInfoEmpty()) {
                adResponseBuilder.succeed(false).errMsg("no ad return from this posId.");
            } else {
                adResponseBuilder.succeed(true);
            }
        } catch (IOException e) {
            Logger.error(LOG_TAG, "convertResponse exception" + e.toString());
            e.printStackTrace();
        }
        return adResponseBuilder.build();
    }

    /**
     * Returns null for a null item or for any type other than missing or 1. The requested width
     * and height are kept as extras alongside the ad's own image size.
     */
    private AdInfo2 buildAdInfo(AdRequest adRequest, JSONObject jAdInfo) {
        AdInfo2 resultAdInfo = null;
        if (jAdInfo == null) {
            return resultAdInfo;
        }

        AdInfo2 adInfo = adRequest.newAdInfo(SDK_NAME);
        // save original request image size
        adInfo.putExtra(REQUEST_WIDTH_KEY, adRequest.getWidth());
        adInfo.putExtra(REQUEST_HEIGHT_KEY, adRequest.getHeight());

        String imgUrl;
        int imgWidth;
        int imgHeight;

        Integer type = jAdInfo.getInteger("type");
        // 图文广告解析
        if (type == null || type == 1) {
            String title = jAdInfo.getString("title");
            adInfo.setTitle(title);
            String desc = jAdInfo.getString("sub_title");
            adInfo.setDesc(desc);
            String iconUrl = jAdInfo.getString("right_icon_url");
            imgUrl = jAdInfo.getString("image");
            imgWidth = jAdInfo.getIntValue("w");
            imgHeight = jAdInfo.getIntValue("h");
            adInfo.setImgSize(imgWidth, imgHeight);
            String variousNativeType = jAdInfo.getString("various_native_type");
            // various_native_type picks the image layout. "2" and "3" give one sized image, with
            // content type 3 when there is a title or description and 2 otherwise. "4" uses the
            // first of img_urls. "5" uses all of img_urls with content type 5. Any other non-empty
            // value sets no image or content type.
            if (!TextUtils.isEmpty(variousNativeType)) {
                if ("2".equals(variousNativeType) || "3".equals(variousNativeType)) {
                    adInfo.setImgUrl(imgUrl);
                    adInfo.addImage(new AdInfo2.AdImage(imgUrl, imgWidth, imgHeight));
                    if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(desc)) {
                        adInfo.setContentType(3);
                    } else {
                        adInfo.setContentType(2);
                    }
                } else if ("4".equals(variousNativeType)) {
                    adInfo.setContentType(2);
                    JSONArray images = jAdInfo.getJSONArray("img_urls");
                    if (images != null && images.size() > 0) {
                        // Images from img_urls carry no size, unlike those built from w and h.
                        imgUrl = (String) images.get(0);
                        adInfo.addImage(new AdInfo2.AdImage(imgUrl));
                        adInfo.setImgUrl(imgUrl);
                    }
                } else if ("5".equals(variousNativeType)) {
                    adInfo.setContentType(5);
                    JSONArray images = jAdInfo.getJSONArray("img_urls");
                    if (images != null && images.size() > 0) {
                        List<String> imgUris = new ArrayList<>();
                        int size = images.size();
                        for (int i = 0; i < size; i++) {
                            imgUrl = (String) images.get(i);
                            adInfo.addImage(new AdInfo2.AdImage(imgUrl));
                            imgUris.add(imgUrl);
                        }
                        adInfo.setImgUrls(imgUris);
                    }
                }
            } else if (!TextUtils.isEmpty(iconUrl)) {
                adInfo.setImgUrl(iconUrl);
                adInfo.addImage(new AdInfo2.AdImage(iconUrl,
                        imgWidth, imgHeight));
                if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(desc)) {
                    adInfo.setContentType(3);
                } else {
                    adInfo.setContentType(2);
                }
            } else if (!TextUtils.isEmpty(imgUrl)) {
                adInfo.setImgUrl(imgUrl);
                adInfo.addImage(new AdInfo2.AdImage(imgUrl,
                        imgWidth, imgHeight));
                if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(desc)) {
                    adInfo.setContentType(3);
                } else {
                    adInfo.setContentType(2);
                }
            }
            String appIcon = jAdInfo.getString("icon");
            adInfo.setAppIconUrl(appIcon);
            if (!TextUtils.isEmpty(appIcon)) {
                // The app icon is added as one more image, after the main images.
                adInfo.addImage(new AdInfo2.AdImage(appIcon, 1));
            }
            // 广告行为方式 redirect:跳转 brand:品牌 download:下载
            String adType = jAdInfo.getString("adtype");
            // redirect and brand give action type 1 with landing_url as both the scan URL and the
            // click URL. download gives action type 2. Any other adtype leaves the action type and
            // URLs unset, so buildClickUrl later returns an empty string.
            if ("redirect".equals(adType) || "brand".equals(adType)) {
                // 点击链接地址
                String clickUri = jAdInfo.getString("landing_url");
                adInfo.setActionType(1);
                adInfo.setActionUrl(clickUri);
                adInfo.putExtra(AD_SCAN_URL_KEY, clickUri);
                adInfo.putExtra(AD_CLICK_URL_KEY, clickUri);
            } else if ("download".equals(adType)) {
                // app应用下载类型
                String appDownUri = jAdInfo.getString("landing_url");
                int downloadType = jAdInfo.getIntValue("download_type");
                // Only download_type 1 stores the app action extra, which makes the click go
                // through requestDetailUrl.
                if (downloadType == 1) {
                    adInfo.putExtra(AD_APP_ACTION_KEY, appDownUri);
                }
                adInfo.setActionType(2);
                adInfo.setActionUrl(appDownUri);
                adInfo.putExtra(AD_DOWN_URL_KEY, appDownUri);
                adInfo.putExtra(AD_CLICK_URL_KEY, appDownUri);
            }

            String pkgName = jAdInfo.getString("package_name");
            adInfo.setAppPackageName(pkgName);
            adInfo.setContext(context);
            String vendorDesc = jAdInfo.getString("click_text");
            adInfo.setBtnText(vendorDesc);
            // 获取深度链接
            String deepLink = jAdInfo.getString("deep_link");
            // Deep linking is enabled only when deep_link is non-empty.
            if (!TextUtils.isEmpty(deepLink)) {
                adInfo.setDeepLinkEnabled(true);
                adInfo.setDeepLinkUrl(deepLink);
            }

            // 状态上报链接
            JSONArray show_urls = jAdInfo.getJSONArray("impr_url");
            if (show_urls != null && show_urls.size() > 0) {
                adInfo.putExtra(SHOW_URLS_KEY, show_urls.toJavaList(String.class));
            }
            // 点击上报
            JSONArray click_urls = jAdInfo.getJSONArray("click_url");
            if (click_urls != null && click_urls.size() > 0) {
                adInfo.putExtra(CLICK_URLS_KEY, click_urls.toJavaList(String.class));
            }
            // 开始下载上报
            JSONArray start_down_urls = jAdInfo.getJSONArray("inst_downstart_url");
            if (start_down_urls != null && start_down_urls.size() > 0) {
                adInfo.putExtra(START_DOWNLOAD_URLS_KEY, start_down_urls.toJavaList(String.class));
            }
            // 下载完成
            JSONArray down_urls = jAdInfo.getJSONArray("inst_downsucc_url");
            if (down_urls != null && down_urls.size() > 0) {
                adInfo.putExtra(DOWNLOADED_URLS_KEY, down_urls.toJavaList(String.class));
            }
            // 开始安装上报
            JSONArray start_install_urls = jAdInfo.getJSONArray("inst_installstart_url");
            if (start_install_urls != null && start_install_urls.size() > 0) {
                adInfo.putExtra(START_INSTALLED_URLS_KEY, start_install_urls.toJavaList(String.class));
            }
            // 安装成功上报
            if (!TextUtils.isEmpty(pkgName)) {
                JSONArray install_urls = jAdInfo.getJSONArray("inst_installsucc_url");
                if (install_urls != null && install_urls.size() > 0) {
                    adInfo.putExtra(INSTALLED_URLS_KEY, install_urls.toJavaList(String.class));
                }
            }
            //show the source mark line
            String sourceMark = jAdInfo.getString("ad_source_mark"); // 广告来源标记
            if (!TextUtils.isEmpty(sourceMark)) {
                // A "|" and a fixed suffix are appended to the source mark.
                adInfo.setAdSourceMark(sourceMark + "|\u5e7f\u544a");
            }

            resultAdInfo = adInfo;
        }
        return resultAdInfo;
    }

    /**
     * The error text is a JSON string. For example, HTTP 404 with message "Not Found" gives
     * {"httpResponseCode":404,"errMsg":"Not Found"}, and an empty message becomes "not define".
     */
    private AdResponse parseErrorResponse(AdRequest adRequest, Response response) throws IOException {
        int httpResponseCode = response.code(); // http response code
        String errMsg = response.message(); // http response code desc
        if (TextUtils.isEmpty(errMsg)) {
            errMsg = "not define";
        }
        String errMsgStr = response.body().string(); // http response body
        JSONObject errMsgJsonStr = new JSONObject();
        errMsgJsonStr.put("httpResponseCode", httpResponseCode);
        errMsgJsonStr.put("errMsg", errMsg);
        return adRequest.newResponseBuilder(SDK_NAME)
                .errMsg(errMsgJsonStr.toJSONString())
                .build();
    }

    /**
     * Built without newResponseBuilder, this copies only the request id, pos id and ad type.
     * fetchAd uses it on IOException and RequestTask uses it on any exception.
     */
    private AdResponse buildNoResponseError(AdRequest adRequest) {
        String errStr = "Request has no response.";
        return new AdResponse.AdResponseBuilder()
                .adName(SDK_NAME)
                .requestId(adRequest.getRequestId())
                .posId(adRequest.getPosId())
                .adType(adRequest.getAdType())
                .errMsg(errStr).build();
    }

    @Override
    public boolean supportsDeepLink() {
        return false;
    }

    @Override
    public void reportClick(AdInfo2 adInfo2, AdClickCallback adClickCallback) throws Exception {
        String webUrl = buildClickUrl(adInfo2);
        adInfo2.setActionUrl(webUrl);
        adClickCallback.onClickUrlReady(webUrl);
    }

    @Override
    public boolean isPreloadSupported() {
        return false;
    }

    @Override
    public void reportLandingClick(AdInfo2 adInfo2, AdClickCallback adClickCallback)
            throws Exception {
        // Works the same way as reportClick, so landing clicks also get the coordinate
        // placeholders filled.
        String webUrl = buildClickUrl(adInfo2);
        adInfo2.setActionUrl(webUrl);
        adClickCallback.onClickUrlReady(webUrl);
    }

    @Override
    public ReportResult reportEvent(int eventType, AdInfo2 adInfo2) {
        Logger.debug(LOG_TAG, "adEvent " + AdEvent.getEventName(eventType) + " adInfo " + adInfo2);
        ReportResult result = null;
        result = reportEventUrls(eventType, adInfo2);
        return result;
    }

    private ReportResult reportEventUrls(int eventType, AdInfo2 adInfo) {
        List<String> trackUrls = null;
        ReportResult result = null;
        // Event 0 uses the show list and event 1 the click list. Events 10, 12, 15 and 16 use the
        // download and install lists through getEventUrls. Any other event finds no URLs and
        // returns null.
        switch (eventType) {
            case 0:
                // The unchecked cast holds because buildAdInfo stores these extras with
                // toJavaList(String.class).
                trackUrls = (List<String>) adInfo.getExtra(SHOW_URLS_KEY);
                break;
            case 1:
                trackUrls = (List<String>) adInfo.getExtra(CLICK_URLS_KEY);
                break;
            case 10:
            case 12:
            case 15:
            case 16:
                trackUrls = getEventUrls(adInfo, eventType);
                break;
        }
        if (trackUrls == null || trackUrls.size() == 0) {
            Logger.debug(LOG_TAG, "ignore event type " + AdEvent.getEventName(eventType));
        } else {
            result = sendTrackUrls(trackUrls, eventType);
            Logger.debug(LOG_TAG,
                    "adInfo " + adInfo.getUuid() + " report event " + AdEvent.getEventName(eventType) +
                            " report succeed " + result);
        }
        return result;
    }

    /**
     * Null or empty entries are skipped. A failed send is retried once, and only the retry's
     * result is recorded. For example, two URLs where the first fails then succeeds and the second
     * succeeds add two successful results.
     */
    private ReportResult sendTrackUrls(List<String> trackUrls, int eventType) {
        if (trackUrls == null) {
            return null;
        }
        ReportResult.Builder resultBuilder = new ReportResult.Builder();
        for (String url : trackUrls) {
            if (!TextUtils.isEmpty(url)) {
                ReportResult temp = sendTrackUrl(url, eventType);
                if (temp.isSucceed()) {
                    resultBuilder.addResult(temp);
                } else {
                    // retry once when the first report failed
                    resultBuilder.addResult(sendTrackUrl(url, eventType));
                }
            }
        }
        return resultBuilder.build();
    }

    /**
     * The result starts as failed and becomes succeeded only when response.d() is true. The call
     * blocks the thread that reports the event.
     */
    private ReportResult sendTrackUrl(String trackUrl, int eventType) {
        ReportResult.Builder resultBuilder = new ReportResult.Builder(trackUrl);
        resultBuilder.succeed(false);

        Request request = new Request.Builder().b("content-type",
                JSON_CONTENT_TYPE).b("User-Agent", userAgent).a(trackUrl).build();
        Response response = null;
        try {
            response = httpClient.newCall(request).execute();
            if (response.d()) {
                Logger.debug(LOG_TAG, trackUrl + " event report requestTrackUrl succeed adEvent is " +
                        AdEvent.getEventName(eventType));
                resultBuilder.succeed(true);
            } else {
                Logger.debug(LOG_TAG, "Event report requestTrackUrl failed adEvent is " +
                        AdEvent.getEventName(eventType));
                resultBuilder.errMsg(response.message());
                resultBuilder.errCode(String.valueOf(response.code()));
            }
        } catch (IOException e) {
            Logger.error(LOG_TAG, "report event failed " + e.toString());
            // An IOException is recorded as code "-1" with message "no net", and the exception
            // text goes into the detail.
            resultBuilder.errCode("-1");
            resultBuilder.errMsg("no net");
            resultBuilder.errDetail(e.toString());
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(response);
        }
        return resultBuilder.build();
    }

    /**
     * Returns an empty string when no click URL was stored. Placeholders get the recorded touch
     * coordinates, or -999 when a coordinate is missing. For example, downX 120 and downY 340 with
     * no up values give "120", "340", "-999" and "-999".
     */
    private String buildClickUrl(AdInfo2 adInfo2) {
        String webUrl = "";
        //获取点击监测链接,need replace Mark:
        //"ucc=IT_CLK_PNT_DOWN_X_*IT_CLK_PNT_DOWN_Y_", "&to=IT_CLK_PNT_UP_X_*IT_CLK_PNT_UP_Y_"
        String clickUri = (String) adInfo2.getExtra(AD_CLICK_URL_KEY);
        //点击的原数据地址
        if (TextUtils.isEmpty(clickUri)) {
            Logger.error(LOG_TAG, "[requestUrlInner] click_link is null");
            return webUrl;
        }

        // 添加获取地址的参数及替换
        int downX = -999;
        int downY = -999;
        int upX = -999;
        int upY = -999;
        Map<String, Object> clickInfo = adInfo2.getClickInfo();
        if (clickInfo != null) {
            if (clickInfo.containsKey("downX")) {
                // A present key whose value is not an Integer throws ClassCastException. A present
                // key with a null value throws NullPointerException on unboxing.
                downX = (Integer) clickInfo.get("downX");
            }
            if (clickInfo.containsKey("downY")) {
                downY = (Integer) clickInfo.get("downY");
            }
            if (clickInfo.containsKey("upX")) {
                upX = (Integer) clickInfo.get("upX");
            }
            if (clickInfo.containsKey("upY")) {
                upY = (Integer) clickInfo.get("upY");
            }
        }
        webUrl = clickUri.replace("IT_CLK_PNT_DOWN_X", String.valueOf(downX))
                .replace("IT_CLK_PNT_DOWN_Y", String.valueOf(downY))
                .replace("IT_CLK_PNT_UP_X", String.valueOf(upX))
                .replace("IT_CLK_PNT_UP_Y", String.valueOf(upY));
        Logger.debug(LOG_TAG, "requestUrlInner " + webUrl);

        // Redirect ads use the filled URL directly. Ads without an app action extra do too, so
        // only download_type 1 ads reach requestDetailUrl.
        if (adInfo2.getActionType() == 1) {
            return webUrl;
        }

        String detailUrli = (String) adInfo2.getExtra(AD_APP_ACTION_KEY);
        if (TextUtils.isEmpty(detailUrli)) {
            return webUrl;
        }

        String detailUrl = requestDetailUrl(webUrl, adInfo2);
        return detailUrl;
    }

    /**
     * Requests the filled click URL and returns an empty string on any non-d() response or
     * IOException. A successful reply is parsed only for action type 2 with HTTP 200.
     */
    private String requestDetailUrl(String webUrl, AdInfo2 adInfo2) {
        Logger.debug(LOG_TAG, "requestAdDetailUrl " + webUrl);
        String defUrl = "";
        Request request = new Request.Builder().b("content-type",
                "application/json;charset:utf-8").a(webUrl).build();
        Response response = null;
        try {
            response = httpClient.newCall(request).execute();
            if (response == null || !response.d()) {
                if (response != null) {
                    Logger.error(LOG_TAG,
                            "requestAdDetailUrl fail response get code " + response.code() +
                                    " msg " + response.message());
                }
                return defUrl;
            }
            Logger.debug(LOG_TAG,
                    "adInfo requestAdDetailUrl response success code " + response.code());
            int status_code = response.code();
            if (adInfo2.getActionType() == 2) {
                if (status_code == 200) {
                    //get url to show detail conent
                    Logger.debug(LOG_TAG, "adInfo get action type is download and code is 0");
                    String resBody = response.body().string();
                    if (!TextUtils.isEmpty(resBody)) {
                        JSONObject jObj = JSONObject.parseObject(resBody);
                        if (jObj == null) {
                            return defUrl;
                        }
                        int down_code = jObj.getIntValue("ret");
                        // Only ret 0 is accepted. data.dstlink becomes the returned URL and the
                        // download URL, and data.clickid is saved for getEventUrls.
                        if (down_code == 0) {
                            JSONObject jData = jObj.getJSONObject("data");
                            defUrl = jData.getString("dstlink");
                            if (!TextUtils.isEmpty(defUrl)) {
                                adInfo2.setDownloadUrl(defUrl);
                            }
                            String down_id = jData.getString("clickid"); //下载打点的id
                            if (!TextUtils.isEmpty(down_id)) {
                                adInfo2.putExtra(APP_DOWNLOAD_ID_KEY, down_id);
                            }
                        }
                    }
                }
            }
            return defUrl;
        } catch (IOException e) {
            e.printStackTrace();
            return defUrl;
        } finally {
            IoUtils.closeQuietly(response);
        }
    }

    /**
     * Maps event codes 10, 12, 15 and 16 to the start-download, downloaded, start-install and
     * installed lists. An empty or missing list comes back as null.
     */
    private List<String> getEventUrls(AdInfo2 adInfo, int eventType) {
        List<String> trackUrls = null;
        ReportResult.Builder result = new ReportResult.Builder().succeed(false);
        switch (eventType) {
            case 10:
                trackUrls = (List<String>) adInfo.getExtra(START_DOWNLOAD_URLS_KEY);
                break;
            case 12:
                trackUrls = (List<String>) adInfo.getExtra(DOWNLOADED_URLS_KEY);
                break;
            case 15:
                trackUrls = (List<String>) adInfo.getExtra(START_INSTALLED_URLS_KEY);
                break;
            case 16:
                trackUrls = (List<String>) adInfo.getExtra(INSTALLED_URLS_KEY);
                break;
        }
        if (trackUrls == null || trackUrls.size() == 0) {
            Logger.debug(LOG_TAG, "ignore event type " + eventType);
            trackUrls = null;
        } else {
            // replace the "__CLICK_ID__" mark with the saved download click id
            String clickId = (String) adInfo.getExtra(APP_DOWNLOAD_ID_KEY);
            if (!TextUtils.isEmpty(clickId)) {
                List<String> realUris = new ArrayList<>();
                for (String uri : trackUrls) {
                    if (uri != null) {
                        String realUri = uri.replace("__CLICK_ID__", clickId);
                        realUris.add(realUri);
                    }
                }
                trackUrls = realUris;
            }
        }
        return trackUrls;
    }

    /**
     * A null context returns at once and leaves everything unset. If the package lookup fails,
     * context is still stored, but the cached app fields and userAgent keep their previous values,
     * which are null on the first call.
     */
    private void loadAppInfo(Context context) {
        if (context == null) {
            return;
        }

        this.context = context;
        int appVersionCode;
        PackageInfo packageInfo = null;
        String appVersionName = "";
        PackageManager manager = context.getPackageManager();
        try {
            packageInfo = manager
                    .getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (packageInfo != null) {
            appVersionName = packageInfo.versionName;
            appVersionCode = packageInfo.versionCode;
            // Local variables shadow the static fields here, so the class name is needed to assign
            // the statics.
            IflytekWrapper.appVersionName = appVersionName;
            IflytekWrapper.appVersionCode = String.valueOf(appVersionCode);

            packageManager = context.getPackageManager();
            appName = (String) context.getApplicationInfo().loadLabel(packageManager);
            appPackageName = context.getPackageName();
            userAgent = Device.getUserAgent(context);
        }
    }

    /**
     * Runs one fetchAd on the executor. Any Exception, including runtime ones, becomes the
     * no-response error, so the listener gets exactly one response unless that response is null.
     */
    private class RequestTask implements Runnable {
        private AdRequest request;
        private AdResponseListener listener;

        RequestTask(AdRequest request, AdResponseListener listener) {
            this.request = request;
            this.listener = listener;
        }

        @Override
        public void run() {
            AdResponse response = null;
            try {
                response = fetchAd(request);
            } catch (Exception e) {
                Logger.error(LOG_TAG, "exception when request ad : " + e);
                e.printStackTrace();
                response = buildNoResponseError(request);
            }
            if (listener != null && response != null) {
                listener.onResponse(response);
            }
        }
    }
}
