/*
 * Stand-in (not part of the product): one download for the web downloader (see WebDownloaderManager).
 */
package com.dalrira.lib.webdownloader;

public class DownloadTask {
    private String url;

    public DownloadTask setUrl(String url) {
        this.url = url;
        return this;
    }

    String getUrl() {
        return url;
    }
}
