/*
 * Wraps one ad network behind the ISDKWrapper contract. It turns an AdRequest into a protobuf
 * TanxSsp.Request, posts it over HTTP, and parses the protobuf reply into a single AdInfo2 inside
 * an AdResponse. The async path runs the same synchronous request on a shared thread pool and
 * hands the result to a listener. The parsed ad carries its tracking URL lists as extras, which
 * onEvent later reads back to fire reporting requests. init must run first, because it fills the
 * static app fields and the Context that request building and reporting depend on.
 */
package com.norrinix.wrapper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.norrinix.ad.AdEvent;
import com.norrinix.ad.AdInfo2;
import com.norrinix.common.Device;
import com.norrinix.common.ThreadPools;
import com.norrinix.common.log.HashUtils;
import com.norrinix.common.log.IoUtils;
import com.norrinix.common.log.Logger;
import com.norrinix.common.log.PackageUtils;
import com.norrinix.wrapper.tanx.TanxSsp;
import com.google.protobuf.ProtocolStringList;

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

public class TanxSdkWrapper extends ISDKWrapper {

    /**
     * Extra keys and request-param keys used by this wrapper; the two public GPS keys are looked
     * up in AdRequest.getExtraParams() and must map to String values.
     */
    private static final String deepTrackKey = "tanx_app_deep_track";
    public static final String gpsLatKey = "tanx_gps_lat";
    public static final String gpsLonKey = "tanx_gps_lon";

    private static final String logTag = "TanxSDKWrapper";


    /**
     * Kept as a string and parsed to an int in generateRequest, so it must stay a plain decimal
     * number.
     */
    private static final String apiVersion = "2";

    /**
     * Scheme, host and path that buildRequestUrl assembles into the ad request endpoint.
     */
    private static final String httpScheme = "http";
    //140.205.241.3 ope.tanx.com
    private static final String hostIp = "140.205.241.3";
    private static final String host = "ope.tanx.com";
    private static final String apiPath = "api";

    /**
     * Static, so every instance shares the values last set by init; generateRequest reads them and
     * expects init to have run.
     */
    private static String packageName;
    private static String appName;
    private static String appCategory;

    private static final String octetStreamType = "application/octet-stream";

    /**
     * Holds the click-through URL that convertSeat stores; resolveClickUrl reads the same key
     * through a literal string, so both must change together.
     */
    private static final String adScanUrlKey = "tanx_ad_scan_url";
    private static final String appDownloadUrlKey = "tanx_app_download_url";

    /**
     * Keys for the tracking URL lists that convertSeat stores as List<String> extras and
     * reportEvent casts back; a changed key makes reportEvent find null and report nothing.
     */
    private static final String viewImpUrlsKey = "tanx_view_imp_urls";
    private static final String viewClickUrlsKey = "tanx_view_click_urls";
    private static final String appDownloadUrlsKey = "tanx_app_download_urls";
    private static final String appDownloadedUrlsKey = "tanx_app_downloaded_urls";
    private static final String appInstallUrlsKey = "tanx_app_install_urls";
    private static final String appInstalledUrlsKey = "tanx_app_installed_urls";
    private static final String videoStartUrlsKey = "tanx_video_start_urls";
    private static final String videoMidPointUrlsKey = "tanx_video_mid_point_urls";
    private static final String videoCompleteUrlsKey = "tanx_video_complete_urls";
    private static final String deepLinkKey = "tanx_app_deep_link";

    /**
     * Public and static, so it is shared by all instances; init only ORs into it, so once true it
     * stays true for the life of the process.
     */
    public static boolean isTestMode = false;

    private Context context;
    /**
     * The HTTP client and executor come from shared singletons, so requests from every wrapper
     * share their connection pool and threads.
     */
    private OkHttpClient httpClient = AdOkHttpClient.INSTANCE.getOkHttpClient();
    private ExecutorService executor = ThreadPools.getExecutor();


    @Override
    public String getSdkName() {
        // Both name and version return null, so callers must not assume a non-null value.
        return null;
    }

