/*
 * Wraps PackageManager queries about this app, other installed packages and APK files on disk.
 * Each query catches exceptions and returns a fallback of null, an empty string, -1 or false. The
 * class also has reflective input-method cleanup, receiver unregistration and OS version helpers.
 */
package com.dalrira.news.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.dalrira.news.annotation.KeepSource;

import java.lang.reflect.Field;

/**
 * 应用相关工具类
 *
 */
@KeepSource
public class AppUtils {

	/**
	 * Returns an empty string when the archive cannot be parsed.
	 */
	public static String getApkPackageName(Context context, String file) {
		String name = "";

		try {
			PackageInfo info = getApkPackageInfo(context, file);
			if (info != null) {
				name = info.applicationInfo.packageName;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return name;
	}

	public static PackageInfo getApkPackageInfo(Context context, String file) {
		PackageInfo info = null;

		try {
			PackageManager pm = context.getPackageManager();
            // Parses the archive file at the given path rather than an installed package; info
            // stays null when the file cannot be read.
            info = pm.getPackageArchiveInfo(file, PackageManager.GET_ACTIVITIES);
        } catch (Exception e) {
			e.printStackTrace();
		}

		return info;
	}

	public static void clearInputMethodViews(Context context) {
		if (context == null) {
			return;
		}

		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// Reads these private InputMethodManager fields by reflection and nulls each one that
			// holds a view from this context, so the manager no longer references that context's
			// views.
			String field[] = {"mCurRootView", "mServedView", "mNextServedView"};
			for (String field2 : field) {
				// A field that is missing on this platform version throws, and the empty catch
				// skips it.
				try {
					Field clsField = imm.getClass().getDeclaredField(field2);
					clsField.setAccessible(true);

					Object objGet = clsField.get(imm);
					if (objGet != null && objGet instanceof View) {
						View viewGet = (View) objGet;
						if (viewGet.getContext() == context) {
							clsField.set(imm, null);
						} else {
							// Stops at the first field that holds a view from another context,
							// leaving that field and any later ones untouched.
							return;
						}
					}
				} catch (Throwable t) {
				}
			}
		}
	}

	public static boolean isPackageInstalled(Context context, String packname) {
		boolean result = false;

		try {
			// The flag also matches packages removed with their data kept; a package that is not
			// found throws, which leaves the result false.
			ApplicationInfo i = context.getPackageManager().getApplicationInfo(packname, PackageManager.GET_UNINSTALLED_PACKAGES);
			if (i != null) {
				result = true;
			}
		} catch (Exception e) {
		}

		return result;
	}

	public static void unregisterReceiverSafely(Context ctx, BroadcastReceiver r) {
		if (ctx != null && r != null) {
			try {
				// Exceptions, such as the one for a receiver that was never registered, are
				// ignored.
				ctx.unregisterReceiver(r);
			} catch (Exception e) {
			}
		}
	}

	public static int getVersionCode(Context context) {
		int result = -1;

		try {
			result = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * The version code of another installed package, or -1 when it is not installed.
	 */
	public static int getVersionCode(Context context, String packageName) {
		try {
			return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		} catch (Exception e) {
			return -1;
		}
	}

	public static String getPackageName(Context context) {
		String result = "";

		try {
			result = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public static String getVersionName(Context context) {
		String result = "";

		try {
			result = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public static String getVersionDigits(Context context) {
		String version = getVersionName(context);

		if (!TextUtils.isEmpty(version)) {
			// Replaces every dot with a zero and prefixes a zero, so 1.2.3 becomes 010203; an
			// empty or failed version name stays empty.
			version = "0" + version.replaceAll("\\.", "0");
		}

		return version;
	}

	public static String getOsRelease() {
		return Build.VERSION.RELEASE;
	}

	public static String getOsVersionString() {
		return "Android " + getOsRelease();
	}

	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

}
