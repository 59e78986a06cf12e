/*
 * Adapts one ad network's server-to-server HTTP interface to the ISDKWrapper contract: it builds
 * an ad request URL carrying the position id, app version and a device-info JSON, fetches and
 * parses the JSON reply into AdInfo2 objects, and later fires the tracking URLs stored on those
 * objects when events arrive. init must run first, because it stores the Context used for user
 * agents, device data and install checks. parseAd writes the tracking and click URL lists into
 * each AdInfo2's extras under the KEY_* names, and reportEvent and buildClickUrl read them back.
 * Async requests reuse the synchronous path on a shared executor.
 */
package com.norrinix.wrapper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.norrinix.ad.AdEvent;
import com.norrinix.ad.AdInfo2;
import com.norrinix.common.Device;
import com.norrinix.common.ThreadPools;
import com.norrinix.common.log.IoUtils;
import com.norrinix.common.log.Logger;
import com.norrinix.common.log.PackageUtils;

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

public class AdeazAdWrapper extends ISDKWrapper {

    private static final String LOG_TAG = "AdeazSDKWrapper";
    private static final String SDK_VERSION = "1.2.2";

    //默认非测试模式，不可以连测试环境
    public static boolean testMode = false;

    private static final String SCHEME = "https";
    private static final String SANDBOX_HOST = "sx.g.fastapi.net";
    private static final String PRODUCTION_HOST = "x.fastapi.net";
    private static final String S2S_PATH = "s2s";

    /**
     * Static and filled by loadPackageInfo; they stay null until a package lookup succeeds, and
     * then appear as the app_version and v query parameters.
     */
    private static String appVersionName;
    private static String appVersionCode;

    /**
     * Set only in loadPackageInfo, so every method that touches Device, PackageUtils or
     * completeAppInfo needs init to have run first.
     */
    private Context context;
    private OkHttpClient
            httpClient = AdOkHttpClient.INSTANCE.getOkHttpClient();
    private ExecutorService executor = ThreadPools.getExecutor();

    /**
     * Extra keys on AdInfo2. parseAd stores the landing URL and the URL lists from the ad JSON
     * under these keys, reportEvent picks a list by event number, and buildClickUrl reads the
     * landing URL.
     */
    private static final String KEY_SCAN_URL = "hz_ad_scan_url";
    private static final String KEY_VIEW_IMP_URLS = "hz_view_imp_urls";
    private static final String KEY_VIEW_CLICK_URLS = "hz_view_click_urls";
    private static final String KEY_APP_DOWNLOAD_URLS = "hz_app_download_urls";
    private static final String KEY_APP_DOWNLOADED_URLS = "hz_app_downloaded_urls";
    private static final String KEY_APP_INSTALL_URLS = "hz_app_install_urls";
    private static final String KEY_APP_INSTALLED_URLS = "hz_app_installed_urls";
    private static final String KEY_APP_DEEP_TRACK = "hz_app_deep_track";

    @Override
    public String getSdkName() {
        return null;
    }

    @Override
    public String getSdkVersion() {
        return null;
    }

    @Override
    public void init(Context context, Map<String, Object> params) {
        // OR-assignment means a test flag set earlier, either by code or by a previous init, is
        // never cleared here.
        testMode |= Device.isTestEnabled("huzhong");
        loadPackageInfo(context);
    }

    private void loadPackageInfo(Context context) {
        this.context = context;
        PackageInfo packInfo = Device.getPackageInfo(context, context.getPackageName(), 0);
        if (packInfo != null) {
            appVersionCode = String.valueOf(packInfo.versionCode);
            appVersionName =  String.valueOf(packInfo.versionName);
        }
    }

    @Override
    public boolean supportsSyncRequest() {
        return true;
    }

    @Override
    public boolean isClickUrlAsync() {
        return false;
    }

    /**
     * Resolves the target synchronously, matching isClickUrlAsync returning false; the callback
     * runs on the caller's thread before this method returns.
     */
    @Override
    public void requestClickUrl(AdInfo2 adInfo, AdClickCallback callback) {
        String url = buildClickUrl(adInfo);
        adInfo.setTargetUrl(url);
        callback.onClickUrl(url);
    }

