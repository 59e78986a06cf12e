/*
 * Fetches ads from one remote HTTP endpoint for a mediation layer and later reports their tracking
 * events over HTTP. requestAdAsync queues an AdRequestRunnable on the shared executor, which calls
 * requestAd. requestAd builds a JSON payload of app, device, network and ad-space data, encrypts
 * it with HashUtils, sends it, then decrypts the reply and turns the first creative of each ad
 * into an AdInfo2 through parseAd. parseAd stores landing and download URLs, the requested size,
 * url_type and per-event tracker lists in AdInfo2 extras under the KEY_ constants; buildClickUrl,
 * collectEventUrls and reportAppDownloadEvent read those same keys back. init has to run first,
 * because loadAppInfo fills the context and the static app and user-agent fields that every
 * request uses.
 */
package com.norrinix.wrapper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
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
import com.norrinix.utils.AppUtil;
import com.norrinix.utils.UrlMacroUtil;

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
 * 华益的SDK对接
 */
public class HuayiSdkWrapper extends ISDKWrapper {
    /**
     * Tag passed to every Logger call in this class, so a single filter catches all of its log
     * output.
     */
    private static final String LOG_TAG = "QKHuaYiSDKWrapper";
    private static final String API_VERSION = "1.0";
    private static final String SCHEME_HTTPS = "https";
    /**
     * parseAd sets the action type to LINK or DOWNLOAD. buildClickUrl and requestAdDetailUrl
     * compare the action type with the literals 1 and 2, which equal these two values.
     */
    public static final int INTERACTION_TYPE_LINK = 1;// 链接
    public static final int INTERACTION_TYPE_DOWNLOAD = 2;// 下载
    public static final int INTERACTION_TYPE_THIRD = 3;// 第三方
    public static final int INTERACTION_TYPE_NONE = 0;// 无

    /**
     * Relative path that buildRequestUrl appends to HOST under the https scheme. Every ad request
     * goes to this one endpoint.
     */
    private static final String PULL_ADS_PATH = "api/sdkPullAds.do";
    /**
     * Static and shared by all instances. init ORs in Device.isEnabled("huayi"), so once any init
     * call sees true the flag stays true for the life of the process.
     */
    public static boolean sdkEnabled = false;

    /**
     * Set only when loadAppInfo receives a non-null context. The device and network builders,
     * updateAppState and the deep-link check in parseAd all read it.
     */
    private Context appContext;
    private PackageManager packageManager;
    private int reserved0;
    private int reserved1;
    private int reserved2;
    private int reserved3;

    /**
     * The HTTP client and executor come from process-wide singletons, so every instance shares
     * their connection and thread limits.
     */
    private OkHttpClient httpClient = AdOkHttpClient.INSTANCE.getOkHttpClient();
    private ExecutorService executor = ThreadPools.getExecutor();
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Static app details filled by loadAppInfo and shared by every instance, so the last
     * successful init wins. They stay null until init runs with a context whose own package info
     * can be loaded, and userAgent is then sent as null in headers and payload.
     */
    private static String appName;
    private static String packageName;
    private static String versionName;
    private static String versionCode;
    private static String userAgent;

    /**
     * Used both as a request header value and as the media type of the encrypted request body.
     */
    private static final String MEDIA_TYPE_JSON = "application/json";

    // 移动CMCC 联通CUCC 电信CTCC
    public static final int CARRIER_MOBILE = 70120;
    /**
     * getCarrierId returns one of these codes from an IMSI prefix, and buildNetworkInfo sends it
     * as carrier_id. Any prefix it does not match yields 0.
     */
    public static final int CARRIER_UNICOM = 70121;
    public static final int CARRIER_TELECOM = 70123;

    // other infos
    private static final String KEY_AD_SCAN_URL = "huayi_ad_scan_url";
    /**
     * parseAd stores the raw interaction_object url under the scan key and the download_object url
     * under the down key. buildClickUrl picks between them by action type, and
     * reportAppDownloadEvent reads the down key as its conversion link template.
     */
    private static final String KEY_AD_DOWN_URL = "huayi_ad_down_url";

    // event urls(trackers)
    private static final String KEY_SHOW_URLS = "huayi_show_urls";
    /**
     * Each key holds a List<String> of tracker URLs built in parseAd and looked up by
     * collectEventUrls. KEY_APP_DOWNLOAD_ID instead holds the clickid string that
     * requestAdDetailUrl stores for reportAppDownloadEvent.
     */
    private static final String KEY_CLICK_URLS = "huayi_click_urls";
    private static final String KEY_START_DOWNLOAD_URLS = "huayi_start_download_urls";
    private static final String KEY_DOWNLOADED_URLS = "huayi_downloaded_urls";
    private static final String KEY_START_INSTALLED_URLS = "huayi_start_installed_urls";
    private static final String KEY_INSTALLED_URLS = "huayi_installed_urls";
    private static final String KEY_CLOSE_URLS = "huayi_close_urls";
    private static final String KEY_OPEN_URLS = "huayi_open_urls";
    private static final String KEY_ACTIVE_URLS = "huayi_active_urls";
    private static final String KEY_APP_DOWNLOAD_ID = "huayi_app_download_id";

    // url_type
    private static final String KEY_URL_TYPE = "url_type";

    // adspace 请求的广告位大小
    private static final String KEY_REQUEST_WIDTH = "huayi_request_width";
    /**
     * parseAd copies the requested ad size into extras so that buildClickUrl can fill the
     * __REQ_WIDTH__/__WIDTH__ style macros after the AdRequest is gone.
     */
    private static final String KEY_REQUEST_HEIGHT = "huayi_request_height";

    public static final int EVENT_SHOW_TYPE = 1; // 展示
    public static final int EVENT_CLICK_TYPE = 2; // 点击
    public static final int TRACK_TYPE_3 = 3;
    public static final int TRACK_TYPE_4 = 4;
    /**
     * In a tracker whose event_type is "0", this token is replaced once for each event-type digit,
     * which expands one template URL into several trackers.
     */
    public static final String EVENT_TYPE_PLACEHOLDER="__EVENTTYPE__";
    // event track类型 1:展示 2: 点击3 4 5 6...
    public static final String EVENT_TYPE_ZERO = "0";
    /**
     * Compared with the event_type string of each tracker entry. parseAd has explicit branches for
     * 0 to 6, 8 and 9, so an entry of any other type is read and then dropped. "10" and "11"
     * appear only as substitutions into "0" templates.
     */
    public static final String EVENT_TYPE_ONE = "1";   //展示
    public static final String EVENT_TYPE_TWO = "2";   //点击
    public static final String EVENT_TYPE_THREE = "3";
    public static final String EVENT_TYPE_FOUR = "4";
    public static final String EVENT_TYPE_FIVE = "5";
    public static final String EVENT_TYPE_SIX = "6";
    public static final String EVENT_TYPE_SEVEN = "7";
    public static final String EVENT_TYPE_EIGHT = "8";
    public static final String EVENT_TYPE_NINE = "9";
    public static final String EVENT_TYPE_TEN = "10";
    public static final String EVENT_TYPE_ELEVEN = "11";

    public static final int CREATIVE_TYPE_ONE = 1;
    public static final int CREATIVE_TYPE_TWO = 2;
    public static final int CREATIVE_TYPE_THREE = 3;

    /**
     * Host that buildRequestUrl puts into the ad request URL.
     */
    private static String HOST = "ads.example";

    /**
     * Values of a tracker's "plat" field. They select which UrlMacroUtil macro replacement runs on
     * the notify URL before it is stored.
     */
    public static final String PLATFORM_MIAOZHEN = "MIAOZHEN"; // 秒针
    public static final String PLATFORM_ADMASTER = "ADMASTER"; // admaster

    @Override
    public String getSdkVersion() {
        return null;
    }

    /**
     * This name serves as the ad source on every response, as the Device.isEnabled key in init,
     * and as the lookup key for ErrorMessages.
     */
    @Override
    public String getSdkName() {
        return "huayi";
    }

    /**
     * Must run before any request. It ORs the enable flag and caches the context, app details and
     * user agent. A null context leaves the cached values unchanged.
     */
    @Override
    public void init(Context context, Map<String, Object> extras) {
        sdkEnabled |= Device.isEnabled(getSdkName());
        loadAppInfo(context);
    }

