/*
 * Bundles a response listener, its HTTP connection and the request URL into one mutable holder.
 */
package com.dalrira.news.api;

import java.net.HttpURLConnection;

class RequestContext {
    public ResponseListener listener;
    public HttpURLConnection connection;
    public String url;

    public RequestContext(ResponseListener listener, HttpURLConnection connection, String url) {
        this.listener = listener;
        this.connection = connection;
        this.url = url;
    }
}
