/*
 * Gson bean for the news server's JSON reply, mapping the short keys a, b and c to a status code,
 * a count and the item list.
 */
package com.dalrira.powermaster.toutiaonews;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * TouTiao news response bean.
 */

public class NewsResponse {

    /**
     * The status of the response, 0 means success.
     */
    @SerializedName("a")
    public int status;

    @SerializedName("b")
    public int total;

    /**
     * The news items returned by the server.
     */
    @SerializedName("c")
    public List<NewsItem> newsList;

}
