/*
 * Supplies the key that news requests need, caching it in a private SharedPreferences file under
 * "key" and "expire". getKey hands back the stored key at once while it is usable; otherwise it
 * fetches a code from ToutiaoConfig.getCodeUrl, decrypts it with ToutiaoConfig.keySalt, stores the
 * result and passes it to the callback. clearKey marks the stored key stale so that the next
 * getKey fetches again. Network errors restart getKey through the retryCount counter, which is
 * shared by every getKey call on one instance.
 */
package com.dalrira.news.feed.res.toutiao2;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dalrira.news.feed.res.toutiao2.crypto.KeyDecryptor;
import com.dalrira.news.utils.TimeUtils;
import com.dalrira.news.utils.net.HttpClient;
import retrofit2.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyManager {
    private NewsApi newsApi;
    private SharedPreferences prefs;
    private HttpClient requestExecutor;
    private KeyDecryptor keyDecryptor = new KeyDecryptor();
    /**
     * Counts consecutive network errors; it is reset to 0 on any response and after the caller has
     * been told of failure.
     */
    private int retryCount = 0;

    public interface KeyCallback<T> {
        void onSuccess(T data);
        void onFailure(int code, String msg);
    }

    public KeyManager(NewsApi newsApi, Context context, HttpClient requestExecutor) {
        this.newsApi = newsApi;
        prefs = context.getSharedPreferences("com.dalrira.news.prefer.TOUTIAO_KEY", Context.MODE_PRIVATE);
        this.requestExecutor = requestExecutor;

    }

    public void clearKey() {
        // Setting the expiry to now makes getKey's ten-minute test true, so the next call fetches
        // a new key even though the old one is still stored.
        prefs.edit().putLong("expire", System.currentTimeMillis()).apply();
    }

    public void getKey(final KeyCallback<String> callback) {
        final String key = prefs.getString("key", null);
        long expire = prefs.getLong("expire", 0);

        // the cached key is usable while no expiry is set or the expiry is more than 10 minutes away
        if (TextUtils.isEmpty(key) || (expire != 0L && TimeUtils.now() + 10 * 60 * 1000L >= expire)) {
            Call<String> call = newsApi.fetchUrl(ToutiaoConfig.getCodeUrl);
            requestExecutor.enqueue(call, new HttpClient.ResultCallback<String>() {
                @Override
                public void onSuccess(String rst) {
                    String code = null;
                    retryCount = 0;
                    try {
                        // optString gives "" when "code" is absent, and a parse error leaves code
                        // null; both cases lead to the failure branch below.
                        code = new JSONObject(rst).optString("code");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (!TextUtils.isEmpty(code)) {
                        String text = keyDecryptor.decrypt(code, ToutiaoConfig.keySalt);
                        // An expiry of 0 means the new key never goes stale by time alone; only
                        // clearKey can mark it stale.
                        prefs.edit().putString("key", text).putLong("expire", 0).apply();
                        callback.onSuccess(text);
                    } else {
                        // Code 200 is reported because the request itself succeeded and only the
                        // body lacked a usable code.
                        callback.onFailure(200, "response failed");
                    }
                }

                @Override
                public void onError(int code, Throwable e) {
                    // Each error that arrives while retryCount is below 3 restarts getKey, which
                    // checks the cache again before fetching.
                    if (retryCount < 3) {
                        getKey(callback);
                        retryCount += 1;
                    } else {
                        retryCount = 0;
                        callback.onFailure(0, e.getMessage());
                    }
                }

            });

        } else {
            callback.onSuccess(key);
        }
    }

}