    @Override
    public boolean isDownloadUrlAsync() {
        return false;
    }

    /**
     * Uses the same click URL as requestClickUrl; for ads whose action type is 2, buildClickUrl
     * also records that URL as the download URL.
     */
    @Override
    public void requestDownloadUrl(AdInfo2 adInfo, AdClickCallback callback) throws Exception {
        String url = buildClickUrl(adInfo);
        adInfo.setTargetUrl(url);
        callback.onClickUrl(url);
    }

    @Override
    public ReportResult onEvent(int adEvent, AdInfo2 adInfo) throws Exception {
        Logger.debug(LOG_TAG, "onEvent adEvent " + AdEvent.nameOf(adEvent) + " adInfo "
                + adInfo.getId());
        // Events outside the listed cases fall through the switch and return null, meaning nothing
        // was reported.
        ReportResult reportResult = null;
        // only events that have tracking urls are reported
        switch (adEvent) {
            case 0:
            case 1:
            case 10:
            case 12:
            case 16:
            case 18:
                reportResult = reportEvent(adEvent, adInfo);
                break;
        }
        return reportResult;
    }

    @Override
    public void requestAdAsync(AdRequest adRequest, AdResponseListener adResponseListener) throws Exception {
        if (adRequest == null) {
            Logger.error(LOG_TAG,
                    "requestAdAsync , adRequest == null");
            return;
        }

        if (adResponseListener == null) {
            Logger.error(LOG_TAG,
                    "requestAdAsync , adResponseListener == null");
            return;
        }

        // The task runs requestAdSync on the shared executor, so the listener is invoked on a pool
        // thread, not the caller's thread.
        this.executor.execute(new RequestTask(adRequest, adResponseListener));
    }

    @Override
    public AdResponse requestAdSync(AdRequest adRequest) throws Exception {
        Logger.debug(LOG_TAG, "[requestAdSync] params : " + adRequest);
        // Builds a GET against the URL from buildRequestUrl with a user agent from the stored
        // Context. A 2xx reply goes to parseResponse, any other status goes to
        // buildFailedResponse, and an IOException becomes buildNoResponse. The finally block
        // closes the response on every path.
        Request request = new Request.Builder()
                .b("content-type", "application/json;charset:utf-8")
                .b("User-Agent", Device.getUserAgent(context))
                .url(buildRequestUrl(adRequest))
                .build();
        Response response = null;
        AdResponse adResponse = null;
        try {
            response = this.httpClient.newCall(request).execute();
            if (response != null) {
                adResponse = response.isSuccessful() ? parseResponse(adRequest, response) :
                        buildFailedResponse(adRequest, response);
            }
        } catch (IOException e) {
            Logger.error(LOG_TAG, e.toString() + " fail " + new Date
                    (System.currentTimeMillis()));
            adResponse = buildNoResponse(adRequest);
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(response);
        }
        return adResponse;
    }

    private AdResponse buildFailedResponse(AdRequest adRequest, Response response)
            throws IOException {
        int errCode = response.code();
        String errMsg = response.message();
        String body = response.body().string();
        String errDescription = "ad request failed, errCode: " + errCode + ", errMsg: "
                + (TextUtils.isEmpty(errMsg) ? "not define" : errMsg
                + ", body: " + body);

        // Only the HTTP status and message are encoded into the error JSON; an empty message is
        // replaced by "not define".
        JSONObject failedJsonObj = new JSONObject();
        failedJsonObj.put("httpResponseCode", errCode);
        failedJsonObj.put("errMsg", TextUtils.isEmpty(errMsg) ? "not define" : errMsg);
        return adRequest.newResponseBuilder("huzhong")
                .setErrMsg(failedJsonObj.toJSONString())
                .build();
    }

    /**
     * Unlike the other builders, this one fills the source, request id, position id and ad type by
     * hand from the request.
     */
    private AdResponse buildNoResponse(AdRequest adRequest) {
        return new AdResponse.AdResponseBuilder().setAdSource("huzhong").setRequestId(adRequest.getRequestId())
                .setPosId(adRequest.getPosId()).setAdType(adRequest.getAdType())
                .setErrMsg("Request has no response.").build();
    }

