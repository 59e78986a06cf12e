/*
 * Reports lifecycle events for ads that came from the cache ad response: insertion into the feed,
 * show, click, the download and install stages, and timeout. Each event method casts the item's
 * extra object to the cache ad bean and picks the matching tracking URL list. It pings those URLs
 * directly when the ad sets isclientreport to 1. It then builds a report with buildReport,
 * attaches the URLs with appendReportUrls, sets the request type, and posts the report to the ad's
 * own reporturl through sendReport. Timeout events take a separate path through
 * buildOvertimeReport and adApi.reportOvertime. Every network call is enqueued, and its outcome is
 * only logged.
 */
package com.dalrira.news.feed.res.toutiaoad.service;

import android.content.Context;
import android.text.TextUtils;

import com.dalrira.news.feed.res.toutiao2.ToutiaoNewsFactory;
import com.dalrira.news.feed.res.toutiaoad.AdConstants;
import com.dalrira.news.feed.res.toutiaoad.ToutiaoAdApi;
import com.dalrira.news.feed.res.toutiaoad.bean.Result;
import com.dalrira.news.feed.res.toutiaoad.bean.ToutiaoAdOvertimeReport;
import com.dalrira.news.feed.res.toutiaoad.bean.ToutiaoCacheAdReport;
import com.dalrira.news.feed.res.toutiaoad.bean.v2.AdStatus;
import com.dalrira.news.feed.res.toutiaoad.bean.v2.ToutiaoCacheAdResp;
import com.dalrira.news.model.FeedData;
import com.dalrira.news.utils.AppUtils;
import com.dalrira.news.utils.CodecUtils;
import com.dalrira.news.utils.DeviceUtils;
import com.dalrira.news.utils.Logger;
import com.dalrira.news.utils.net.BaseCallback;
import com.dalrira.news.utils.net.LocationUtil;
import retrofit2.Call;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

public class CacheAdEventReporter implements AdEventListener {
    /**
     * Request-type codes written into the report's reqtype field. Each event method picks one of
     * them; reportDownload maps each download or install status to its own code.
     */
    private final int reqTypeInsert = 99;
    private final int reqTypeShow = 1;
    private final int reqTypeClick = 2;
    private final int reqTypeDownloadStart = 3;
    private final int reqTypeDownloadFinish = 4;
    private final int reqTypeInstallStart = 6;
    private final int reqTypeInstallFinish = 5;
    private ToutiaoAdApi adApi;
    /**
     * Used only by the report builders, for the device id, Android id and location lookups.
     */
    private Context context;

    public CacheAdEventReporter(Context context, ToutiaoAdApi adApi) {
        this.adApi = adApi;
        this.context = context;
    }

    @Override
    public void reportInsert(FeedData data) {
        ToutiaoCacheAdResp.CacheAdDataBean extraObj = (ToutiaoCacheAdResp.CacheAdDataBean) data.getExtraObj();
        Logger.debug("ToutiaoReporter", "report ad insert event to union , adv_id = %s", extraObj.getAdv_id());
        List<String> rurl = extraObj.getShowrep();
        String reporturl = extraObj.getReporturl();
        if (!TextUtils.isEmpty(reporturl)) {
            // Direct pings happen only when the ad asks for client-side reporting. The server
            // report below is sent whether or not the pings are made.
            if (extraObj.getIsclientreport() == 1 && rurl != null && !rurl.isEmpty()) {
                pingAll(rurl);
            }
            ToutiaoCacheAdReport report = buildReport(data, extraObj);
            appendReportUrls(rurl, report);
            report.setReqtype(reqTypeInsert);
            sendReport(reporturl, false, report);
        }
    }

