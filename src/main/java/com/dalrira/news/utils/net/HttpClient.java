package com.dalrira.news.utils.net;

import com.dalrira.news.utils.Logger;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * One OkHttp client shared by the Retrofit services of all feed sources.
 */
public class HttpClient {
    private final OkHttpClient client = new OkHttpClient();

    /**
     * Converters are tried in the given order: "scalars" (String bodies), "gson" (JSON beans),
     * "void" (bodies that are dropped, which Retrofit handles itself). None given means "gson".
     */
    public <T> T createService(Class<T> api, String baseUrl, String... converters) {
        Retrofit.Builder builder = new Retrofit.Builder().baseUrl(baseUrl).client(client);
        if (converters.length == 0) {
            converters = new String[]{"gson"};
        }
        for (String converter : converters) {
            if ("scalars".equals(converter)) {
                builder.addConverterFactory(ScalarsConverterFactory.create());
            } else if ("gson".equals(converter)) {
                builder.addConverterFactory(GsonConverterFactory.create());
            }
        }
        return builder.build().create(api);
    }

    /**
     * A response without a 2xx code or without a body is an error with the HTTP code.
     */
    public <T> void enqueue(Call<T> call, final ResultCallback<T> callback) {
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                T body = response.body();
                if (response.isSuccessful() && body != null) {
                    callback.onSuccess(body);
                } else {
                    callback.onError(response.code(), new IOException("HTTP " + response.code() + " " + response.message()));
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                callback.onError(0, t);
            }
        });
    }

    /**
     * Requests url and drops the answer.
     */
    public void get(String url) {
        client.newCall(new Request.Builder().url(url).build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                Logger.warn("HttpClient", "get %s failed: %s", call.request().url(), e);
            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) {
                response.close();
            }
        });
    }

    public interface ResultCallback<T> {
        void onSuccess(T data);

        void onError(int code, Throwable e);
    }
}
