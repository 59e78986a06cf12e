package com.dalrira.news.feed.res.pangolin;

import java.util.List;

/**
 * Stream answer: ret 0 with news and ad items; ret 1 means the access token is invalid.
 */
public class PangolinNews {
    private int ret;
    private String msg;
    private String reqId;
    private List<News> data;

    public int getRet() {
        return ret;
    }

    public String getMsg() {
        return msg;
    }

    public String getReqId() {
        return reqId;
    }

    public List<News> getData() {
        return data;
    }

    public static class News {
        private boolean isAd;
        private String title;
        private String tag;
        private String source;
        private String articleUrl;
        private long behotTime;
        private int cover_mode;
        private List<CoverImageListBean> coverImageList;
        private boolean hasVideo;
        private long tip;
        private long publishTime;
        private List<String> showUrl;
        private List<String> clickUrl;

        public boolean isAd() {
            return isAd;
        }

        public String getTitle() {
            return title;
        }

        public String getTag() {
            return tag;
        }

        public String getSource() {
            return source;
        }

        public String getArticleUrl() {
            return articleUrl;
        }

        public long getBehotTime() {
            return behotTime;
        }

        public int getCover_mode() {
            return cover_mode;
        }

        public List<CoverImageListBean> getCoverImageList() {
            return coverImageList;
        }

        public boolean hasVideo() {
            return hasVideo;
        }

        public long getTip() {
            return tip;
        }

        public long getPublishTime() {
            return publishTime;
        }

        public List<String> getShowUrl() {
            return showUrl;
        }

        public List<String> getClickUrl() {
            return clickUrl;
        }

        public static class CoverImageListBean {
            private String url;
            private int width;
            private int height;

            public String getUrl() {
                return url;
            }

            public int getWidth() {
                return width;
            }

            public int getHeight() {
                return height;
            }
        }
    }
}