    /**
     * Expects a JSON object with an "ad" array. Each non-null entry goes through parseAd, and
     * success is set only when at least one AdInfo2 was added. A null body object and a missing
     * array each produce distinct failure messages. An IOException while reading the body is
     * logged, and whatever the builder holds is still built and returned.
     */
    private AdResponse parseResponse(AdRequest adRequest, Response response) {
        AdResponse.AdResponseBuilder adResponseBuilder = adRequest.newResponseBuilder("huzhong");
        try {
            byte[] resBytes = response.body().bytes();
            String resBody = new String(resBytes);
            Logger.debug(LOG_TAG, "convertResponse +++ " + resBody);
            JSONObject jsonRes = JSONObject.parseObject(resBody);
            if (jsonRes == null) {
                return adResponseBuilder.setSucceed(false).setErrMsg("resBody is null").build();
            }
            JSONArray ads = jsonRes.getJSONArray("ad");
            if (ads == null) {
                return adResponseBuilder.setSucceed(false).setErrMsg("no ads return from this posId").build();
            }

            int adSize = ads.size();
            for (int i = 0; i < adSize; i++) {
                // The cast assumes every array element is a JSON object.
                JSONObject adJson = (JSONObject) ads.get(i);
                if (adJson != null) {
                    AdInfo2 adInfo = parseAd(adRequest, adJson);
                    if (adInfo != null) {
                        adResponseBuilder.addAdInfo(adInfo);
                    }
                }
            }
            String version = jsonRes.getString("version");
            Long processTime = jsonRes.getLong("pt");
            String requestId = jsonRes.getString("reqid");
            if (adResponseBuilder.isEmpty()) {
                adResponseBuilder.setSucceed(false).setErrMsg("no ad return from this posId");
            } else {
                adResponseBuilder.setSucceed(true);
            }
        } catch (IOException e) {
            Logger.error(LOG_TAG, "convertResponse exception" + e.toString());
            e.printStackTrace();
        }
        return adResponseBuilder.build();
    }

