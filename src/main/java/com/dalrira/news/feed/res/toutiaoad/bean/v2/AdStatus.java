package com.dalrira.news.feed.res.toutiaoad.bean.v2;

/**
 * Stages of a download ad, sent as status in DSP download reports.
 */
public enum AdStatus {
    DOWNLOAD_START(1), DOWNLOAD_FINISHED(2), INSTALL_START(3), INSTALL_FINISHED(4), OPEN_APP(5);

    private final int code;

    AdStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