    @Override
    public String getSdkVersion() {
        return null;
    }

    @Override
    public void init(Context context, Map<String, Object> initDatas) {
        // OR keeps a test mode that was already switched on, even if the device check now returns
        // false.
        isTestMode |= Device.isTestModeEnabled("tanx");
        this.context = context;
        packageName = context.getPackageName();
        // In test mode the reported package name is replaced by a fixed value, while loadAppLabel
        // still reads the label of the real package.
        if (isTestMode) {
            packageName = "com.dalrira.cardmanager";
        }
        // A missing key gives null; generateRequest then skips the category because
        // TextUtils.isEmpty is true for null.
        appCategory = (String) initDatas.get("appCategory");
        loadAppLabel(context);
    }

    /**
     * Reads the app's display label into the static appName; if no PackageInfo is found, appName
     * keeps its previous value, which is null before the first successful call.
     */
    private void loadAppLabel(Context context) {
        PackageInfo packageInfo = Device.getPackageInfo(context, context.getPackageName(), 0);
        if (packageInfo != null) {
            int labelres = packageInfo.applicationInfo.labelRes;
            appName = packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
        }
    }

    @Override
    public boolean supportsRequestAd() {
        return true;
    }

    @Override
    public boolean supportsWebView() {
        return false;
    }

    /**
     * Resolves the target URL at once, stores it on the ad, and passes it to the callback;
     * onClickAsync does the same steps on the caller's thread.
     */
    @Override
    public void onClick(AdInfo2 adInfo, AdClickCallback invoker) {
        String clickUrl = resolveClickUrl(adInfo);
        adInfo.setClickUrl(clickUrl);
        invoker.onUrlResolved(clickUrl);
    }


    @Override
    public boolean isPreload() {
        return false;
    }

    @Override
    public void onClickAsync(AdInfo2 adInfo, AdClickCallback invoker) throws Exception {
        String clickUrl = resolveClickUrl(adInfo);
        adInfo.setClickUrl(clickUrl);
        invoker.onUrlResolved(clickUrl);
    }

    @Override
    public ReportResult onEvent(int adEvent, AdInfo2 adInfo) throws Exception {
        Logger.debug(logTag, "onEvent adEvent " + AdEvent.getEventName(adEvent) + " adInfo " + adInfo.getAdId());
        ReportResult ret = null;
        switch (adEvent) {
            case 0:
            case 1:
            case 10:
            case 12:
            case 16:
            case 18:
            case 21:
            case 24:
            case 25:
                ret = reportEvent(adEvent, adInfo);
                break;
            default:
                ret = null;
        }
        return ret;
    }

    @Override
    public void requestAdAsync(AdRequest adRequest, AdResponseListener adResponseListener) throws Exception {
        if (adRequest == null) {
            Logger.error(logTag, "requestAdAsync , adRequest == null");
            return;
        }
        if (adResponseListener == null) {
            Logger.error(logTag, "requestAdAsync , adResponseListener == null");
            return;
        }

        executor.execute(new RequestTask(adRequest, adResponseListener));
    }

    @Override
    public AdResponse requestAdSync(AdRequest adRequest) throws Exception {
        Logger.debug(logTag, "[requestAdSync] params : " + adRequest);
        AdResponse adResponse = null;
        HttpUrl httpUrl = buildRequestUrl();
        RequestBody body = buildRequestBody(adRequest);
        // Sends the serialized protobuf with an octet-stream content type to the URL from
        // buildRequestUrl.
        Request req = new Request.Builder()
                .b("content-type", octetStreamType)
                .url(httpUrl)
                .a(body)
                .d();
        Response response = null;
        try {
            response = httpClient.newCall(req).b();
            // A successful status goes to convertResponse, and any other status is turned into an
            // error response that carries the HTTP code.
            if (response != null) {
                if (response.d()) {
                    adResponse = convertResponse(adRequest, response);
                } else {
                    adResponse = convertErrorResponse(adRequest, response);
                }
            }
        } catch (IOException e) {
            Logger.error(logTag, e.toString()
                    + " fail " + new Date(System.currentTimeMillis()));
            adResponse = createNoResponseAd(adRequest);
            e.printStackTrace();
        } finally {
            // Runs on every path so the response body is always released, including when the call
            // threw and response is still null.
            IoUtils.closeQuietly(response);
        }
        return adResponse;

    }

