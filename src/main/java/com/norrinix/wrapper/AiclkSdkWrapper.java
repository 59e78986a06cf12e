/*
 * Adapts an ad network's JSON-over-HTTP API to the ISDKWrapper interface. init stores the Context
 * and package name and may switch to the test host. requestAdSync then validates the request,
 * posts a five-section JSON body and turns the reply into an AdResponse holding an AdInfo2.
 * requestAd runs that same synchronous path on a shared executor through RequestTask.
 * parseResponse stores tracking URL lists in the AdInfo2 extras, and onEvent later reads them back
 * to fire tracking requests through reportUrls and reportUrl. init must run before any request,
 * because context and packageName are set only there.
 */
package com.norrinix.wrapper;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.norrinix.ad.AdEvent;
import com.norrinix.ad.AdInfo2;
import com.norrinix.common.Device;
import com.norrinix.common.ThreadPools;
import com.norrinix.common.log.IoUtils;
import com.norrinix.common.log.Logger;
import com.norrinix.common.log.RtlUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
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
 * Aiclk 联盟 sdk 包装
 */

public class AiclkSdkWrapper extends ISDKWrapper {
    private static final String TAG = "AiclkSDKWrapper";

    /**
     * Selectors passed to buildSection, each choosing one top-level JSON section; buildRequestBody
     * asks for all five, so the numbers matter only inside this class.
     */
    private static final int TYPE_CLIENT = 0x01;
    private static final int TYPE_MEDIA = 0x02;
    private static final int TYPE_DEVICE = 0x03;
    private static final int TYPE_NETWORK = 0x04;
    private static final int TYPE_ADSLOT = 0x05;

    /**
     * Pieces of the ad endpoint assembled by buildApiUrl, where testMode chooses between the two
     * hosts.
     */
    private static final String SCHEME = "https";
    private static final String TEST_HOST = "testapi.aiclk" + ".com";
    private static final String HOST = "api.aiclk" + ".com";
    private static final String API_PATH = "v3/json";
    private static final String CONTENT_TYPE = "application/json;charset=utf-8";
    // 1.6.4
    private static final String SDK_VERSION = "1.6.4";
    /**
     * Extras keys shared by parseResponse, which stores the tracking lists, and reportEvent, which
     * reads them back, so renaming one side alone stops event reporting. The video key holds a
     * list of maps rather than a list of strings.
     */
    private static final String VIEW_IMP_URLS_KEY = "aiclk_view_imp_urls";
    private static final String VIDEO_IMP_URLS_KEY = "aiclk_video_imp_urls";
    private static final String VIEW_CLICK_URLS_KEY = "aiclk_view_click_urls";
    /**
     * Marker written into the request's extras before the single retry in requestAdSync; it stays
     * there afterwards, so reusing the same AdRequest object gives no further retry.
     */
    private static final String TENCENT_AD_TRIED_KEY = "tencent_request_ad_tried";
    /**
     * Set only by init; used for the User-Agent header, the device and network fields and the
     * app-download fields of an AdInfo2.
     */
    private Context context;
    private OkHttpClient httpClient;
    private ExecutorService executor;
    /**
     * Static, so every instance shares it and the latest init call decides its value; buildSection
     * reads it for the media section.
     */
    private static String packageName;

    /**
     * Static and only ever OR-ed towards true, so once any init sees the test channel, every
     * instance uses the test host and sends network type 1 from then on.
     */
    private static boolean testMode = false;

    /**
     * Static table from slot-type names to numeric codes, filled once when the class loads.
     */
    private static final Map<String, Integer> AD_TYPE_CODES = new HashMap<>();

    static {
        AD_TYPE_CODES.put("original_adv", 1);
        AD_TYPE_CODES.put("banner_adv", 2);
    }

    /**
     * Only the shared HTTP client and thread pool are taken here; context and packageName stay
     * unset until init.
     */
    public AiclkSdkWrapper() {
        httpClient = AdOkHttpClient.INSTANCE.getOkHttpClient();
        executor = ThreadPools.getExecutor();
    }

