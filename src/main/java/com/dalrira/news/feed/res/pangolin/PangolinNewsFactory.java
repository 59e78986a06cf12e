/*
 * Feed source that loads articles and ads from a token-protected stream and maps them to FeedData.
 * A request first gets an access token, either cached by PangolinRequester or obtained by
 * registering the device. It then posts a signed list request whose paging bounds come from
 * TimeRange. Converting each item widens that TimeRange, so later refresh or load-more requests
 * continue from the newest or oldest item seen. Ad items report their show and click tracking URLs
 * on a background task, and a server code of 1 clears the stored token so that the next request
 * registers again.
 */
package com.dalrira.news.feed.res.pangolin;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import com.dalrira.news.common2.BinaryStringOp;
import com.dalrira.news.config.FactoryConfig;
import com.dalrira.news.feed.AbstractFeedLoader;
import com.dalrira.news.feed.MixedFeedItem;
import com.dalrira.news.feed.strategy.CacheStrategy;
import com.dalrira.news.feed.strategy.FeedCallback;
import com.dalrira.news.feed.strategy.WebviewOpenStrategy;
import com.dalrira.news.model.FeedData;
import com.dalrira.news.utils.CollectionUtils;
import com.dalrira.news.utils.JSONConverter;
import com.dalrira.news.utils.Logger;
import com.dalrira.news.utils.TaskExecutor;
import com.dalrira.news.utils.TimeUtils;
import com.dalrira.news.utils.net.HttpClient;
import retrofit2.Call;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

public class PangolinNewsFactory extends MixedFeedItem<PangolinNews, PangolinNews.News> {

	/**
	 * Builds the signed parameter maps and holds the token cache. onConfigure dereferences it, so
	 * initialize has to run first.
	 */
	private PangolinRequester requester;
	private PangolinApi api;
	/**
	 * Holds the min and max behot time of converted items, which are used to page the stream.
	 */
	private TimeRange timeRange;

	@Override
	protected String getDefaultKey() {
		return "__all__"; // 无类型
	}

	@Override
	public String toString() {
		return "PangolinNewsFactory@" + hashCode();
	}

	@Override
	public void initialize(String id, final FactoryConfig config) {
		super.initialize(id, config);
		refreshConfig(); // 需要更新配置
		setCache(CacheStrategy.create(context, id));
		setStrategy(WebviewOpenStrategy.create());
		this.requester = new PangolinRequester(context);
		// fetchStream returns a String that getQueue parses by hand, while registerDevice returns
		// a parsed object, so both converters are registered.
		this.api = getStore().createService(PangolinApi.class, PangolinConfig.baseUrl, "scalars", "gson"); // 需要按顺序
		this.timeRange = new TimeRange();
	}

	@Override
	protected void onConfigure(String id, final FactoryConfig config) {
		super.onConfigure(id, config);
		String baseUrl = PangolinConfig.baseUrl;
		refreshConfig();
		if (!TextUtils.equals(baseUrl, PangolinConfig.baseUrl)) {
			this.api = getStore().createService(PangolinApi.class, PangolinConfig.baseUrl, "scalars", "gson");
		}
		// initParams runs again so that a changed partner key and the current device values reach
		// the base parameters.
		this.requester.initParams();
	}

	private void refreshConfig() {
		PangolinConfig.applyConfig(new BinaryStringOp() {
			@Override
			public String combine(String prefix, String value) {
				return (String) getConfigValue(prefix, value);
			}
		});
	}

	@Override
	protected void sendRequest(final AbstractFeedLoader.RequestParam<PangolinNews, PangolinNews.News> param) {
		fetchToken(param);
	}

	private void fetchToken(final AbstractFeedLoader.RequestParam<PangolinNews, PangolinNews.News> param) {
		// A stored token is reused until shortly after its expiry; getCachedToken applies that
		// grace period.
		String token = requester.getCachedToken();
		if (!TextUtils.isEmpty(token)) {
			fetchNews(token, param); // 获取资讯列表
		} else {
			Map<String, String> params = requester.buildTokenParams();
			Call call = api.registerDevice(params);
			getStore().enqueue(call, new HttpClient.ResultCallback<PangolinToken>() {
				@Override
				public void onSuccess(PangolinToken token) {
					int ret = token.getRet();
					if (ret == 0) {
						PangolinToken.Token tTk = token.getData();
						// The expiry is stored as an absolute time in seconds, current seconds
						// plus expiresIn, which getCachedToken compares with the clock.
						requester.saveToken(tTk.getAccessToken(), TimeUtils.currentSeconds() + tTk.getExpiresIn());
						fetchNews(tTk.getAccessToken(), param);
					} else {
						// A nonzero ret goes through the same failure path as a transport error,
						// with HTTP 200 as the code.
						onError(HttpURLConnection.HTTP_OK, new IllegalStateException("Invalid token " + token.getMsg()));
					}
				}

				@Override
				public void onError(int code, Throwable e) {
					// 失败了
					FeedCallback callback = param.callback;
					callback.onFailure(code, e);
				}
			});
		}
	}