    /**
     * Copies one ad entry into a new AdInfo2. It sets content type, images, tracking URL lists,
     * text, action type, app info and deep link. Absent numeric fields read as 0 through the
     * get*Value calls, and absent arrays leave their extra key unset, so reportEvent later finds
     * null for that event.
     */
    private AdInfo2 parseAd(AdRequest adRequest, JSONObject adJson) {
        AdInfo2 adInfo = adRequest.newAdInfo("huzhong");

        String sid = adJson.getString("sid");
        String aid = adJson.getString("aid");
        //广告类型
        adInfo.setContentType(mimeToType(adJson.getString("mime")));
        //广告素材图宽
        Long materialWidth = adJson.getLongValue("width");
        //广告素材图高
        Long materialHeight = adJson.getLongValue("height");

        // The primary image uses the reported width and height; with no "src", no primary image is
        // added.
        String src = adJson.getString("src");
        if (!TextUtils.isEmpty(src)) {
            adInfo.setImageUrl(src);
            adInfo.addImage(new AdInfo2.AdImage(src, materialWidth.intValue(),
                    materialHeight.intValue()));
        }

        JSONArray extUrlArray = adJson.getJSONArray("ext_urls");
        // A non-empty "ext_urls" array turns the ad into a multi-image ad. The URL list starts
        // with src when present, skips empty entries, and the content type becomes 5, overriding
        // the mime mapping. For example, src "a" plus ext_urls ["b","","c"] gives image URLs [a,
        // b, c].
        if (extUrlArray != null && extUrlArray.size() > 0) {
            //组图
            List<String> extUrls = new ArrayList<String>();
            if(!TextUtils.isEmpty(src)) {
                extUrls.add(src);
            }
            for (String url : (Iterable<String>) (Iterable) extUrlArray) {
                if (TextUtils.isEmpty(url)) {
                    continue;
                }
                extUrls.add(url);
                adInfo.addImage(new AdInfo2.AdImage(url, materialWidth.intValue(),
                        materialHeight.intValue()));
            }
            adInfo.setImageUrls(extUrls);
            adInfo.setContentType(5);// batch
        }

        adInfo.setImageSize(materialWidth.intValue(), materialHeight.intValue());
        JSONObject impObject = adJson.getJSONObject("imp");
        // Impression URLs sit in an array under the key "0" inside the "imp" object; a missing
        // object or key leaves the impression list unset.
        JSONArray impUrlArray = impObject == null ? null : impObject.getJSONArray("0");//依次曝光的url
        if (impUrlArray != null) {
            adInfo.putExtra(KEY_VIEW_IMP_URLS, impUrlArray.toJavaList(String.class));
        }
        JSONArray clkUrlArray = adJson.getJSONArray("clk");
        if (clkUrlArray != null) {
            adInfo.putExtra(KEY_VIEW_CLICK_URLS, clkUrlArray.toJavaList(String.class));
        }

        //标题
        adInfo.setTitle(adJson.getString("title"));
        //描述
        adInfo.setDesc(adJson.getString("desc"));
        // This landing URL is the template buildClickUrl later fills with touch coordinates.
        adInfo.putExtra(KEY_SCAN_URL, adJson.getString("url"));
        int payloadType = adJson.getIntValue("action");
        // A missing "action" reads as 0, so it maps to action type 2; every other value maps to 1.
        // Type 2 is what makes buildClickUrl record the click URL as the download URL.
        adInfo.setActionType(payloadType == 0 ? 2 : 1);

        int price = adJson.getIntValue("price");

        JSONObject app = adJson.getJSONObject("app");
        if (app != null) {
            String icon = app.getString("icon_url");
            adInfo.setAppIconUrl(icon);
            adInfo.addImage(new AdInfo2.AdImage(icon, 1));
            //应用名称
            adInfo.setAppName(app.getString("name"));
            //包名
            adInfo.setAppPackageName(app.getString("package_name"));
            // Runs after the package name is set, so the stored Context must already be present.
            adInfo.completeAppInfo(this.context);
        }

        JSONArray appDownloadArray = adJson.getJSONArray("download_urls");
        if (appDownloadArray != null) {
            adInfo.putExtra(KEY_APP_DOWNLOAD_URLS, appDownloadArray.toJavaList(String.class));
        }

        JSONArray appDownloadedArray = adJson.getJSONArray("downloaded_urls");
        if (appDownloadedArray != null) {
            adInfo.putExtra(KEY_APP_DOWNLOADED_URLS, appDownloadedArray.toJavaList(String.class));
        }

        JSONArray appInstallArray = adJson.getJSONArray("install_urls");
        if (appInstallArray != null) {
            adInfo.putExtra(KEY_APP_INSTALL_URLS, appInstallArray.toJavaList(String.class));
        }

        JSONArray appInstalledArray = adJson.getJSONArray("installed_urls");
        if (appInstalledArray != null) {
            adInfo.putExtra(KEY_APP_INSTALLED_URLS, appInstalledArray.toJavaList(String.class));
        }

        adInfo.setDeepLinkUrl(adJson.getString("dp_url"));

        JSONArray deepTrackArray = adJson.getJSONArray("dp_clk");
        if (deepTrackArray != null) {
            adInfo.putExtra(KEY_APP_DEEP_TRACK, deepTrackArray.toJavaList(String.class));
        }
        return adInfo;
    }

    // maps the material mime of the ad to its content type
    private int mimeToType(String mime) {
        int type = 3;
        if (TextUtils.equals(mime, "txt")) {
            type = 1;
        } else if (TextUtils.equals(mime, "jpg") ||
                TextUtils.equals(mime, "png") ||
                TextUtils.equals(mime, "gif") ||
                TextUtils.equals(mime, "webp")) {
            type = 2;
        } else if (TextUtils.equals(mime, "icon")) {
            type = 3;
        } else if (TextUtils.equals(mime, "flv") ||
                TextUtils.equals(mime, "swf") ||
                TextUtils.equals(mime, "mp4")) {
            type = 4;
        }
        return type;
    }

