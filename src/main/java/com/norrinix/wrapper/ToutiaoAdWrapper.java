/*
 * Wraps a remote JSON ad service behind the ISDKWrapper contract. init stores the host app's
 * package details and the context, and requestAd uses them to build a JSON body of app, device and
 * slot data. requestAd sends that body through the shared OkHttp client and turns the reply into
 * an AdResponse of AdInfo2 entries. requestAdAsync runs the same call on a pool thread through
 * AdRequestTask and hands the result to a listener. Parsed ads keep their landing or download link
 * and their impression and click tracking URL lists in extras, which openScanUrl, openDownloadUrl
 * and onAdEvent read back. init must run with a non-null context before any request, because the
 * device JSON and the installed-package scan dereference the context and package manager it sets.
 */
package com.norrinix.wrapper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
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
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * TTCN--头条 SDK 包装类
 *
 */
public class ToutiaoAdWrapper extends ISDKWrapper {
    /**
     * Tag passed to every Logger call in this class.
     */
    private static final String TAG = "NewsArticleSDKWrapper";
    /**
     * Returned by getSdkVersion and also sent as api_version in each request body, so changing it
     * changes both.
     */
    private static final String API_VERSION = "1.6";

    // 广告请求HOST、PATH
    private static final String SCHEME = "https";
    /**
     * SCHEME, API_HOST and AD_PATH are the only inputs to buildAdUrl.
     */
    private static final String API_HOST = "is.snssdk.com";
    private static final String LOG_HOST = "lf.snssdk.com";
    private static final String AD_PATH = "api/ad/union/get_ads_json/";
    private static final String CHECK_PATH = "api/ad/union/check_json/";
    private static final String DOWNLOAD_EVENT_PATH = "api/ad/union/download_event/";

    // http请求header
    private static final String JSON_CONTENT_TYPE = "application/json;charset=utf-8";

    // 信息流自定义字段key
    private static final String SCAN_URL_KEY = "tt_ad_scan_url";
    /**
     * SCAN_URL_KEY and DOWNLOAD_URL_KEY are written by parseAd and read by openScanUrl and
     * openDownloadUrl, so each writer and reader pair must use the same key.
     */
    private static final String DOWNLOAD_URL_KEY = "tt_ad_down_url";

    /**
     * Both keys hold a List<String> that parseAd stores only when the response array is non-empty;
     * buildEventResult casts the stored value back to that type.
     */
    private static final String IMP_URLS_KEY = "tt_view_imp_urls";
    private static final String CLICK_URLS_KEY = "tt_view_click_urls";

    private static boolean initialized = false;
    /**
     * These fields are static, so every instance shares the values from the most recent init or
     * loadAppInfo call.
     */
    private static String appId;  // 媒体ID
    /**
     * They stay null until a package lookup succeeds, and buildAppJson then writes null name,
     * package and version entries.
     */
    private static String versionName;
    private static String versionCode;
    private static String packageName;
    private static String appName;

    /**
     * The client and executor come from shared providers once, in the constructor; all ad and
     * report calls reuse them.
     */
    private OkHttpClient httpClient;

    /**
     * context and packageManager are set only by loadAppInfo, and only when it gets a non-null
     * context.
     */
    private Context context;
    private PackageManager packageManager;
    private ExecutorService executor;

    public ToutiaoAdWrapper() {
        httpClient = AdOkHttpClient.INSTANCE.getOkHttpClient();
        executor = ThreadPools.getExecutor();
    }

    @Override
    public String getSdkVersion() {
        return API_VERSION;
    }

    @Override
    public String getPlatformName() {
        return "toutiao";
    }

    @Override
    public void init(Context context, Map<String, Object> setOptions) {
        loadAppInfo(context);
        if (setOptions != null) {
            Object object = setOptions.get("app_id");
            if (object != null && object instanceof String) {
                appId = (String) object;
            }
        }

    }