    @Override
    public void reportOpen(FeedData data) {
        ToutiaoCacheAdResp.CacheAdDataBean extraObj = (ToutiaoCacheAdResp.CacheAdDataBean) data.getExtraObj();
        Logger.debug("ToutiaoReporter", "report ad open event to union , adv_id = %s", extraObj.getAdv_id());
        List<String> rurl = extraObj.getClickrep();
        String reporturl = extraObj.getReporturl();
        if (!TextUtils.isEmpty(reporturl)) {
            FeedData.TouchPoint e = data.getEvent();
            // -999 stands in for every coordinate when the item carries no touch event. This way
            // the macros are still replaced with a number.
            int x1 = -999, y1 = -999, x2 = -999, y2 = -999;
            if (e != null) {
                x1 = (int) e.getDownX();
                y1 = (int) e.getDownY();
                x2 = (int) e.getUpX();
                y2 = (int) e.getUpY();
            }
            // fill the touch coordinate macros of the click tracking urls
            List<String> newUrls = new ArrayList<>();
            for (String url : rurl) {
                // Only URLs that contain the down-X macro have their four coordinate macros
                // replaced; other URLs pass through unchanged. For example, a down X of 120.7 is
                // truncated by the int cast to 120, so "x=__DOWN_X__" becomes "x=120".
                if (url.contains("__DOWN_X__")) {
                    url = url.replace("__DOWN_X__", String.valueOf(x1))
                            .replace("__DOWN_Y__", String.valueOf(y1))
                            .replace("__UP_X__", String.valueOf(x2))
                            .replace("__UP_Y__", String.valueOf(y2));
                }
                newUrls.add(url);
            }
            // The pings use the filled URLs, so the tracking hosts receive real coordinates rather
            // than macro names.
            if (extraObj.getIsclientreport() == 1) {
                pingAll(newUrls);
            }
            ToutiaoCacheAdReport report = buildReport(data, extraObj);
            appendReportUrls(newUrls, report);
            report.setReqtype(reqTypeClick);
            sendReport(reporturl, true, report);
        }
    }

    @Override
    public void reportShow(FeedData data) {
        ToutiaoCacheAdResp.CacheAdDataBean extraObj = (ToutiaoCacheAdResp.CacheAdDataBean) data.getExtraObj();

        if (extraObj != null) {
            Logger.debug("ToutiaoReporter", "report ad show event to union , adv_id = %s", extraObj.getAdv_id());
            List<String> rurl = extraObj.getShowrep();
            String reporturl = extraObj.getReporturl();
            if (!TextUtils.isEmpty(reporturl)) {
                if (extraObj.getIsclientreport() == 1 && rurl != null && !rurl.isEmpty()) {
                    pingAll(rurl);
                }
                ToutiaoCacheAdReport report = buildReport(data, extraObj);
                appendReportUrls(rurl, report);
                report.setReqtype(reqTypeShow);
                sendReport(reporturl, false, report);
            }
        }

    }

    /**
     * Joins the URLs into one string with a tab after each one. For example, ["a","b"] becomes
     * "a\tb\t". A null or empty list leaves the report's URL field unset.
     */
    private void appendReportUrls(List<String> rurl, ToutiaoCacheAdReport report) {
        StringBuilder sb = new StringBuilder();
        if (rurl != null && !rurl.isEmpty()) {
            for (String s : rurl) {
                sb.append(s).append("\t");
            }
            report.setReporturl(sb.toString());
        }

    }

    /**
     * Fires one independent asynchronous ping per URL. A failure in one ping does not affect the
     * others.
     */
    private void pingAll(List<String> rurl) {
        for (String url : rurl) {
            pingHost(url);
        }
    }

    @Override
    public void reportOvertime(FeedData data) {
        ToutiaoCacheAdResp.CacheAdDataBean extraObj = (ToutiaoCacheAdResp.CacheAdDataBean) data.getExtraObj();
        if (extraObj != null) {
            Logger.debug("ToutiaoReporter", "report ad overtime event to union , adv_id = %s", extraObj.getAdv_id());
            ToutiaoAdOvertimeReport report = buildOvertimeReport(data, extraObj);
            adApi.reportOvertime(report.getQid(), report.getSlotid(), report.getAdvid(), report.getImei(), report.getDeviceid(),
                    report.getMac(), report.getOs(), report.getVer(), report.getAppver(),
                    report.getTypeid(), report.getSofttype(), report.getSoftname(), report.getTtaccid(), report.getPgnum(),
                    report.getIdx(), report.getCurrentcache(), report.getType(), report.getAdsource(), report.getPosition())
                    .enqueue(new BaseCallback<Result>() {
                        @Override
                        public void handleResponse(Call<Result> call, Response<Result> response) {
                            // Only an HTTP 200 response is logged as success. The response body is
                            // not read.
                            Logger.debug("ToutiaoReporter", "overtime report status = %s", response.code() == 200 ? "success" : "failed");
                        }

                        @Override
                        public void handleFailure(Call<Result> call, Throwable t) {
                            Logger.error("ToutiaoReporter", "overtime report failed", t);
                            t.printStackTrace();
                        }
                    });
        }

    }