    /**
     * Picks the extras list for the event: 0 reads impressions, 1 reads click URLs and deep-link
     * tracking, and 10, 12, 16 and 18 read the four app download and install lists. If both lists
     * are null, only an error is logged and null is returned.
     */
    private ReportResult reportEvent(int adEvent, AdInfo2 adInfo) {

        List<String> eventViewImpUrls = null;
        List<String> deepTrackUrls = null;
        switch (adEvent) {
            case 0:
                eventViewImpUrls = (List<String>) adInfo.getExtra(KEY_VIEW_IMP_URLS);
                break;
            case 1:
                eventViewImpUrls = (List<String>) adInfo.getExtra(KEY_VIEW_CLICK_URLS);
                deepTrackUrls = (List<String>) adInfo.getExtra(KEY_APP_DEEP_TRACK);
                break;
            case 10:
                eventViewImpUrls = (List<String>) adInfo.getExtra(KEY_APP_DOWNLOAD_URLS);
                break;
            case 12:
                eventViewImpUrls = (List<String>) adInfo.getExtra(KEY_APP_DOWNLOADED_URLS);
                break;
            case 16:
                eventViewImpUrls = (List<String>) adInfo.getExtra(KEY_APP_INSTALL_URLS);
                break;
            case 18:
                eventViewImpUrls = (List<String>) adInfo.getExtra(KEY_APP_INSTALLED_URLS);
                break;

        }

        ReportResult result = null;
        if (eventViewImpUrls == null && deepTrackUrls == null) {
            Logger.error(LOG_TAG,
                    "event view imp failed imp urls is null");
        } else {
            if (eventViewImpUrls != null) {
                result = reportUrls(eventViewImpUrls);
                Logger.debug(LOG_TAG, "adInfo " + adInfo.getId() + " report event "
                        + AdEvent.nameOf(adEvent) + " report succeed " + result);
            }
            // click event
            if (adEvent == 1) {
                // send deeplink pixel
                String pkgName = adInfo.getPackageName();
                if (!TextUtils.isEmpty(pkgName) &&
                        PackageUtils.isInstalled(context, pkgName)) {
                    // Marks the ad as opened by deep link, the same flag buildClickUrl sets for
                    // installed packages.
                    adInfo.setUseDeepLink(true);
                    ReportResult.Builder builder = new ReportResult.Builder();
                    if (result != null) {
                        builder.add(result);
                    }
                    if (deepTrackUrls != null) {
                        ReportResult deepLinkReportResult = reportUrls(deepTrackUrls);
                        Logger.debug(LOG_TAG, "adInfo " + adInfo.getId() + " report deep link event "
                                + AdEvent.nameOf(adEvent) + " report succeed " + deepLinkReportResult);
                        if (deepLinkReportResult != null) {
                            builder.add(deepLinkReportResult);
                        }
                    }
                    result = builder.build();
                }
            }
        }
        return result;
    }

    /**
     * Requests every non-empty URL in order. Each URL whose first attempt fails gets exactly one
     * retry as a backup, and the final attempt is what is recorded. An empty or null list returns
     * null, so callers treat that as nothing reported.
     */
    private ReportResult reportUrls(List<String> mainUrls) {
        if (mainUrls == null || mainUrls.size() == 0) {
            return null;
        }

        ReportResult.Builder builder = new ReportResult.Builder();
        int size = mainUrls.size();
        for (int i = 0; i < size; i++) {
            String mainUrl = mainUrls.get(i);
            if (!TextUtils.isEmpty(mainUrl)) {
                ReportResult mainResult = reportSingleUrl(mainUrl, false);
                // Trace: a first try answering 500 is not succeeded, so the URL is requested again
                // with isBackUp true. If that retry answers 404, it is still recorded as succeeded
                // with code "404".
                builder.add(mainResult.isSucceed() ? mainResult :
                        reportSingleUrl(mainUrl, true));
            }
        }
        Logger.error(LOG_TAG, builder.build().toString());
        return builder.build();
    }

