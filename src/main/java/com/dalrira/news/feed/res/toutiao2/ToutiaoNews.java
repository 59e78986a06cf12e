package com.dalrira.news.feed.res.toutiao2;

import java.util.List;

/**
 * News pool answer: stat 1 is a page, stat 0 with no data means the key is no longer valid.
 * endkey and newkey are the session keys of the next request. cat is set on this side.
 */
public class ToutiaoNews {
    private int stat;
    private String endkey;
    private String newkey;
    private List<News> data;
    private String cat;

    public int getStat() {
        return stat;
    }

    public String getEndkey() {
        return endkey;
    }

    public String getNewkey() {
        return newkey;
    }

    public List<News> getData() {
        return data;
    }

    public String getCat() {
        return cat;
    }

    public void setCat(String cat) {
        this.cat = cat;
    }

    public static class News {
        private String topic;
        private String source;
        private String url;
        private int bigpic;
        private List<Image> lbimg;
        private List<Image> miniimg;
        private int hotnews;
        private int isrecom;
        private long date;
        private int isvideo;

        public String getTopic() {
            return topic;
        }

        public String getSource() {
            return source;
        }

        public String getUrl() {
            return url;
        }

        public int getBigpic() {
            return bigpic;
        }

        public List<Image> getLbimg() {
            return lbimg;
        }

        public List<Image> getMiniimg() {
            return miniimg;
        }

        public int getHotnews() {
            return hotnews;
        }

        public int getIsrecom() {
            return isrecom;
        }

        public long getDate() {
            return date;
        }

        public int getIsvideo() {
            return isvideo;
        }

        public static class Image {
            private String src;
            private int width;
            private int height;

            public String getSrc() {
                return src;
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