    @Override
    public String getVersion() {
        return SDK_VERSION;
    }

    @Override
    public String getName() {
        return "aiclk";
    }

    @Override
    public void init(Context context, Map<String, Object> config) {
        // The |= keeps test mode on if an earlier init already set it, rather than resetting it on
        // each call.
        testMode |= Device.isTestChannel("aiclk");
        Logger.d(TAG, "[init] AiclkSDKWrapper");
        this.context = context;
        packageName = this.context.getPackageName();
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public AdResponse requestAdSync(AdRequest adRequest) throws Exception {
        Logger.d(TAG, "[requestAdSync] params : " + adRequest);
        AdResponse response = null;
        // A non-empty message means the app id or slot id is missing. No network call is made, and
        // the message becomes the body of a response built without setSuccess.
        String errorMsg = validateParams(adRequest);
        if (!TextUtils.isEmpty(errorMsg)) {
            return new AdResponse.AdResponseBuilder().setPlatform("aiclk")
                    .setRequestId(adRequest.getRequestId()).setSlotId(adRequest.getAdSlotId())
                    .setAdType(adRequest.getSlotType()).setBody(errorMsg).build();
        }

        Request request = new Request.Builder()
                .b("content-type", CONTENT_TYPE)
                .b("User-Agent", Device.getUserAgent(context))
                .url(buildApiUrl())
                .a(buildRequestBody(adRequest))
                .d();
        Response resp = null;
        try {
            // Blocking call on the caller's thread; requestAd keeps it off the caller by running
            // this method inside RequestTask.
            resp = httpClient.newCall(request).b();
            if (resp != null) {
                Logger.e(TAG, "response:" + resp.toString());
                // When resp.d() holds there are three outcomes. 200 parses the body. 204 and 400
                // return a body holding httpResponseCode and message. Any other value leaves
                // response null, so the "Request has no response." fallback below is used.
                if (resp.d()) {
                    if (resp.c() == 200) {
                        response = parseResponse(adRequest, resp.h().g());
                    } else if (resp.c() == 204 || resp.c() == 400) {
                        JSONObject body = new JSONObject();
                        body.put("httpResponseCode", resp.c());
                        body.put("message", resp.e() != null ? resp.e() : "no message");

                        response = new AdResponse.AdResponseBuilder().setPlatform("aiclk")
                                .setRequestId(adRequest.getRequestId())
                                .setSlotId(adRequest.getAdSlotId())
                                .setAdType(adRequest.getSlotType())
                                .setBody(body.toJSONString()).build();
                    }
                } else {
                    // 请求失败时重试一次
                    Map<String, Object> extras = adRequest.getExtras();
                    // At most one retry: the first failure sets the flag and recurses with the
                    // same request, and the second failure finds "true" and returns a body built
                    // from resp.c() and resp.e(). The extras map must be non-null and writable,
                    // since it is read and then written here.
                    if (TextUtils.equals("true", (String) extras.get(TENCENT_AD_TRIED_KEY))) {
                        JSONObject body = new JSONObject();
                        body.put("httpResponseCode", resp.c());
                        body.put("message", resp.e() != null ? resp.e() : "no message");
                        Logger.e(TAG, "request ad twice failed, errCode: " + resp.c() +
                                ", errMsg: " + body.toString());

                        response = new AdResponse.AdResponseBuilder().setPlatform("aiclk")
                                .setRequestId(adRequest.getRequestId())
                                .setSlotId(adRequest.getAdSlotId())
                                .setAdType(adRequest.getSlotType())
                                .setBody(body.toJSONString()).build();
                        return response;
                    }
                    extras.put(TENCENT_AD_TRIED_KEY, "true");
                    // The recursive call opens and closes its own response; this one is still
                    // closed by the finally block once the return value has been computed.
                    response = requestAdSync(adRequest);
                    return response;
                }
            }
        } catch (IOException e) {
            // An IOException is only printed and falls through to the fallback body. Other
            // exceptions leave the method; on the requestAd path RequestTask catches them.
            e.printStackTrace();
        } finally {
            IoUtils.close(resp);
        }

        if (response == null) {
            response = new AdResponse.AdResponseBuilder().setPlatform("aiclk")
                    .setRequestId(adRequest.getRequestId()).setSlotId(adRequest.getAdSlotId())
                    .setAdType(adRequest.getSlotType()).setBody("Request has no response.").build();
        }
        // Every path returns a response here; a failure shows up only as its body text.
        return response;
    }

    @Override
    public void requestAd(AdRequest adRequest, AdResponseListener callback) {
        // Returns at once; the callback fires later on an executor thread, not on the caller's
        // thread.
        executor.execute(new RequestTask(adRequest, callback));
    }

    @Override
    public boolean isBidding() {
        return false;
    }

    @Override
    public void requestWebUrl(AdInfo2 adInfo, AdClickCallback callback) {
        callback.onResult(buildWebUrl(adInfo));
    }

    @NonNull
    private String buildWebUrl(AdInfo2 adInfo) {
        String clickSourceUrl = adInfo.getWebUrl();
        JSONObject sd = new JSONObject();
        sd.put("down_x", adInfo.getDownX());
        sd.put("down_y", adInfo.getDownY());
        sd.put("slot_w", adInfo.getSlotWidth());
        sd.put("slot_h", adInfo.getSlotHeight());
        Logger.d(TAG, "requestWebUrl, sd=" + sd.toJSONString());
        return clickSourceUrl + "&sd=" + URLEncoder.encode(sd.toJSONString());
    }

    @Override
    public boolean isDownloadSupported() {
        return false;
    }

    @Override
    public void requestClickUrl(AdInfo2 adInfo, AdClickCallback callback) throws Exception {
        // The click URL is the ad's web URL unchanged, without the sd parameter that requestWebUrl
        // adds.
        callback.onResult(adInfo.getWebUrl());
    }

    @Override
    public ReportResult onEvent(int event, AdInfo2 info) throws Exception {
        ReportResult result = null;
        Logger.d(TAG, "onEvent " + AdEvent.getEventName(event) + " adInfo " + info.getAdId());
        // Only events 0, 1, 10, 12, 16 and 18 are reported, and any other event returns null. Of
        // these, reportEvent finds URLs only for 0 and 1, so the rest come back as the "-2"
        // empty-list result from reportUrls.
        switch (event) {
            case 0:
            case 1:
            case 10:
            case 12:
            case 16:
            case 18:
                result = reportEvent(event, info);
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Returns the first missing-field message, or null when both ids are present; requestAdSync
     * treats any non-empty result as a failure.
     */
    private String validateParams(AdRequest adRequest) {
        if (RtlUtils.isNullOrEmpty(adRequest.getAppId())) {
            return "Aiclk app id is null";
        }

        if (RtlUtils.isNullOrEmpty(adRequest.getAdSlotId())) {
            return "Aiclk ad position id is null";
        }

        return null;
    }

    private HttpUrl buildApiUrl() {
        // Built from the constants alone; only testMode changes the result between calls.
        HttpUrl url = new HttpUrl.Builder()
                .a(SCHEME)
                .f(testMode ? TEST_HOST : HOST)
                .h(API_PATH)
                .c();
        return url;
    }

    /**
     * Sends one JSON object with media, device, network, client and adslot keys, each filled by
     * buildSection; the same text is logged before it is sent.
     */
    private RequestBody buildRequestBody(AdRequest adRequest) {
        JSONObject data = new JSONObject();
        data.put("media", buildSection(adRequest, TYPE_MEDIA));
        data.put("device", buildSection(adRequest, TYPE_DEVICE));
        data.put("network", buildSection(adRequest, TYPE_NETWORK));
        data.put("client", buildSection(adRequest, TYPE_CLIENT));
        data.put("adslot", buildSection(adRequest, TYPE_ADSLOT));
        Logger.e(TAG, "RequestBody:" + data.toString());
        return RequestBody.create(MediaType.a(CONTENT_TYPE), data.toString().getBytes());
    }

    /**
     * Returns a new object for one selector, and an unknown selector yields an empty object. The
     * media section reads the static packageName, so init must have run first.
     */
    private JSONObject buildSection(AdRequest adRequest, int type) {
        JSONObject section = new JSONObject();
        JSONObject subObject;
        switch (type) {
            case TYPE_MEDIA:
                section.put("type", 1);
                subObject = new JSONObject();
                subObject.put("package_name", packageName);
                Device.getPackageInfo(context, packageName, 8192);
                String appVersion = "1.0";
                subObject.put("app_version", appVersion);
                section.put("app", subObject);
                break;
            case TYPE_CLIENT:
                section.put("type", 3);
                section.put("version", "1.6.7");
                break;
            case TYPE_DEVICE:
                // Device identifiers and screen size come from the Device helpers; os_type is
                // fixed at 1.
                section.put("id_imei", Device.getImei(context));
                section.put("id_androidid", Device.getAndroidId(context));
                section.put("id_mac", Device.getMacAddress(context));
                section.put("height", Device.getScreenHeight(context));
                section.put("width", Device.getScreenWidth(context));
                section.put("brand", Device.getBrand());
                section.put("model", Device.getModel());
                section.put("os_type", 1);
                section.put("os_version", Device.getOsVersion());
                break;
            case TYPE_NETWORK:
                // 测试环境固定传 1
                int networkType;
                // Test mode always sends 1, the same code getNetworkTypeCode gives for Wi-Fi.
                if (testMode) {
                    networkType = 1;
                } else {
                    networkType = getNetworkTypeCode();
                }
                section.put("type", networkType);
                break;
            case TYPE_ADSLOT:
                section.put("id", adRequest.getAdSlotId());
                section.put("type", 1);
                section.put("width", adRequest.getWidth());
                section.put("height", adRequest.getHeight());
                section.put("capacity", adRequest.getCapacity());
                break;
        }
        return section;
    }

    /**
     * Maps the device network type to the request code: Wi-Fi 1, 2G 3, 3G 4, 4G 5, and 2 for any
     * other value.
     */
    private int getNetworkTypeCode() {
        int code = 2;
        switch (Device.getNetworkType(context)) {
            case NETWORK_WIFI:
                code = 1;
                break;
            case NETWORK_2G:
                code = 3;
                break;
            case NETWORK_3G:
                code = 4;
                break;
            case NETWORK_4G:
                code = 5;
                break;
        }
        return code;
    }

    /**
     * Produces a successful response only when the reply has an ads object whose material_type is
     * 1 and which holds native_material. Every other shape, including text that fails to parse,
     * yields a response without an AdInfo2, whose body is the text of json.
     */
    private AdResponse parseResponse(AdRequest adRequest, String responseBody) {
        AdResponse.AdResponseBuilder builder = adRequest.createResponseBuilder("aiclk");
        JSONObject json = new JSONObject();
        AdInfo2 adInfo2 = null;
        JSONObject jResp = null;
        try {
            // A parse failure is only printed and leaves jResp null, which leads to the
            // unsuccessful branch.
            jResp = JSONObject.parseObject(responseBody);
        } catch (Exception e) {
            e.printStackTrace();
        }
        JSONObject jAds = jResp != null ? jResp.getJSONObject("ads") : null;

        // Inside ads, a missing material_type reads as 0 through getIntValue, which takes the html
        // branch rather than the native one.
        int materialType = jAds != null ? jAds.getIntValue("material_type") : 1;
        if (materialType == 1 && jAds != null) {
            JSONObject jMaterial = jAds.getJSONObject("native_material");
            if (jMaterial != null) {
                adInfo2 = adRequest.createAdInfo("aiclk");
                int type = jMaterial.getIntValue("type");
                // Any interaction_type other than 2 is stored as 1; only 2 enables the app fields
                // read from ext further down.
                int interactionType = jMaterial.getIntValue("interaction_type") == 2 ? 2 : 1;
                adInfo2.setInteractionType(interactionType);
                // The snippet object depends on type: 2, 6 and 7 use image_snippet, 1, 3 and 5 use
                // text_icon_snippet, and 4 uses video_snippet. An unknown type still yields an
                // AdInfo2 with only interaction and material type set. A missing snippet object
                // makes the first getString call throw NullPointerException, which requestAdSync
                // does not catch.
                switch (type) {
                    case 2:
                    case 6:
                    case 7:
                        //type：2,6,7
                        JSONObject jImageSnippet = jMaterial.getJSONObject("image_snippet");
                        String picUrl = jImageSnippet.getString("url");
                        adInfo2.setImageUrl(picUrl);
                        adInfo2.setClickUrl(jImageSnippet.getString("c_url"));
                        int picWidth = jImageSnippet.getIntValue("width");
                        int picHeight = jImageSnippet.getIntValue("height");
                        adInfo2.setSize(picWidth, picHeight);

                        AdInfo2.AdImage image = new AdInfo2.AdImage(picUrl, picWidth, picHeight);
                        adInfo2.addImage(image);

                        // Tracking arrays are stored only when non-empty, so for an ad without
                        // them reportUrls later sees null and reports code "-2".
                        JSONArray impImageUrls = jImageSnippet.getJSONArray("imp");
                        if (impImageUrls != null && impImageUrls.size() > 0) {
                            adInfo2.putExtra(VIEW_IMP_URLS_KEY, impImageUrls.toJavaList(String.class));
                        }
                        JSONArray clkImageUrls = jImageSnippet.getJSONArray("clk");
                        if (clkImageUrls != null && clkImageUrls.size() > 0) {
                            adInfo2.putExtra(VIEW_CLICK_URLS_KEY, clkImageUrls.toJavaList(String.class));
                        }

                        adInfo2.setTitle(jImageSnippet.getString("title"));

                        adInfo2.setDesc(jImageSnippet.getString("desc"));
                        break;
                    case 1:
                    case 3:
                    case 5:
                        //type：1,3,5
                        JSONObject jTextIconSnippet = jMaterial.getJSONObject("text_icon_snippet");
                        adInfo2.setTitle(jTextIconSnippet.getString("title"));
                        adInfo2.setDesc(jTextIconSnippet.getString("desc"));
                        int width = jTextIconSnippet.getIntValue("width");
                        int height = jTextIconSnippet.getIntValue("height");
                        String imgUrl = jTextIconSnippet.getString("url");
                        adInfo2.setClickUrl(jTextIconSnippet.getString("c_url"));
                        // With ext_urls, each extra URL becomes an image sized by the snippet's
                        // width and height. The main url is put first in the list passed to
                        // setExtUrls but is neither added as an image nor set as the image URL.
                        // For example, ext_urls [a, b] with url m gives images a, b and ext URLs
                        // [m, a, b].
                        JSONArray jExtUrls = jTextIconSnippet.getJSONArray("ext_urls");
                        if (jExtUrls != null && !jExtUrls.isEmpty()) {
                            List<String> extUrls = jExtUrls.toJavaList(String.class);
                            if (extUrls != null) {
                                for (String extUrl : extUrls) {
                                    AdInfo2.AdImage image1 = new AdInfo2.AdImage(extUrl, width, height);
                                    adInfo2.addImage(image1);
                                }
                                // 主图放在首位
                                extUrls.add(0, imgUrl);
                                adInfo2.setExtUrls(extUrls);
                            }
                        } else {
                            adInfo2.setImageUrl(imgUrl);
                            AdInfo2.AdImage image1 = new AdInfo2.AdImage(imgUrl, width, height);
                            adInfo2.addImage(image1);
                        }
                        adInfo2.setSize(width, height);

                        JSONArray impImageUrls2 = jTextIconSnippet.getJSONArray("imp");
                        if (impImageUrls2 != null && impImageUrls2.size() > 0) {
                            adInfo2.putExtra(VIEW_IMP_URLS_KEY, impImageUrls2.toJavaList(String.class));
                        }
                        JSONArray clkImageUrls2 = jTextIconSnippet.getJSONArray("clk");
                        if (clkImageUrls2 != null && clkImageUrls2.size() > 0) {
                            adInfo2.putExtra(VIEW_CLICK_URLS_KEY, clkImageUrls2.toJavaList(String.class));
                        }
                        break;
                    case 4:
                        //type：4
                        JSONObject jVideoSnippet = jMaterial.getJSONObject("video_snippet");
                        // The logo URL has no dedicated setter and travels only as the
                        // aiclk_logo_url extra.
                        String logoPicUrl = jVideoSnippet.getString("logo_url");
                        adInfo2.putExtra("aiclk_logo_url", logoPicUrl);
                        String videoUrl = jVideoSnippet.getString("url");
                        adInfo2.setVideoUrl(videoUrl);
                        adInfo2.setClickUrl(jVideoSnippet.getString("c_url"));
                        adInfo2.setSize(jVideoSnippet.getIntValue("width"),
                                jVideoSnippet.getIntValue("height"));
                        adInfo2.setDuration(jVideoSnippet.getIntValue("duration"));
                        JSONArray jImpViewUrls = jVideoSnippet.getJSONArray("imp");
                        if (jImpViewUrls != null && jImpViewUrls.size() > 0) {
                            adInfo2.putExtra(VIEW_IMP_URLS_KEY, jImpViewUrls.toJavaList(String.class));
                        }
                        // Each video_imp entry becomes a map holding an int time and a string
                        // imp_url, for example time 5 with its URL; a missing time reads as 0.
                        JSONArray jImpUrls = jVideoSnippet.getJSONArray("video_imp");
                        if (jImpUrls != null && jImpUrls.size() > 0) {
                            List<Map<String, Object>> impUrls = new ArrayList<>();
                            for (int i = 0; i < jImpUrls.size(); i++) {
                                JSONObject impUrl = jImpUrls.getJSONObject(i);
                                Map<String, Object> map = new HashMap<>();
                                int second = impUrl.getIntValue("time");
                                String url = impUrl.getString("imp_url");
                                map.put("time", second);
                                map.put("imp_url", url);
                                impUrls.add(map);
                            }

                            adInfo2.putExtra(VIDEO_IMP_URLS_KEY, impUrls);
                        }

                        JSONArray clkViewUrls = jVideoSnippet.getJSONArray("clk");
                        if (clkViewUrls != null && clkViewUrls.size() > 0) {
                            adInfo2.putExtra(VIEW_CLICK_URLS_KEY, clkViewUrls.toJavaList(String.class));
                        }

                        break;
                    default:
                        break;
                }

                // Response type maps to material code as follows: 1 and 5 give 3; 2, 6 and 7 give
                // 2; 3 gives 5; 4 gives 4; any other type keeps 2. Type 3 therefore shares the
                // text-icon parsing with 1 and 5 but gets its own code.
                int materialTypeToSet = 2;
                switch (type) {
                    case 1:
                    case 5:
                        materialTypeToSet = 3;
                        break;
                    case 2:
                    case 6:
                    case 7:
                        materialTypeToSet = 2;
                        break;
                    case 3:
                        materialTypeToSet = 5;
                        break;
                    case 4:
                        materialTypeToSet = 4;
                        break;
                    default:
                        break;
                }
                adInfo2.setMaterialType(materialTypeToSet);

                // App name and package are read only for interaction type 2 with an ext object
                // present, and only then is the Context handed to the AdInfo2.
                if (interactionType == 2) {
                    JSONObject ext = jMaterial.getJSONObject("ext");
                    if (ext != null) {
                        String md5 = ext.getString("appmd5");
                        String appName = ext.getString("appname");
                        adInfo2.setAppName(appName);
                        String appPkg = ext.getString("apppackage");
                        adInfo2.setAppPackage(appPkg);
                        adInfo2.setContext(context);
                    }
                }
            }
        } else if (materialType == 0) {
            String html = jAds.getString("html_snippet");
        }

        // Success depends only on whether an AdInfo2 was created, not on how many of its fields
        // were filled.
        if (adInfo2 != null) {
            builder.setSuccess(true);
            builder.setAdInfo(adInfo2);
        } else {
            builder.setBody(json.toJSONString());
        }
        return builder.build();
    }

    /**
     * Only event 0, the impression list, and event 1, the click list, select URLs; any other event
     * passes null and gets the "-2" result. The cast relies on parseResponse storing a list of
     * strings under both keys.
     */
    private ReportResult reportEvent(int event, AdInfo2 info) {
        Object urls = null;
        switch (event) {
            case 0:
                urls = info.getTrackUrls(VIEW_IMP_URLS_KEY);
                break;
            case 1:
                urls = info.getTrackUrls(VIEW_CLICK_URLS_KEY);
                break;
            default:
                break;
        }

        ReportResult result = reportUrls((List<String>) urls);
        Logger.d(TAG, "adInfo " + info.getAdId() + " report event " +
                AdEvent.getEventName(event) + " report succeed " + result);
        return result;
    }

    /**
     * Empty entries are skipped, and each remaining URL gets at most two attempts. When the first
     * attempt connects nowhere, only the second attempt's result is kept as a child. A null or
     * empty list yields one failed result with code "-2" and no children.
     */
    private ReportResult reportUrls(List<String> urls) {
        ReportResult.Builder builder = new ReportResult.Builder();

        if (urls != null && !urls.isEmpty()) {
            for (String url : urls) {
                if (TextUtils.isEmpty(url)) continue;

                ReportResult result = reportUrl(url);
                if (!result.isAnyConnected()) {
                    result = reportUrl(url);
                }
                builder.addChild(result);
            }
        } else {
            builder.connect(false).setCode("-2").setMsg("track urls is " +
                    "empty");
        }

        return builder.build();
    }

    private ReportResult reportUrl(String url) {
        ReportResult.Builder builder = new ReportResult.Builder(url);

        // Starts as failed, so only a response passing resp.d() marks it connected. Other
        // responses record resp.e() and resp.c() as message and code, and an IOException records
        // code "-1".
        builder.connect(false); // fail default
        Request request = new Request.Builder()
                .b("content-type", CONTENT_TYPE)
                .b("User-Agent", Device.getUserAgent(context))
                .a(url)
                .d();
        Response resp = null;
        try {
            resp = httpClient.newCall(request).b();

            if (resp.d()) {
                Logger.d(TAG, url + " event report requestTrackUrl succeed");
                builder.connect(true);
            } else {
                Logger.d(TAG, "Event report requestTrackUrl failed");
                builder.setMsg(resp.e()).setCode(String.valueOf(resp.c()));
            }

        } catch (IOException e) {
            Logger.e(TAG, "report event failed " + e.toString());
            builder.setCode("-1").setMsg("no net").setBody(e.toString());
            e.printStackTrace();
        } finally {
            // Runs on every path, so the response is released whether the report succeeded, failed
            // or threw.
            IoUtils.close(resp);
        }
        return builder.build();
    }

    /**
     * Wraps requestAdSync for the executor. Any exception becomes a failure response carrying the
     * exception text, so a set listener still receives a response.
     */
    private class RequestTask implements Runnable {
        private AdRequest request;
        private AdResponseListener callback;

        RequestTask(AdRequest adRequest, AdResponseListener listener) {
            request = adRequest;
            callback = listener;
        }

        @Override
        public void run() {
            AdResponse response = null;
            try {
                response = requestAdSync(request);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.e(TAG, "exception when request ad : " + e);
                response = new AdResponse.AdResponseBuilder().setPlatform("aiclk")
                        .setRequestId(request.getRequestId()).setSlotId(request.getAdSlotId())
                        .setAdType(request.getSlotType()).setBody("exception when request ad : " + e).build();
            }
            // Without a listener the result is simply dropped.
            if (callback != null && response != null) {
                callback.onResponse(response);
            }
        }
    }
}