    /**
     * Sends one GET to a tracking URL. A 2xx reply is a success. Any other status copies code,
     * message and body, and counts as success only when isBackUp is true. An IOException is always
     * a failure with code "-1", whatever isBackUp is.
     */
    private ReportResult reportSingleUrl(String url, boolean isBackUp) {
        ReportResult.Builder builder = new ReportResult.Builder(url);
        Request request = new Request.Builder()
                .b("content-type", "application/json;charset:utf-8")
                .b("User-Agent", Device.getUserAgent(context))
                .url(url)
                .build();
        Response response = null;
        try {
            response = this.httpClient.newCall(request).execute();
            if (response.isSuccessful()) {
                Logger.debug(LOG_TAG, url + " event report reportSingleUrl succeed");
                builder.setSucceed(true).setCode(String.valueOf(response.code()));
            } else {
                Logger.error(LOG_TAG,
                        "Event report reportSingleUrl failed");
                builder.setSucceed(isBackUp).setCode(String.valueOf(response.code()))
                        .setMessage(response.message())
                        .setBody(response.body().string());
            }
        } catch (IOException e) {
            Logger.error(LOG_TAG, "report event failed " + e.toString());
            builder.setSucceed(false).setCode("-1").setMessage("no net").setBody(e.toString());
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(response);
        }
        return builder.build();
    }

    /**
     * Produces the URL handed to click and download callbacks. A null ad yields "". When the ad's
     * package is installed, the package name itself is returned and deep linking is flagged.
     * Otherwise the stored landing URL is returned with its coordinate macros filled, or "" if
     * that URL is empty.
     */
    private String buildClickUrl(AdInfo2 adInfo) {
        if (adInfo == null) {
            return "";
        }
        String targetUrl = "";
        String pkgName = adInfo.getPackageName();
        if (!TextUtils.isEmpty(pkgName) &&
                PackageUtils.isInstalled(context, pkgName)) {
            adInfo.setUseDeepLink(true);
            targetUrl = pkgName;
        } else {
            String url = (String) adInfo.getExtra(KEY_SCAN_URL);
            if (TextUtils.isEmpty(url)) {
                Logger.error(LOG_TAG, "[requestUrlInner] click_link is null");
            } else {

                // Coordinates default to 0 when the click params or a key are missing. Present
                // values must be Integer boxes, because the (int) cast unboxes them.
                Map<String, Object> extraMap = adInfo.getClickParams();
                int downX = 0;
                int downY = 0;
                int upX = 0;
                int upY = 0;
                if (null != extraMap) {
                    if (extraMap.containsKey("downX")) {
                        downX = (int) extraMap.get("downX");
                    }
                    if (extraMap.containsKey("downY")) {
                        downY = (int) extraMap.get("downY");
                    }
                    if (extraMap.containsKey("upX")) {
                        upX = (int) extraMap.get("upX");
                    }
                    if (extraMap.containsKey("upY")) {
                        upY = (int) extraMap.get("upY");
                    }

                }
                // fill the touch coordinates into the url macros
                url = url
                        .replace("__AZMX__", String.valueOf(downX))
                        .replace("__AZMY__", String.valueOf(downY))
                        .replace("__AZCX__", String.valueOf(upX))
                        .replace("__AZCY__", String.valueOf(upY));
                Logger.debug(LOG_TAG, "requestUrlInner " + url);
                // Action type 2 comes from parseAd when the ad's "action" is 0; only those ads
                // also get this filled URL stored as their download URL.
                if (adInfo.getActionType() == 2) {
                    adInfo.setDownloadUrl(url);
                }
                targetUrl = url;
            }
        }
        return targetUrl;
    }

