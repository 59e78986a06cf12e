/*
 * Keeps one process-wide list pairing each listener with its RequestInfo, fetches per-API
 * configuration rows from the server off the calling thread, and hands converted results back
 * through a Handler. register, and updateRequestInfo when a full sync is asked, lead to
 * updateDataFromConfigCenter. It issues one server request per API key in the info's filters,
 * turns each successful reply into a Bundle of row objects and saves the server's table time for
 * the next incremental fetch. A second thread waits for that work with a timeout, then posts the
 * result to whichever listener still holds the same RequestInfo object.
 */
package com.dalrira.configcenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.dalrira.configcenter.utils.Utils;
import com.dalrira.news.api.ApiConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;

/*
* 向服务器注册RequestInfo，并监听服务器返回的数据  
*/
public class ConfigManager {
	/**
	 * Seconds the waiting thread allows a fetch to run before cancelling it; after a timeout no
	 * listener is called.
	 */
	public static final int TIME_OUT = 30;
	
	private static final String TAG = "ConfigManager";
	
	/**
	 * Cached pool that runs the threads waiting on fetch results, one per fetch.
	 */
	private ExecutorService executorService = null;
	private static ConfigManager sInstance = null;
	/**
	 * Guarded by synchronizing on the list itself in addRequest, unregister and updateRequest.
	 */
	private List<Request>  mListenerList = new ArrayList<Request>();
	
	private final String SERVER_CONF = String.format("{'resourceUrl':'api/list/'}");
	private ApiConfig ac = null;
	
	private Context mContext;
	/**
	 * Created on the thread that first calls getInstance, so posted callbacks run on that thread's
	 * Looper.
	 */
	private Handler mHandler;
	
	/**
	 * Pairs one listener with the info it last registered; addRequest keeps each listener in at
	 * most one Request.
	 */
	private static class Request {
		private RequestInfo mReqInfo;
		private ConfigStateListener mListener;
	}
	
	private ConfigManager(Context ctx) {
		// The application context outlives any Activity passed in, so the singleton does not hold
		// a short-lived context.
		mContext = ctx.getApplicationContext();
		mHandler = new Handler();
        try {
        	ac = new ApiConfig(SERVER_CONF);
        	executorService = Executors.newCachedThreadPool();
        }catch(Exception e) {
    		Log.d("CP_BugReportClient", "appConfig init error:" + e.toString());
    	}
	}
	
	/**
	 * The context only matters on the first call; later calls return the existing instance
	 * whatever they pass.
	 */
	public static synchronized ConfigManager getInstance(Context context){
		if(sInstance == null) {
			sInstance = new ConfigManager(context);
		}
		
		return sInstance;
	}
	
	public void enableLog(boolean enabled) {
		ac.setDebugMode(enabled);
	}
	
	public void setLogTag(String tag) {
		ac.setDebugTag(tag);
	}
	
	/**
	 * 注册监听器
	 * reqInfo 必须 ，appName 和 versioins 不能为空，filters 支持空信息
	 * listener 必须
	 */
	public void register(RequestInfo reqInfo, ConfigStateListener listener) {
		if(reqInfo != null && listener != null) {
			addRequest(reqInfo, listener);
		}else {
			Log.e(TAG, "Parameters must not be null.");
		}
	}
	
	/**
	 * Registering a known listener again replaces its RequestInfo instead of adding a second
	 * entry; either way a fetch starts at once.
	 */
	private void addRequest(RequestInfo reqInfo, ConfigStateListener listener ) {
		synchronized(mListenerList) {
			Request req = findRequest(listener);

			if(req == null) { // listener must be unique
				Request r = new Request();
				r.mReqInfo = reqInfo;
				r.mListener = listener;
				mListenerList.add(r);
			}else {
				req.mReqInfo = reqInfo;
			}
			
			// This only schedules work on other threads, so holding the lock here does not wait on
			// the network.
			updateDataFromConfigCenter(reqInfo);
		}
	} 
	
	private Request findRequest(ConfigStateListener listener) {
		for(Request r : mListenerList) {
			if(r.mListener == listener) {
				return r;
			}
		}
		return null;
	}
	
	/**
	 * Identity match: a fetch result reaches its listener only while the registered Request still
	 * holds this exact RequestInfo object, so after re-registering with a new object a pending
	 * result for the old one is dropped.
	 */
	private Request findRequest(RequestInfo req) {
		for(Request r : mListenerList) {
			if(r.mReqInfo == req) {
				return r;
			}
		}
		return null;
	}
	
	public void unregister(ConfigStateListener listener) {
		synchronized(mListenerList) {
			for(Request r : mListenerList) {
				if(r.mListener == listener) {
					// Breaking right after remove keeps the for-each iterator from advancing over
					// a modified list, which would throw ConcurrentModificationException.
					mListenerList.remove(r);
					break;
				}
			}
		}
	}
	
	/**
	 * 更新注册信息
	 * needSyncAllData 返回false，只更新已注册的相同 appName 和 version 中已有 api 的过滤条件，不从服务器拉取数据
	 * needSyncAllData 返回true，从服务器重新拉取全部数据
	 */
	public void updateRequestInfo(RequestInfo reqInfo) {
		if( reqInfo == null) {
			Log.e(TAG, "Parameters must not be null.");
			return;
		}
		
		updateRequest(reqInfo);
	}
	
