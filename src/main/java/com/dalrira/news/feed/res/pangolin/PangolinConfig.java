/*
 * Static partner key, secret and base URL shared by every user of the class; applyConfig swaps
 * each one for what the given operation returns under its config key.
 */
package com.dalrira.news.feed.res.pangolin;

import com.dalrira.news.common2.BinaryStringOp;

public class PangolinConfig {

	public static String appKey = "YOUR_PARTNER_ID";
	public static String appSecret = "YOUR_APP_SECRET";
	public static String baseUrl = "http://open.snssdk.com/";

	public static void applyConfig(BinaryStringOp op) {
		appKey = op.combine("APP_KEY", appKey);
		appSecret = op.combine("APP_SECRET", appSecret);
		baseUrl = op.combine("BASE_URL", baseUrl);
	}

}