    /**
     * Assembles the s2s request URL on the host chosen by testMode. Its query carries the position
     * id, the app version name and code stored at init, a fixed list of accepted mimes, and the
     * device JSON from buildDeviceInfo.
     */
    private HttpUrl buildRequestUrl(AdRequest adRequest) {
        HttpUrl.Builder builder = new HttpUrl.Builder()
                .a(SCHEME)
                .f(testMode ? SANDBOX_HOST : PRODUCTION_HOST)
                .g(S2S_PATH)
                .a("ip", "client")
                .a("ua", Device.getUserAgent(context))
                .a("si", adRequest.getPosId())
                .a("app_version", appVersionName)
                //mime类型
                .a("mimes", "img,txt,icon,mp4,flv,c,swf")
                .a("v", appVersionCode)
                //设备基本信息
                .a("device", buildDeviceInfo());
        Logger.debug(LOG_TAG, "spliceRequestAdUrl " + builder.build().a());
        return builder.build();
    }


    /**
     * Serializes device identifiers, maker, model, OS version, network and operator codes, density
     * and screen size into one JSON string. That string is sent as a single query parameter. Every
     * value is read fresh from Device on each request.
     */
    private String buildDeviceInfo() {
        JSONObject deviceInfoJson = new JSONObject();
        //udid
        deviceInfoJson.put("udid", Device.getDeviceId(context));
        deviceInfoJson.put("identify_type", "imei");
        //android id
        deviceInfoJson.put("android_id", Device.getAndroidId(context));
        deviceInfoJson.put("mac", Device.getMacAddress(context));
        //制造商
        deviceInfoJson.put("vendor", Device.getManufacturer());
        //型号
        deviceInfoJson.put("model", Device.getModel());
        deviceInfoJson.put("os", "1");
        deviceInfoJson.put("os_version", Device.getOsVersion());
        deviceInfoJson.put("network", getNetworkType());
        deviceInfoJson.put("operator", getOperatorType());
        deviceInfoJson.put("density", Device.getDensity(context));
        //screen width
        deviceInfoJson.put("width", Device.getScreenWidth(context));
        //screen height
        deviceInfoJson.put("height", Device.getScreenHeight(context));
        return deviceInfoJson.toString();
    }

    /**
     * Maps the Device enum to the numeric codes listed below; any other network type, such as none
     * or 5G, leaves 0.
     */
    private int getNetworkType() {
        //1.WiFi
        //2.2G
        //3.3G
        //4.4G
        //network type
        int networkType = 0;
        Device.NetworkType type = Device.getNetworkType(context);
        switch (type) {
            case NETWORK_WIFI:
                networkType = 1;
                break;
            case NETWORK_2G:
                networkType = 2;
                break;
            case NETWORK_3G:
                networkType = 3;
                break;
            case NETWORK_4G:
                networkType = 4;
                break;
        }
        return networkType;
    }

    /**
     * Maps the SIM operator enum to codes 1 to 3 as listed; any other operator leaves 0.
     */
    private int getOperatorType() {
        //1.CHINA_MOBILE
        //2.CHINA_UNICOM
        //3.CHINA_TELCOM
        int operatorType = 0;
        Device.SimOperator operator = Device.getSimOperator(context);
        switch (operator) {
            case SIM_OPERATOR_CHINA_MOBILE:
                operatorType = 1;
                break;
            case SIM_OPERATOR_CHINA_UNICOM:
                operatorType = 2;
                break;
            case SIM_OPERATOR_CHINA_TELCOM:
                operatorType = 3;
                break;
        }
        return operatorType;
    }

    // ====== inner async task ======
    private class RequestTask implements Runnable {
        private AdRequest request;
        private AdResponseListener listener;

        RequestTask(AdRequest paramAdRequest, AdResponseListener paramAdResponseListener) {
            this.request = paramAdRequest;
            this.listener = paramAdResponseListener;
        }

        /**
         * Any exception from requestAdSync, including runtime ones from JSON parsing, is logged
         * and turned into the no-response result, so the listener still receives an answer. The
         * listener is skipped only if requestAdSync returns null.
         */
        @Override
        public void run() {
            AdResponse adResponse = null;
            try {
                adResponse = requestAdSync(this.request);
            } catch (Exception localException) {
                Logger.error(LOG_TAG,
                        "exception when request ad : " + localException);
                localException.printStackTrace();
                adResponse = buildNoResponse(this.request);
            }
            if ((this.listener != null) && (adResponse != null)) {
                this.listener.onAdResponse(adResponse);
            }
        }
    }
}