    /**
     * Reads the status code, message and body. The message saved on the response is a JSON object
     * with httpResponseCode and errMsg; for example, a 500 with no reason phrase gives
     * {"httpResponseCode":500,"errMsg":"not define"}.
     */
    private AdResponse convertErrorResponse(AdRequest adRequest, Response response) throws IOException {
        int errCode = response.c();
        String errMsg = response.e();
        String body = response.h().g();
        String desc = "ad request failed, errCode: " + errCode + ", errMsg: "
                + ((TextUtils.isEmpty(errMsg) ? "not define" : (errMsg + ", body: " + body)));

        JSONObject errObj = new JSONObject();
        errObj.put("httpResponseCode", errCode);
        errObj.put("errMsg", TextUtils.isEmpty(errMsg) ? "not define" : errMsg);

        return new AdResponse.AdResponseBuilder()
                .setAdSource("huzhong")
                .setRequestId(adRequest.getRequestId())
                .setPosId(adRequest.getPosId())
                .setAdType(adRequest.getAdType())
                .setErrorMessage(errObj.toJSONString())
                .build();
    }

    /**
     * Used both for IOExceptions in requestAdSync and for any exception in RequestTask, so the
     * caller always gets an unsuccessful response tied to the original request id, position id and
     * ad type.
     */
    private AdResponse createNoResponseAd(AdRequest adRequest) {
        return new AdResponse.AdResponseBuilder()
                .setAdSource("huzhong")
                .setRequestId(adRequest.getRequestId())
                .setPosId(adRequest.getPosId())
                .setAdType(adRequest.getAdType())
                .setErrorMessage("Request has no response.")
                .build();
    }

    /**
     * Parses the protobuf body and checks a non-zero status first, then an empty seat list;
     * otherwise it converts seats into one AdInfo2. An IOException while parsing is logged, and
     * the builder is returned without succeed or an error message being set.
     */
    private AdResponse convertResponse(AdRequest adRequest, Response response) {
        AdResponse.AdResponseBuilder adResponseBuilder = adRequest.createResponseBuilder("tanx");
        try {
            TanxSsp.Response tanxResponse = TanxSsp.Response.parseFrom(response.h().e());
            Logger.debug(logTag, "convertResponse +++ \n" + tanxResponse.toString());
            // 请求ID
            String id = tanxResponse.getId();
            // 请求是否成功
            int status = tanxResponse.getStatus();
            if (status != 0) {// 请求失败
                // Turns the numeric status into a message through the shared ErrorMessages table
                // under the "tanx" key.
                String errMsg = ErrorMessages.getMessage("tanx", String.valueOf(status));
                return adResponseBuilder
                        .setSucceed(false)
                        .setErrorMessage(errMsg)
                        .build();
            }

            // 响应的seat数量
            int seatCount = tanxResponse.getSeatCount();
            if (seatCount == 0) {// 没有广告返回
                return adResponseBuilder
                        .setSucceed(false)
                        .setErrorMessage("no ads return from this posId")
                        .build();
            }
            AdInfo2 adInfo = null;
            // Each non-null seat is converted and overwrites adInfo, so with several seats the
            // result holds only the last non-null seat's ad.
            for (int i = 0; i < seatCount; i++) {
                TanxSsp.Response.Seat seat = tanxResponse.getSeat(i);
                if (seat != null) {
                    adInfo = convertSeat(adRequest, seat);
                }
            }
            // convertSeat never returns null, so this branch runs only when every seat was null.
            if (adInfo == null) {
                adResponseBuilder
                        .setSucceed(false)
                        .setErrorMessage("no ad return from this posId");
            } else {
                adResponseBuilder
                        .setSucceed(true)
                        .addAdInfo(adInfo);
            }
        } catch (IOException e) {
            Logger.error(logTag, "convertResponse exception" + e.toString());
            e.printStackTrace();
        }

        return adResponseBuilder.build();
    }

