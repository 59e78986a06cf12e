package com.dalrira.lib.noviceprotection;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import com.dalrira.news.time.ntp.TimeCallback;
import com.dalrira.news.utils.AppUtils;

public class Novice {
	
	/**
	 * Default wait of 3 days in milliseconds: 3*24*3600*1000 = 259,200,000, which still fits int
	 * arithmetic.
	 */
	private static long sensitivity = 3*24*3600*1000;
	
	private static String encryptTime(String key, long time) {
		return SecureUtils.aesCrypt(String.valueOf(time), key, 1);
	}
	
	// Returns the stored first-use time, storing the given time when none valid is stored yet
	private static long loadLastTime(Context context, long now) {
		SharedPreferences prefs = context.getSharedPreferences("novice_config", 0);
		String stored = prefs.getString("lastTime", (String)null);
		String key = SecureUtils.md5Repeated(context.getPackageName(), 2);
		// A missing, undecryptable, unparsable or too-early value is replaced by now. If
		// encryption yields nothing, 0 is returned and nothing is stored.
		if(TextUtils.isEmpty(stored)) {
			SharedPreferences.Editor editor = prefs.edit();
			String encrypted = encryptTime(key, now);
			if(TextUtils.isEmpty(encrypted)) {
				now = 0L;
			} else {
				editor.putString("lastTime", encrypted);
				editor.apply();
			}
		} else {
			String decrypted = SecureUtils.aesCrypt(stored, key, 2);
			if(TextUtils.isEmpty(decrypted)) {
				SharedPreferences.Editor editor = prefs.edit();
				String encrypted = encryptTime(key, now);
				if(TextUtils.isEmpty(encrypted)) {
					now = 0L;
				} else {
					editor.putString("lastTime", encrypted);
					editor.apply();
				}
			} else {
				long storedTime;
				try {
					storedTime = Long.valueOf(decrypted).longValue();
				} catch (NumberFormatException e) {
					e.printStackTrace();
					storedTime = 0L;
				}

				// Earlier times are treated as invalid
				if(storedTime < 1499136225000L) {
					SharedPreferences.Editor editor = prefs.edit();
					String encrypted = encryptTime(key, now);
					if(TextUtils.isEmpty(encrypted)) {
						now = 0L;
					} else {
						editor.putString("lastTime", encrypted);
						editor.apply();
					}
				} else {
					now = storedTime;
				}
			}
		}

		return now;
	}
	
	/**
	 * Runs only when neither the marker nor the log system is present. The result is stored for a
	 * later hasGrownUp call.
	 */
	private static void scheduleGrowthCheck(final Context context) {
		boolean done = isMarkedGrownUp(context);
		if(!done) {
			done = hasLogSystem(context);
			if(!done) {
				TimeCallback callback = new TimeCallback() {
					public void onTimeSynced(long time) {
						// Times under the floor are ignored and never start the clock.
						if(time >= 1499136225000L) {
							// The first check stores time as the start, so with the default wait
							// the marker is written on a check 259,200,000 ms or more later. A 0
							// start passes at once.
							long growUpTime = Novice.loadLastTime(context, time) + Novice.sensitivity;
							if(growUpTime <= time) {
								Novice.markGrownUp(context);
							}
						}

					}
				};
				NtpTask task = new NtpTask(callback);
				Void[] params = new Void[0];
				task.execute(params);
			}
		}
	}
	
	private static void markGrownUp(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("novice_config", 0);
		SharedPreferences.Editor editor = prefs.edit();
		String marker = SecureUtils.md5Repeated(context.getPackageName(), 3);
		editor.putString("hasGrownUp", marker);
		editor.apply();
	}
	
	private static boolean isMarkedGrownUp(Context context) {
		boolean marked = false;
		SharedPreferences prefs = context.getSharedPreferences("novice_config", 0);
		String stored = prefs.getString("hasGrownUp", (String)null);
		if(!TextUtils.isEmpty(stored)) {
			String marker = SecureUtils.md5Repeated(context.getPackageName(), 3);
			// Only an exact match with the derived marker counts; any other non-empty value reads
			// as not marked.
			marked = TextUtils.equals(marker, stored);
		}

		return marked;
	}
	
	private static boolean hasLogSystem(Context context) {
		boolean supported;
		if(AppUtils.getVersionCode(context, "com.dalrira.logsystem") >= 129) {
			supported = true;
		} else {
			supported = false;
		}

		return supported;
	}
	
	/**
	 * A null context gives false. The background check never makes this call return true; only the
	 * marker or a nonzero at_closed setting does.
	 */
	public static boolean hasGrownUp(Context context) {
		boolean grownUp = false;
		if(context != null) {
			Context appContext = context.getApplicationContext();
			boolean check = isMarkedGrownUp(appContext);
			if(check) {
				grownUp = true;
			} else {
				check = hasLogSystem(appContext);
				if(check) {
					try {
						if(Settings.Secure.getInt(appContext.getContentResolver(), "at_closed", 0) != 0) {
							markGrownUp(appContext);
							grownUp = true;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					scheduleGrowthCheck(appContext);
				}
			}
		}

		return grownUp;
	}
	
	public static void setSensitivity(long value) {
		boolean valid = false;
		// Negative values are clamped to 0, so the first qualifying check marks the user at once.
		if(value >= 0L) {
			valid = true;
		}

		if(!valid) {
			value = 0L;
		}

		sensitivity = value;
	}
}