    /**
     * 获取app版本等相关信息
     *
     * @param context 上下文
     */
    private void loadAppInfo(Context context) {
        // A null context leaves every field as it was.
        if (context != null) {
            this.context = context;
            PackageManager pm = this.context.getPackageManager();
            PackageInfo pi = null;
            // A lookup failure is printed and swallowed, so pi stays null and the version, name
            // and packageManager fields keep their earlier values.
            try {
                pi = pm.getPackageInfo(this.context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (pi != null) {
                versionName = pi.versionName;
                versionCode = String.valueOf(pi.versionCode);
                packageManager = this.context.getPackageManager();
                // loadLabel returns a CharSequence, which is cast to String here.
                appName = (String) this.context.getApplicationInfo().loadLabel(packageManager);
                packageName = this.context.getPackageName();
            }
        }
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void requestAdAsync(AdRequest adRequest, AdResponseListener adResponseListener)
            throws Exception {
        // A null request or listener is only logged. The method returns without running a task, so
        // no callback ever arrives.
        if (adRequest == null) {
            Logger.error(TAG, "requestAdAsync , adRequest == null");
            return;
        }

        if (adResponseListener == null) {
            Logger.error(TAG, "requestAdAsync , adResponseListener == null");
            return;
        }

        // The network call runs on a pool thread, so the listener is called from that thread and
        // not from the caller's thread.
        executor.execute(new AdRequestTask(adRequest, adResponseListener));
    }

    @Override
    public AdResponse requestAd(AdRequest adRequest) throws Exception {
        // buildRequestBody runs here, before the try block, so an exception while building the
        // JSON propagates to the caller and is not turned into a no-response result.
        Request request = new Request.Builder()
                .b("content-type", JSON_CONTENT_TYPE)
                .url(buildAdUrl())
                .a(buildRequestBody(adRequest)).build();
        Response response = null;
        AdResponse adResponse = null;
        // There are three outcomes. A 2xx reply goes to parseResponse. Any other reply goes to
        // parseErrorResponse. An IOException, including one thrown while parseErrorResponse reads
        // the body, yields noResponseResult.
        try {
            response = httpClient.newCall(request).execute();
            if (response != null) {
                if (response.isSuccessful()) {
                    adResponse = parseResponse(adRequest, response);
                } else {
                    adResponse = parseErrorResponse(adRequest, response);
                }
            }
        } catch (IOException e) {
            Logger.error(TAG, e.toString() + " fail " + new Date(System.currentTimeMillis()));
            adResponse = noResponseResult(adRequest);
            e.printStackTrace();
        } finally {
            // Runs on every path and releases the response body; on the exception path response is
            // still null.
            IoUtils.closeQuietly(response);
        }

        return adResponse;
    }

    /**
     * 生成请求TTCN的URL
     *
     * @return HttpUrl
     */
    private HttpUrl buildAdUrl() {
        // No query parameters are added, because every request field travels in the JSON body.
        HttpUrl url = new HttpUrl.Builder()
                .a(SCHEME)
                .f(API_HOST)
                .h(AD_PATH)
                .build();
        return url;
    }

    /**
     * 生成请求TTCN的请求数据
     * <p>
     * mediaType为此次请求体内容的类型
     *
     * @param adRequest adRequest
     * @return RequestBody
     */
    private RequestBody buildRequestBody(AdRequest adRequest) {
        JSONObject jsonObject = buildRequestJson(adRequest);
        // getBytes uses the platform default charset, which is UTF-8 on Android and matches the
        // declared content type.
        RequestBody requestBody = RequestBody.create(
                MediaType.parse(JSON_CONTENT_TYPE),
                jsonObject.toString().getBytes());
        return requestBody;
    }

    /**
     * 构建TT-SSP请求参数
     *
     * @param adRequest
     * @return
     */
    private JSONObject buildRequestJson(AdRequest adRequest) {
        JSONObject object = new JSONObject();
        // 请求唯一标识
        String requestId = HashUtils.hash(UUID.randomUUID().toString()).toLowerCase();
        object.put("request_id", requestId);
        object.put("api_version", API_VERSION);
        object.put("uid", "");

        // The user and app objects are added only when their builders return non-null; the other
        // top-level keys are always written.
        JSONObject userJson = buildUserJson();
        if (userJson != null) {
            object.put("user", userJson);
        }

        object.put("source_type", "app");

        JSONObject appJson = buildAppJson(adRequest);
        if (appJson != null) {
            object.put("app", appJson);
        }

        // The device data, user agent and client IP all come from Device helpers that need the
        // context set by init.
        object.put("device", buildDeviceJson());
        object.put("ua", Device.getUserAgent(context));
        object.put("ip", Device.getClientIp(context));

        // The slot array always holds exactly one entry, built from this request.
        JSONArray array = buildAdSlots(adRequest);
        object.put("adslots", array);
        Logger.info(TAG, "generateAdPostParams " + object.toString());
        return object;
    }

    /**
     * 构建用户数据json
     *
     * @return
     */
    private JSONObject buildUserJson() {
        JSONObject object = new JSONObject();
        object.put("gender", 0);
        object.put("age", 28);
        object.put("keywords", "");
        object.put("app_list", getInstalledAppPackages());
        object.put("data", "");
        return null;
    }


    /**
     * 构建地点信息json
     *
     * @param adRequest
     * @return
     */
    private JSONObject buildGeoJson(AdRequest adRequest) {
        JSONObject object = new JSONObject();
        object.put("latitude", "");
        object.put("longitude", "");
        object.put("city", "");
        object.put("province", "");
        object.put("district", "");
        return null;
    }

    /**
     * TTCN获取手机上安装的应用包名
     *
     * @return String[]
     */
    private String[] getInstalledAppPackages() {
        List<PackageInfo> packageInfos = null;
        // packageManager must already be set by loadAppInfo, or this call throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            packageInfos = packageManager.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
        } else {
            packageInfos = packageManager.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
        }
        String[] userInstalledPackages = null;
        // A null or empty package list yields an empty array, never null.
        if (packageInfos != null && packageInfos.size() != 0) {
            int size = packageInfos.size();
            List<String> tempInfos = new ArrayList<String>();
            for (int i = 0; i < size; i++) {
                PackageInfo packageInfo = packageInfos.get(i);
                // flags & FLAG_SYSTEM is either 0 or the flag bit, so only non-system packages
                // pass. For example, flags 0x81 masked with FLAG_SYSTEM (0x1) gives 1, and that
                // package is skipped.
                if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
                    tempInfos.add(packageInfo.packageName);
                }
            }
            userInstalledPackages = tempInfos.toArray(new String[tempInfos.size()]);
        } else {
            userInstalledPackages = new String[0];
        }
        return userInstalledPackages;
    }

    /**
     * 构建app数据json
     *
     * @param adRequest
     * @return
     */
    private JSONObject buildAppJson(AdRequest adRequest) {
        // The app id comes from the request object, not from the static appId set by init.
        JSONObject object = new JSONObject();
        object.put("appid", adRequest.getAppId());
        object.put("name", appName);
        object.put("package_name", packageName);
        object.put("version", versionName);

        JSONObject geoJson = buildGeoJson(adRequest);
        if (geoJson != null) {
            object.put("geo", geoJson);
        }

        object.put("is_paid_app", false);
        return object;
    }

    /**
     * 构建设备数据json
     *
     * @return
     */
    private JSONObject buildDeviceJson() {
        // did and power_on_time are always sent as empty strings; the other values are read from
        // the device at call time.
        JSONObject object = new JSONObject();
        object.put("did", "");
        object.put("imei", Device.getImei(context));
        object.put("android_id", Device.getAndroidId(context));
        object.put("uuid", Device.getUuid());
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager.getConnectionInfo();
        // The two Wi-Fi keys are written only when connection info exists; otherwise they are
        // absent from the object.
        if (info != null) {
            object.put("ssid", info.getBSSID());
            object.put("wifi_mac", info.getMacAddress());
        }
        object.put("phone_name", Device.getPhoneName());
        object.put("power_on_time", "");
        object.put("imsi", Device.getImsi(context));
        object.put("rom_version", Device.getRomVersion());
        // Build.TIME is a millisecond timestamp, sent as its decimal string.
        object.put("sys_compiling_time", String.valueOf(Build.TIME));
        object.put("type", 1);
        object.put("os", 1);
        object.put("os_version", Device.getOsVersion());
        object.put("vendor", Device.getVendor());
        object.put("model", Device.getPhoneName());
        object.put("language", Device.getLanguage());
        object.put("conn_type", getConnectionType());
        object.put("mac", Device.getMacAddress(context));
        object.put("screen_width", Device.getScreenWidth(context));
        object.put("screen_height", Device.getScreenHeight(context));
        return object;
    }

    /**
     * 发送给 TTCN 网络类型的对应值
     *
     * @return 网络类型，取值：
     * 1：WiFi、2：2G 网络、3：3G 网络、4：4G 网络、0：未知
     */
    private int getConnectionType() {
        // Device.getNetworkType must not return null, since a switch on a null enum throws
        // NullPointerException. Any enum value not listed maps to 0.
        Device.NetworkType networkType = Device.getNetworkType(context);
        int ttNetType = 0;
        switch (networkType) {
            case NETWORK_WIFI:
                ttNetType = 1;
                break;
            case NETWORK_2G:
                ttNetType = 2;
                break;
            case NETWORK_3G:
                ttNetType = 3;
                break;
            case NETWORK_4G:
                ttNetType = 4;
                break;
            default:
                ttNetType = 0;
                break;
        }
        return ttNetType;
    }

    private JSONArray buildAdSlots(AdRequest adRequest) {
        JSONArray array = new JSONArray();
        JSONObject object = buildAdSlot(adRequest);
        array.add(object);
        return array;
    }

    private JSONObject buildAdSlot(AdRequest adRequest) {
        JSONObject object = new JSONObject();
        object.put("id", adRequest.getSlotId());

        // These defaults are overridden per slot type. banner_adv gives adtype 1 and pos 1.
        // insert_adv gives 2 and 4. app_wall and openapp_adv keep adtype 3 with pos 5. feed_adv
        // and original_adv give 5 and 3. Any other string gives adtype 3 and pos 3. A null slot
        // type throws NullPointerException in the String switch.
        int adtype = 3;  //广告类型
        int pos = 1;  //广告位置

        switch (adRequest.getSlotType()) {
            case "banner_adv":
                adtype = 1;
                break;
            case "insert_adv":
                pos = 4;
                adtype = 2;
                break;
            case "app_wall":
            case "openapp_adv":
                pos = 5;
                break;
            case "feed_adv":
            case "original_adv":
                pos = 3;
                adtype = 5;
                break;
            default:
                pos = 3;
                break;
        }

        object.put("adtype", adtype);
        object.put("pos", pos);

        // accepted_size is a one-element array holding the request's width and height.
        JSONObject accepted_size = new JSONObject();
        accepted_size.put("width", adRequest.getWidth());
        accepted_size.put("height", adRequest.getHeight());
        JSONArray array = new JSONArray();
        array.add(accepted_size);
        object.put("accepted_size", array);
        object.put("ad_count", adRequest.getAdCount());

        return object;
    }

    /**
     * 解析广告请求的返回结果
     *
     * @param adRequest
     * @param response  网络返回的http响应
     * @return
     */
    private AdResponse parseResponse(final AdRequest adRequest,
                                     final Response response) {
        // The builder is created from the request, so it already carries the request's identity
        // before any ads are added.
        AdResponse.AdResponseBuilder adResponseBuilder = adRequest.createResponseBuilder("toutiao");
        try {
            // The body bytes are decoded with the platform default charset.
            byte[] bytes = response.body().bytes();
            String resBody = new String(bytes);
            JSONObject datas = JSONObject.parseObject(resBody);
            // A body that fastjson parses to null gives a failure response at once, with no ads.
            if (datas == null) {
                return adResponseBuilder.setSuccess(false)
                        .setMessage("resBody is null")
                        .build();
            }
            String request_id = (String) datas.get("request_id");
            JSONArray data = datas.getJSONArray("ads");
            // getIntValue yields 0 for absent keys, so a reply without status_code looks up
            // ErrorMessages with "0".
            int processingTimeMs = datas.getIntValue("processing_time_ms");
            int statusCode = datas.getIntValue("status_code");
            int reason = datas.getIntValue("reason");
            int expirationTime = datas.getIntValue("expiration_time");
            if (data == null) {
                return adResponseBuilder.setSuccess(false)
                        .setMessage("no ads return from this posId. resBody:" + resBody + " errorMessage:"
                                + ErrorMessages.getMessage("toutiao", String.valueOf(statusCode)))
                        .build();
            }
            int size = data.size();
            for (int i = 0; i < size; i++) {
                // The cast requires each ads entry to be a JSON object, or a ClassCastException
                // escapes this method. Null entries and null parseAd results are skipped.
                JSONObject adJsonObj = (JSONObject) data.get(i);
                if (adJsonObj != null) {
                    AdInfo2 adInfo = parseAd(adRequest, adJsonObj);
                    if (adInfo != null) {
                        adResponseBuilder.addAd(adInfo);
                    }
                }
            }

            // Success requires at least one parsed ad. An empty ads array gives the "no ad"
            // failure, not the statusCode message.
            if (adResponseBuilder.isEmpty()) {
                adResponseBuilder.setSuccess(false)
                        .setMessage("no ad return from this posId.");
            } else {
                adResponseBuilder.setSuccess(true);
            }
        } catch (IOException e) {
            Logger.error(TAG, "convertResponse exception" + e.toString());
            e.printStackTrace();
        }
        return adResponseBuilder.build();
    }

    /**
     * 解析广告内容
     *
     * @param adJsonObj 广告json
     * @return
     */
    private AdInfo2 parseAd(final AdRequest adRequest, final JSONObject adJsonObj) {
        AdInfo2 adInfo = null;
        // A missing creative is the only case that returns null; every other ad yields an AdInfo2,
        // even one with empty fields.
        String adId = adJsonObj.getString("ad_id");
        JSONObject creative = adJsonObj.getJSONObject("creative");
        int price = adJsonObj.getIntValue("price");
        if (creative == null) {
            return null;
        } else {
            adInfo = adRequest.createAdInfo("toutiao");
            int creativeType = creative.getIntValue("creative_type");

            int interactionType = creative.getIntValue("interaction_type");

            //2、parse image
            JSONObject cImage = creative.getJSONObject("image");
            String cUrl = cImage.getString("url");
            int cWidth = cImage.getIntValue("width");
            int cHeight = cImage.getIntValue("height");
            // The image URL is stored even when empty, but it joins the image list only when
            // non-empty.
            adInfo.setImageUrl(cUrl);
            if (!TextUtils.isEmpty(cUrl)) {
                adInfo.addImage(new AdInfo2.AdImage(cUrl, cWidth, cHeight));
            }
            adInfo.setImageSize(cWidth, cHeight);


            // Interaction types 2 and 3 become internal type 1, with target_url stored as the scan
            // link. Type 4 becomes internal type 2, with download_url stored as the download link.
            // Any other value leaves both the type and the links unset, so openScanUrl and
            // openDownloadUrl then pass null.
            switch (interactionType) {
                case 2:
                case 3: {
                    String target_url = creative.getString("target_url");
                    adInfo.setInteractionType(1);
                    adInfo.setTargetUrl(target_url);
                    adInfo.setExtra(SCAN_URL_KEY, target_url);
                    break;
                }
                case 4: {
                    String downloadUrl = creative.getString("download_url");
                    adInfo.setInteractionType(2);
                    adInfo.setTargetUrl(downloadUrl);
                    adInfo.setExtra(DOWNLOAD_URL_KEY, downloadUrl);
                    break;
                }
            }

            String title = creative.getString("title");
            adInfo.setTitle(title);

            String description = creative.getString("description");
            adInfo.setDescription(description);

            String source = creative.getString("source");

            // 5、APP信息
            String appName = creative.getString("app_name");
            adInfo.setAppName(appName);
            String packageName = creative.getString("package_name");
            adInfo.setPackageName(packageName);
            // Gives the ad the context from init.
            adInfo.attachContext(context);

            // 6、监控
            JSONArray winNoticeUrls = creative.getJSONArray("win_notice_url");
            JSONArray impUrls = creative.getJSONArray("show_url");
            // The tracking lists are stored only when non-empty, so buildEventResult sees null for
            // an ad without them and reports nothing.
            if (impUrls != null && impUrls.size() > 0) {
                adInfo.setExtra(IMP_URLS_KEY, impUrls.toJavaList(String.class));
            }

            JSONArray clickUrls = creative.getJSONArray("click_url");
            if (clickUrls != null && clickUrls.size() > 0) {
                adInfo.setExtra(CLICK_URLS_KEY, clickUrls.toJavaList(String.class));
            }

            String ext = creative.getString("ext");
            int imageMode = creative.getIntValue("image_mode");
            // Image modes 2 and 3 give style 2 when both title and description are empty, and
            // style 3 otherwise. Mode 4 gives style 5 and reads image_list. Other modes leave the
            // style unset.
            switch (imageMode) {
                case 2:
                case 3: {
                    if (TextUtils.isEmpty(title) && TextUtils.isEmpty(description)) {
                        adInfo.setStyleType(2);
                    } else {
                        adInfo.setStyleType(3);
                    }
                    break;
                }
                case 4: {
                    adInfo.setStyleType(5);
                    JSONArray imageList = creative.getJSONArray("image_list");
                    if (imageList != null && imageList.size() > 0) {
                        List<String> imgs = new ArrayList<String>();
                        int imgListSize = imageList.size();
                        for (int i = 0; i < imgListSize; i++) {
                            // Each image_list entry must be a JSON object. Its URL goes both into
                            // the AdImage list and into the plain URL list set below.
                            JSONObject imgObj = (JSONObject) imageList.get(i);
                            String imageUrl = imgObj.getString("url");
                            int imgWidth = imgObj.getIntValue("width");
                            int imgHeight = imgObj.getIntValue("height");
                            adInfo.addImage(new AdInfo2.AdImage(imageUrl, imgWidth, imgHeight));
                            imgs.add(imageUrl);
                        }
                        adInfo.setImageList(imgs);
                    }
                    break;
                }
                default:
                    break;
            }

            // 8、电话号码
            String phoneNum = creative.getString("phone_num");

            // 9、按钮文案
            String buttonText = creative.getString("button_text");
            adInfo.setButtonText(buttonText);

            // 10、icon
            String iconUrl = creative.getString("icon");
            adInfo.setIconUrl(iconUrl);
            if (!TextUtils.isEmpty(iconUrl)) {
                // The icon is added through the two-argument AdImage constructor, and only when
                // its URL is non-empty.
                adInfo.addImage(new AdInfo2.AdImage(iconUrl, 1));
            }
        }
        return adInfo;
    }

    /**
     * 解析广告错误请求的返回结果
     *
     * @param adRequest
     * @param response  响应信息
     * @return
     */
    private AdResponse parseErrorResponse(final AdRequest adRequest,
                                          final Response response) throws IOException {
        String errMsg;

        // Reading the body can throw IOException, which requestAd catches and turns into a
        // no-response result.
        int code = response.code();
        String message = response.message();
        String body = response.body().string();
        errMsg = "ad request failed, errCode: " + code + ", errMsg: " + (TextUtils.isEmpty(message) ? "not define" : (message + ", body: " + body));
        // The returned message holds only the HTTP code and status message. For example, a 503
        // with "Service Unavailable" gives {"httpResponseCode":503,"errMsg":"Service
        // Unavailable"}, and an empty message becomes "not define".
        JSONObject errInfo = new JSONObject();
        errInfo.put("httpResponseCode", code);
        errInfo.put("errMsg", TextUtils.isEmpty(message) ? "not define" : message);

        AdResponse.AdResponseBuilder adResponseBuilder = adRequest.createResponseBuilder("toutiao");
        return adResponseBuilder.setMessage(errInfo.toJSONString()).build();
    }

    /**
     * 无返回的情况下返回AdResponse
     *
     * @param adRequest 广告请求
     * @return
     */
    private AdResponse noResponseResult(AdRequest adRequest) {
        // This builder is created directly rather than from the request, so platform, request id,
        // slot id and slot type are copied by hand. Success is not set here.
        return new AdResponse.AdResponseBuilder()
                .setPlatform("toutiao")
                .setRequestId(adRequest.getRequestId())
                .setSlotId(adRequest.getSlotId())
                .setSlotType(adRequest.getSlotType())
                .setMessage("Request has no response.")
                .build();
    }

    /**
     * A non-static inner class, so it calls the enclosing wrapper's requestAd and
     * noResponseResult.
     */
    private class AdRequestTask implements Runnable {

        private AdRequest request;
        private AdResponseListener listener;

        AdRequestTask(AdRequest request, AdResponseListener listener) {
            this.request = request;
            this.listener = listener;
        }

        @Override
        public void run() {
            AdResponse adResponse = null;
            // Any exception is logged and answered with a no-response result. The listener is
            // called only with a non-null response.
            try {
                adResponse = requestAd(request);
            } catch (Exception e) {
                Logger.error(TAG, "exception when request ad : " + e);
                e.printStackTrace();
                adResponse = noResponseResult(request);
            }
            if (listener != null && adResponse != null) {
                listener.onResponse(adResponse);
            }
        }
    }

    @Override
    public boolean isPreloadSupported() {
        return false;
    }

    @Override
    public void openScanUrl(AdInfo2 adInfo, AdClickCallback adLoadCallback) throws Exception {
        // The extra is null when the ad's interaction type set no scan link, and that null is
        // passed to the callback unchanged.
        String scanUrl = (String) adInfo.getExtra(SCAN_URL_KEY);
        adLoadCallback.handleUrl(scanUrl);
    }

    @Override
    public boolean isDownloadPreloadSupported() {
        return false;
    }

    @Override
    public void openDownloadUrl(AdInfo2 adInfo, AdClickCallback adLoadCallback) throws Exception {
        // The link is present only for interaction type 4 ads, as set in parseAd.
        String downloadUrl = (String) adInfo.getExtra(DOWNLOAD_URL_KEY);
        adLoadCallback.handleUrl(downloadUrl);
    }

    @Override
    public ReportResult onAdEvent(int adEvent, AdInfo2 adInfo) throws Exception {
        // Only events 0, 1, 10, 12, 16 and 18 reach buildEventResult. Any other event returns null
        // without a network call.
        Logger.info(TAG, "onEvent adEvent " + AdEvent.eventName(adEvent) + " adInfo " + adInfo.describe());
        ReportResult result = null;
        switch (adEvent) {
            case 0:
            case 1:
            case 10:
            case 12:
            case 16:
            case 18:
                result = buildEventResult(adEvent, adInfo);
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * 广告事件日志上传广告事件回调
     *
     * @param adEvent 广告事件
     */
    private ReportResult buildEventResult(final int adEvent, AdInfo2 adInfo) {
        List<String> targetUrls = null;
        switch (adEvent) {
            case 0:
                // Only events 0 (impression list) and 1 (click list) select URLs. Every other
                // event keeps targetUrls null, so it is logged and gives a null result.
                targetUrls = (List<String>) adInfo.getExtra(IMP_URLS_KEY);
                break;
            case 1:
                targetUrls = (List<String>) adInfo.getExtra(CLICK_URLS_KEY);
                break;
            case 10:
                break;
            case 12:
                break;
            case 16:
                break;
            default:
                break;
        }
        ReportResult reportResult = null;
        if (targetUrls == null) {
            Logger.info(TAG, "event view imp failed imp urls is null");
        } else {
            // The log line prints the report result, which comes from reportUrls whether or not
            // any URL connected.
            reportResult = reportUrls(targetUrls);
            Logger.info(TAG, "adInfo " + adInfo.describe() + " report event " + AdEvent.eventName(adEvent) + " report succeed " + reportResult);
        }
        return reportResult;
    }

    /**
     * 上报目标地址
     *
     * @param targetUrls 上报地址
     * @return
     */
    private ReportResult reportUrls(List<String> targetUrls) {
        if (targetUrls == null) {
            return null;
        } else {
            ReportResult.Builder resultBuilder = new ReportResult.Builder();
            // 逐个上报，失败时重试一次
            for (String url : targetUrls) {
                // Empty URLs are skipped and add no child. Each other URL is tried once, and a
                // second time if the first attempt did not connect. Only the last attempt's result
                // is added.
                if (!TextUtils.isEmpty(url)) {
                    ReportResult reportResult = reportUrl(url);
                    if (!reportResult.isAnyConnected()) {
                        reportResult = reportUrl(url);
                    }
                    resultBuilder.addChild(reportResult);
                }
            }
            return resultBuilder.build();
        }
    }

    /**
     * 上报广告事件
     *
     * @param targetUrl  上报地址
     * @return
     */
    private ReportResult reportUrl(String targetUrl) {
        // The result starts as unconnected and is marked connected only on a 2xx reply.
        ReportResult.Builder resultBuilder = new ReportResult.Builder(targetUrl);
        resultBuilder.connect(false);
        // The request carries the JSON content-type header and the device user agent, and no body.
        // A malformed URL makes the builder throw IllegalArgumentException, which is not caught
        // here.
        Request request = new Request.Builder()
                .b("content-type", JSON_CONTENT_TYPE)
                .b("User-Agent", Device.getUserAgent(context))
                .url(targetUrl)
                .build();
        Response response = null;
        try {
            response = httpClient.newCall(request).execute();
            if (response.isSuccessful()) {
                Logger.info(TAG, targetUrl + " event report requestTrackUrl succeed");
                resultBuilder.connect(true);
            } else {
                Logger.info(TAG, "Event report requestTrackUrl failed");
                // A non-2xx reply records its message and code. An IOException instead records
                // code "-1", message "no net" and the exception text as body.
                resultBuilder.setMsg(response.message()).setCode(String.valueOf(response.code()));
            }
        } catch (IOException e) {
            Logger.error(TAG, "report event failed " + e.toString());
            resultBuilder.setCode("-1").setMsg("no net").setBody(e.toString());
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(response);
        }
        return resultBuilder.build();
    }

}
