/*
 * Reports DSP ad events by calling every tracking URL that the ad supplies. Show events go through
 * the show endpoint. Click and download events go through the click endpoint, and download events
 * also carry the status code. Each URL gets its own enqueued call built from one shared report.
 * Insert and timeout events are accepted and ignored.
 */
package com.dalrira.news.feed.res.toutiaoad.service;

import android.content.Context;

import com.dalrira.news.feed.res.toutiao2.ToutiaoNewsFactory;
import com.dalrira.news.feed.res.toutiaoad.AdConstants;
import com.dalrira.news.feed.res.toutiaoad.ToutiaoAdApi;
import com.dalrira.news.feed.res.toutiaoad.bean.Result;
import com.dalrira.news.feed.res.toutiaoad.bean.ToutiaoAdReport;
import com.dalrira.news.feed.res.toutiaoad.bean.v2.AdStatus;
import com.dalrira.news.feed.res.toutiaoad.bean.v2.ToutiaoAdResp;
import com.dalrira.news.model.FeedData;
import com.dalrira.news.utils.AppUtils;
import com.dalrira.news.utils.CodecUtils;
import com.dalrira.news.utils.DeviceUtils;
import com.dalrira.news.utils.Logger;
import com.dalrira.news.utils.net.BaseCallback;
import retrofit2.Call;
import retrofit2.Response;

import java.util.List;

public class DspEventReporter implements AdEventListener {
    private ToutiaoAdApi adApi;
    private Context context;

    public DspEventReporter(Context context, ToutiaoAdApi adApi) {
        this.adApi = adApi;
        this.context = context;
    }

    @Override
    public void reportInsert(FeedData data) {
    }

    @Override
    public void reportOvertime(FeedData data) {
    }

    @Override
    public void reportDownload(AdStatus status, FeedData data) {
        // Download events use the ad's download tracking list and the click endpoint. The status
        // code is added to the report, so each stage reaches the same URLs with a different
        // status.
        ToutiaoAdResp.AdDataBean extraObj = (ToutiaoAdResp.AdDataBean) data.getExtraObj();
        if (extraObj != null) {
            Logger.debug("ToutiaoReporter","report ad download event to dsp , adv_id = %s , status = %s", extraObj == null ? "null" : extraObj.getAdv_id(),
                    status == null ? "null" : status.toString());
            List<String> downloadRurl = extraObj.getDownloadrep();
            ToutiaoAdReport report = buildReport(data);
            report.setStatus(status.getCode());
            reportAll(downloadRurl, true, report);
        }
    }

    @Override
    public void reportOpen(FeedData data) {
        // Sends the click report to every click tracking URL. Unlike reportShow, it does not check
        // whether the list is empty.
        ToutiaoAdResp.AdDataBean extraObj = (ToutiaoAdResp.AdDataBean) data.getExtraObj();
        Logger.debug("ToutiaoReporter","report ad open event to dsp , adv_id = %s", extraObj == null ? "null" : extraObj.getAdv_id());
        if (extraObj != null) {
            List<String> clickRurl = extraObj.getClickrep();
            ToutiaoAdReport report = buildReport(data);
            reportAll(clickRurl, true, report);
        }
    }

    @Override
    public void reportShow(FeedData data) {
        ToutiaoAdResp.AdDataBean extraObj = (ToutiaoAdResp.AdDataBean) data.getExtraObj();
        Logger.debug("ToutiaoReporter","report ad show event to dsp , adv_id = %s", extraObj == null ? "null" : extraObj.getAdv_id());
        if (extraObj != null) {
            List<String> showUrls = extraObj.getShowrep();
            // When there are no show URLs, nothing is built or sent.
            if (showUrls != null && !showUrls.isEmpty()) {
                ToutiaoAdReport report = buildReport(data);
                reportAll(showUrls, false, report);
            }
        }

    }

    /**
     * Calls reportUrl once per URL. An exception while setting up one call is printed, and the
     * loop moves on to the next URL. Asynchronous failures reach the callback instead.
     */
    private void reportAll(List<String> urls, boolean t, ToutiaoAdReport rt) {
        for (int i = 0; i < urls.size(); i++) {
            String url = urls.get(i);
            try {
                reportUrl(url, t, rt);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the shared report from the item: the item's URL, the ad id from its extra object, and
     * its position and page in the list feed. Its status field is only filled in later, by
     * reportDownload.
     */
    private ToutiaoAdReport buildReport(FeedData data) {
        ToutiaoAdReport report = new ToutiaoAdReport();
        report.setSofttype(AdConstants.SOFT_TYPE);
        report.setSoftname(AdConstants.SOFT_NAME);
        report.setFrUrl("null");
        report.setGgUrl(data.getUrl());
        report.setGgId(((ToutiaoAdResp.AdDataBean) data.getExtraObj()).getAdv_id());
        report.setIme(CodecUtils.md5(DeviceUtils.getDeviceIdOrAndroidId(context)));
        report.setAppqid(AdConstants.APP_QID);
        report.setAppTypeId(AdConstants.APP_TYPE_ID);
        // ver takes the version constant, while appver takes the installed version name.
        report.setVer(AdConstants.APP_VERSION);
        report.setOs(AppUtils.getOsVersionString());
        report.setTtaccid("null");
        report.setAppver(AppUtils.getVersionName(context));
        report.setDeviceid(DeviceUtils.getAndroidId(context));
        report.setPgtype("list");
        report.setAdpgnum(ToutiaoNewsFactory.getCurrentPage());
        report.setAdidx(String.valueOf(data.getPosition()));
        return report;
    }

    /**
     * The click flag selects reportDspClick or reportDspShow. Both receive the same fields and
     * target the given tracking URL.
     */
    private void reportUrl(String url, boolean click, ToutiaoAdReport report) {
        (click ? adApi.reportDspClick(url, report.getSofttype(), report.getSoftname(),
                report.getFrUrl(), report.getGgUrl(), report.getGgId(), report.getIme(),
                report.getAppqid(), report.getAppTypeId(), report.getVer(),
                report.getOs(), report.getTtaccid(), report.getAppver(), report.getDeviceid(), report.getPgtype(),
                report.getAdpgnum(), report.getAdidx(), report.getStatus()) :
                adApi.reportDspShow(url, report.getSofttype(), report.getSoftname(),
                        report.getFrUrl(), report.getGgUrl(), report.getGgId(), report.getIme(),
                        report.getAppqid(), report.getAppTypeId(), report.getVer(),
                        report.getOs(), report.getTtaccid(), report.getAppver(), report.getDeviceid(), report.getPgtype(),
                        report.getAdpgnum(), report.getAdidx(), report.getStatus()))
                .enqueue(new BaseCallback<Result>() {
                    @Override
                    public void handleResponse(Call<Result> call, Response<Result> response) {
                        // Success means the body's status equals 1. A null body throws inside the
                        // try, and the exception is printed.
                        try {
                            Logger.debug("ToutiaoReporter","report status = %s", response.body().getStatus() == 1 ? "success" : "failed");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void handleFailure(Call<Result> call, Throwable t) {
                        Logger.error("ToutiaoReporter","report failed", t);
                        t.printStackTrace();
                    }
                });
    }

}
