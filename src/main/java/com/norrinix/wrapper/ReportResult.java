/*
 * Records the outcome of tracking-URL reports as a tree: each node holds optional connect, host,
 * code, msg and body values plus child results. Builder collects the values and skips null values
 * or empty keys, so unset entries are simply left out of the JSON. isAnyConnected ORs the connect
 * flags across the whole tree, and toJson serializes it recursively.
 */
package com.norrinix.wrapper;

import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 上报结果
 */
public class ReportResult {
    private static final String KEY_CONNECT = "connect";
    private static final String KEY_HOST = "host";
    private static final String KEY_CODE = "code";
    private static final String KEY_MSG = "msg";
    private static final String KEY_BODY = "body";
    private static final String KEY_CHILDREN = "children";

    private Map<String, Object> values;
    private List<ReportResult> children;

    /**
     * Takes the builder's map and list by reference, so changes made through the builder after
     * build still show up in this result.
     */
    private ReportResult(Builder builder) {
        values = builder.values;
        children = builder.children;
    }

    /**
     * Tells an unset connect flag apart from false, so toJson writes connect only when it was set.
     */
    private boolean hasConnect() {
        return values.get(KEY_CONNECT) != null;
    }

    private boolean isConnected() {
        Object value = values.get(KEY_CONNECT);
        return value != null && (boolean) value;
    }

    /**
     * True if this node or any descendant connected. Example: a parent with no flag and children
     * false and true gives true.
     */
    public boolean isAnyConnected() {
        boolean connected = isConnected();
        for (ReportResult result : children) {
            connected |= result.isAnyConnected();
        }
        return connected;
    }

    public String toJsonString() {
        return toJson(this);
    }

    public String getHost2() {
        return (String) values.get(KEY_HOST);
    }

    public String getCode() {
        return (String) values.get(KEY_CODE);
    }

    public String getMsg() {
        return (String) values.get(KEY_MSG);
    }

    public String getBody() {
        return (String) values.get(KEY_BODY);
    }

    /**
     * Each child is added as its own JSON string, so nested results appear as escaped strings
     * inside the children array. Any exception leaves the result null.
     */
    public static String toJson(ReportResult result) {
        String json = null;
        try {
            JSONObject object = new JSONObject();
            if (result.hasConnect()) object.put(KEY_CONNECT, result.isConnected());
            if (result.getHost2() != null) object.put(KEY_HOST, result.getHost2());
            if (result.getCode() != null) object.put(KEY_CODE, result.getCode());
            if (result.getMsg() != null) object.put(KEY_MSG, result.getMsg());
            if (result.getBody() != null) object.put(KEY_BODY, result.getBody());
            if (!result.children.isEmpty()) {
                JSONArray children = new JSONArray();
                for (ReportResult child : result.children) {
                    children.add(toJson(child));
                }
                object.put(KEY_CHILDREN, children);
            }
            json = object.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public String toString() {
        return toJson(this);
    }


    public static class Builder {
        private Map<String, Object> values = new HashMap<>();
        private List<ReportResult> children = new ArrayList<>();

        public Builder() {

        }

        /**
         * Stores only the URL's host; if Uri.parse finds no host, the null is ignored by put.
         */
        public Builder(String url) {
            this();
            setHost(Uri.parse(url).getHost());
        }

        public Builder connect(boolean connect) {
            put(KEY_CONNECT, connect);
            return this;
        }

        public Builder setHost(String url) {
            put(KEY_HOST, url);
            return this;
        }

        public Builder setCode(String code) {
            put(KEY_CODE, code);
            return this;
        }

        public Builder setMsg(String msg) {
            put(KEY_MSG, msg);
            return this;
        }

        public Builder setBody(String body) {
            put(KEY_BODY, body);
            return this;
        }

        public Builder setUrl(String url) {
            setHost(Uri.parse(url).getHost());
            return this;
        }

        public Builder addChild(ReportResult child) {
            if (child != null) children.add(child);
            return this;
        }

        public ReportResult build() {
            return new ReportResult(this);
        }

        /**
         * Ignores empty keys and null values, so a null message (for example, resp.e() returning
         * null) leaves any earlier value in place.
         */
        public void put(String key, Object value) {
            if (!TextUtils.isEmpty(key) && value != null) {
                values.put(key, value);
            }
        }
    }
}
