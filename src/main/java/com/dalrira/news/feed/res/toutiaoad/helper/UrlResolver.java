package com.dalrira.news.feed.res.toutiaoad.helper;

import com.dalrira.news.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class UrlResolver {

	public static String resolveUrl(String url){

		// 获取firstResult
		String urlFirst = null;
		String urlLow = url.toLowerCase();
		if ((urlLow.startsWith("http://") || urlLow.startsWith("https://") ) && urlLow.endsWith(".apk") ) {
			// 第一：如果原始连接就是以.apk结尾的，firstResult就是原始url
			urlFirst = url;
		}
		else{
			// 第二：下载连接没有协议头，给它加上http://或者https://
			urlFirst = null;
			// For a link not ending in ".apk", urlFirst stays null. Both probes then fail on the
			// null URL and control falls through to followRedirects.
			if (!urlLow.startsWith("http://") &&  urlLow.endsWith(".apk")){
				urlFirst = "http://" + url;
			}
			// 测试http连接是否可以打开
			if (!isHttpReachable(urlFirst)){
				// 测试https连接是否可以打开
				if (!urlLow.startsWith("https://") &&  urlLow.endsWith(".apk")) {
					urlFirst = "https://" + url;
				}
				if (!isHttpsReachable(urlFirst)){
					// 第三：如果http和https都不可以打开，那么使用原始connection的302跳转
					try {
						urlFirst = followRedirects(url, 0);
					}
					catch (Exception e){
						e.printStackTrace();
					}
				}
			}
		}

		return urlFirst;
	}

	public static boolean isHttpReachable(String url) {

		try {
			java.net.URL mUrl = new URL(url);
			HttpURLConnection mConn = (HttpURLConnection) mUrl.openConnection();
			mConn.setReadTimeout(5000);
			mConn.setConnectTimeout(5000);
			if (mConn.getResponseCode() == 200) {
				return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	public static boolean isHttpsReachable(String url) {

		try {
			java.net.URL mUrl = new URL(url);
			HttpsURLConnection mConn = (HttpsURLConnection) mUrl.openConnection();
			mConn.setReadTimeout(5000);
			mConn.setConnectTimeout(5000);
			if (mConn.getResponseCode() == 200) {
				return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	public static String followRedirects(String url, int times) throws Exception {
		// times counts the redirects already taken. Any response outside 300–399 returns the
		// current URL, so A→302→B→200 yields B. A chain of more than five redirects yields null.
		int count =5;
		String urlResult = url;
		if (times > count)
			return null;
		InputStream is = null;
		try {
			URL u = new URL(url);
			HttpURLConnection uc = (HttpURLConnection) u.openConnection();
			uc.setReadTimeout(5000);
			uc.setConnectTimeout(5000);
			uc.setInstanceFollowRedirects(false);
			int responseCode = uc.getResponseCode();
			if ((responseCode >=300) && (responseCode<=399)) {
				String location = null;
				location = uc.getHeaderField("Location");
				if (location == null) location = uc.getHeaderField("location");
				if (!location.startsWith("http://") && !location.startsWith("https://")) {
					// 如果是相对路径，转成绝对路径
					url = new URL(url).getProtocol() + "://" + new URL(url).getHost() + location;
				} else {
					url = location;
				}
				Logger.warn("AdDownload", "redirect num = %s , from = %s , to = %s", times + 1, urlResult, url);
				urlResult = followRedirects(url, times + 1);
			}
		} finally {
			if (null != is) {
				is.close();
			}
		}
		return urlResult;
	}

}
