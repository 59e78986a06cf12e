package com.dalrira.serversdk.custom;

import java.net.HttpURLConnection;

/**
 * One asynchronous request: its callback, its connection and the body to send (the reply's body
 * once it has run).
 */
class HttpRequestTask {
    RestClientResponseCallback callback;
    HttpURLConnection connection;
    String body;

    HttpRequestTask(RestClientResponseCallback callback, HttpURLConnection connection, String body) {
        this.callback = callback;
        this.connection = connection;
        this.body = body;
    }
}
