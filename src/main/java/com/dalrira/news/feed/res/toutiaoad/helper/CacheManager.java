/*
 * Keeps FeedData items in one process-wide concurrent map, each stamped with the time it was
 * stored. Callers add items with putValue, find them by key prefix or suffix with matchValues,
 * append a package name to keys ending in "_" with updateKey, and remove one with takeCache.
 * clearExpired drops entries older than the configured expiry. getInstance always builds the
 * shared instance from the default CacheConfig.
 */
package com.dalrira.news.feed.res.toutiaoad.helper;

import com.dalrira.news.feed.res.toutiaoad.bean.v2.BaseDataBean;
import com.dalrira.news.model.FeedData;
import com.dalrira.news.utils.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class CacheManager {

	private static CacheManager instance;

	private static final CacheConfig defaultConfig = new CacheConfig();

	private CacheConfig config;

	private ConcurrentHashMap<String, CacheEntry> cache;

	private static String logTag = "AdCacheManager";

	private CacheManager() {
		this(defaultConfig);
	}

	public CacheManager(CacheConfig config) {
		this.config = config;
		// getMaxSize only sets the map's initial capacity here; nothing in this class removes
		// entries when more are added.
		cache = new ConcurrentHashMap<>(config.getMaxSize());
	}

	public static CacheManager getInstance() {
		// The second null check inside the lock stops two threads that both passed the first check
		// from each creating an instance.
		if (instance == null) {
			synchronized (CacheManager.class) {
				if (instance == null) {
					instance = new CacheManager();
				}
			}
		}
		return instance;
	}

	/**
	 * A key matches when it starts or ends with the fragment, so for a stored key "abc_pkg" both
	 * "abc" and "pkg" find it. A null fragment returns an immutable empty map; otherwise the
	 * result is a new HashMap.
	 */
	public Map<String, FeedData> matchValues(String key) {
		Map<String, FeedData> matchedValues = Collections.emptyMap();
		if (key != null) {
			matchedValues = new HashMap<String, FeedData>();
			for (Map.Entry<String, CacheEntry> entry : cache.entrySet()) {
				String targetKey = entry.getKey();
				CacheEntry targetValue = entry.getValue();
				Logger.debug(logTag, "matchValues , all = %s , key = %s , query key =%s", cache.size(), key, targetKey);
				if (targetKey.startsWith(key) || targetKey.endsWith(key)) {
					matchedValues.put(targetKey, targetValue.feedData);
				}
			}
		}
		return matchedValues;
	}

	/**
	 * The key must be present and the item's extra object must be a BaseDataBean; otherwise this
	 * throws instead of returning null.
	 */
	public FeedData takeCache(String key) {
		int preSize =  cache.size();
		final CacheEntry removed = cache.remove(key);
		final FeedData feedData = removed.feedData;
		((BaseDataBean) feedData.getExtraObj()).setInstanlled(true);
		Logger.debug(logTag, "freeCache , pre = %s ,now = %s", preSize, cache.size());
		return feedData;
	}

	/**
	 * Completes keys stored before the package was known. For example, "abc_" with newKey "com.x"
	 * is moved to "abc_com.x", and its bean gets packagename "com.x". Returns true if at least one
	 * key was moved.
	 */
	public boolean updateKey(String key, String newKey) {
		boolean hasKey = false;
		if (key != null && newKey != null) {
			Iterator<Map.Entry<String, CacheManager.CacheEntry>> iterator = cache.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, CacheManager.CacheEntry> entry = iterator.next();
				String targetKey = entry.getKey();
				CacheEntry entryValue = entry.getValue();
				if (targetKey.startsWith(key) && targetKey.endsWith("_")) {
					String finalKey = targetKey + newKey;
					iterator.remove();
					((BaseDataBean) entryValue.feedData.getExtraObj()).setPackagename(newKey);
					cache.put(finalKey, entryValue);
					Logger.debug(logTag, "Key updated: [%s] to [%s] , cache size = %s", targetKey, finalKey, cache.size());
					hasKey = true;
				}
			}
		}
		return hasKey;
	}

	public boolean putValue(String key, FeedData feedData) {
		if (key != null && feedData != null) {
			Logger.debug(logTag, "setValue ,key = %s", key);
			CacheEntry cacheEntry = new CacheEntry(feedData);
			cache.put(key, cacheEntry);
			return true;
		}
		return false;
	}


	/**
	 * An entry is removed once more than getExpireTime milliseconds have passed since it was
	 * stored; returns how many were removed.
	 */
	public int clearExpired() {
		int removed = 0;
		Iterator<Map.Entry<String, CacheEntry>> iterator = cache.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, CacheEntry> next = iterator.next();
			CacheEntry entry = next.getValue();
			if (System.currentTimeMillis() - entry.timestamp > config.getExpireTime()) {
				iterator.remove();
				removed++;
			}
		}
		return removed;
	}

	private class CacheEntry {
		private FeedData feedData;
		private long timestamp;

		public CacheEntry(FeedData feedData) {
			timestamp = System.currentTimeMillis();
			this.feedData = feedData;
		}
	}
}