	private void fetchNews(String token, final AbstractFeedLoader.RequestParam<PangolinNews, PangolinNews.News> param) {
		final int size = param.size;
		String _type = param.type; // 为空时默认为所有类型
		// An empty type means all categories and is sent as the default key.
		String type = TextUtils.isEmpty(_type) ? getDefaultKey() : _type;

		final int operation = param.operation;
		final FeedCallback callback = param.callback;

		// The range is read when the request is built, so items converted afterwards only affect
		// the next request.
		Map<String, String> params = requester.buildListParams(token, type, operation, timeRange.getRange());
		Call call = api.fetchStream(params);
		getStore().enqueue(call, new HttpClient.ResultCallback<String>() {
			@Override
			public void onSuccess(String s) {
				final Pair<Boolean, PangolinNews> pair = getQueue(s);
				if (pair.first) {
					PangolinNews news = pair.second;
					List<PangolinNews.News> newsList = news.getData();
					// Reached only with a non-empty list, because getQueue reports an empty list
					// as a failure.
					int loadSize = CollectionUtils.isEmpty(newsList) ? 0 : newsList.size();
					logInfo("onResponse news size= %d", loadSize);
					callback.onResponse(loadSize, true, news, newsList);
				} else {
					// 失败了
					onError(HttpURLConnection.HTTP_OK, new IllegalStateException("Invalid response"));
				}
			}

			@Override
			public void onError(int code, Throwable e) {
				callback.onFailure(code, e);
			}
		});
	}

	private Pair<Boolean, PangolinNews> getQueue(String json) {
		if (TextUtils.isEmpty(json)) {
			// An empty body, a parse failure, a nonzero ret and empty data all return false with
			// no news. Only a non-empty data list counts as success.
			return new Pair(Boolean.FALSE, null);
		}
		PangolinNews package_ = null;
		try {
			package_ = JSONConverter.converter.fromJson(json, PangolinNews.class);
		} catch (Exception e) {
			logError("convert resp to PangolinNews error :%s", e);
		}
		if (package_ == null) {
			return new Pair(Boolean.FALSE, null);
		}
		if (package_.getRet() != 0) {
			if (package_.getRet() == 1) {
				// Saving an empty token with expiry 0 makes getCachedToken return null, so the
				// next sendRequest registers the device again. The current request still fails.
				requester.saveToken("", 0); // clear_token
			} else {
				logError("request error,req_id = %s, code = %s , msg = %s", package_.getReqId(), package_.getRet(), package_.getMsg());
			}
			return new Pair(Boolean.FALSE, null);
		}
		boolean success = !CollectionUtils.isEmpty(package_.getData());
		return new Pair(success, package_);
	}

	@Override
	protected FeedData convertItem(boolean cache, PangolinNews news, PangolinNews.News n) {
		// Ads and articles get the same title, origin, URL and raw item. With logging enabled, the
		// origin is extended with a fixed label, the item's tag and its source.
		FeedData data = n.isAd() ? FeedData.createAdData()
				.setTitle(n.getTitle()).setOrigin(Logger.logEnabled ? "pangolin:" + n.getTag() + ":" + n.getSource() : n.getSource())
				.setUrl(n.getArticleUrl()).setExtraObj(n) :
				FeedData.createNewsData()
				.setTitle(n.getTitle()).setOrigin(Logger.logEnabled ? "pangolin:" + n.getTag() + ":" + n.getSource() : n.getSource())
				.setUrl(n.getArticleUrl()).setExtraObj(n);

		// 构造时间戳
		timeRange.update(n.getBehotTime());

		// Cover mode 1 gives every image size 1 and allows the video flag. Other modes give size-0
		// images and never set the video flag.
		boolean smallTmp = n.getCover_mode() == 1;
		final List<PangolinNews.News.CoverImageListBean> images = n.getCoverImageList();
		for (PangolinNews.News.CoverImageListBean item : images) {
			FeedData.Image image = new FeedData.Image(item.getUrl()).setHeight(item.getHeight()).setWidth(item.getWidth())
					.setSize(smallTmp ? 1 : 0);
			data.addImage(image);
		}
		data.setVideoNews(smallTmp && n.hasVideo());
		// Tip codes 1, 10 and 11 each map to a fixed tag label; any other tip leaves the tag
		// unset.
		long tip = n.getTip();
		if (tip == 1) {
			data.setTag("热门");
		} else if (tip == 10) {
			data.setTag("推荐");
		} else if (tip == 11) {
			data.setTag("热推");
		}
		data.setTime(n.getPublishTime());
		return data;
	}