    @Override
    public void reportDownload(AdStatus status, FeedData data) {
        ToutiaoCacheAdResp.CacheAdDataBean extraObj = (ToutiaoCacheAdResp.CacheAdDataBean) data.getExtraObj();

        if (extraObj != null) {
            Logger.debug("ToutiaoReporter", "report ad download event to union , adv_id = %s , status = %s", extraObj == null ? "null" : extraObj.getAdv_id(),
                    status == null ? "null" : status.toString());

            List<String> rurl = null;
            // When the status matches none of the four cases, rurl stays null and the report goes
            // out with the download-start type. In that case no pings are made and no URLs are
            // attached.
            int reqtype = reqTypeDownloadStart;

            int statusIntVal = status.getCode();
            if (statusIntVal == AdStatus.DOWNLOAD_START.getCode()) {
                rurl = extraObj.getStartdownloadrep();
                reqtype = reqTypeDownloadStart;
            } else if (statusIntVal == AdStatus.DOWNLOAD_FINISHED.getCode()) {
                rurl = extraObj.getFinishdownloadrep();
                reqtype = reqTypeDownloadFinish;
            } else if (statusIntVal == AdStatus.INSTALL_START.getCode()) {
                rurl = extraObj.getStartinstallrep();
                reqtype = reqTypeInstallStart;
            } else if (statusIntVal == AdStatus.INSTALL_FINISHED.getCode()) {
                rurl = extraObj.getFinishinstallrep();
                reqtype = reqTypeInstallFinish;
            }

            String reporturl = extraObj.getReporturl();

            if (!TextUtils.isEmpty(reporturl)) {
                if (extraObj.getIsclientreport() == 1 && rurl != null && !rurl.isEmpty()) {
                    pingAll(rurl);
                }
                ToutiaoCacheAdReport report = buildReport(data, extraObj);
                appendReportUrls(rurl, report);
                report.setReqtype(reqtype);
                sendReport(reporturl, false, report);
            }
        }

    }

    /**
     * Builds the field set for the timeout endpoint. Here os is the literal "Android", ver is the
     * OS release, and appver is the app version constant. Unset fields are sent as the text
     * "null".
     */
    private ToutiaoAdOvertimeReport buildOvertimeReport(FeedData data, ToutiaoCacheAdResp.CacheAdDataBean extraObj) {
        ToutiaoAdOvertimeReport report = new ToutiaoAdOvertimeReport();
        report.setQid(AdConstants.APP_QID);
        report.setSlotid(AdConstants.SLOT_ID);
        report.setAdvid(extraObj.getAdv_id());
        // The IMEI field carries an MD5 hash of the device id, falling back to the Android id,
        // rather than the raw value.
        report.setImei(CodecUtils.md5(DeviceUtils.getDeviceIdOrAndroidId(context)));
        report.setDeviceid(DeviceUtils.getAndroidId(context));
        report.setMac(DeviceUtils.getMacAddress());
        report.setOs("Android");
        report.setVer(AppUtils.getOsRelease());
        report.setAppver(AdConstants.APP_VERSION);
        report.setTypeid(AdConstants.APP_TYPE_ID);
        report.setSofttype(AdConstants.SOFT_TYPE);
        report.setSoftname(AdConstants.SOFT_NAME);
        report.setTtaccid("null");
        report.setPgnum(ToutiaoNewsFactory.getCurrentPage());
        report.setIdx(String.valueOf(data.getPosition()));
        // Fixed values sent with every timeout report.
        report.setCurrentcache(-1);
        report.setType(1);
        report.setAdsource(extraObj.getSource());
        report.setPosition("null");
        return report;
    }