    /**
     * Fills one AdInfo2 from the first non-null ad in the seat and ignores the rest. The action
     * type starts at 1 and becomes 2 only when a download URL is present. If the seat has no
     * non-null ad, it returns an AdInfo2 that holds just the defaults from createAdInfo.
     */
    private AdInfo2 convertSeat(AdRequest adRequest, TanxSsp.Response.Seat seat) {
        AdInfo2 adInfo = adRequest.createAdInfo("tanx");
        adInfo.setActionType(1);
        // id
        String id = seat.getId();
        // 广告列表
        List<TanxSsp.Response.Seat.Ad> adListList = seat.getAdList();
        if (adListList != null) {
            for (TanxSsp.Response.Seat.Ad ad : adListList) {
                if (ad != null) {
                    // 创意id
                    String adId = ad.getId();
                    // 创意类型
                    int creativeType = ad.getCreativeType();
                    // 创意主题
                    List<Integer> categoryList = ad.getCategoryList();
                    // 落地页
                    List<String> destinationUrlList = ad.getDestinationUrlList();
                    // 展示监测
                    ProtocolStringList impressionTrackingUrlList = ad.getImpressionTrackingUrlList();
                    // Stored as a plain ArrayList copy so reportEvent can cast the extra back to
                    // List<String>.
                    if (impressionTrackingUrlList != null) {
                        adInfo.putExtra(viewImpUrlsKey, toStringList(impressionTrackingUrlList));
                    }
                    // 点击通用落地页
                    String clickThroughUrl = ad.getClickThroughUrl();
                    // Stored even when empty; resolveClickUrl treats an empty value as having no
                    // landing page.
                    adInfo.putExtra(adScanUrlKey, clickThroughUrl);
                    // 用户点击监控
                    ProtocolStringList clickTrackingUrlList = ad.getClickTrackingUrlList();
                    if (clickTrackingUrlList != null) {
                        adInfo.putExtra(viewClickUrlsKey, toStringList(clickTrackingUrlList));
                    }
                    // 视频类广告
                    TanxSsp.Response.Seat.Ad.VideoAd videoAd = ad.getVideoAd();
                    // Template 4 is set for video, but a native part processed below sets the
                    // template again and replaces it.
                    if (ad.hasVideoAd()) {
                        adInfo.setTemplate(4);
                        int attrCount = videoAd.getAttrCount();
                        for (int j = 0; j < attrCount; j++) {
                            TanxSsp.Response.Seat.Ad.VideoAd.Attr attr = videoAd.getAttr(j);
                            String name = attr.getName();
                            String value = attr.getValue();
                            if ("video".equals(name)) {
                                adInfo.setVideoUrl(value);
                            } else if ("video_width".equals(name)) {
                                // Integer.valueOf throws NumberFormatException on non-numeric
                                // text; only IOException is caught in convertResponse, so it
                                // reaches requestAdSync's caller, and on the async path
                                // RequestTask turns it into a no-response ad.
                                adInfo.setVideoWidth(Integer.valueOf(value));
                            } else if ("video_height".equals(name)) {
                                adInfo.setVideoHeight(Integer.valueOf(value));
                            } else if ("video_duration".equals(name)) {
                                adInfo.setVideoDuration(Integer.valueOf(value));
                            }
                        }
                    }
                    // 视频事件监控数组
                    int eventTrackCount = ad.getEventTrackCount();
                    // Event types 1, 2 and 3 fill the start, midpoint and complete lists, and
                    // other types are ignored; if one type appears twice, the later track's URLs
                    // replace the earlier ones.
                    for (int k = 0; k < eventTrackCount; k++) {
                        TanxSsp.Response.Seat.Ad.EventTrack eventTrack = ad.getEventTrack(k);
                        switch (eventTrack.getType()) {
                            case 1:
                                adInfo.putExtra(videoStartUrlsKey, toStringList(eventTrack.getUrlList()));
                                break;
                            case 2:
                                adInfo.putExtra(videoMidPointUrlsKey, toStringList(eventTrack.getUrlList()));
                                break;
                            case 3:
                                adInfo.putExtra(videoCompleteUrlsKey, toStringList(eventTrack.getUrlList()));
                                break;
                        }
                    }

                    // 原生广告
                    TanxSsp.Response.Seat.Ad.NativeAd nativeAd = ad.getNativeAd();
                    // Collects image attributes in order. img_url also sets the main image URL,
                    // img_sm sets the small image, and only the img_url variants count toward
                    // imgUrl; ad_words and adv_name are matched but ignored.
                    if (ad.hasNativeAd()) {
                        List<String> imgUrl;
                        imgUrl = new ArrayList<>();
                        int attrCount = nativeAd.getAttrCount();
                        for (int j = 0; j < attrCount; j++) {
                            TanxSsp.Response.Seat.Ad.NativeAd.Attr attr = nativeAd.getAttr(j);
                            String name = attr.getName();
                            String value = attr.getValue();
                            if ("img_url".equals(name)) {
                                imgUrl.add(value);
                                adInfo.setImageUrl(value);
                                // Every image is tagged with the requested slot size, not a size
                                // from the response.
                                adInfo.addImage(new AdInfo2.AdImage(value, adRequest.getWidth(), adRequest.getHeight()));
                            } else if ("title".equals(name)) {
                                adInfo.setTitle(value);
                            } else if ("description".equals(name)) {
                                adInfo.setDescription(value);
                            } else if ("img_url2".equals(name)) {
                                imgUrl.add(value);
                                adInfo.addImage(new AdInfo2.AdImage(value, adRequest.getWidth(), adRequest.getHeight()));
                            } else if ("img_url3".equals(name)) {
                                imgUrl.add(value);
                                adInfo.addImage(new AdInfo2.AdImage(value, adRequest.getWidth(), adRequest.getHeight()));
                            } else if ("img_url4".equals(name)) {
                                imgUrl.add(value);
                                adInfo.addImage(new AdInfo2.AdImage(value, adRequest.getWidth(), adRequest.getHeight()));
                            } else if ("img_sm".equals(name)) {
                                adInfo.setSmallImageUrl(value);
                                adInfo.addImage(new AdInfo2.AdImage(value, adRequest.getWidth(), adRequest.getHeight()));
                            } else if ("ad_words".equals(name)) {
                            } else if ("adv_name".equals(name)) {
                            }
                        }
                        // Template choice by image count: none gives 1; one with neither title nor
                        // description gives 2; one with title or description gives 3; two or more
                        // give 5. For example, img_url plus img_url2 gives 5.
                        adInfo.setImageUrls(imgUrl);
                        if (imgUrl.isEmpty()) {
                            adInfo.setTemplate(1);
                        } else if (imgUrl.size() == 1) {
                            if (TextUtils.isEmpty(adInfo.getTitle())
                                    && TextUtils.isEmpty(adInfo.getDescription())) {
                                adInfo.setTemplate(2);
                            } else {
                                adInfo.setTemplate(3);
                            }
                        } else {
                            adInfo.setTemplate(5);
                        }
                    }

                    String dealId = ad.getDealId();
                    String campaignDate = ad.getCampaignDate();
                    String creativeId = ad.getCreativeId();
                    String adSource = ad.getAdSource();
                    String deeplinkUrl = ad.getDeeplinkUrl();
                    // A non-empty deeplink turns on the deep-link flag that resolveClickUrl checks
                    // first.
                    if (!TextUtils.isEmpty(deeplinkUrl)) {
                        adInfo.setDeepLinkEnabled(true);
                        adInfo.setDeepLinkUrl(deeplinkUrl);
                    }
                    String downloadUrl = ad.getDownloadUrl();
                    // A download URL makes this a download ad, so resolveClickUrl returns the
                    // download URL when no deep link can be used.
                    if (!TextUtils.isEmpty(downloadUrl)) {
                        adInfo.setDownloadUrl(downloadUrl);
                        adInfo.setActionType(2);
                    }
                    // 只处理第一个非空广告
                    break;
                }
            }
        }
        return adInfo;
    }