    /**
     * The package lookup runs on the app's own package with no flags. If that lookup fails, the
     * method returns after setting appContext but before updating the static fields, which then
     * keep earlier values or null.
     */
    private void loadAppInfo(Context context) {
        if (context == null) {
            return;
        }
        appContext = context;
        PackageManager pm = appContext.getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(appContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (pi == null) {
            return;
        }
        versionName = pi.versionName;
        // The integer version code is stored as a string and is what buildAppInfo sends as
        // app_version. versionName is cached as well.
        versionCode = String.valueOf(pi.versionCode);
        this.packageManager = appContext.getPackageManager();
        try {
            ApplicationInfo applicationInfo = appContext.getApplicationInfo();
            // loadLabel returns a CharSequence. A label that is not a String would throw
            // ClassCastException here, and the catch then leaves appName as it was.
            appName = (String) applicationInfo.loadLabel(packageManager);
        } catch (Exception ignore) {
        }
        packageName = appContext.getPackageName();
        userAgent = Device.getUserAgent(appContext);
    }

    /**
     * Reports that this wrapper expects asynchronous use. requestAdAsync is the path that moves
     * the blocking requestAd off the calling thread.
     */
    @Override
    public boolean isSupportSyncRequest() {
        return false;
    }

    /**
     * A null request or listener is only logged, and the listener then never hears back. Otherwise
     * the work is queued and the method returns at once, with the result arriving on an executor
     * thread.
     */
    @Override
    public void requestAdAsync(final AdRequest adRequest, final AdResponseListener adResponseListener)
            throws Exception {
        if (adRequest == null) {
            Logger.error(LOG_TAG, "requestAdAsync , adRequest == null");
            return;
        }

        if (adResponseListener == null) {
            Logger.error(LOG_TAG, "requestAdAsync , adResponseListener == null");
            return;
        }
        executor.execute(new AdRequestRunnable(adRequest, adResponseListener));
    }

    /**
     * Blocking: it performs network I/O on the calling thread. It returns null if the client
     * yields no response object without throwing, and AdRequestRunnable then skips the listener
     * callback.
     */
    @Override
    public AdResponse requestAd(final AdRequest adRequest) throws Exception {
        // 封装 request url
        if (adRequest == null) {
            // A null request gets an error response before any network work, and it has no request
            // or position ids because none are available.
            return new AdResponse.AdResponseBuilder().setAdSource(getSdkName()).setErrorMessage("adRequest is null.").build();
        }

        // The request carries the URL from buildRequestUrl, the encrypted body from
        // buildRequestBody and header strings for JSON content, AES encryption and the cached
        // userAgent.
        Request request = new Request.Builder()
                .b("content-type", MEDIA_TYPE_JSON)
                .b("Content-Encrypt", "AES")
                .b("User-Agent", userAgent)
                .a(buildRequestUrl(adRequest))
                .a(buildRequestBody(adRequest))
                .d();

        Response response = null;
        AdResponse adResponse = null;

        // Only IOException is caught here, and it maps to buildNoResponse. Other exceptions
        // propagate to the caller, and AdRequestRunnable catches them.
        try {
            response = httpClient.a(request).b();

            if (response != null) {
                Logger.debug(LOG_TAG, "response = " + response);
                // response.d() routes to convertResponse, which reads and decrypts the body, or to
                // buildErrorResponse, which records the response's code and message. Either runs
                // before the finally block closes the response.
                adResponse = response.d() ? convertResponse(adRequest, response)
                        : buildErrorResponse(adRequest, response);
            }
        } catch (IOException e) {
            Logger.error(LOG_TAG, e.toString() + " fail " + new Date(System.currentTimeMillis()));
            adResponse = buildNoResponse(adRequest);
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(response);
        }

        return adResponse;
    }

    /**
     * The adRequest argument is not used, so every call produces the same https URL on HOST and
     * PULL_ADS_PATH.
     */
    private HttpUrl buildRequestUrl(AdRequest adRequest) {
        HttpUrl.Builder builder = new HttpUrl.Builder()
                .a(SCHEME_HTTPS)
                .f(HOST)
                .g(PULL_ADS_PATH);

        Logger.debug(LOG_TAG, "url = " + builder.toString());
        return builder.c();
    }

    private RequestBody buildRequestBody(AdRequest adRequest) {
        // 封装 request body
        JSONObject params = buildRequestParams(adRequest);
        // Encryption uses the HashUtils default type together with its key and IV. convertResponse
        // decrypts the reply with the same three values, so a change to one side has to be matched
        // on the other.
        String encryptData = null;
        if (params != null) {
            Logger.debug(LOG_TAG, "spliceRequestAdBody , params = " + params.toString());
            encryptData = HashUtils.encrypt(params.toString(), HashUtils.DEFAULT_TYPE,
                    HashUtils.KEYS.get(HashUtils.DEFAULT_TYPE),
                    HashUtils.IVS.get(HashUtils.DEFAULT_TYPE));
            Logger.debug(LOG_TAG, "spliceRequestAdBody , encpydata = " + encryptData);
        }
        if (encryptData == null) return null;
        // The body is the encrypted text's bytes, labelled JSON. getBytes uses the platform
        // default charset, which is UTF-8 on Android.
        RequestBody requestBody = RequestBody.a(MediaType.a(MEDIA_TYPE_JSON), encryptData.getBytes());
        return requestBody;
    }

    private JSONObject buildRequestParams(AdRequest adRequest) {
        // The root object is built in field order. buildDeviceInfo receives this root so that
        // buildDeviceIds can add the "bid" field to it as a side effect.
        JSONObject result = new JSONObject();

        // base info
        result.put("sdk_type", "reaper");
        result.put("api_version", API_VERSION);

        // device info
        result.put("ua", userAgent);
        result.put("browser_ua", userAgent);

        // The SDK version fields are fixed strings and do not come from getSdkVersion, which
        // returns null.
        result.put("sdk_version_code", "42");
	    result.put("sdk_version", "21");

        // app info
        result.put("app", buildAppInfo(adRequest));

        // device info
        result.put("device", buildDeviceInfo(result));

        // network info
        result.put("network", buildNetworkInfo());

        // adspaces info
        result.put("adspaces", buildAdSpaces(adRequest));

        // Every request is sent with is_debug set to false.
        result.put("is_debug", false);

        return result;
    }

    /**
     * 获取当前网络类型
     */
    private int getNetworkType() {
        // Maps the device network to wire codes: Wi-Fi is 1, 2G 2, 3G 3 and 4G 4, and any other
        // NetworkType value gives 0. Device.getNetworkType must not return null, because a switch
        // on a null enum throws NullPointerException.
        Device.NetworkType networkType = Device.getNetworkType(appContext);
        int type = 0;
        switch (networkType) {
            case NETWORK_WIFI:
                type = 1;
                break;
            case NETWORK_2G:
                type = 2;
                break;
            case NETWORK_3G:
                type = 3;
                break;
            case NETWORK_4G:
                type = 4;
                break;
            default:
                break;
        }
        return type;
    }


    /**
     * Response builder from adRequest, so ids carry over. An IOException while reading the body is
     * logged, and the builder is then built without its success flag being set.
     */
    private AdResponse convertResponse(AdRequest adRequest, Response response) {
        AdResponse.AdResponseBuilder builder = adRequest.newResponseBuilder(getSdkName());

        try {
            // new String uses the platform default charset. The text is then decrypted with the
            // same type, key and IV used in buildRequestBody.
            byte[] resBodyData = response.h().e();
            String resBody = new String(resBodyData);
            Logger.debug(LOG_TAG, "resBody:" + resBody);
            String decrypted = HashUtils.decrypt(resBody, HashUtils.DEFAULT_TYPE,
                    HashUtils.KEYS.get(HashUtils.DEFAULT_TYPE),
                    HashUtils.IVS.get(HashUtils.DEFAULT_TYPE));
            Logger.debug(LOG_TAG, "resBody after decode:" + decrypted);

            // A reply that parses to nothing produces an explicit failure response with the
            // message "resBody is null".
            JSONObject j = JSONObject.parseObject(decrypted);
            if (j == null) {
                return builder.setSucceed(false).setErrorMessage("resBody is null").build();
            }
            JSONArray ads = j.getJSONArray("ads");
            if (ads != null && !ads.isEmpty()) {
                for (int i = 0; i < ads.size(); i++) {
                    // Null entries in ads are skipped, and so are ads for which parseAd returns
                    // null, for example an ad with no creative or with no usable link.
                    if ((JSONObject) ads.get(i) != null){
                        AdInfo2 adInfo = parseAd(adRequest, (JSONObject) ads.get(i));
                        if (adInfo != null) {
                            Logger.debug(LOG_TAG, "adInfo = " + adInfo.toString());
                            builder.addAdInfo(adInfo);
                        }
                    }
                }
            }

            // Failure is decided by whether any ad survived, not by error_code. When none did, the
            // server's error_code and error_msg are copied, and ErrorMessages resolves a readable
            // message. A missing error_code becomes the string "null" through String.valueOf.
            if (builder.isEmpty()) {
                JSONObject errorInfo = new JSONObject();
                String errorCode = j.getString("error_code");
                String errorMsg = j.getString("error_msg");
                errorInfo.put("error_code", errorCode);
                errorInfo.put("error_msg", errorMsg);
                errorInfo.put("errorMessage", ErrorMessages.getErrorMessage(getSdkName(), String.valueOf(errorCode)));
                builder.setSucceed(false).setErrorMessage(errorInfo.toJSONString());
            } else {
                builder.setSucceed(true);
            }
        } catch (IOException e) {
            Logger.error(LOG_TAG, "convertResponse exception" + e.toString());
            e.printStackTrace();
        }

        return builder.build();
    }

    /**
     * Builds one AdInfo2 from the first creative only. The action type is set to LINK for
     * interaction_object and to DOWNLOAD when download_object has a url. The method returns null
     * when the ad has no creatives or has no URL and no resolvable deep link.
     */
    private AdInfo2 parseAd(AdRequest adRequest, JSONObject ad) {
        if (ad == null) {
            return null;
        }

        // The requested size goes into extras first, so it is present on every AdInfo2 this method
        // returns.
        AdInfo2 adInfo = adRequest.newAdInfo(getSdkName());
        adInfo.putExtra(KEY_REQUEST_WIDTH, adRequest.getAdWidth());
        adInfo.putExtra(KEY_REQUEST_HEIGHT, adRequest.getAdHeight());

        JSONArray creatives = ad.getJSONArray("creative");
        // An ad with a missing or empty creative array is dropped and does not reach the response.
        if (creatives == null || creatives.size() == 0) {
            return null;
        }

        // 使用第一个创意
        JSONObject creative = creatives.getJSONObject(0);

        // Kept as a string and used only further down, where the value "3" turns on download
        // tracker expansion for "0" templates.
        String interactionType = creative.getString("interaction_type");

        // ad type
        String adScanUrl = null;

        String adDownUrl = null;

        // The presence of interaction_object alone sets the LINK action, even when its url is
        // empty. A later download_object with a url replaces both the action and the ad's url.
        JSONObject interactionObject = creative.getJSONObject("interaction_object");
        if (interactionObject != null) {
            adInfo.setActionType(INTERACTION_TYPE_LINK);

            String url = interactionObject.getString("url");
            int urlType = interactionObject.getIntValue("url_type");
            adInfo.putExtra(KEY_URL_TYPE, urlType);
            Logger.debug(LOG_TAG, "convertResponse url_type = " + urlType);
            if (!TextUtils.isEmpty(url) && urlType == 2) {
                adScanUrl = UrlMacroUtil.processClickUrl(url);
            }
            // A non-empty url becomes both the KEY_AD_SCAN_URL extra, which buildClickUrl uses for
            // non-download ads, and the AdInfo2 url.
            if (!TextUtils.isEmpty(url)) {
                adInfo.putExtra(KEY_AD_SCAN_URL, url);
                adInfo.setUrl(url);
                adScanUrl = url;
            }
            // The deeplink is stored whether or not a url exists. It becomes the fallback checked
            // when neither a scan URL nor a download URL is present.
            String adScanUrlDeeplink = interactionObject.getString("deeplink");
            if (!TextUtils.isEmpty(adScanUrlDeeplink)) {
                // 设置 SCAN 类型广告 deeplink
                adInfo.setDeepLinkUrl(adScanUrlDeeplink);
                adInfo.setHasDeepLink(true);
            }
        }

        JSONObject downloadObj = creative.getJSONObject("download_object");
        // 初始化应用下载状态
        if (downloadObj != null) {
            // Only a non-empty download url switches the ad to DOWNLOAD. An empty one leaves the
            // LINK setup from interaction_object in place.
            adDownUrl = downloadObj.getString("url");
            if (!TextUtils.isEmpty(adDownUrl)) {
                // 设置广告类型为app下载，否则跳过
                adInfo.setActionType(INTERACTION_TYPE_DOWNLOAD);
                adInfo.putExtra(KEY_AD_DOWN_URL, adDownUrl);
                adInfo.setUrl(adDownUrl);

                adInfo.setOpenSilence(downloadObj.getBooleanValue("open_silence"));
                adInfo.setInstallSilence(downloadObj.getBooleanValue("install_silence"));

                // updateAppState receives appContext only after a package name is set, so ads
                // without package_name never make that call.
                String downloadObjPkg = downloadObj.getString("package_name");
                if (!TextUtils.isEmpty(downloadObjPkg)) {
                    adInfo.setPackageName(downloadObjPkg);
                    adInfo.updateAppState(appContext);
                }
            }
        }

        // With no scan URL and no download URL, the ad is kept only if its deep link is non-empty
        // and AppUtil.canResolveDeepLink accepts it on this device; otherwise the whole ad is
        // dropped.
        if (TextUtils.isEmpty(adScanUrl) && TextUtils.isEmpty(adDownUrl)) {
            adScanUrl = adInfo.getDeepLinkUrl();
            if (TextUtils.isEmpty(adScanUrl) || !AppUtil.canResolveDeepLink(appContext, adScanUrl)) {
                Logger.error(LOG_TAG,"only deepLinkUrl,but not resolveAction");
                return null;
            }
        }

        JSONObject adm = creative.getJSONObject("adm");
        if (adm != null) {
            // A single style number drives both mappings. For example, style 12 gives ad style 5
            // and native type 7, and an unmapped style gives -1 for both.
            int type = adm.getIntValue("style");
            adInfo.setAdStyle(mapStyleType(type));
            adInfo.setNativeAdType(mapNativeType(type));
            JSONObject nativAdm = adm.getJSONObject("nativ");
            if (nativAdm != null) {
                // Each native text field is optional. Title is set whenever the title object
                // exists, while description, source and button text are set only when non-empty.
                JSONObject titleNative = nativAdm.getJSONObject("title");
                if (titleNative != null) {
                    adInfo.setTitle(titleNative.getString("text"));
                }
                String desc = nativAdm.getString("desc");
                if (!TextUtils.isEmpty(desc)) {
                    adInfo.setDescription(desc);
                }
                String sourceName = nativAdm.getString("source");
                if (!TextUtils.isEmpty(sourceName)) {
                    adInfo.setSource(sourceName);
                }
                String buttonTxt = nativAdm.getString("buttonTxt");
                if (!TextUtils.isEmpty(buttonTxt)) {
                    adInfo.setButtonText(buttonTxt);
                }


                // nativ pic list
                JSONArray pictureArray = nativAdm.getJSONArray("imgList");
                // picture
                if (pictureArray != null && pictureArray.size() > 0) {
                    // Each picture entry that has a non-empty url becomes an AdImage. Type 1 is
                    // collected as a plain image and sets the image size, with the last one
                    // winning. Type 2 sets the GIF url and type 3 the splash url. Entries of any
                    // other type are still added as images, but without a type.
                    List<String> urls = new ArrayList<>();
                    for (Object pictureObj : pictureArray) {
                        if (pictureObj instanceof JSONObject) {
                            JSONObject picJson = (JSONObject) pictureObj;
                            String url = picJson.getString("url");
                            if (!TextUtils.isEmpty(url)) {
                                int width = picJson.getIntValue("width");
                                int height = picJson.getIntValue("height");
                                int picType = picJson.getIntValue("type");
                                String md5 = picJson.getString("md5");
                                // Width and height default to 0 when the entry lacks them, because
                                // getIntValue returns 0 for missing keys.
                                AdInfo2.AdImage adImage = new AdInfo2.AdImage(url, width, height);
                                if (!TextUtils.isEmpty(md5)) {
                                    adImage.setMd5(md5);
                                }
                                switch (picType) {
                                    case 1:
                                        urls.add(url);
                                        // 设置广告高宽
                                        adInfo.setImageSize(width, height);
                                        adImage.setType(0);
                                        break;
                                    case 2:
                                        adInfo.setGifUrl(url);
                                        adImage.setType(1);
                                        break;
                                    case 3:
                                        adInfo.setSplashUrl(url);
                                        adImage.setType(2);
                                        break;
                                    default:
                                        break;
                                }
                                adInfo.addImage(adImage);
                            }
                        }
                    }
                    // Exactly one type-1 picture is set as a single image url. Zero or several go
                    // in as a list. For example, a GIF-only creative calls setImageUrls with an
                    // empty list.
                    if (urls.size() == 1) {
                        adInfo.setImageUrl(urls.get(0));
                    } else {
                        adInfo.setImageUrls(urls);
                    }
                }
            }
        }


        // event track urls
        JSONArray eventTrackArray = creative.getJSONArray("event_track");
        // Tracker lists are built only when event_track is non-empty, so an ad without trackers
        // gets no tracker extras, and collectEventUrls later reports nothing for it.
        if (eventTrackArray != null && eventTrackArray.size() > 0) {
            List<String> showTrackUrls = new ArrayList<>();
            List<String> clickTrackUrls = new ArrayList<>();
            List<String> trackUrls3 = new ArrayList<>();
            List<String> trackUrls4 = new ArrayList<>();
            List<String> trackUrls5 = new ArrayList<>();
            List<String> trackUrls6 = new ArrayList<>();
            List<String> trackUrls7 = new ArrayList<>();
            List<String> trackUrls8 = new ArrayList<>();
            List<String> trackUrls9 = new ArrayList<>();
            List<String> trackUrls10 = new ArrayList<>();
            // Entries that are not JSON objects are skipped. For the rest, notify_url first gets
            // platform macros replaced according to plat, then goes through processTrackUrl when
            // url_type is 2, and only then is sorted by event type.
            for (Object trackObj : eventTrackArray) {
                if (trackObj instanceof JSONObject) {
                    JSONObject trackJson = (JSONObject) trackObj;
                    String eventType = trackJson.getString("event_type");
                    int urlType = trackJson.getIntValue("url_type");
                    String notifyUrl = trackJson.getString("notify_url");
                    String plat = trackJson.getString("plat");
                    if (PLATFORM_ADMASTER.equals(plat)) {
                        notifyUrl = UrlMacroUtil.replaceAdMasterMacros(appContext, notifyUrl);
                    } else if (PLATFORM_MIAOZHEN.equals(plat)) {
                        notifyUrl = UrlMacroUtil.replaceMiaozhenMacros(appContext, notifyUrl);
                    }
                    if (urlType == 2) {
                        notifyUrl = UrlMacroUtil.processTrackUrl(notifyUrl);
                    }
                    // 处理“__EVENTTYPE__占位符”的情况
                    if (EVENT_TYPE_ZERO.equals(eventType)) {
                        // A "0" entry is a template. For example "t?e=__EVENTTYPE__" becomes show
                        // "t?e=1", click "t?e=2" and close "t?e=11". For download ads or
                        // interaction_type "3" it also yields types 3, 4, 5, 6, 8, 9 and 10. An
                        // empty template adds nothing.
                        if (!TextUtils.isEmpty(notifyUrl)) {
                            showTrackUrls.add(notifyUrl.replace(EVENT_TYPE_PLACEHOLDER, EVENT_TYPE_ONE));
                            clickTrackUrls.add(notifyUrl.replace(EVENT_TYPE_PLACEHOLDER, EVENT_TYPE_TWO));

                            // DOWN类型广告或 interaction_type 为 3 时才上报下载相关的数据
                            if (adInfo.isDownloadAd() || "3".equals(interactionType)) {
                                trackUrls3.add(notifyUrl.replace(EVENT_TYPE_PLACEHOLDER, EVENT_TYPE_THREE));
                                trackUrls4.add(notifyUrl.replace(EVENT_TYPE_PLACEHOLDER, EVENT_TYPE_FOUR));
                                trackUrls5.add(notifyUrl.replace(EVENT_TYPE_PLACEHOLDER, EVENT_TYPE_FIVE));
                                trackUrls6.add(notifyUrl.replace(EVENT_TYPE_PLACEHOLDER, EVENT_TYPE_SIX));
                                trackUrls8.add(notifyUrl.replace(EVENT_TYPE_PLACEHOLDER, EVENT_TYPE_EIGHT));
                                trackUrls9.add(notifyUrl.replace(EVENT_TYPE_PLACEHOLDER, EVENT_TYPE_NINE));
                                trackUrls10.add(notifyUrl.replace(EVENT_TYPE_PLACEHOLDER, EVENT_TYPE_TEN));
                            }
                            trackUrls7.add(notifyUrl.replace(EVENT_TYPE_PLACEHOLDER, EVENT_TYPE_ELEVEN));

                        }
                        continue;
                    } else if (EVENT_TYPE_ONE.equals(eventType)) {
                        //展示
                        showTrackUrls.add(notifyUrl);
                        // Explicit types add notify_url as is, even when it is empty or null.
                        // reportUrls later skips empty entries, so they cost nothing at report
                        // time.
                        continue;
                    } else if (EVENT_TYPE_TWO.equals(eventType)) {
                        // 点击
                        clickTrackUrls.add(notifyUrl);
                        continue;
                    } else if (EVENT_TYPE_THREE.equals(eventType)) {
                        trackUrls3.add(notifyUrl);
                        continue;
                    } else if (EVENT_TYPE_FOUR.equals(eventType)) {
                        trackUrls4.add(notifyUrl);
                        continue;
                    } else if (EVENT_TYPE_FIVE.equals(eventType)) {
                        trackUrls5.add(notifyUrl);
                        continue;
                    } else if (EVENT_TYPE_SIX.equals(eventType)) {
                        trackUrls6.add(notifyUrl);
                        continue;
                    } else if (EVENT_TYPE_EIGHT.equals(eventType)) {
                        trackUrls8.add(notifyUrl);
                        continue;
                    } else if (EVENT_TYPE_NINE.equals(eventType)) {
                        // This last explicit branch needs no continue. Entries of type 7 or of any
                        // unlisted type fall through without being stored.
                        trackUrls9.add(notifyUrl);
                    }
                }
            }
            // Stored mapping from event type to extras key: 1 is show, 2 click, 3 start download,
            // 4 downloaded, 8 start install, 5 installed, 10 open, 11 close (from templates only)
            // and 6 active.
            adInfo.putExtra(KEY_SHOW_URLS, showTrackUrls);
            adInfo.putExtra(KEY_CLICK_URLS, clickTrackUrls);
            adInfo.putExtra(KEY_START_DOWNLOAD_URLS, trackUrls3);
            adInfo.putExtra(KEY_DOWNLOADED_URLS, trackUrls4);
            adInfo.putExtra(KEY_START_INSTALLED_URLS, trackUrls8);
            adInfo.putExtra(KEY_INSTALLED_URLS, trackUrls5);
            adInfo.putExtra(KEY_OPEN_URLS, trackUrls10);
            adInfo.putExtra(KEY_CLOSE_URLS, trackUrls7);
            adInfo.putExtra(KEY_ACTIVE_URLS, trackUrls6);
        }

        // The returned ad may lack images or trackers. The only hard requirements were checked
        // earlier: a creative, and a URL or resolvable deep link.
        return adInfo;
    }

    /**
     * Produces a failure response whose message is a JSON string holding httpResponseCode and
     * errMsg. An empty message becomes "not define", so errMsg is never blank.
     */
    private AdResponse buildErrorResponse(AdRequest adRequest, Response response) throws IOException {
        int httpCode = response.c();
        String errorMsg = response.e();

        JSONObject json = new JSONObject();
        json.put("httpResponseCode", httpCode);
        if (TextUtils.isEmpty(errorMsg)) {
            errorMsg = "not define";
        }
        json.put("errMsg", errorMsg);

        return adRequest.newResponseBuilder(getSdkName()).setErrorMessage(json.toJSONString()).build();
    }

    /**
     * Built from scratch rather than through newResponseBuilder, but it still copies request id,
     * position id and ad type. Both the IOException path and AdRequestRunnable's catch use it.
     */
    private AdResponse buildNoResponse(AdRequest adRequest) {
        return new AdResponse.AdResponseBuilder().setAdSource(getSdkName())
                .setRequestId(adRequest.getRequestId())
                .setAdsPosId(adRequest.getAdsPosId())
                .setAdType(adRequest.getAdType())
                .setErrorMessage("Request has no response.").build();
    }

    /**
     * The click URL is produced on the calling thread. For download ads with url_type 1 or 2,
     * building it includes a blocking HTTP call in requestAdDetailUrl.
     */
    @Override
    public boolean isClickUrlAsync() {
        return false;
    }

    @Override
    public void requestClickUrl(AdInfo2 adInfo, AdClickCallback callBack) throws Exception {
        String urlToVisit = buildClickUrl(adInfo);

        // The resolved URL replaces the ad's url before the callback runs. When no link is found,
        // the value is the empty string from buildClickUrl.
        adInfo.setUrl(urlToVisit);
        callBack.onResult(urlToVisit);
    }

    @Override
    public boolean isDownloadUrlAsync() {
        return false;
    }

    /**
     * Follows exactly the same path as requestClickUrl, so both the URL choice and the macro
     * substitution depend on the ad's action type and not on which method was called.
     */
    @Override
    public void requestDownloadUrl(AdInfo2 adInfo, AdClickCallback callBack) throws Exception {
        String urlToVisit = buildClickUrl(adInfo);

        adInfo.setUrl(urlToVisit);
        callBack.onResult(urlToVisit);
    }

    /**
     * Reporting is synchronous. Each tracker URL is requested on the calling thread, with one
     * retry, before this method returns.
     */
    @Override
    public ReportResult onEvent(int adEvent, AdInfo2 adInfo) {
        Logger.debug(LOG_TAG, "adEvent " + AdEvent.nameOf(adEvent) + " adInfo "  + adInfo);
        return collectEventUrls(adEvent, adInfo);
    }


    /**
     * Maps AdEvent codes to stored tracker lists: 0 show, 1 click, 2 close, 10 start download, 12
     * downloaded, 15 start install, 16 installed, 18 active and 19 open. Any other code, or a
     * missing or empty list, returns null rather than a failed result.
     */
    private ReportResult collectEventUrls(int adEvent, AdInfo2 adInfo) {
        List<String> reportUrls = null;
        ReportResult reportResult = null;
        switch (adEvent) {
            case 0:
                reportUrls = (List<String>) adInfo.getExtra(KEY_SHOW_URLS);
                break;
            case 1:
                reportUrls = (List<String>) adInfo.getExtra(KEY_CLICK_URLS);
                // Only click trackers get touch-coordinate macros. A new list is returned, so the
                // stored extras keep their placeholders for any later click.
                reportUrls = replaceClickPlaceholders(adInfo, reportUrls);
                break;
            case 2:
                reportUrls = (List<String>) adInfo.getExtra(KEY_CLOSE_URLS);
                break;
            case 10:
                reportUrls = (List<String>) adInfo.getExtra(KEY_START_DOWNLOAD_URLS);
                break;
            case 12:
                reportUrls = (List<String>) adInfo.getExtra(KEY_DOWNLOADED_URLS);
                break;
            case 15:
                reportUrls = (List<String>) adInfo.getExtra(KEY_START_INSTALLED_URLS);
                break;
            case 16:
                reportUrls = (List<String>) adInfo.getExtra(KEY_INSTALLED_URLS);
                break;
            case 18:
                reportUrls = (List<String>) adInfo.getExtra(KEY_ACTIVE_URLS);
                break;
            case 19:
                reportUrls = (List<String>) adInfo.getExtra(KEY_OPEN_URLS);
                break;
            default:
                break;
        }
        if (reportUrls == null || reportUrls.size() == 0) {
            Logger.debug(LOG_TAG, "ignore event type " + AdEvent.nameOf(adEvent));
        } else {
            reportResult = reportUrls(reportUrls, adEvent);
            Logger.debug(LOG_TAG, "adInfo " + adInfo.getUuid() + " report event " + AdEvent.nameOf(adEvent) + " report succeed " + reportResult);
        }
        return reportResult;
    }

    /**
     * URLs are requested one after another. Each non-empty URL gets up to two attempts, and the
     * second attempt's result replaces the first. An empty list yields a result with no entries.
     */
    private ReportResult reportUrls(List<String> reportUrls, int adEvent) {
        ReportResult.Builder builder = null;
        if (reportUrls == null) {
            return null;
        }
        builder = new ReportResult.Builder();
        for (String url : reportUrls) {
            // report track url
            if (!TextUtils.isEmpty(url)) {
                // 失败时重试一次
                ReportResult result = reportTrackUrl(url, adEvent);
                if (!result.isSucceed()) {
                    result = reportTrackUrl(url, adEvent);
                }

                builder.addResult(result);
            }
        }

        return builder.build();
    }

    /**
     * The builder starts out failed and is set to succeed only when response.d() is true.
     * Otherwise it records the response's message and code. A network IOException is recorded as
     * code "-1" with message "no net".
     */
    private ReportResult reportTrackUrl(String url, int adEvent) {
        ReportResult.Builder builder = new ReportResult.Builder(url);
        builder.setSucceed(false);
        Request request = new Request.Builder()
                .b("content-type", MEDIA_TYPE_JSON)
                .b("User-Agent", userAgent)
                .a(url)
                .d();

        Response response = null;
        try {
            response = httpClient.a(request).b();

            if (response.d()) {
                Logger.debug(LOG_TAG, url + " event report requestTrackUrl succeed adEvent is " + AdEvent.nameOf(adEvent));
                builder.setSucceed(true);
            } else {
                Logger.debug(LOG_TAG, "Event report requestTrackUrl failed adEvent is " + AdEvent.nameOf(adEvent));
                builder.setMessage(response.e()).setCode(String.valueOf(response.c()));
            }
        } catch (IOException e) {
            Logger.error(LOG_TAG, "report event failed " + e.toString());
            builder.setCode("-1").setMessage("no net").setDetail(e.toString());
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(response);
        }

        return builder.build();
    }

    /**
     * Reports a conversion by filling the download URL template with an action id and the stored
     * clickid. The result counts as success only when the reply JSON has ret 0. Without a clickid
     * or conversion link it fails immediately, with no request.
     */
    private ReportResult reportAppDownloadEvent(final AdInfo2 adInfo, final int event) {
        ReportResult.Builder builder = new ReportResult.Builder();
        builder.setSucceed(false);
        String downloadId = (String) adInfo.getExtra(KEY_APP_DOWNLOAD_ID);
        String conversionLink = (String) adInfo.getExtra(KEY_AD_DOWN_URL);
        if (TextUtils.isEmpty(downloadId)) {
            builder.setMessage("app download ad click id is null");
            Logger.error(LOG_TAG, "app download ad click id is null");
            return builder.build();
        } else if (TextUtils.isEmpty(conversionLink)) {
            builder.setMessage("app download ad click conversion_link is null");
            Logger.error(LOG_TAG, "app download ad click conversion_link is null");
            return builder.build();
        }

        // 转化行为ID
        int actionId = -1;
        // Event 10 maps to action 5, 12 to 6 and 16 to 7. Any other event leaves -1, which is
        // still substituted into the URL. For example, event 10 with clickid "abc" fills
        // __ACTION_ID__ with 5 and __CLICK_ID__ with abc.
        switch (event) {
            case 10:
                actionId = 5;
                break;
            case 12:
                actionId = 6;
                break;
            case 16:
                actionId = 7;
                break;
            default:
        }
        // 转化链接
        String urlToVisit = conversionLink.replace("__ACTION_ID__", String.valueOf(actionId)).replace("__CLICK_ID__", downloadId);
        // The filled URL is recorded on the result before the request, so it is present even when
        // the request fails.
        builder.setUrl(urlToVisit);

        Request request = new Request.Builder()
                .b("content-type", MEDIA_TYPE_JSON + ";charset:utf-8")
                .a(urlToVisit)
                .d();

        Response response = null;
        try {
            response = httpClient.a(request).b();
            // A reply where ret is missing counts as ret 0, because getIntValue returns 0 for
            // absent keys.
            if (response != null && response.d()) {
                JSONObject json = JSONObject.parseObject(response.h().g());
                int ret = json.getIntValue("ret");
                String msg = json.getString("msg");
                builder.setCode(String.valueOf(ret)).setMessage(msg);
                if (ret == 0) {
                    builder.setSucceed(true);
                    Logger.debug(LOG_TAG, "report app download event " + AdEvent.nameOf(event) + " success " + downloadId);
                } else {
                    Logger.error(LOG_TAG, "report app download event " + AdEvent.nameOf(event) + " failed " + downloadId + ", ret:" + ret + " msg:" + msg);
                }
            } else {
                builder.setCode(String.valueOf(response.c())).setMessage(response.e()).setDetail(response.h().g());
                Logger.error(LOG_TAG, "report app download event " + AdEvent.nameOf(event) + " failed " + downloadId);
            }
        } catch (IOException e) {
            builder.setCode("-1").setMessage("no net").setDetail(e.toString());
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(response);
        }

        return builder.build();
    }

    /**
     * 替换可能存在的乱点 url 宏
     */
    private List<String> replaceClickPlaceholders(final AdInfo2 adInfo, List<String> urls) {
        // Missing coordinates default to -999. Both %%DOWNX%% and __DOWN_X__ styles are replaced.
        // For example, a down at (120, 340) with no up data fills the up macros with -999.
        // Position values must be Integer, or the (int) cast throws.
        if (urls == null) {
            return null;
        }
        int downX = -999;
        int downY = -999;
        int upX = -999;
        int upY = -999;
        // 获取 dx,dy,ux,uy
        Map<String, Object> clickPositions = adInfo.getClickPositions();
        if (clickPositions != null) {
            if (clickPositions.containsKey("downX")) {
                downX = (int) clickPositions.get("downX");
            }
            if (clickPositions.containsKey("downY")) {
                downY = (int) clickPositions.get("downY");
            }
            if (clickPositions.containsKey("upX")) {
                upX = (int) clickPositions.get("upX");
            }
            if (clickPositions.containsKey("upY")) {
                upY = (int) clickPositions.get("upY");
            }
        }
        // A fresh list is built, so the caller's list, which is the one stored in extras, is left
        // unchanged.
        List<String> result = new ArrayList<>();
        for (String url : urls) {
            url = url.replace("%%DOWNX%%", String.valueOf(downX))
                    .replace("%%DOWNY%%", String.valueOf(downY))
                    .replace("%%UPX%%", String.valueOf(upX))
                    .replace("%%UPY%%", String.valueOf(upY))
                    .replace("__DOWN_X__", String.valueOf(downX))
                    .replace("__DOWN_Y__", String.valueOf(downY))
                    .replace("__UP_X__", String.valueOf(upX))
                    .replace("__UP_Y__", String.valueOf(upY));
            result.add(url);
        }
        return result;
    }

    private String buildClickUrl(AdInfo2 adInfo) {
        String clickUrl;
        // Action type 2 (download) reads the down URL, and every other type reads the scan URL.
        // Each was stored raw by parseAd.
        if (adInfo.getActionType() == 2) {
            // 使用 downUrl
            clickUrl = (String) adInfo.getExtra(KEY_AD_DOWN_URL);
        } else {
            // 使用 scanUrl
            clickUrl = (String) adInfo.getExtra(KEY_AD_SCAN_URL);
        }
        // 判空
        if (TextUtils.isEmpty(clickUrl)) {
            // With no link, the empty string is returned. requestClickUrl then sets the ad's url
            // to "" and passes "" to the callback.
            Logger.error(LOG_TAG, "[" + "requestUrlInner" + "] " + "click_link is null");
            return "";
        }

        // Size macros come from the extras saved in parseAd. For example, "?w=__REQ_WIDTH__" with
        // width 640 becomes "?w=640". A missing extra would insert "null" through String.valueOf.
        clickUrl = clickUrl.replace("__REQ_WIDTH__", String.valueOf(adInfo.getExtra(KEY_REQUEST_WIDTH)))
                .replace("__REQ_HEIGHT__", String.valueOf(adInfo.getExtra(KEY_REQUEST_HEIGHT)))
                .replace("__WIDTH__", String.valueOf(adInfo.getExtra(KEY_REQUEST_WIDTH)))
                .replace("__HEIGHT__", String.valueOf(adInfo.getExtra(KEY_REQUEST_HEIGHT)));

        // Same coordinate substitution as replaceClickPlaceholders, with -999 for any position
        // that was not recorded.
        int downX = -999;
        int downY = -999;
        int upX = -999;
        int upY = -999;
        // 获取 dx,dy,ux,uy
        Map<String, Object> clickPositions = adInfo.getClickPositions();
        if (clickPositions != null) {
            if (clickPositions.containsKey("downX")) {
                downX = (int) clickPositions.get("downX");
            }
            if (clickPositions.containsKey("downY")) {
                downY = (int) clickPositions.get("downY");
            }
            if (clickPositions.containsKey("upX")) {
                upX = (int) clickPositions.get("upX");
            }
            if (clickPositions.containsKey("upY")) {
                upY = (int) clickPositions.get("upY");
            }
        }
        // 置换
        clickUrl = clickUrl.replace("%%DOWNX%%", String.valueOf(downX))
                .replace("%%DOWNY%%", String.valueOf(downY))
                .replace("%%UPX%%", String.valueOf(upX))
                .replace("%%UPY%%", String.valueOf(upY))
                .replace("__DOWN_X__", String.valueOf(downX))
                .replace("__DOWN_Y__", String.valueOf(downY))
                .replace("__UP_X__", String.valueOf(upX))
                .replace("__UP_Y__", String.valueOf(upY));
        Logger.debug(LOG_TAG, "requestUrlInner " + clickUrl);

        int urlType = 0;
        // url_type was stored in parseAd from getIntValue. The instanceof guard leaves 0 when the
        // extra is missing or not an Integer, and 0 skips the resolution step.
        Object urlTypeObj = adInfo.getExtra(KEY_URL_TYPE);
        if (urlTypeObj instanceof Integer) {
            urlType = (int) urlTypeObj;
        }
        Logger.debug(LOG_TAG, "requestUrlInner url_type = " + urlTypeObj);
        // 只处理下载类型
        if (adInfo.getActionType() == 2 && (urlType == 1 || urlType == 2)) {
            // Only download ads with url_type 1 or 2 are resolved through a request. The result
            // replaces the link, even when resolution fails and returns "".
            clickUrl = requestAdDetailUrl(clickUrl, adInfo);
        }

        return clickUrl;
    }

    /**
     * 下载类型广告，非点击监测的clickUrl需要请求后才能获取到真实的下载链接
     *
     * @param clickUrl 原始的下载链接
     * @return 真实的下载链接
     */
    private String requestAdDetailUrl(final String clickUrl, final AdInfo2 adInfo) {
        // Returns "" unless resolution succeeds. buildClickUrl calls this only for download ads,
        // so the code-200 branch is the one used from there. That branch takes data.dstlink as the
        // real link.
        String result = "";
        String path = clickUrl;
        Logger.debug(LOG_TAG, "requestAdDetailUrl " + path);

        Request request = new Request.Builder()
                .b("content-type", MEDIA_TYPE_JSON + ";charset:utf-8")
                .a(path)
                .d();

        Response response = null;
        try {
            response = httpClient.a(request).b();
            // A null response, a response failing the d() check, or an IOException each leave the
            // empty result. Only the failed-check case is logged.
            if (response != null && response.d()) {
                Logger.debug(LOG_TAG, "adInfo requestAdDetailUrl response success code " + response.c());
                int code = response.c();
                if (adInfo.getActionType() == 1) {
                    if (code == 302) {
                        Logger.debug(LOG_TAG, "adInfo get action type is browser and code is 302");
                        String urlToVisit = response.h().g();
                        Logger.debug(LOG_TAG, "browser url " + urlToVisit);
                        result = urlToVisit;
                    }
                } else if (adInfo.getActionType() == 2) {
                    // download type
                    if (code == 200) {
                        // The body must be JSON with a data object. A missing data object returns
                        // "" early, before any clickid is read.
                        Logger.debug(LOG_TAG, "adInfo get action type is download and code is 200");
                        String downloadInfo = response.h().g();
                        if (!TextUtils.isEmpty(downloadInfo)) {
                            JSONObject tempDowloadInfo = JSONObject.parseObject(downloadInfo);
                            if (tempDowloadInfo != null) {
                                int ret = tempDowloadInfo.getIntValue("ret");
                                JSONObject dataObj = tempDowloadInfo.getJSONObject("data");
                                if (dataObj == null) {
                                    return result;
                                }
                                result = dataObj.getString("dstlink");
                                if (!TextUtils.isEmpty(result)) {
                                    adInfo.setDownloadUrl(result);
                                }
                                // A non-empty clickid is saved for reportAppDownloadEvent, and the
                                // start-download conversion (event 10) is reported right away.
                                // That report's result is not checked here.
                                String clickId = dataObj.getString("clickid");
                                if (!TextUtils.isEmpty(clickId)) {
                                    adInfo.putExtra(KEY_APP_DOWNLOAD_ID, clickId);
                                    reportAppDownloadEvent(adInfo, 10);
                                }
                            }
                        }
                    }
                }
            } else if (response != null) {
                Logger.error(LOG_TAG, "requestAdDetailUrl fail response get code " + response.c() + " msg " + response.e());
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(response);
        }

        return result;
    }

    /**
     * App信息
     */
    private JSONObject buildAppInfo(AdRequest adRequest) {
        // App block of the request. channel_id, category and app_keywords are sent as empty
        // strings, and app_name, package_name and app_version come from the static fields set by
        // loadAppInfo.
        JSONObject app = new JSONObject();
        app.put("app_id", adRequest.getAppId());
        app.put("app_name", appName);
        app.put("package_name", packageName);
        // app_version carries the numeric version code string, not versionName.
        app.put("app_version", versionCode);
        app.put("channel_id", "");
        app.put("category", "");
        app.put("app_keywords", "");
        return app;
    }

    /**
     * 设备信息
     */
    private JSONObject buildDeviceInfo(JSONObject rootRequest) {
        // Device block. buildDeviceIds runs first, both for its list and for its side effect of
        // adding "bid" to the root request. os_type and device_type are fixed at 2.
        JSONObject device = new JSONObject();
        JSONArray deviceIds = buildDeviceIds(rootRequest);
        device.put("device_id", deviceIds);
        device.put("os_type", 2);
        device.put("os_version", Device.getOsVersion());
        device.put("brand", Device.getBrand());
        device.put("model", Device.getModel());
        device.put("channel", Device.getChannel());
        device.put("device_type", 2);
        device.put("language", Device.getLanguage());
        device.put("screen_width", Device.getScreenWidth(appContext));
        device.put("screen_height", Device.getScreenHeight(appContext));
        device.put("screen_height", Device.getScreenHeight(appContext));
        // The (int) cast truncates the density, so 2.75 is sent as 2.
        device.put("screen_density", (int)Device.getScreenDensity(appContext));
        // Landscape is sent as 2 and every other orientation as 1.
        device.put("screen_orientation", Device.isLandscape(appContext) ? 2 : 1);
        device.put("jailbreaked", false);
        return device;
    }

    /**
     * Adds one DeviceInfo entry for each identifier Device returns non-empty: IMEI (type 3), IMSI
     * (8), Android ID (4), and the MAC address as a lowercase MD5 (1) and a lowercase SHA-1 (9).
     * All entries are sent with hash type 0.
     */
    private JSONArray buildDeviceIds(JSONObject rootRequest) {
        JSONArray devies = new JSONArray();
        String bidSrc = "";
        String imei = Device.getImei(appContext);
        if (!TextUtils.isEmpty(imei)) {
            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.deviceId = imei;
            deviceInfo.deviceIdType = DeviceInfo.DEVICE_ID_TYPE_THREE;
            deviceInfo.hashType = DeviceInfo.HASH_TYPE_ZERO;
            bidSrc += deviceInfo.deviceId;
            devies.add(deviceInfo.toJson());
        }


        String imsi = Device.getImsi(appContext);
        if (!TextUtils.isEmpty(imsi)) {
            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.deviceId = imsi;
            deviceInfo.deviceIdType = DeviceInfo.DEVICE_ID_TYPE_EIGHT;
            deviceInfo.hashType = DeviceInfo.HASH_TYPE_ZERO;
            bidSrc += deviceInfo.deviceId;
            devies.add(deviceInfo.toJson());
        }

        String androidId = Device.getAndroidId(appContext);
        if (!TextUtils.isEmpty(androidId)) {
            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.deviceId = androidId;
            deviceInfo.deviceIdType = DeviceInfo.DEVICE_ID_TYPE_FOUR;
            deviceInfo.hashType = DeviceInfo.HASH_TYPE_ZERO;
            bidSrc += deviceInfo.deviceId;
            devies.add(deviceInfo.toJson());
        }

        // The raw MAC goes only into the debug log and the two hashes. The hash entries are
        // skipped when HashUtils returns null.
        String m1 = Device.getMacAddress(appContext);
        Logger.debug(LOG_TAG, "m1 = " + m1);
        if (!TextUtils.isEmpty(m1)) {
            String md5 = HashUtils.md5(m1);
            if (md5 != null) {
                md5 = md5.toLowerCase();
                DeviceInfo deviceInfo = new DeviceInfo();
                deviceInfo.deviceId = md5;
                deviceInfo.deviceIdType = DeviceInfo.DEVICE_ID_TYPE_ONE;
                deviceInfo.hashType = DeviceInfo.HASH_TYPE_ZERO;
                bidSrc += deviceInfo.deviceId;
                devies.add(deviceInfo.toJson());
            }
        }

        if (!TextUtils.isEmpty(m1)) {
            String sha1 = HashUtils.sha1(m1);
            if (sha1 != null) {
                sha1 = sha1.toLowerCase();
                DeviceInfo deviceInfo1 = new DeviceInfo();
                deviceInfo1.deviceId = sha1;
                deviceInfo1.deviceIdType = DeviceInfo.DEVICE_ID_TYPE_NINE;
                deviceInfo1.hashType = DeviceInfo.HASH_TYPE_ZERO;
                bidSrc += deviceInfo1.deviceId;
                devies.add(deviceInfo1.toJson());
            }
        }

        // bid is the MD5 of all included identifiers concatenated with System.nanoTime(), so it
        // differs on every request even for the same device. With no identifiers it is the MD5 of
        // the time value alone.
        rootRequest.put("bid", HashUtils.md5(bidSrc + System.nanoTime()));
        return devies;
    }

    /**
     * Network block: IP address, the network type code from getNetworkType, an is_abroad flag read
     * from a system property, and carrier fields derived from the IMSI.
     */
    private JSONObject buildNetworkInfo() {
        JSONObject network = new JSONObject();
        network.put("ip", Device.getIpAddress(appContext));
        network.put("network_type", getNetworkType());

        // 海外参数
        String isAbroad = Device.getSystemProperty("persist.qiku.operators.isabroad", "0");
        // The property defaults to "0". Any value that Integer.valueOf cannot parse falls back to
        // is_abroad 0 instead of failing the request.
        try {
            network.put("is_abroad",Integer.valueOf(isAbroad));
        } catch (Exception e) {
            network.put("is_abroad", 0);
        }

        // With an IMSI, carrier_id is the code from getCarrierId and real_carrier_id is the full
        // IMSI. Without one they are 0 and "". For example, an IMSI starting 46002 gives 70120.
        String rawData2 = Device.getImsi(appContext);
        if (!TextUtils.isEmpty(rawData2)) {
            network.put("carrier_id", getCarrierId(rawData2));
            network.put("real_carrier_id", rawData2);
        } else {
            network.put("carrier_id", 0);
            network.put("real_carrier_id", "");
        }
        return network;
    }

    /**
     * Exactly one ad space is sent per request, for the request's position id, with one
     * impression, fixed interaction types 2, 3 and 7, and assets 1 to 4.
     */
    private JSONArray buildAdSpaces(AdRequest adRequest) {
        JSONArray adSpaces = new JSONArray();
        JSONObject adSpace = new JSONObject();
        adSpace.put("adspace_id", adRequest.getAdsPosId());
        int adspaceType = getAdspaceType(adRequest);
        adSpace.put("adspace_type", adspaceType);
        adSpace.put("allowed_html", false);
        // 开屏 adspace_type == 2，请求时使用设备的分辨率
        if(adspaceType == 2){
            // Ad space type 2 ("openapp_adv") is sized to the device screen. Every other type,
            // including the -1 returned for an unknown tag, uses the size from the AdRequest.
            adSpace.put("width", Device.getScreenWidth(appContext));
            adSpace.put("height", Device.getScreenHeight(appContext));
        }else{
            adSpace.put("width", adRequest.getAdWidth());
            adSpace.put("height", adRequest.getAdHeight());
        }
        adSpace.put("impression_num", 1);
        adSpace.put("open_type", 0);
        ArrayList<Integer> interactionTypes = new ArrayList<>();
        interactionTypes.add(2);
        interactionTypes.add(3);
        interactionTypes.add(7);
        adSpace.put("interaction_type", interactionTypes);
        adSpace.put("asset", buildAssetList());
        adSpace.put("adspace_position", 0);
        adSpace.put("rec_type", 0);
        adSpace.put("keywords", "");
        adSpace.put("page_id", "");
        adSpace.put("session_data", "");
        adSpace.put("impression_time", 8);
        adSpaces.add(adSpace);

        return adSpaces;
    }

    /**
     * Maps the mediation ad-type tag to the ad space type: banner is 1, openapp 2, insert 3 and
     * original 4. Any other tag, or null, gives -1.
     */
    private int getAdspaceType(AdRequest adRequest) {
        String mediationAdsTag = adRequest.getAdType();
        int adspaceType = -1;
        if("banner_adv".equals(mediationAdsTag)){
            adspaceType = 1;
        }else if("openapp_adv".equals(mediationAdsTag)){
            adspaceType = 2;
        }else if("insert_adv".equals(mediationAdsTag)){
            adspaceType = 3;
        }else if("original_adv".equals(mediationAdsTag)){
            adspaceType = 4;
        }
        return adspaceType;
    }

    private ArrayList<Integer> buildAssetList() {
        // asset type
        ArrayList<Integer> assets = new ArrayList<>();
        // Returns a new list on each call, so each request's ad space owns its own asset list.
        assets.add(1);
        assets.add(2);
        assets.add(3);
        assets.add(4);
        return assets;
    }


    /**
     * Style 1 maps to 2; styles 11, 13, 14, 15, 16 and 21 map to 3; style 12 maps to 5. Any other
     * style yields -1, which parseAd still sets on the ad.
     */
    private int mapStyleType(int rawData) {
        int target = -1;
        switch (rawData) {
            case 1:
                target = 2;
                break;
            case 11:
            case 13:
            case 14:
            case 15:
            case 16:
            case 21:
                target = 3;
                break;
            case 12:
                target = 5;
                break;
            default:
                break;
        }
        return target;
    }

    /**
     * Styles 13 to 16 map to native types 1 to 4, style 1 to 5, style 11 to 6, and both 12 and 21
     * to 7. Any other style yields -1.
     */
    private int mapNativeType(int rawData) {
        int target = -1;
        switch (rawData) {
            case 1:
                target = 5;
                break;
            case 11:
                target = 6;
                break;
            case 12:
                target = 7;
                break;
            case 13:
                target = 1;
                break;
            case 14:
                target = 2;
                break;
            case 15:
                target = 3;
                break;
            case 16:
                target = 4;
                break;
            case 21:
                target = 7;
                break;
            default:
                break;
        }
        return target;
    }

    /**
     * Runs requestAd on an executor thread and catches every Exception, turning it into
     * buildNoResponse. The listener is therefore called on that worker thread, not on the main
     * looper.
     */
    private class AdRequestRunnable implements Runnable {
        private AdRequest adRequest;
        private AdResponseListener adResponseListener;

        AdRequestRunnable(AdRequest adRequest, AdResponseListener adResponseListener) {
            this.adRequest = adRequest;
            this.adResponseListener = adResponseListener;
            if (this.adRequest == null) {
                Logger.debug(LOG_TAG, "AdRequestRunnable mAdRequest is null");
            }
        }

        @Override
        public void run() {
            AdResponse adResponse = null;

            try {
                adResponse = requestAd(adRequest);
            } catch (Exception e) {
                Logger.error(LOG_TAG, "exception when request ad : " + e);
                e.printStackTrace();
                adResponse = buildNoResponse(adRequest);
            }

            // The listener is skipped only when requestAd returned null, which happens when the
            // client produced no response object and threw nothing.
            if (adResponseListener != null && adResponse != null) {
                adResponseListener.onResponse(adResponse);
                Logger.debug(LOG_TAG, "mAdRequest = " + adRequest + ", "
                        + "isSucceed = " + adResponse.isSucceed());
            }
        }
    }

    /**
     * Identifier record serialized with the keys device_id, device_id_type and hash_type.
     * buildDeviceIds creates one per available identifier.
     */
    public static class DeviceInfo {
        public static final int DEVICE_ID_TYPE_ZERO = 0;
        public static final int DEVICE_ID_TYPE_ONE = 1;
        public static final int DEVICE_ID_TYPE_TWO = 2;
        public static final int DEVICE_ID_TYPE_THREE = 3;
        public static final int DEVICE_ID_TYPE_FOUR = 4;
        public static final int DEVICE_ID_TYPE_FIVE = 5;
        public static final int DEVICE_ID_TYPE_SIX = 6;
        public static final int DEVICE_ID_TYPE_SEVEN = 7;
        public static final int DEVICE_ID_TYPE_EIGHT = 8;
        public static final int DEVICE_ID_TYPE_NINE = 9;

        public static final int HASH_TYPE_ZERO = 0;
        public static final int HASH_TYPE_ONE = 1;
        public static final int HASH_TYPE_TWO = 2;
        public static final int HASH_TYPE_THREE = 3;
        /**
         * Holds whatever value buildDeviceIds assigns, which for the MAC entries is a lowercase
         * hash rather than the raw address.
         */
        public String deviceId; // 原始设备号
        public int deviceIdType;
        public int hashType;

        public DeviceInfo() {
        }


        /**
         * Each field is read in its own try, so a failure on one does not stop the others, and
         * failed fields keep their previous values. A null argument makes all three fail and
         * changes nothing.
         */
        public void parseFrom(JSONObject j) {
            try {
                this.deviceId = j.getString("device_id");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                this.deviceIdType = j.getIntValue("device_id_type");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                this.hashType = j.getIntValue("hash_type");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * A null deviceId is sent as "". The two type codes are written as set, defaulting to 0
         * when never assigned.
         */
        public JSONObject toJson() {
            JSONObject j = new JSONObject();
            try {
                j.put("device_id", this.deviceId == null ? "" : this.deviceId);
                j.put("device_id_type", this.deviceIdType);
                j.put("hash_type", this.hashType);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return j;
        }
    }

    /**
     * Matches the first five IMSI digits against fixed prefix groups. A null IMSI, or one matching
     * no listed prefix, gives 0.
     */
    private static int getCarrierId(String imsi) {
        int carrierId = 0;
        if (imsi != null) {
            if (imsi.startsWith("46000") || imsi.startsWith("46002") || imsi.startsWith("46007")) {
                carrierId = CARRIER_MOBILE;
            } else if (imsi.startsWith("46001") || imsi.startsWith("46006")) {
                carrierId = CARRIER_TELECOM;
            } else if (imsi.startsWith("46003") || imsi.startsWith("46005")) {
                carrierId = CARRIER_UNICOM;
            }
        }
        return carrierId;
    }

}
