package com.dalrira.news.feed.res.toutiaoad.bean.v2;

import java.util.List;

/**
 * Union cache ad answer: status "1" carries ads, cachesize is the refill threshold. Each ad keeps
 * for cachetime minutes and reports its events to reporturl.
 */
public class ToutiaoCacheAdResp extends ToutiaoAd {
    private String status;
    private String msg;
    private String cachesize;
    private List<CacheAdDataBean> data;

    public String getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }

    public String getCachesize() {
        return cachesize;
    }

    public List<CacheAdDataBean> getData() {
        return data;
    }

    public static class CacheAdDataBean extends BaseDataBean {
        private double cachetime;
        private String adv_id;
        private List<String> showrep;
        private List<String> clickrep;
        private String reporturl;
        private int isclientreport;
        private List<String> startdownloadrep;
        private List<String> finishdownloadrep;
        private List<String> startinstallrep;
        private List<String> finishinstallrep;
        private String source;

        public double getCachetime() {
            return cachetime;
        }

        public String getAdv_id() {
            return adv_id;
        }

        public List<String> getShowrep() {
            return showrep;
        }

        public List<String> getClickrep() {
            return clickrep;
        }

        public String getReporturl() {
            return reporturl;
        }

        public int getIsclientreport() {
            return isclientreport;
        }

        public List<String> getStartdownloadrep() {
            return startdownloadrep;
        }

        public List<String> getFinishdownloadrep() {
            return finishdownloadrep;
        }

        public List<String> getStartinstallrep() {
            return startinstallrep;
        }

        public List<String> getFinishinstallrep() {
            return finishinstallrep;
        }

        public String getSource() {
            return source;
        }
    }
}
