/*
 * Starts a new thread for the runnable and returns it already running.
 */
package com.dalrira.news.utils;

public class ThreadUtils {
	public static Thread startThread(Runnable runnable) {
		Thread t = new Thread(runnable);
		t.start();
		return t;
	}
}
