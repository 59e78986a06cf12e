/*
 * Reads system properties through the hidden android.os.SystemProperties class, which is looked up
 * by reflection once, and converts each string result to the type of the caller's default.
 */
package com.dalrira.news.utils;

import android.annotation.SuppressLint;

import java.lang.reflect.Method;

/**
 * 系统属性类
 *
 */
public class SystemProp {

	private static boolean initialized = false;
	private static Class<?> systemPropsClass;
	private static Method getMethodRef;
	private static Method setMethodRef;
	
	@SuppressLint("PrivateApi")
	private static synchronized void ensureInit() {
		// After a failed lookup, initialized stays false, so the lookup is retried on the next
		// call, and get meanwhile returns the default.
		if (initialized) {
			return;
		}
		
		try {
			systemPropsClass = Class.forName("android.os.SystemProperties");
			getMethodRef = systemPropsClass.getMethod("get", String.class, String.class);
			setMethodRef = systemPropsClass.getMethod("set", String.class, String.class);
			initialized = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> T get(String key, T def) {
		ensureInit();

		T result = def;
		try {
			// The default is passed as a string, so an unset key with def 5 yields 5; a value that
			// fails to parse leaves def.
			String temp = (String) getMethodRef.invoke(systemPropsClass, key, String.valueOf(def));
			// Any other default type, such as Float, returns def unchanged.
			if (def == null || def instanceof String) {
				result = (T) temp;
			} else if (def instanceof Boolean) {
				result = (T) Boolean.valueOf(temp);
			} else if (def instanceof Integer) {
				result = (T) Integer.valueOf(temp);
			} else if (def instanceof Long) {
				result = (T) Long.valueOf(temp);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
	
}