    /**
     * Maps event code 0 to impression URLs, 1 to click URLs, and 21, 24 and 25 to the video start,
     * midpoint and complete URLs. Any other code, or a missing extra, leaves urls null, which is
     * logged and returns null.
     */
    private ReportResult reportEvent(int realEvent, AdInfo2 adInfo) {
        List<String> urls = null;
        switch (realEvent) {
            case 0:
                urls = (List<String>) adInfo.getExtra(viewImpUrlsKey);
                break;
            case 1:
                urls = (List<String>) adInfo.getExtra(viewClickUrlsKey);
                break;
            case 21:
                urls = (List<String>) adInfo.getExtra(videoStartUrlsKey);
                break;
            case 24:
                urls = (List<String>) adInfo.getExtra(videoMidPointUrlsKey);
                break;
            case 25:
                urls = (List<String>) adInfo.getExtra(videoCompleteUrlsKey);
                break;
        }
        ReportResult reportResult = null;
        if (urls == null) {
            Logger.error(logTag, "event view imp failed imp urls is null");
        } else {
            reportResult = reportUrls(urls);
            Logger.debug(logTag, "adInfo " + adInfo.getAdId() + " report event " + AdEvent.getEventName(realEvent) + " report succeed " + reportResult);
        }
        return reportResult;
    }

