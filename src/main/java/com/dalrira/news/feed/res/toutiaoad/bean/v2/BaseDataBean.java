package com.dalrira.news.feed.res.toutiaoad.bean.v2;

import java.util.List;

/**
 * Fields common to DSP and union ads. bigpic "1" shows lbimg, "0" miniimg; isdownload 1 is an
 * app download ad; isdsp 1 comes from the DSP. The flags below it are kept on this side.
 */
public class BaseDataBean {
    private String topic;
    private String bigpic;
    private List<ImageBean> lbimg;
    private List<ImageBean> miniimg;
    private String url;
    private String packagename;
    private int isdownload;
    private int isdsp;
    private transient boolean showed;
    private transient boolean opened;
    private transient boolean downloaded;
    private transient boolean installed;

    public String getTopic() {
        return topic;
    }

    public String getBigpic() {
        return bigpic;
    }

    public List<ImageBean> getLbimg() {
        return lbimg;
    }

    public List<ImageBean> getMiniimg() {
        return miniimg;
    }

    public String getUrl() {
        return url;
    }

    public String getPackagename() {
        return packagename;
    }

    public void setPackagename(String packagename) {
        this.packagename = packagename;
    }

    public int getIsdownload() {
        return isdownload;
    }

    public int getIsdsp() {
        return isdsp;
    }

    public boolean isShowed() {
        return showed;
    }

    public void setShowed(boolean showed) {
        this.showed = showed;
    }

    public boolean isOpened() {
        return opened;
    }

    public void setOpened(boolean opened) {
        this.opened = opened;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public boolean isInstanlled() {
        return installed;
    }

    public void setInstanlled(boolean installed) {
        this.installed = installed;
    }

    public static class ImageBean {
        private String src;
        private int imgwidth;
        private int imgheight;

        public String getSrc() {
            return src;
        }

        public int getImgwidth() {
            return imgwidth;
        }

        public int getImgheight() {
            return imgheight;
        }
    }
}
