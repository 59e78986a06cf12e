package com.dalrira.news.feed.res.toutiaoad.bean.v2;

import java.util.List;

/**
 * DSP ad list answer.
 */
public class ToutiaoAdResp extends ToutiaoAd {
    private List<AdDataBean> data;

    public List<AdDataBean> getData() {
        return data;
    }

    public static class AdDataBean extends BaseDataBean {
        private String downloadurl;
        private String adv_id;
        private List<String> showrep;
        private List<String> clickrep;
        private List<String> downloadrep;

        public String getDownloadurl() {
            return downloadurl;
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

        public List<String> getDownloadrep() {
            return downloadrep;
        }
    }
}