    /**
     * Reports each URL one after another on the calling thread, skipping empty entries and
     * retrying a failed URL once. It returns null for a null or empty list. For example, two URLs
     * where the first fails once give three HTTP calls and two results.
     */
    private ReportResult reportUrls(List<String> urls) {
        ReportResult.Builder builder;
        if (urls == null || urls.size() == 0) {
            return null;
        }
        // 逐个上报，上报的结果放到集合对象中一起返回
        builder = new ReportResult.Builder();
        int urlSize = urls.size();
        for (int i = 0; i < urlSize; i++) {
            String url = urls.get(i);
            if (!TextUtils.isEmpty(url)) {
                // 上报一次
                ReportResult report = reportSingleUrl(url, false);
                if (!report.isSucceed()) {
                    //上报失败，再上报一次
                    report = reportSingleUrl(url, true);
                }
                //保存上报结果
                builder.addResult(report);
            }
        }
        // build() runs twice here, once for the log line and once for the value that is returned.
        Logger.error(logTag, builder.build().toString());
        return builder.build();
    }

    /**
     * Sends one request to a tracking URL with the device user agent. A successful status records
     * its code, and an IOException records response code "-1" with the exception text as detail.
     * The response is closed in finally on every path.
     */
    private ReportResult reportSingleUrl(String url, boolean isRetry) {
        Response response = null;
        ReportResult.Builder report = new ReportResult.Builder(url);
        Request request = new Request.Builder()
                .b("content-type", "application/json;charset:utf-8")
                .b("User-Agent", Device.getUserAgent(context))
                .a(url)
                .d();
        try {
            response = httpClient.newCall(request).b();
            if (response.d()) {
                Logger.debug(logTag, url + " event report reportSingleUrl succeed");
                report.setSucceed(true).setResponseCode(String.valueOf(response.c()));
            } else {
                Logger.error(logTag, "Event report reportSingleUrl failed");
                report.setSucceed(isRetry).setResponseCode(String.valueOf(response.c())).setErrorMessage(response.e()).setErrorDetail(response.h().g());
            }
        } catch (IOException e) {
            Logger.error(logTag, "report event failed " + e.toString());
            // -1 表示无网络
            report.setSucceed(false).setResponseCode("-1").setErrorMessage("no net").setErrorDetail(e.toString());
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(response);
        }
        return report.build();
    }

