/*
 * Fetches remote configuration per namespace for registered requests and delivers the results to
 * callbacks on the main thread. A single process-wide instance keeps request-callback pairs, and
 * each register call stores or updates a pair and starts a sync. The fetch runs on its own
 * single-thread executor. A thread from the shared cached pool waits up to 30 seconds for it, then
 * posts the collected Bundle to the main thread, where the callback is looked up again by request.
 * Sync times saved per namespace in SharedPreferences are sent with later fetches. release clears
 * the pairs and shuts down the pool so no new sync starts.
 */
package com.dalrira.news.configcenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dalrira.configcenter.RequestInfo;
import com.dalrira.news.configcenter.util.ConfigUtil;
import com.dalrira.news.api.ApiConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigManager {

    private Context context = null;
    private final List<PendingRequest> pendingRequests = new ArrayList<PendingRequest>();
    private ExecutorService executor = null;
    private Handler mainHandler = null;

    /**
     * Pairs are compared by identity, and addRequest keeps at most one per callback.
     */
    private static class PendingRequest {
        private RequestInfo request;
        private ConfigCallback callback;
    }

    /**
     * The application context is kept so the singleton does not hold a shorter-lived context. If
     * ApiConfig creation throws, the executor is never created either, so every later sync returns
     * at once.
     */
    private ConfigManager(Context ctx) {
        this.context = ctx.getApplicationContext();
        this.mainHandler = new Handler(Looper.getMainLooper());
        try {
            appConfigApi = new ApiConfig(resourceUrl);
            executor = Executors.newCachedThreadPool();
        } catch (Exception e) {
            Log.d("CP_BugReportClient", "appConfig init error:" + e.toString());
        }
    }

    private static ConfigManager sInstance = null;
    /**
     * Instance initializers run before the constructor body, so this value is set when the
     * constructor passes it to ApiConfig.
     */
    private final String resourceUrl = String.format("{'resourceUrl':'api/list/'}");
    private ApiConfig appConfigApi = null;

    // get the single instance
    public static synchronized ConfigManager getInstance(Context ctx) {
        if (sInstance == null) {
            sInstance = new ConfigManager(ctx);
        }
        return sInstance;
    }

    // for destroy single instance to release resource
    public static synchronized void release() {
        if (sInstance != null) {
            try {
                sInstance.clear();
                synchronized (sInstance.lock) {
                    if (sInstance.executor != null) {
                        sInstance.executor.shutdown();
                        sInstance.executor = null;
                    }
                }
                sInstance = null;
                System.gc();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void clear() {
        pendingRequests.clear();
    }

    public void setDebugMode(boolean debug) {
        appConfigApi.setDebugMode(debug);
    }

    /**
     * Null arguments are logged and ignored, so no sync starts.
     */
    public void register(RequestInfo requestInfo, ConfigCallback callback) {
        if (requestInfo == null || callback == null) {
            Log.e("ConfigManager", "Parameters must not be null.");
            return;
        }
        addRequest(requestInfo, callback);
    }

    /**
     * Registering the same callback again replaces its request instead of adding a second pair,
     * and either way a new sync starts. startSync only submits work, so the list lock is held
     * briefly.
     */
    private void addRequest(RequestInfo requestInfo, ConfigCallback callback) {
        synchronized (pendingRequests) {
            PendingRequest request = findByCallback(callback);
            if (request == null) {
                request = new PendingRequest();
                request.request = requestInfo;
                request.callback = callback;
                pendingRequests.add(request);
            } else {
                request.request = requestInfo;
            }
            startSync(requestInfo);
        }
    }

    /**
     * Identity comparison: a different callback object counts as new even if it is equal.
     */
    private PendingRequest findByCallback(ConfigCallback callback) {
        for (PendingRequest pendingRequest : pendingRequests) {
            if (pendingRequest.callback == callback) {
                return pendingRequest;
            }
        }
        return null;
    }

    /**
     * Used at delivery time. If the callback was registered again with another RequestInfo in the
     * meantime, the old sync finds nothing and its result is dropped.
     */
    private PendingRequest findByInfo(RequestInfo requestInfo) {
        for (PendingRequest pendingRequest : pendingRequests) {
            if (pendingRequest.request == requestInfo) {
                return pendingRequest;
            }
        }
        return null;
    }

    /**
     * Removing inside the for-each loop works only because the loop breaks right after, before the
     * iterator could throw ConcurrentModificationException. A sync still running for this callback
     * then finds no pair and delivers nothing.
     */
    public void unregister(ConfigCallback callback) {
        synchronized (pendingRequests) {
            for (PendingRequest pendingRequest : pendingRequests) {
                if (pendingRequest.callback == callback) {
                    pendingRequests.remove(pendingRequest);
                    break;
                }
            }
        }
    }

    /**
     * Guards the executor reference between release and startSync.
     */
    private final Object lock = new Object();

    private void startSync(final RequestInfo requestInfo) {
        synchronized (lock) {
            if (executor == null) {
                return;
            }
        }

        // One Bundle gathers all namespaces, and each namespace gets its own sub-bundle under its
        // name. The top-level result and error keys hold the values of the last namespace that
        // answered.
        final Bundle result = new Bundle();

        ExecutorService executorSingle = Executors.newSingleThreadExecutor();
        final FutureTask<Boolean> task = new FutureTask<Boolean>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Both paths yield true, so the waiting thread posts a result unless the wait
                // times out or fails. A missing ApiConfig therefore posts an empty Bundle.
                Boolean configBundle;
                try {
                    if (appConfigApi == null) {
                        return true;
                    }
                    Bundle nsBundle = requestInfo.getApiFilters();
                    for (String namespace : nsBundle.keySet()) {
                        // Built per namespace. The ConfigUtil.getMcc value goes in first, so a
                        // request condition with the key _mcc overrides it.
                        Map<String, String> conditionMap = new HashMap<>();
                        String mccInfo = ConfigUtil.getMcc(context);
                        if (mccInfo != null) {
                            conditionMap.put("_mcc", mccInfo);
                        }

                        Bundle conditionBundle = nsBundle.getBundle(namespace);
                        if (conditionBundle != null) {
                            for (String conditionKey : conditionBundle.keySet()) {
                                conditionMap.put(conditionKey, conditionBundle.getString(conditionKey));
                            }
                        }

                        SharedPreferences sharePrf = context.getSharedPreferences("ConfigCenter", Context.MODE_PRIVATE);
                        long lastModifiedTime = 0;
                        // A full sync sends 0. Otherwise it sends the time saved by this
                        // namespace's last successful fetch, as a decimal string.
                        if (!requestInfo.needSyncAllData()) {
                            lastModifiedTime = sharePrf.getLong(namespace + ".LastSyncTime", 0);
                        }

                        JSONObject appConfig = appConfigApi.request(requestInfo.getAppName(), requestInfo.getVersion(), namespace, lastModifiedTime + "", conditionMap);
                        if (appConfig != null) {
                            try {
                                result.putBoolean("result", appConfig.optBoolean("result"));
                                result.putInt("error", appConfig.optInt("error"));
                                // getBoolean throws if result is missing, which lands in the catch
                                // below and marks the Bundle failed; optBoolean above had already
                                // stored false for that case.
                                if (appConfig.getBoolean("result")) {
                                    JSONObject list = appConfig.getJSONObject("list");

                                    // The answer is column-oriented: attribute names the columns,
                                    // and each data entry is a row of values by position.
                                    JSONArray attributes = list.getJSONArray("attribute");
                                    JSONArray data = list.getJSONArray("data");
                                    long nowTime = list.getLong("time");

                                    JSONArray arrayEntries = new JSONArray();
                                    for (int i = 0; i < data.length(); i++) {
                                        JSONArray itemArray = data.optJSONArray(i);
                                        if (itemArray == null) {
                                            continue;
                                        }

                                        // Zips names with values: attributes [id, name] and row
                                        // [7, x] give {id: 7, name: x}. putOpt skips null values,
                                        // so a shorter row just omits its trailing keys.
                                        JSONObject item = new JSONObject();
                                        for (int j = 0; j < attributes.length(); j++) {
                                            item.putOpt(attributes.optString(j), itemArray.opt(j));
                                        }

                                        arrayEntries.put(item);
                                    }

                                    Bundle subNS = new Bundle();
                                    ConfigUtil.putJsonArray(subNS, "data", arrayEntries);

                                    result.putBundle(namespace, subNS);
                                    // Saved once the rows are converted, so rows whose conversion
                                    // failed are fetched again by the next sync.
                                    sharePrf.edit().putLong(namespace + ".LastSyncTime", nowTime).apply();
                                } else {
                                    Log.e("ConfigManager", appConfig.toString());
                                }
                            } catch (Exception e) {
                                result.putBoolean("result", false);
                                e.printStackTrace();
                            }//try catch
                        }//if
                    }//for
                    configBundle = true;
                } catch (Exception exCallable) {
                    Log.d("ConfigManager", "getAppConfSync:" + exCallable.toString());
                    configBundle = true;
                }
                return configBundle;
            }
        });
        // A fresh single-thread executor per sync lets the wait below cancel just this fetch; the
        // finally block then shuts it down.
        executorSingle.execute(task);

        // If release ran after the first check, nothing waits on the task, so its result is never
        // delivered.
        synchronized (lock) {
            if (executor != null) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Blocks a pool thread for up to 30 seconds. On timeout or failure,
                            // the fetch is cancelled with interruption and no callback is made.
                            Boolean isOk = task.get(30, TimeUnit.SECONDS);
                            if (isOk != null && isOk) {
                                // Posting to the main looper makes onResult run on the UI thread.
                                // The pair is looked up only then, so an unregister in the
                                // meantime suppresses delivery.
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        PendingRequest request = findByInfo(requestInfo);
                                        if (request != null && request.callback != null) {
                                            request.callback.onResult(result);
                                        }
                                    }
                                });
                            }
                        } catch (InterruptedException exRun) {
                            task.cancel(true);
                        } catch (TimeoutException | ExecutionException exRun) {
                            task.cancel(true);
                            exRun.printStackTrace();
                        } finally {
                            executorSingle.shutdown();
                        }
                    }
                };
                executor.execute(runnable);
            }
        }//synchronized
    }
}