	@Override
	protected boolean shouldCreate(boolean cache, PangolinNews news, PangolinNews.News n) {
		// Only null checks are made here; no URL is required for an item to be created.
		return news != null && n != null;
	}

	@Override
	protected boolean isDisplayable(FeedData data) {
		// When the pangolin_ad_filter config value is true, ad items are hidden. The value passed
		// for it here is false.
		boolean blockPangolinAd = (boolean) getConfigValue("pangolin_ad_filter", false);
		if (data.isTypeAd() && blockPangolinAd) {
			// 不处理
			return false;
		} else {
			return super.isDisplayable(data);
		}
	}

	@Override
	protected void prepareShow(Context context, FeedData data, View adView, int visiblePercent, Bundle extra) {
		super.prepareShow(context, data, adView, visiblePercent, extra);
		logInfo("onShow %s = %s", data.isTypeAd() ? "ad" : "news", data);
		// Non-news items carry tracking URLs that this code reports on show.
		if (data != null && !data.isTypeNews()) {
			final PangolinNews.News package_ = (PangolinNews.News) data.getExtraObj(); // show_url 需要自己上报
			List<String> showUrls = package_.getShowUrl();
			if (!CollectionUtils.isEmpty(showUrls)) {
				// Reporting is submitted to TaskExecutor, so the loop of requests is started from
				// a task rather than inline here.
				TaskExecutor.submit(new TaskExecutor.Task<Void>() {
					@Override
					public Void call() throws Exception {
						reportEvents("onShow", showUrls);
						return null;
					}
				});
			}
		}
	}

	@Override
	protected void prepareOpen(Context context, FeedData data, View adView, Bundle extra) {
		super.prepareOpen(context, data, adView, extra);
		logInfo("onOpen %s = %s", data.isTypeAd() ? "ad" : "news", data);
		if (data != null && !data.isTypeNews()) {
			final PangolinNews.News package_ = (PangolinNews.News) data.getExtraObj(); // click_url 需要自己上报
			List<String> clickUrls = package_.getClickUrl();
			if (!CollectionUtils.isEmpty(clickUrls)) {
				// Click URLs are reported the same way as show URLs.
				TaskExecutor.submit(new TaskExecutor.Task<Void>() {
					@Override
					public Void call() throws Exception {
						reportEvents("onOpen", clickUrls);
						return null;
					}
				});
			}
		}
	}

	/**
	 * 上报
	 */
	private void reportEvents(final String method, List<String> urls) {
		// Each URL gets a separate GET with its own callback. Failures are only logged and are not
		// retried.
		for (String url : urls) {
			Call call = api.fetchUrl(url);
			getStore().enqueue(call, new HttpClient.ResultCallback<Result>() {
				@Override
				public void onSuccess(Result result) {
					if (result.isSuccess()) {
						logInfo("%s request success.", method);
					} else {
						// A result that is not successful is routed to onError, so it is logged
						// the same way as a network failure.
						onError(HttpURLConnection.HTTP_OK,
								new IllegalStateException(String.format("request failed ,code =%s , msg = %s", result.getCode(), result.getData())));
					}
				}

				@Override
				public void onError(int code, Throwable e) {
					logError("%s report failed.", method, e);
				}
			});
		}
	}

	private static void logInfo(String msg, Object... args) {
		Logger.debug("PangolinNewsFactory", msg, args);
	}

	private static void logError(String msg, Object... args) {
		Logger.error("PangolinNewsFactory", msg, args);
	}

	private static class TimeRange {

		/**
		 * Zero means unset for both bounds, so a real time of 0 is replaced by the next update.
		 */
		private long minTime;
		private long maxTime;
		private volatile boolean hasData;

		/**
		 * Example: times 150, 100 and 200 give min 100 and max 200.
		 */
		public Pair<Long, Long> update(long time) {
			hasData = true;
			if (minTime == 0 || minTime > time) {
				minTime = time;
			}
			if (maxTime == 0 || maxTime < time) {
				maxTime = time;
			}
			return new Pair(minTime, maxTime);
		}

		public Pair<Long, Long> getRange() {
			// Before any item is converted, the range is -10 to the current seconds. A refresh
			// then sends min_behot_time as now, and a load-more sends max_behot_time as -10.
			return hasData ? new Pair(minTime, maxTime) : new Pair(-10L, TimeUtils.currentSeconds());
		}
	}
}