    /**
     * Builds the common report for insert, show, click and download events. Its fields differ from
     * the timeout report's: os carries the OS version string, and ver carries the app version
     * constant.
     */
    private ToutiaoCacheAdReport buildReport(FeedData data, ToutiaoCacheAdResp.CacheAdDataBean extraObj) {
        ToutiaoCacheAdReport report = new ToutiaoCacheAdReport();

        report.setSoftname(AdConstants.SOFT_NAME);
        report.setSofttype(AdConstants.SOFT_TYPE);
        report.setPosition("null");

        report.setAdvId(extraObj.getAdv_id());
        report.setImei(CodecUtils.md5(DeviceUtils.getDeviceIdOrAndroidId(context)));

        report.setQid(AdConstants.APP_QID);
        report.setTypeid(AdConstants.APP_TYPE_ID);
        report.setVer(AdConstants.APP_VERSION);
        report.setTtaccid("null");

        report.setDeviceid(DeviceUtils.getAndroidId(context));
        report.setOs(AppUtils.getOsVersionString());
        report.setNewstype("null");
        report.setFrom("null");
        // The destination is the ad's landing URL. The index and page number locate the ad in the
        // feed.
        report.setTo(extraObj.getUrl());
        report.setIdx(String.valueOf(data.getPosition()));
        report.setPgnum(ToutiaoNewsFactory.getCurrentPage());
        report.setRefer("null");

        // Latitude, longitude and the coordinate timestamp are sent as strings. The timestamp is
        // taken when the report is built, not when the event happened.
        report.setLat("" + LocationUtil.getLatitude(context));
        report.setLng("" + LocationUtil.getLongitude(context));
        report.setCoortime("" + System.currentTimeMillis());
        report.setUseragent(DeviceUtils.getUserAgent());
        report.setIsclientreport(extraObj.getIsclientreport());
        return report;
    }

    /**
     * Requests a tracking URL and logs only the host and the status code. A failure is logged and
     * printed, and it is not retried.
     */
    private void pingHost(String url) {
        adApi.ping(url).enqueue(new BaseCallback<Void>() {
            @Override
            public void handleResponse(Call<Void> call, Response<Void> response) {
                Logger.debug("ToutiaoReporter", "report host: %s , status: %s ", call.request().url().host(), response.code());
            }

            @Override
            public void handleFailure(Call<Void> call, Throwable t) {
                Logger.debug("ToutiaoReporter", "report failed. host: %s", call.request().url().host());
                t.printStackTrace();
            }
        });
    }

    /**
     * The click flag selects reportUnionClick or reportUnionEvent. Both endpoints receive the same
     * argument list, posted to the ad's report URL.
     */
    private void sendReport(String url, boolean click, ToutiaoCacheAdReport report) {
        (click ? adApi.reportUnionClick(url, report.getSofttype(), report.getSoftname(), report.getPosition(), report.getAdvId(),
                report.getImei(), report.getQid(), report.getTypeid(), report.getVer(),
                report.getTtaccid(), report.getDeviceid(), report.getOs(), report.getNewstype(),
                report.getFrom(), report.getTo(), report.getIdx(), report.getPgnum(), report.getRefer(),
                report.getReporturl(), report.getReqtype(),
                report.getLat(), report.getLng(), report.getCoortime(), report.getUseragent(),
                report.getIsclientreport()) :
                adApi.reportUnionEvent(url, report.getSofttype(), report.getSoftname(), report.getPosition(), report.getAdvId(),
                        report.getImei(), report.getQid(), report.getTypeid(), report.getVer(),
                        report.getTtaccid(), report.getDeviceid(), report.getOs(), report.getNewstype(),
                        report.getFrom(), report.getTo(), report.getIdx(), report.getPgnum(), report.getRefer(),
                        report.getReporturl(), report.getReqtype(),
                        report.getLat(), report.getLng(), report.getCoortime(), report.getUseragent(),
                        report.getIsclientreport()))
                .enqueue(new BaseCallback<Result>() {
                    @Override
                    public void handleResponse(Call<Result> call, Response<Result> response) {
                        // A missing body or any other exception while reading the status is caught
                        // and printed, so the callback itself does not throw.
                        try {
                            Logger.debug("ToutiaoReporter", "report status = %s", response.body().getStatus() == 1 ? "success" : "failed");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void handleFailure(Call<Result> call, Throwable t) {
                        Logger.error("ToutiaoReporter", "report failed", t);
                        t.printStackTrace();
                    }
                });
    }

}
