/*
 * Converts org.json values into Bundles so server data can be passed between processes. toBundle
 * walks a JSONObject key by key, recursing into nested objects and handing arrays to putJSONArray,
 * which stores the whole array as one typed Bundle array. getCountryCode separately reads the
 * country part of the SIM operator code.
 */
package com.dalrira.configcenter.utils;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * 信息转换辅助类，将json类型的数据 转换为bundle类型，方便多个进程间的数据传递
 */
public class Utils {
	/**
	 * Returns null for null input. A JSON null becomes a null String entry, and values of any type
	 * not listed below are left out.
	 */
	public static Bundle toBundle(JSONObject json) {
		Bundle data = null;
		if (json != null) {
			data = new Bundle();
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				if (json.isNull(key))
					data.putString(key, null);
				else {
					Object value = json.opt(key);
					if (value instanceof JSONObject) {
					 data.putBundle(key, toBundle((JSONObject) value));
					} else if (value instanceof JSONArray) {
						putJSONArray(data, key, (JSONArray) value);
					} else if (value instanceof Boolean) {
						data.putBoolean(key, (Boolean) value);
					} else if (value instanceof String) {
						data.putString(key, (String) value);
					} else if (value instanceof Integer) {
						data.putInt(key, (Integer) value);
					} else if (value instanceof Long) {
						data.putLong(key, (Long) value);
					} else if (value instanceof Double) {
						data.putDouble(key, (Double) value);
					} else if (value instanceof Float) {
						data.putFloat(key, (Float) value);
					}
				}
			}
		}

		return data;
	}

	public static void putJSONArray(Bundle bundle, String key,
			JSONArray jsonArray) {
		int len = jsonArray.length();
		// An empty array is stored as an empty Bundle array whatever its elements would have been.
		if (len == 0) {
			bundle.putParcelableArray(key, new Bundle[]{});
		} else {
			Object value = null;
			// Leaves value as the last element, so that element's type decides how the whole array
			// is stored, except that numbers keep the widest numeric type seen in the array.
			for (int i = 0; i < jsonArray.length(); i++) {
				Object item = jsonArray.opt(i);
				if (numberRank(item) == 0 || numberRank(item) >= numberRank(value)) {
					value = item;
				}
			}

			if (value != null) {
				if (value instanceof JSONObject) {
					Bundle[] array = new Bundle[jsonArray.length()];
					for (int i = 0; i < jsonArray.length(); i++) {
						array[i] = toBundle((JSONObject) jsonArray.opt(i));
					}
					bundle.putParcelableArray(key, array);
				} else if(value instanceof JSONArray) {
					// 嵌套数组不做处理
				}else if (value instanceof Boolean) {
					boolean[] array = new boolean[jsonArray.length()];
					for (int i = 0; i < jsonArray.length(); i++) {
						array[i] = (Boolean) jsonArray.opt(i);
					}
					bundle.putBooleanArray(key, array);
				} else if (value instanceof String) {
					String[] array = new String[jsonArray.length()];
					for (int i = 0; i < jsonArray.length(); i++) {
						array[i] = (String) jsonArray.opt(i);
					}
					bundle.putStringArray(key, array);
				} else if (value instanceof Integer) {
					int[] array = new int[jsonArray.length()];
					for (int i = 0; i < jsonArray.length(); i++) {
						array[i] = (Integer) jsonArray.opt(i);
					}
					bundle.putIntArray(key, array);
				} else if (value instanceof Long) {
					long[] array = new long[jsonArray.length()];
					for (int i = 0; i < jsonArray.length(); i++) {
						array[i] = ((Number) jsonArray.opt(i)).longValue();
					}
					bundle.putLongArray(key, array);
				} else if (value instanceof Double) {
					double[] array = new double[jsonArray.length()];
					for (int i = 0; i < jsonArray.length(); i++) {
						array[i] = ((Number) jsonArray.opt(i)).doubleValue();
					}
					bundle.putDoubleArray(key, array);
				} else if (value instanceof Float) {
					float[] array = new float[jsonArray.length()];
					for (int i = 0; i < jsonArray.length(); i++) {
						array[i] = ((Number) jsonArray.opt(i)).floatValue();
					}
					bundle.putFloatArray(key, array);
				}
			}
		}
	}

	/**
	 * Orders numeric types from narrowest to widest; every non-number ranks 0, which the loop
	 * above always accepts as the new value.
	 */
	private static int numberRank(Object o) {
		if (o instanceof Integer) return 1;
		if (o instanceof Long) return 2;
		if (o instanceof Float) return 3;
		if (o instanceof Double) return 4;
		return 0;
	}

	/**
	 * 获取 SIM 卡运营商编号中的国家码（MCC）
	 */
	public static String getCountryCode(Context ctx) {
		// Any failure, such as a missing telephony service, is caught and yields null.
		try {
			TelephonyManager telManager = (TelephonyManager) ctx
					.getSystemService(Context.TELEPHONY_SERVICE);	
			
			String operator = telManager.getSimOperator();
			if (!TextUtils.isEmpty(operator)) {
				// The operator code begins with the three-digit country code, so for example 12345
				// gives 123; codes of three characters or fewer return null.
				if (operator.length() > 3) {
					return operator.substring(0, 3);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}
}