    /**
     * Chooses the click target in priority order: a deep link that is enabled and can be opened on
     * the device, then the download URL for action type 2, then the stored click-through URL.
     * Returns an empty string for a null ad or a missing landing page.
     */
    private String resolveClickUrl(AdInfo2 adInfo) {
        if (adInfo == null) {
            return "";
        }
        //判断DeepLink是否可用
        if (adInfo.isDeepLinkEnabled()
                && PackageUtils.isDeepLinkAvailable(context, adInfo.getDeepLinkUrl())) {
            return adInfo.getDeepLinkUrl();
        }

        //download类型返回下载地址
        if (adInfo.getActionType() == 2) {
            return adInfo.getDownloadUrl();
        }

        //其他情况返回落地页地址
        String click_link = (String) adInfo.getExtra("tanx_ad_scan_url");
        if (TextUtils.isEmpty(click_link)) {
            Logger.error(logTag, "[requestUrlInner] click_link is null");
            return "";
        }

        return click_link;
    }

    /**
     * Builds the endpoint from the scheme, host and path constants; test mode adds a trace
     * parameter.
     */
    private HttpUrl buildRequestUrl() {
        HttpUrl.Builder httpUrlBuilder = new HttpUrl.Builder()
                .a(httpScheme)
                .f(host)
                .g(apiPath);
        if (isTestMode) {
            httpUrlBuilder.a("trace", "1");
        }
        Logger.debug(logTag, "spliceRequestAdUrl " + httpUrlBuilder.c().a());
        return httpUrlBuilder.c();
    }


    /**
     * Serializes the protobuf request to bytes as the HTTP body.
     */
    private RequestBody buildRequestBody(AdRequest adRequest) {
        TanxSsp.Request tanxRequest = generateRequest(adRequest);
        return RequestBody.create(MediaType.a(octetStreamType), tanxRequest.toByteArray());
    }

    /**
     * Assembles one impression, the app block and a device block into a protobuf request. The
     * request id is a fresh lowercased digest of a random UUID, so it differs from
     * adRequest.getRequestId() and from every earlier call.
     */
    private TanxSsp.Request generateRequest(AdRequest adRequest) {
        String requestId = HashUtils.digest(UUID.randomUUID().toString()).toLowerCase();
        TanxSsp.Request.Builder requestBuilder = TanxSsp.Request.newBuilder();
        TanxSsp.Request.Impression.Builder imp = TanxSsp.Request.Impression.newBuilder();
        // A single impression with id 0 whose slot count is the number of ads asked for in the
        // AdRequest.
        TanxSsp.Request.Impression imp1 = imp
                .setId(0)
                .setPid(adRequest.getPosId())
                .setWidth(adRequest.getWidth())
                .setHeight(adRequest.getHeight())
                .setSlotNum(adRequest.getAdCount())
                .build();

        // Uses the static appName and packageName set by init, so they reflect the last init call.
        TanxSsp.Request.App.Builder app = TanxSsp.Request.App.newBuilder()
                .setAppName(appName)
                .setPackageName(packageName);
        if (!TextUtils.isEmpty(appCategory)) {
            app.addCategory(appCategory);
        }
        TanxSsp.Request.App app1 = app
                .build();

        // Pixel ratio is the screen density cast to int, so 2.75 becomes 2. Orientation is 1 for
        // portrait and 2 otherwise. Geo falls back to 0.0 when no coordinates were passed.
        TanxSsp.Request.Device device = TanxSsp.Request.Device.newBuilder()
                .setIp(Device.getIpAddress(context))
                .setUserAgent(Device.getUserAgent(context))
                .setIdfa("")
                .setImei(Device.getImei(context))
                .setMac(Device.getMacAddress(context))
                .setAndroidId(Device.getAndroidId(context))
                .setDeviceType(0)
                .setBrand(Device.getBrand())
                .setModel(Device.getModel())
                .setOs("Android")
                .setOsv(Device.getOsVersion())
                .setNetwork(getNetworkType())
                .setOperator(getOperatorType())
                .setWidth(Device.getScreenWidth(context))
                .setHeight(Device.getScreenHeight(context))
                .setPixelRatio((int) Device.getDensity(context))
                .setOrientation(Device.isPortrait(context) ? 1 : 2)
                .setGeo(TanxSsp.Request.Device.Geo.newBuilder()
                        .setLat(getLatitude(adRequest))
                        .setLon(getLongitude(adRequest))
                        .build())
                .build();
        // Sets the fixed version, the generated id, the single impression, and the app and device
        // blocks before building.
        requestBuilder
                .setVersion(Integer.parseInt(apiVersion))
                .setId(requestId)
                .addImp(imp1)
                .setApp(app1)
                .setDevice(device);
        TanxSsp.Request request = requestBuilder.build();
        Logger.debug(logTag, "generateRequest \n" + request.toString());
        return request;
    }