	private void updateRequest(RequestInfo reqInfo) {
		synchronized(mListenerList) {
			// A full sync refetches with the given info but does not store it in any Request, so
			// the result reaches a listener only if this same object is already registered.
			if(reqInfo.needSyncAllData() ) {
				updateDataFromConfigCenter(reqInfo);
				return;

			}
			
			Bundle filters = reqInfo.getApiFilters();
			
			// Example: a registered info with filters for api1 and api2, updated with api2 and
			// api3, gets only api2 replaced; api3 is not added, because only keys already present
			// are walked.
			for(Request r : mListenerList) {
				if( r.mReqInfo.getAppName().equals(reqInfo.getAppName())
					&& r.mReqInfo.getVersion().equals(reqInfo.getVersion())) {
					for(String api : r.mReqInfo.getApiFilters().keySet()) {
						if(filters.containsKey(api)) {
							r.mReqInfo.setApiFilters(api, reqInfo.getApiFilters().getBundle(api));
						}
					}
					
				}
			}
		}
	}
	
	/**
	 * Each call builds its own result Bundle and single-thread executor, so concurrent fetches
	 * share no state; the result is read only after the task completes.
	 */
	private void updateDataFromConfigCenter(final RequestInfo reqInfo) {
		final Bundle result = new Bundle();
		final ExecutorService exec = Executors.newSingleThreadExecutor();
		
		final FutureTask<Boolean > future = new FutureTask<Boolean>(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				try {
					if(ac != null) {
						Bundle filters = reqInfo.getApiFilters();
						for(String apiName : filters.keySet()) {
							HashMap<String, String> filterMap = new HashMap<String, String>();
							// The country code is put first, so a filter key named _mcc overrides
							// it.
							String mcc = Utils.getCountryCode(mContext);
							if(mcc != null) {
								filterMap.put("_mcc", mcc);
							}
							
							Bundle b = filters.getBundle(apiName);
							if(b != null) {
								for(String key : b.keySet()) {
									filterMap.put(key, b.getString(key));
								}	
							}

							SharedPreferences preferences = mContext.getSharedPreferences("ConfigCenter", Context.MODE_PRIVATE);
							
							long lastTime = 0;
							// A full sync sends 0 so the server returns everything; otherwise the
							// time saved for this API is sent, or 0 if none was saved yet.
							if( !reqInfo.needSyncAllData()) {
								lastTime = preferences.getLong(apiName + ".LastSyncTime", 0);
							}
							
							//调用服务器接口，返回服务器所对应的结果
	                        JSONObject json = ac.request(reqInfo.getAppName(), 
	                        			reqInfo.getVersion(), apiName, "" + lastTime, filterMap);
	                        if(json != null) {
	                        	try {
		                        	if(json.getBoolean("result") ) { //请求服务器数据成功
			                        	JSONObject list = json.getJSONObject("list");
			                        	
			                        	// The reply gives column names in attribute and rows as
			                        	// positional arrays in data; for example attribute
			                        	// [id,name] and row [7,x] become {id:7,name:x}. Rows that
			                        	// are not arrays are skipped, and putOpt leaves out a
			                        	// column whose value is null.
			                        	JSONArray attributes = list.getJSONArray("attribute");
			                        	JSONArray datas = list.getJSONArray("data");
		                        		long time = list.getLong("time"); //table last update time
			                        	
		                        		JSONArray jsonDatas = new JSONArray();
			                        	for(int i = 0; i < datas.length(); i++) {
			                        		JSONArray d = datas.optJSONArray(i);
			                        		if(d != null) {
			                        			JSONObject jo = new JSONObject();
			                        			for( int j = 0; j < attributes.length(); j++) {
			                        				jo.putOpt(attributes.optString(j), d.opt(j));
			                        			}
			                        			jsonDatas.put(jo);
			                        		}
			                        	}
			                        	
			                        	Bundle bundle = new Bundle();
			                        	
			                        	Utils.putJSONArray(bundle, "data", jsonDatas);
			                        	
			                        	// Only APIs whose reply parsed fully get an entry, so the
			                        	// listener may receive a Bundle with some APIs missing or
			                        	// none at all.
			                        	result.putBundle(apiName, bundle);
		                        		// Saves the server's table time once the rows are
		                        		// converted, so the next incremental fetch starts from it.
		                        		preferences.edit().putLong(apiName + ".LastSyncTime", time).commit();
		                        	}else {
		                        		Log.e(TAG, json.toString());
		                        	}
	                        	}catch(Exception e) {
	                        		e.printStackTrace();
	                        	}
	                        }
						}
					}
				}catch(Exception e) {
					Log.d(TAG, "getAppConfSync:" + e.toString());
				}
				
				// Failures are logged per API and swallowed, so the task reports TRUE whenever it
				// finishes and the listener is still called.
				return Boolean.TRUE;
			}
		});
		
		exec.execute(future);
		
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// Blocks this pool thread, not the caller, for up to TIME_OUT seconds.
					Boolean value = future.get(TIME_OUT, TimeUnit.SECONDS);
					if(value != null && value.booleanValue()) {
						// Delivery is posted so onConfigChanged runs on the Handler's thread
						// rather than a worker thread.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								Request req = findRequest(reqInfo);
								if( req != null && req.mListener != null) {
									req.mListener.onConfigChanged(result);
								}
							}
						});
					}
				} catch (InterruptedException e) {
					// cancel(true) interrupts the fetch thread if it is still running; no callback
					// follows any of these failures.
					future.cancel(true);
				} catch (ExecutionException e) {
					future.cancel(true);
					e.printStackTrace();
				} catch (TimeoutException e) {
					future.cancel(true);
					e.printStackTrace();
				} finally {
					// Shuts down the per-call executor so its thread ends once the task is done or
					// cancelled.
					exec.shutdown();
				}
			}
		});
	}
}
