/*
 * Fixed cache defaults: three entries, six-hour expiry (6 × 60 × 60 × 1000 = 21,600,000 ms).
 */
package com.dalrira.news.feed.res.toutiaoad.helper;

public class CacheConfig {
	private int maxSize = 3;
	private long expireTime = 6 * 60 * 60 * 1000L;

	public int getMaxSize() {
		return maxSize;
	}

	public long getExpireTime() {
		return expireTime;
	}
}