    /**
     * Reads the longitude passed as a String under gpsLonKey, so "116.4" gives 116.4 and a missing
     * key gives 0.0. A non-String value throws ClassCastException, and unparsable text throws
     * NumberFormatException, which reaches the caller of requestAdSync.
     */
    private double getLongitude(AdRequest adRequest) {
        Map<String, Object> customParamMap = adRequest.getExtraParams();
        if (customParamMap.containsKey(gpsLonKey)) {
            String valueStr = (String) customParamMap.get(gpsLonKey);
            return Double.valueOf(valueStr);
        }
        return 0.0;
    }

    /**
     * Same rules as getLongitude, using gpsLatKey; for example "39.9" gives 39.9.
     */
    private double getLatitude(AdRequest adRequest) {
        Map<String, Object> customParamMap = adRequest.getExtraParams();
        if (customParamMap.containsKey(gpsLatKey)) {
            String valueStr = (String) customParamMap.get(gpsLatKey);
            return Double.valueOf(valueStr);
        }
        return 0.0;
    }

    /**
     * Maps the device network to a code: Wi-Fi 1, 2G 2, 3G 3, 4G 4; any other value, including
     * unknown, gives 0.
     */
    private int getNetworkType() {
        Device.NetworkType networkType = Device.getNetworkType(context);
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
        }
        return type;
    }

    /**
     * Maps the SIM operator to a code from 1 to 3 for the three listed carriers and 0 for anything
     * else.
     */
    private int getOperatorType() {
        Device.SimOperator operator = Device.getSimOperator(context);
        int type = 0;
        switch (operator) {
            case SIM_OPERATOR_CHINA_MOBILE:
                type = 1;
                break;
            case SIM_OPERATOR_CHINA_UNICOM:
                type = 2;
                break;
            case SIM_OPERATOR_CHINA_TELCOM:
                type = 3;
                break;
        }
        return type;
    }

    /**
     * Copies the protobuf list into a new ArrayList, returning null only for null input; an empty
     * list gives an empty copy.
     */
    private List<String> toStringList(ProtocolStringList value) {
        if (value == null) {
            return null;
        }
        List<String> strs = new ArrayList<>();
        for (String str : value) {
            strs.add(str);
        }
        return strs;
    }

    /**
     * Runs one requestAdSync call on the executor and always replaces an exception with a
     * no-response ad, so the listener gets a result unless it is null.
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
            AdResponse adResponse = null;
            try {
                adResponse = requestAdSync(request);
            } catch (Exception e) {
                Logger.error(logTag, "exception when request ad : " + e);
                e.printStackTrace();
                adResponse = createNoResponseAd(request);
            }
            // requestAdSync returns null when the call returned no response, and then the listener
            // is not called.
            if (listener != null && adResponse != null) {
                listener.onAdResponse(adResponse);
            }
        }
    }
}
