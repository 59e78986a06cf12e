/*
 * Fetches one news item from a remote server, downloads its image and hands the result to a caller
 * as an AdData on the main thread. The Context constructor precomputes a JSON parameter object
 * (partner id, device uid and a density label) that every fetch reuses, adding a fresh request id
 * each time. fetchNews posts that JSON asynchronously, parses the reply into NewsResponse, keeps
 * only the first item and blocks on a Glide download of its image inside the OkHttp callback
 * thread. Every outcome is posted through mainHandler to NewsRequestCallBack. Separate
 * fire-and-forget GET requests report when an item is shown or clicked.
 */
package com.dalrira.powermaster.toutiaonews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.ads.AdData;
import com.dalrira.powermaster.clean.ImageBrightness;
import com.dalrira.powermaster.clean.PowerMasterUtils;
import com.dalrira.powermaster.widgets.AdImageDrawable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class TouTiaoNews {
	/**
	 * JSON keys of the request body built by buildBaseParams and buildRequest.
	 */
	private static final String REQ_ID_KEY = "Reqid";
	private static final String PID_KEY = "Pid";
	private static final String UID_TYPE_KEY = "UidType";
	private static final String UID_KEY = "Uid";
	private static final String RESOLUTION_KEY = "Resolution";

	//connect timeout 5s
	private static final int CONNECT_TIMEOUT_SECONDS = 5;
	//write timeout 5s
	private static final int WRITE_TIMEOUT_SECONDS = 5;
	//read timeout 5s;
	private static final int READ_TIMEOUT_SECONDS = 5;

	// The setting debug.powermaster.news.url names another news server.
	private static final String NEWS_URL ="http://partner.toutiao.com/screen_lock/realtime_screen_lock";
	/**
	 * Values for UidType: imei when a device id is available, other when the Android id is sent
	 * instead.
	 */
	private static final String UID_TYPE_IMEI = "imei";
	private static final String UID_TYPE_OTHER = "other";

	private static final String PARTNER_PID = "360";

	/**
	 * Application context, so this object does not keep an Activity alive; it is used for Glide,
	 * the drawable and the Android id lookup.
	 */
	private Context appContext;

	//cache of resolution;
	private String resolutionCache;

	//cache of android Id
	private String androidIdCache;

	//base parameters including pid, uid, resolution
	private JSONObject baseParams;

	//screen metrics
	private DisplayMetrics displayMetrics;

	//requests for toutiao news
	private OkHttpClient httpClient;

	/**
	 * Bound to the main looper, so onSuccess and onFailure always run on the main thread,
	 * whichever worker thread finished the request.
	 */
	private Handler mainHandler;


	/**
	 * Only the HTTP client is set up here; appContext, displayMetrics, baseParams and mainHandler
	 * stay null, so this instance supports the report methods and cancelPending but not fetchNews.
	 */
	public TouTiaoNews() {
		initHttpClient();
	}

	public TouTiaoNews(Context context) {
		appContext = context.getApplicationContext();
		// Must be assigned before buildBaseParams runs, because getResolution reads displayMetrics
		// while the parameters are built.
		displayMetrics = PowerMasterUtils.getRealMetrics2(appContext);
		baseParams = buildBaseParams(appContext);
		mainHandler = new Handler(appContext.getMainLooper());
		initHttpClient();
	}

	private void initHttpClient() {
		//create http client
		httpClient = new OkHttpClient().newBuilder()
				.connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
				.readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
				.writeTimeout(WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
				.build();
	}

	/**
	 * Build a request for toutiao news items.
	 */
	private Request buildRequest() {
		//req id should be updated for each request
		if (baseParams.has(REQ_ID_KEY)) {
			baseParams.remove(REQ_ID_KEY);
		}

		try {
			// baseParams is shared by all fetches, so the other keys persist and only Reqid
			// changes; each request is sent with a new random UUID.
			baseParams.put(REQ_ID_KEY, UUID.randomUUID().toString());
		} catch (JSONException e) {
			Log.e(Constants.TAG, "in createRequest method: " + e.getMessage());
			// A null request makes fetchNews report failure instead of sending anything.
			return null;
		}

		//create a post request with json body
		Request request = new Request.Builder()
				.addHeader("CONTENT-TYPE", "application/json;charset=UTF-8")
				.url(SystemProperties.get("debug.powermaster.news.url", NEWS_URL))
				.method("POST", RequestBody.create(MediaType.parse("application/json"),
						baseParams.toString()))
				.build();
		return request;
	}

	private JSONObject buildBaseParams(Context context) {
		JSONObject params = new JSONObject();
		try {
			params.put(PID_KEY,PARTNER_PID);
			//get uid from device
			String deviceId = PowerMasterUtils.getDeviceId(context);
			// An empty or null device id falls back to the Android id, and UidType tells the
			// server which kind of id Uid holds.
			if (!TextUtils.isEmpty(deviceId)) {
				params.put(UID_TYPE_KEY,UID_TYPE_IMEI);
				params.put(UID_KEY,deviceId);
			} else {
				params.put(UID_TYPE_KEY,UID_TYPE_OTHER);
				params.put(UID_KEY,getAndroidId(context));
			}
			params.put(RESOLUTION_KEY,getResolution());

		} catch (JSONException e) {
			// On a JSON error the partly filled object is still returned, so later requests go out
			// with whatever keys were added before the failure.
			Log.e(Constants.TAG,e.toString());
		}

		return params;
	}

	/**
	 * Cancel all pending news request.
	 */
	public void cancelPending() {
		// cancelAll drops both queued and running calls, including show and click reports; OkHttp
		// reports a cancelled fetch through onFailure, which still posts onFailure to the caller.
		if (httpClient != null)
			httpClient.dispatcher().cancelAll();
	}

	public void reportShow(String showUrl, long delay) {
		// The extra parameters are joined with "&", so showUrl is expected to carry a query
		// already; for example delay 1500 appends "&duration=1500&time=<now in ms>&show_type=0".
		reportRequest(showUrl +"&duration="+delay + "&time="+System.currentTimeMillis()+"&show_type=0",
				"TTNewsShow");
	}

	public void reportClick(String reportUrl, long delay) {
		// Same as reportShow but without show_type; the event name only appears in the debug log.
		reportRequest(reportUrl + "&duration="+ delay + "&time="+System.currentTimeMillis(),
				"TTNewsClick");
	}

	private void reportRequest(String url,final String eventName ) {
		Request request = new Request.Builder()
				.url(url)
				.build();
		// The result is only logged in debug builds; no callback reaches the caller and failures
		// are not retried.
		httpClient.newCall(request).enqueue(new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
				if (Constants.DBG) {
					Log.e(Constants.TAG, "Failed to report news show.");
				}
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				if (Constants.DBG) {
					Log.i(Constants.TAG, "Report news show success:" + eventName);
				}
			}
		});
	}

	/**
	 * Fetch toutiao news using http request.
	 */
	public void fetchNews(final NewsRequestCallBack callBack) {
		// Each fetch ends with a main-thread callback on every path that returns normally; an
		// IOException while reading the body propagates out of onResponse without one.
		Request request = buildRequest();
		if (request == null) {
			notifyFailure(callBack);
		} else {
			//using an asynchronous request to get news
			httpClient.newCall(request).enqueue(new Callback() {
				//onFailure
				@Override
				public void onFailure(Call call, IOException e) {
					//notify failure
					notifyFailure(callBack);
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					// onResponse runs on an OkHttp worker thread, which is why handleNewsItem can
					// block on the image download here without freezing the UI.
					if (response.isSuccessful()) {
						//handler response of successful request
						Gson gson = new Gson();
						Type type = new TypeToken<NewsResponse>(){}.getType();
						try {
							String jsonString = response.body().string();
							if (Constants.DBG) {
								Log.i(Constants.TAG, jsonString);
							}
							NewsResponse newsResponse = gson.fromJson(jsonString, type);
							// Gson yields null for an empty body, which is handled as a failure
							// like a bad status.
							if (newsResponse == null) {
								Log.e(Constants.TAG, "Response is null.");
								notifyFailure(callBack);
							} else if (newsResponse.status == 0) {
								//load image of the first news item
								if (newsResponse.newsList != null && newsResponse.newsList.size() > 0) {
									// Only the first item is used; any further items in newsList
									// are ignored.
									NewsItem newsItem = newsResponse.newsList.get(0);
									handleNewsItem(newsItem, callBack);
								} else {
									if (Constants.DBG) {
										Log.i(Constants.TAG, "********** no news data ************");
									}

									notifyFailure(callBack);
								}

							} else {
								notifyFailure(callBack);
								if (Constants.DBG) {
									Log.i(Constants.TAG, "return error status: " + newsResponse.status);
								}
							}
						} catch (JsonSyntaxException e) {
							Log.e(Constants.TAG, "parsing json data failed: " + e.getMessage());
							notifyFailure(callBack);
						}
					} else {
						//response not success
						notifyFailure(callBack);
					}
				}
			});
		}
	}

	private void handleNewsItem(NewsItem newsItem, final NewsRequestCallBack callBack) {
		String imgUrl = newsItem.imageUrl;
		if (imgUrl != null) {
			// Only items with clickType 0 are accepted; any other value is reported as a failure.
			if (newsItem.clickType != 0) {
				if (Constants.DBG) {
					Log.i(Constants.TAG, "Click type unmatched, ignore. " + newsItem.clickType);
				}
				notifyFailure(callBack);
			} else {
				try {
					//download the news image
					FutureTarget<File> future = Glide.with(appContext)
							.download(imgUrl)
							.submit(displayMetrics.widthPixels, displayMetrics.heightPixels);

					// future.get blocks until Glide has the image as a local file, or throws
					// ExecutionException if the download fails.
					FileInputStream fis = new FileInputStream(future.get());
					Bitmap bitmap = null;

					// The finally block closes the stream even when decoding throws.
					try {
						bitmap = BitmapFactory.decodeStream(fis);
					} finally {
						fis.close();
					}


					// decodeStream returns null when the file is not a decodable image, which ends
					// in onFailure.
					if (bitmap != null) {
						final AdData adData = new AdData();
						adData.setSource("toutiaonews");
						adData.setMid("100");
						adData.setToutiaoNews(newsItem);
						attachBitmap(adData, bitmap);

						// The AdData is completed on the worker thread and only the callback is
						// posted, so the caller receives it ready to use.
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								callBack.onSuccess(adData);
							}
						});
					} else {
						notifyFailure(callBack);
					}
				} catch (IOException e) {
					//get image failed
					notifyFailure(callBack);
				} catch (InterruptedException e) {
					e.printStackTrace();
					notifyFailure(callBack);
				} catch (ExecutionException e) {
					e.printStackTrace();
					notifyFailure(callBack);
				}
			}

		} else {
			if (Constants.DBG) {
				Log.i(Constants.TAG, "the ImgUrl is null");
			}

			notifyFailure(callBack);
		}
	}

	private void attachBitmap(AdData adData, Bitmap bitmap) {
		// The shown flag is taken from the brightness check on the decoded image.
		adData.setShown(ImageBrightness.isDark(bitmap));
		adData.setImageDrawable(new AdImageDrawable(appContext, appContext.getResources(), bitmap));
	}

	/**
	 * Notify failure of news request.
	 **/
	private void notifyFailure(final NewsRequestCallBack callBack) {
		//the callback will be called in main thread
		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				callBack.onFailure();
			}
		});
	}

	/**
	 * Get resolution label of current device  according our screen
	 */
	private String getResolution(){
		// The density label cannot change for this instance, so it is computed once per instance.
		if(!TextUtils.isEmpty(resolutionCache)){
			return resolutionCache;
		}

		String resolution = "h";

		// Thresholds are checked from high to low: densityDpi 420 fails 640 and 480 but passes
		// 320, giving "xh"; anything below 240 keeps the default "h".
		if(displayMetrics.densityDpi >= 640){
			resolution =  "xxxh";
		}else if(displayMetrics.densityDpi >= 480){
			resolution =  "xxh";
		}else if(displayMetrics.densityDpi >= 320){
			resolution =  "xh";
		}else if(displayMetrics.densityDpi >= 240){
			resolution = "h";
		}
		resolutionCache = resolution;
		return resolution;
	}

	/**
	 * Get android Id of current system
	 */

	@SuppressLint("HardwareIds")
	private String getAndroidId(Context context) {
		String androidId = "";

		try{

			// Only a non-empty cached id is reused, so a null or empty result is queried again on
			// the next call; a lookup exception leaves the empty string as the Uid.
			if (!TextUtils.isEmpty(androidIdCache)) {

				androidId = androidIdCache;

			} else {

				androidIdCache = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

				androidId = androidIdCache;
			}

		} catch(Exception e){}
		return androidId;
	}

	/**
	 * Implementations are always called on the main thread through mainHandler.
	 */
	public  interface NewsRequestCallBack {
		void onSuccess(AdData data);

		void onFailure();
	}

}
