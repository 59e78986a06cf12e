package com.dalrira.powermaster.toutiaonews;

/**
 * One lock-screen news item of NewsResponse (Gson). newsId is the show report URL and clickInfo the
 * click report URL (TouTiaoNews.reportShow / reportClick).
 */
public class NewsItem {
    public String imageUrl;
    /**
     * 0 opens the url in the browser; other types are not shown.
     */
    public int clickType;
    public String title;
    public String summary;
    public String sourceName;
    public String url;
    public String newsId;
    public String clickInfo;
}
