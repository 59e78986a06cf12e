/*
 * Process-wide static settings for the news source; applyConfig replaces the base URL, key and API
 * version with whatever the given operation returns for each config key.
 */
package com.dalrira.news.feed.res.mobitech;

import com.dalrira.news.common2.BinaryStringOp;

public class MobitechConfig {

	public static String baseUrl = "http://api.mobitech-content.xyz/";
	public static String appKey = "YOUR_MOBITECH_KEY";
	public static String apiVersion = "v1.1";

	public static void applyConfig(BinaryStringOp op) {
		baseUrl = op.combine("BASE_URL", baseUrl);
		appKey = op.combine("KEY", appKey);
		apiVersion = op.combine("API_VER", apiVersion);
	}
}
