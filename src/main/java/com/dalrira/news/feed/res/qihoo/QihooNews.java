package com.dalrira.news.feed.res.qihoo;

import java.util.List;

/**
 * News list answer. Item keys: u url, t title, f from, i and bigi image lists joined by "|", a
 * tag code, p publish time in seconds. cat and styleStr are set on this side.
 */
public class QihooNews {
    private int errno;
    private String sid;
    private Data data;
    private String cat;

    public int getErrno() {
        return errno;
    }

    public String getSid() {
        return sid;
    }

    public Data getData() {
        return data;
    }

    public String getCat() {
        return cat;
    }

    public void setCat(String cat) {
        this.cat = cat;
    }

    public static class Data {
        private List<News> list;

        public List<News> getList() {
            return list;
        }
    }

    public static class News {
        private String u;
        private String t;
        private String f;
        private String i;
        private String bigi;
        private int style;
        private String a;
        private String p;
        private String c;
        private String source;
        private String sid;
        private String cat;
        private String styleStr;

        public String getU() {
            return u;
        }

        public String getT() {
            return t;
        }

        public String getF() {
            return f;
        }

        public String getI() {
            return i;
        }

        public String getBigi() {
            return bigi;
        }

        public int getStyle() {
            return style;
        }

        public String getA() {
            return a;
        }

        public String getP() {
            return p;
        }

        public String getC() {
            return c;
        }

        public String getSource() {
            return source;
        }

        public String getSid() {
            return sid;
        }

        public void setSid(String sid) {
            this.sid = sid;
        }

        public String getCat() {
            return cat;
        }

        public void setCat(String cat) {
            this.cat = cat;
        }

        public String getStyleStr() {
            return styleStr;
        }

        public void setStyleStr(String styleStr) {
            this.styleStr = styleStr;
        }
    }
}
