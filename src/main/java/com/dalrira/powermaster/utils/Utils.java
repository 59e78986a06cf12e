/*
 * Static helpers for a charging lock screen, grouped by what they read: the device (battery
 * status, connectivity, keyguard, top tasks, sysfs charge files, system properties read by
 * reflection), the app's settings singletons (LocalSettings, ConfigSettings, InductionSettings,
 * UpgradeSettings), and two private SharedPreferences files. Several decisions combine these: a
 * local user choice overrides a server switch, and server limits gate ads and the keyguard. Three
 * static fields hold process-wide state with no persistence: a disabled flag, the last known
 * power-connected state, and a timestamp that isShowKeyGuardTime compares against, so
 * setLastPresentTime must be called before that check means anything. Text helpers build styled
 * strings and charge-time labels from string resources.
 */
package com.dalrira.powermaster.utils;

import android.Manifest;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.widget.TextView;

import com.jaredrummler.android.processes.AndroidProcesses;
import com.jaredrummler.android.processes.models.AndroidAppProcess;
import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.R;
import com.dalrira.powermaster.activities.KeyguardActivity;
import com.dalrira.powermaster.beans.ConfigSettings;
import com.dalrira.powermaster.beans.InductionSettings;
import com.dalrira.powermaster.beans.LocalSettings;
import com.dalrira.powermaster.chargetime.ChargeTimeHelper;
import com.dalrira.powermaster.services.BusinessManagerService;
import com.dalrira.powermaster.upgrade.UpgradeSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class Utils {
	/**
	 * Key under which the last advertisement id is stored in the ADV_RECORD preferences file.
	 */
	private static final String ADV_ID = "advId";

	private static final String ADV_RECORD = "adv_record";

	/**
	 * Stored in the WARNING_TIME_PREF file next to WARNING_TIME, so one file holds both warning
	 * values.
	 */
	private static final String HEAT_LEVEL = "heatLevel";

	private static final String LAUNCHER_PACKAGE_NAME1 = "com.yulong.android.launcher3";

	private static final String LAUNCHER_PACKAGE_NAME2 = "com.dalrira.android.launcher3";

	private static final String LOCK_SCREEN_LOCK_AFTER_TIMEOUT = "lock_screen_lock_after_timeout";

	/**
	 * Milliseconds that must pass after setLastPresentTime before isShowKeyGuardTime reports true.
	 */
	private static final int PRESENT_INTERVAL = 1000;

	private static final String QIKU_ALARM_CLASS = "qiku.xtime.ui.alarmclock.AlarmAlert";

	/**
	 * Prefix matched against the first line of the USB power-supply type file in isQCFastCharging.
	 */
	private static final String VALUE_QUICK_CHARGING = "USB_HVDCP";

	private static final String WARNING_TIME = "warningTime";

	private static final String WARNING_TIME_PREF = "warning_time";

	private static final String YULONG_ALARM_CLASS = "yulong.xtime.ui.alarmclock.AlarmAlert";

	/**
	 * Process-wide flag with no persistence; it resets to false whenever the process restarts.
	 */
	private static boolean sDisabled = false;

	/**
	 * Volatile so that a write from one thread, such as a power broadcast handler, is visible to
	 * readers on other threads without locking.
	 */
	private static volatile boolean sConnected;

	/**
	 * Holds an elapsedRealtime value; zero until setLastPresentTime is first called.
	 */
	private static long lastPresentTime = 0;
	

	/**
	 * Private constructor: the class only holds static members.
	 */
	private Utils() {
	}

	static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
	
	/**
	 * Reads a system property through reflection because SystemProperties is not public SDK API;
	 * any failure leaves the result null.
	 */
	public static String getChannelNum(){
		String result = null;
		try {
			Class<?> systemProperties = Class.forName("android.os.SystemProperties");
			Method getMethod = systemProperties.getMethod("get", String.class);
			result = (String) getMethod.invoke(systemProperties, "ro.vendor.channel.number");
		} catch (Exception cannotCatch) {
		}
		return result;
	}
	
	
	/**
	 * A missing or non-numeric property makes parseInt throw, which leaves mode at 0 and returns
	 * false; only the values 1 and 2 count as this mode.
	 */
	public static boolean isCTAMode(){
		int mode = 0;
		try {
			Class<?> systemProperties = Class.forName("android.os.SystemProperties");
			Method getMethod = systemProperties.getMethod("get", String.class);
			String result = (String) getMethod.invoke(systemProperties, "persist.qiku.defaultmode");
			mode = Integer.parseInt(result);
		} catch (Exception cannotCatch) {
		}
		return (mode == 1 || mode == 2);
	}
	
	/**
	 * Returns true only when the property parses to exactly 1; absence or bad text gives false.
	 */
	public static boolean shouldShowPermissionDialog(){
		int result = 0;
		try {
			Class<?> systemProperties = Class.forName("android.os.SystemProperties");
			Method getMethod = systemProperties.getMethod("get", String.class);
			String temp = (String) getMethod.invoke(systemProperties, "persist.qiku.express.dialog");
			result = Integer.parseInt(temp);
		} catch (Exception cannotCatch) {
		}
		return (result == 1);
	}

	/**
	 * Rejects null or empty input with a checked exception; any other text that is not "true"
	 * (case-insensitive) parses to false rather than failing.
	 */
	public static boolean parseBool(String data) throws Exception {
		if (TextUtils.isEmpty(data)) {
			throw new Exception("the parse content is empty");
		}
		return Boolean.parseBoolean(data);
	}

	public static boolean isPhoneInCharging(Context context) {
		boolean isAnyChargingSource = false;
		// Registering a null receiver for the sticky battery broadcast returns the last battery
		// Intent without actually registering anything, so nothing needs unregistering.
		Intent batteryInfoIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int status = -1;
		if (batteryInfoIntent != null) {
			status = batteryInfoIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		}
		// Both charging and full count, so a phone that reached 100% on the charger still reports
		// true.
		isAnyChargingSource = (status == BatteryManager.BATTERY_STATUS_CHARGING)
				|| (status == BatteryManager.BATTERY_STATUS_FULL);
		return isAnyChargingSource;
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo ni = cm.getActiveNetworkInfo();

		// No active network gives null, which is treated as disconnected.
		return ni != null && ni.isConnected();
	}

	/**
	 * Sends the action to BusinessManagerService as an explicit intent limited to this app's
	 * package.
	 */
	public static void startCenterService(Context context, String action) {
		Intent intent = new Intent();
		intent.setAction(action);
		intent.setPackage(context.getPackageName());
		intent.setClass(context, BusinessManagerService.class);
		context.startService(intent);
	}

	/**
	 * Same as the two-argument form, but also puts isNotFromActivity as a boolean extra under the
	 * key named by param.
	 */
	public static void startCenterService(Context context, String action, String param, boolean isNotFromActivity) {
		Intent intent = new Intent();
		intent.setAction(action);
		intent.setPackage(context.getPackageName());
		intent.putExtra(param, isNotFromActivity);
		intent.setClass(context, BusinessManagerService.class);
		context.startService(intent);
	}

	public static void startKeyguardActivity(Context context, int action) {
		Intent intent = new Intent(context, KeyguardActivity.class);
		intent.putExtra("showStatus", action);
		// NEW_TASK lets a non-Activity context such as a service or receiver start the activity;
		// SINGLE_TOP delivers to an existing top instance through onNewIntent instead of stacking
		// a second one.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
	}

	public static String getFormattedDate(Resources resources) {
		String formatString = resources.getString(R.string.date_format);
		// Uses the resource configuration's locale so month and day names match the displayed
		// language.
		Locale locale = resources.getConfiguration().locale;
		SimpleDateFormat dateFormat = new SimpleDateFormat(formatString, locale);
		return dateFormat.format(new Date());
	}

	public static String getCityNightFormattedDate(Resources resources) {
		String formatString = resources.getString(R.string.date_format);
		// Shortens a four-digit year to two digits, e.g. a pattern "yyyy-MM-dd" becomes
		// "yy-MM-dd"; patterns not starting with "yyyy" are used as is.
		if (formatString.startsWith("yyyy")) {
			formatString = formatString.substring(2);
		}
		Locale locale = resources.getConfiguration().locale;
		SimpleDateFormat dateFormat = new SimpleDateFormat(formatString, locale);
		return dateFormat.format(new Date());
	}

	/**
	 * Throws a checked exception on null or empty text; other malformed text throws
	 * NumberFormatException from Integer.parseInt.
	 */
	public static int parseInt(String data) throws Exception {
		if (TextUtils.isEmpty(data)) {
			throw new Exception("the parse content is empty");
		}
		return Integer.parseInt(data);
	}

	public static float parseFloat(String data) throws Exception {
		if (TextUtils.isEmpty(data)) {
			throw new Exception("the parse content is empty");
		}
		return Float.parseFloat(data);
	}

	public static boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo ni = cm.getActiveNetworkInfo();

		// Only the type of the active network is checked, not whether it is connected, unlike
		// isNetworkConnected.
		return ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isDeviceProvisioned(Context context) {
		int result = 0;
		try {
			// On Jelly Bean and earlier the flag lives in Settings.Secure; later releases keep it
			// in Settings.Global.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
				result = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.DEVICE_PROVISIONED);
			} else {
				result = Settings.Global.getInt(context.getContentResolver(), Settings.Global.DEVICE_PROVISIONED);
			}
		} catch (Settings.SettingNotFoundException e) {
			Log.e(Constants.TAG, e.toString());
			// A missing setting counts as not provisioned.
			result = 0;
		}
		return result == 1;
	}

	public static boolean isChargeKeyguardEnabled(Context context) {
		// Starts at true, so any local or server value outside the handled cases leaves the charge
		// keyguard enabled.
		boolean result = true;
		int localSetting = LocalSettings.getInstance(context).getUserSetting();
		switch (localSetting) {
		// Example: local -1 and server 0 gives false; local -1 and server -1 falls back to the
		// server's default value; local 1 gives true whatever the server says.
		case -1:
			// user has't set the child setting value, will use the value in
			// server;
			int serverSetting = ConfigSettings.getInstance(context).getSwitchValue();
			switch (serverSetting) {
			case 1:
				// 服务器开关值为1，代表开启充电锁屏启用状态
				result = true;
				break;
			case 0:
				// 服务器开关值为0，代表充电锁屏关闭
				result = false;
				break;
			case -1:
				// Server has not decided either, so the configured default value is used.
				result = ConfigSettings.getInstance(context).getDefaultValue();
				break;
			default:
				break;
			}
			break;
		case 0:
			// 从设置页面设置值为0，代表充电界面关闭
			result = false;
			break;
		case 1:
			// 从设置页面设置值为1，代表充电界面开启
			result = true;
			break;
		default:
			break;
		}
		return result;
	}

	public static boolean isOverDue(Context context) {
		return LocalSettings.getInstance(context).isOverDue();
	}

	public static boolean isAdvShowIntervalTimeout(Context context) {
		boolean isOutOfTime = false;
		long currentTime = System.currentTimeMillis();
		long lastTime = LocalSettings.getInstance(context).getDisplayTime();
		long interval = currentTime - lastTime;
		// Converts the configured interval from hours to milliseconds, e.g. 2 hours gives
		// 7,200,000 ms; the ad may show only once more than that has passed since the last display
		// time.
		long limite = ConfigSettings.getInstance(context).getIntervalTime() * 60 * 60 * 1000;
		if (interval > limite) {
			// 当前时间与上一次展示广告时的时间间隔大于设置的间隔时间，才允许展示广告；
			isOutOfTime = true;
		}
		return isOutOfTime;
	}

	public static boolean isAdvRequestAllowedByNw(Context context) {
		// Allowed when the server does not require Wi-Fi, or when it does and the active network
		// is Wi-Fi.
		boolean result = !ConfigSettings.getInstance(context).getWifiOnly() || isWifiConnected(context);
		return result;
	}

	public static void enableChargeScreen(Context context) {
		// Writes the local value 1, which isChargeKeyguardEnabled treats as enabled regardless of
		// the server switch.
		LocalSettings.getInstance(context).setUserSetting(1);
	}

	/**
	 * Resets both stage counters and the last show time to zero.
	 */
	public static void restoreInductionControl(Context context) {
		InductionSettings.getInstance(context).setFirstStageTimes(0);
		InductionSettings.getInstance(context).setSecondStageTimes(0);
		InductionSettings.getInstance(context).setInductionShowTime(0L);
	}

	public static boolean isInductionEnable(Context context) {
		return ConfigSettings.getInstance(context).getInductionControl();
	}

	public static boolean isScreenLocked(Context context) {
		KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		// Through Ice Cream Sandwich MR1 the older inKeyguardRestrictedInputMode is used, since
		// isKeyguardLocked is only available from Jelly Bean.
		return (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
				? km.inKeyguardRestrictedInputMode() : km.isKeyguardLocked();
	}

	public static long getAutoLockTime(Context context) {
		// Default of 5000 ms is returned when the setting is absent or reading it throws.
		long timeout = 5 * 1000;
		try {
			timeout = Settings.Secure.getLong(context.getContentResolver(), LOCK_SCREEN_LOCK_AFTER_TIMEOUT, 5 * 1000);
		} catch (Exception e) {
		}
		return timeout;
	}
	
	public static boolean isLauncherInForeground(Context context){
		String packageName = getTopPackageName(context);
		// True only when the top task's package equals one of the two launcher package constants;
		// an empty result matches neither.
		return LAUNCHER_PACKAGE_NAME1.equals(packageName)||LAUNCHER_PACKAGE_NAME2.equals(packageName);
	}

	public static boolean isChargeKeyguardInforground(Context context) {
		String activityName = getTopActivityName(context);
		return KeyguardActivity.class.getName().equals(activityName);
	}

	/**
	 * Reads the top activity of the most recent task; returns an empty string, never null, when no
	 * task is reported.
	 */
	public static String getTopPackageName(Context context){
		String packageName = "";
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> runingTasks = am.getRunningTasks(1);
		if (runingTasks != null && runingTasks.size() > 0) {
			ComponentName topActivity = runingTasks.get(0).topActivity;
			packageName = topActivity.getPackageName();
		}
		return packageName;
	}
	

	/**
	 * Returns the fully qualified class name of the top task's top activity, or an empty string
	 * when no task is reported.
	 */
	public static String getTopActivityName(Context context) {
		String activityName = "";
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> runingTasks = am.getRunningTasks(1);
		if (runingTasks != null && runingTasks.size() > 0) {
			ComponentName topActivity = runingTasks.get(0).topActivity;
			if(Constants.DBG){
				Log.i(Constants.TAG, "Top is " + topActivity.getClassName() + "==" + topActivity.getPackageName());
			}
			activityName = topActivity.getClassName();
		}
		return activityName;
	}

	public static boolean isSecureLock(Context context) {
		boolean isSecureLock = false;
		KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		// Same version split as isScreenLocked; the lock counts as secure only when the keyguard
		// is both showing and backed by a PIN, pattern or password.
		boolean isLocked = (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
				? km.inKeyguardRestrictedInputMode() : km.isKeyguardLocked();
		if (isLocked && km.isKeyguardSecure()) {
			isSecureLock = true;
		}
		return isSecureLock;
	}

	public static boolean isApkInstalled(Context context, String packageName) {
		boolean installed = false;
		PackageManager pkgManager = context.getPackageManager();
		PackageInfo pkgInfo;
		try {
			// NameNotFoundException is the normal "not installed" path; it is logged and false is
			// returned.
			pkgInfo = pkgManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			if (pkgInfo != null) {
				installed = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(Constants.TAG, e.toString());
		}
		return installed;
	}

	public static void deleteUpgradePkg(Context context) {
		String path = UpgradeSettings.getInstance(context).getApkPath();
		if (null == path)
			return;
		// Drops the first seven characters of the stored path before treating the rest as a
		// file-system path; a stored path shorter than seven characters throws
		// StringIndexOutOfBoundsException.
		String upgradePath = path.substring(7);
		File upgradeApk = new File(upgradePath);
		if (upgradeApk.exists()) {
			// The boolean result of delete is ignored, so a failed deletion is not reported.
			upgradeApk.delete();
		}
	}

	@SuppressWarnings("unchecked")
	public static int getDefaultUnlockPattern() {
		Class c;
		int def = 0;
		try {
			c = Class.forName("android.os.SystemProperties");
			Method method = c.getMethod("getInt", new Class[] { String.class, int.class });
			def = (Integer) method.invoke(c, new Object[] { "ro.powermaster.unlock.pattern", 0 });
		} catch (Exception e) {
			Log.e(Constants.TAG, e.toString());
		}
		return def;
	}

	public static boolean isDisabled() {
		return sDisabled;
	}

	public static void setDisabled(boolean disabled) {
		sDisabled = disabled;
	}

	/**
	 * 生成剩余时间文字，将两个数字之间及第二个数字之后的内容设置为小号字体。
	 */
	public static SpannableString getSpannableRemainingTime(Context context, int remainTime, int textExclude) {
		// Both numbers are formatted into the summary string, then located again by text search so
		// the surrounding words can be styled.
		String textBase = String.valueOf(remainTime);
		String textExcludeContent = String.valueOf(textExclude);
		String allContent = context.getString(R.string.remain_time_summary, textBase, textExcludeContent);
		int keyIndex = allContent.indexOf(textBase);
		// The second number is searched from the offset equal to the first number's length.
		// Example: if the text were "3 h 45 min", keyIndex is 0 and keyExcludeIndex is 4, so " h "
		// and " min" become small text while "3" and "45" keep the normal size.
		int keyExcludeIndex = allContent.indexOf(textExcludeContent, textBase.length());
		SpannableString ss = new SpannableString(allContent);
		// The middle span is skipped when nothing lies between the two numbers.
		if (keyIndex + textBase.length() < keyExcludeIndex) {
			ss.setSpan(new TextAppearanceSpan(context, R.style.TextAppearance_Small),
					keyIndex + textBase.length(), keyExcludeIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		ss.setSpan(new TextAppearanceSpan(context, R.style.TextAppearance_Small),
				keyExcludeIndex + textExcludeContent.length(), allContent.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return ss;
	}

	public static SpannableString getSpannableString(Context context, String title, String str, boolean isBatteryHealthText) {
		// The style covers everything from the first occurrence of str to the end of title; str
		// must occur in title, because a missing match gives -1 and setSpan rejects that start.
		int keyIndex = title.indexOf(str);
		SpannableString ss = new SpannableString(title);
		ss.setSpan(new TextAppearanceSpan(context,
				isBatteryHealthText ? R.style.BatteryTextAppearance_Small : R.style.BatteryTextAppearance_Medium),
				keyIndex, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return ss;
	}

	public static SpannableString getLevelSpannableString(Context context, String title, String str, boolean isLockScreenPage) {
		// As in getSpannableString, str must occur in title; the flag picks a white style for the
		// lock screen and a black one elsewhere.
		int keyIndex = title.indexOf(str);
		SpannableString ss = new SpannableString(title);
		ss.setSpan(new TextAppearanceSpan(context,
				isLockScreenPage ? R.style.BatteryTextAppearance_SmallWhite : R.style.BatteryTextAppearance_SmallBlack),
				keyIndex, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return ss;
	}
	public static void requestAlertWindowPermission(Context context) {
		// Overlay permission is a runtime setting only from Marshmallow on; earlier releases and
		// already-granted cases do nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
			Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
			intent.setData(Uri.parse("package:" + context.getPackageName()));
			// NEW_TASK is required because the context may not be an Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	public static long getLastWarningTime(Context context) {
		long time = 0;
		SharedPreferences sp = context.getSharedPreferences(WARNING_TIME_PREF, Context.MODE_PRIVATE);
		// Returns 0 when no warning time has been saved yet.
		time = sp.getLong(WARNING_TIME, time);
		return time;
	}

	public static void setLastWarningTime(Context context, long time) {
		SharedPreferences sp = context.getSharedPreferences(WARNING_TIME_PREF, Context.MODE_PRIVATE);
		// apply writes asynchronously; the in-memory preferences reflect the value right away.
		sp.edit().putLong(WARNING_TIME, time).apply();
	}
	public static void setLastHeatLevel(Context context, int heatLevel) {
		SharedPreferences sp = context.getSharedPreferences(WARNING_TIME_PREF, Context.MODE_PRIVATE);
		sp.edit().putInt(HEAT_LEVEL, heatLevel).apply();
	}

	public static int getLastHeatLevel(Context context) {
		int heatLevel = 0;
		SharedPreferences sp = context.getSharedPreferences(WARNING_TIME_PREF, Context.MODE_PRIVATE);
		// Returns 0 when no heat level has been saved yet.
		heatLevel = sp.getInt(HEAT_LEVEL, heatLevel);
		return heatLevel;
	}

	public static void setAdvId(Context context, String advId) {
		SharedPreferences sp = context.getSharedPreferences(ADV_RECORD, Context.MODE_PRIVATE);
		sp.edit().putString(ADV_ID, advId).apply();
	}

	public static String getAdvId(Context context) {
		String advId = "";
		SharedPreferences sp = context.getSharedPreferences(ADV_RECORD, Context.MODE_PRIVATE);
		// Returns an empty string when no id has been saved yet.
		advId = sp.getString(ADV_ID, advId);
		return advId;
	}

	/**
	 * Returns the lowercase hex MD5 of the device IMEI, or an empty string when the IMEI is
	 * unavailable or hashing fails.
	 */
	public static String getM1(Context context) {
		String imei = getImei(context);
		String m1 = "";
		if (TextUtils.isEmpty(imei)){
			return m1;
		}
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset.
			md5.update(imei.getBytes());
			byte[] m = md5.digest();
			StringBuilder hex = new StringBuilder("");
			for (byte aM : m) {
				int value = aM;
				// Java bytes are signed, so negative values are shifted into 0..255 and single hex
				// digits are zero-padded. Example: byte -1 becomes 255, giving "ff"; byte 10 gives
				// "0a"; the 16-byte digest yields 32 characters.
				if (value < 0)
					value += 256;
				if (value < 16)
					hex.append("0");
				hex.append(Integer.toHexString(value));
			}
			m1 = hex.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return m1;
	}

	private static String getImei(Context context) {
		// From Lollipop on, a missing READ_PHONE_STATE grant returns null before the telephony
		// call is attempted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				Log.e(Constants.TAG, "Has no permission to read phone state");
				return null;
			}
		}
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (null != tm) {
			Method method;
			try {
				// Calls getImei(int) by reflection for slot 0; if the method is absent or throws,
				// the error is logged and null is returned.
				method = tm.getClass().getMethod("getImei", int.class);
				return (String) method.invoke(tm, 0);
			} catch (Exception e) {
				Log.e(Constants.TAG, "Exception is" + e.toString());
			}
		}
		return null;
	}
	
	
	public static void setLastPresentTime() {
		// Uses elapsedRealtime, which is monotonic and unaffected by wall-clock changes.
		lastPresentTime = SystemClock.elapsedRealtime();
	}
	
	public static boolean isShowKeyGuardTime() {
		long current = SystemClock.elapsedRealtime();
		// True when more than 1000 ms have passed since the last setLastPresentTime; before any
		// call the stored 0 makes this true once the device has been up over a second.
		return current - lastPresentTime > PRESENT_INTERVAL;
	}
	
	/**
	 * 判断屏幕是否亮屏
	 */
	public static boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // isInteractive exists from API 20; older releases use isScreenOn.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) ? pm.isInteractive() : pm.isScreenOn();
    }
	
	public static void setFontDINProLight(TextView v,Context context) {
		// Loads the typeface from assets on every call; the local variable shadows the Typeface
		// class name, hence the fully qualified call.
		Typeface Typeface = android.graphics.Typeface.createFromAsset(context.getAssets(), "font/DINPro-Light.otf");
		v.setTypeface(Typeface);
	}
	
	public static void setFontDINProMedium(TextView v,Context context) {
		Typeface Typeface = android.graphics.Typeface.createFromAsset(context.getAssets(), "font/DINPro-Medium.otf");
		v.setTypeface(Typeface);
	}
	
	public static void setFontDINProRegular(TextView v,Context context) {
		Typeface Typeface = android.graphics.Typeface.createFromAsset(context.getAssets(), "font/DINPro-Regular.otf");
		v.setTypeface(Typeface);
	}
	//获取当前是否是CTS测试，根据相关属性是否为1
	public static boolean isCtsOngoing(){
		int result = 0;
		try {
			Class<?> systemProperties = Class.forName("android.os.SystemProperties");
			Method getMethod = systemProperties.getMethod("get", String.class);
			// Returns true only when the property parses to exactly 1; absence or non-numeric text
			// gives false.
			String prop = (String) getMethod.invoke(systemProperties, "persist.qiku.ctsing");
			result = Integer.parseInt(prop);
		} catch (Exception cannotCatch) {
		}
		return (result == 1);
	}


	public static boolean isQCFastCharging() {
        String sysTypePath = "/sys/class/power_supply/usb/type";
        File typeFile = new File(sysTypePath);
        // A missing path or a directory means the quick-charge type cannot be read, so false is
        // returned.
        if (!typeFile.exists() || !typeFile.isFile()) {
            return false;
        }

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(typeFile));
            String type = reader.readLine();//return first line
            if (Constants.DBG) {
                Log.e(Constants.TAG, "Type is " + type);
            }
            if (!TextUtils.isEmpty(type)) {
                // Only the first line is read; a type beginning with the quick-charge prefix
                // counts as fast charging, and an empty line falls through to false.
                return type.startsWith(VALUE_QUICK_CHARGING);
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return false;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        return false;
    }
	
	  /**
     * 读取电池充电电流信息
     */
    public static int readChargeCurrent(String path) {
        int current = 0;
        // Returns 0 for a null path, a missing file, an empty first line, unparsable text or a
        // read error.
        if (path == null) {
            return current;
        }
        File currentFile = new File(path);
        if (!currentFile.exists() || !currentFile.isFile()) {
            return current;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(currentFile));
            String s = reader.readLine();//return first line
            if (Constants.DBG) {
                Log.d(Constants.TAG, "Charge current is " + s);
            }
            if (!TextUtils.isEmpty(s)) {
                try {
                    // Only the first line is parsed; text with extra characters, such as trailing
                    // spaces, fails to parse and leaves 0.
                    current = Integer.parseInt(s);
                } catch (NumberFormatException nfe) {
                    if (Constants.DBG) {
                        Log.e(Constants.TAG, nfe.getMessage());
                    }
                }

            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        return current;
    }
    
    public static String getHardwareType() {
        try {
        	Class<?> systemProperties = Class.forName("android.os.SystemProperties");
        	Method getMethod = systemProperties.getMethod("get", String.class);
            // Returns the value of the hardware system property, or null if reflection fails.
            String result = (String) getMethod.invoke(systemProperties, "ro.hardware");
            return result;
        } catch (Exception cannotCatch) {
        
        }
        return null;

    }
    
    
    public static String getChargeText(Context context, long remaining, int level) {
        ChargeTimeHelper helper = ChargeTimeHelper.getInstance(context);
        String chargeModeString="";
        String formatString = formatChargeLeftTime(context, remaining);
        // Zero remaining time means charging finished, so only the completion text is returned
        // with no mode prefix.
        if (remaining == 0) {
            //充电完成
            chargeModeString = formatString;
        } else {
            // While the helper reports charging, level 80 or below is labelled fast and above 80
            // protect; otherwise normal. Example: 5,400,000 ms at level 60 gives the fast label, a
            // comma, then the 1 h 30 min text.
            if (helper.getCharging()) {
                if (level <= 80) {
                    chargeModeString = context.getString(R.string.fast_charging) + ", " + formatString;
                } else {
                    chargeModeString = context.getString(R.string.protect_charging) + ", " + formatString;
                }
            } else {
                chargeModeString = context.getString(R.string.normal_charging) + ", " + formatString;
            }
        }
        return chargeModeString;
    }

    public static String formatChargeLeftTime(Context context, long timeMillis) {
        String formatTime = "";
        if (timeMillis == 0) {
            formatTime = context.getString(R.string.charge_completed);
        } else {
            // Hours are taken modulo 24 and minutes modulo 60. Example: 5,400,000 ms gives 1 hour
            // and 90 % 60 = 30 minutes; 25 hours would show as 1 hour because whole days are
            // discarded.
            int leftHour = (int) (TimeUnit.MILLISECONDS.toHours(timeMillis) % TimeUnit.DAYS.toHours(1));
            int leftMinutes = (int) (TimeUnit.MILLISECONDS.toMinutes(timeMillis) % TimeUnit.HOURS.toMinutes(1));
            // Below one hour only minutes are shown, e.g. 1,500,000 ms gives 25 minutes.
            if (leftHour > 0) {
                formatTime = context.getString(R.string.left_time_hour_min, leftHour + "", leftMinutes + "");
            } else {
                //不足一小时显示分钟
                formatTime = context.getString(R.string.left_time_minute, leftMinutes + "");
            }
        }
        return formatTime;
    }
    
    public static int getRunningAppsNum(Context context) {
        int runningAppsNum = 0;
        // Holding FORCE_STOP_PACKAGES selects the ActivityManager process list; otherwise the
        // count depends on the OS version and the usage-stats grant.
        boolean isCanClearTask = context.checkCallingOrSelfPermission("android.permission.FORCE_STOP_PACKAGES") == PackageManager.PERMISSION_GRANTED;
        //如果当前有操作Task的权限，直接调用系统方法获取task数量
        if (isCanClearTask) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> runningAppProcess = activityManager.getRunningAppProcesses();
            runningAppsNum = (runningAppProcess == null) ? 0 : runningAppProcess.size();
        } else {
            //5.1及以上统计正在运行app数量依赖UsageStatsManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                //判断是否含有Usage获取权限
                if (context.checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED) {
                    UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
                    long endTime = System.currentTimeMillis();
                    // Queries usage stats for the last hour, counting each returned UsageStats
                    // entry as one app.
                    long beginTime = endTime - 60L * 60L * 1000L;
                    List<UsageStats> statsList = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, beginTime, endTime);
                    runningAppsNum = statsList == null ? 0 : statsList.size();
                } else {
                    // -1 signals to callers that the count could not be obtained for lack of usage
                    // access, which differs from a real count of 0.
                    runningAppsNum = -1;
                    Log.i(Constants.TAG, "not has usage permission, return " + runningAppsNum + ".");
                }
            } else {
                //低版本调用依赖于RunningAppProcess
                List<AndroidAppProcess> processList = AndroidProcesses.getRunningAppProcesses();
                runningAppsNum = processList == null ? 0 : processList.size();
            }
        }
        return runningAppsNum;
    }
    
    //获取降温，电池清理是否已经过了各自动作的有效时间
    public static boolean isOverValidTime(Context context, int pattern) {
        //是否已经过了有效时间
        boolean isOverValid = false;

        //上一次优化时间
        long lastOptimizeTime = -1;
        //优化行为有效时间
        long validTime = 0L;
        // Patterns 1 and 3 both read the battery optimize time but use 5 minutes and 2 hours as
        // windows; pattern 2 uses the temperature time and 4 the app time; any other pattern
        // leaves -1 and returns false.
        switch (pattern) {
            case 1:
                lastOptimizeTime = LocalSettings.getInstance(context).getLastBatteryOptimizeTime();
                validTime = 5 * 60 * 1000;
                break;
            case 2:
                lastOptimizeTime = LocalSettings.getInstance(context).getLastTemperatureOptimizeTime();
                validTime = 5 * 60 * 1000;
                break;
            case 3:
                lastOptimizeTime = LocalSettings.getInstance(context).getLastBatteryOptimizeTime();
                validTime = 2 * 60 * 60 * 1000;
                break;
            case 4:
                lastOptimizeTime = LocalSettings.getInstance(context).getLastAppOptimizeTime();
                validTime = 30 * 60 * 1000;
                break;
        }
        if (lastOptimizeTime < 0) {
            //上次时间异常,默认还是未到达时间重新优化。
            isOverValid = false;
        } else {
            //判断是否已经过了有效时间
            long current = SystemClock.elapsedRealtime();
            // Still valid only when the stored time is non-zero, not in the future and less than
            // the window ago. Example: stored 100,000, now 300,000, window 300,000 gives 200,000 <
            // 300,000, so false. A stored time above now, as after a reboot resets
            // elapsedRealtime, or a stored 0 counts as expired.
            if (lastOptimizeTime <= current && lastOptimizeTime != 0 && current - lastOptimizeTime < validTime) {
                isOverValid = false;
            } else {
                isOverValid = true;
            }
        }

        return isOverValid;
    }
    

	public static void setPowerConnectedState(boolean connected) {
		// Only caches the value; isPowerConnected returns whatever was last set here, false before
		// any call.
		sConnected = connected;
	}

	public static boolean isPowerConnected() {
		return sConnected;
	}
	
	public static boolean isAlarmOnTop(Context context){
		boolean isAlarmOnTop = false;
		String currentActivity = getTopActivityName(context);
		String secondTopActivity = getSecondTopClassName(context);
		// Checks the top and second task against the two alarm-class constants; both helpers
		// return empty strings rather than null, so equals is safe to call.
		if(currentActivity.equals(YULONG_ALARM_CLASS)||currentActivity.equals(QIKU_ALARM_CLASS)||secondTopActivity.equals(YULONG_ALARM_CLASS)||secondTopActivity.equals(QIKU_ALARM_CLASS)){
			isAlarmOnTop = true;
			Log.i(Constants.TAG, "Alarm on top, do not show");
		}
		return isAlarmOnTop;
	}
	
	
	private static String getSecondTopClassName(Context context){
		String secondClassName = "";
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Asks for two tasks and reads the second one's top activity; returns an empty string when
		// fewer than two tasks are reported or the activity is null.
		List<ActivityManager.RunningTaskInfo> runingTasks = am.getRunningTasks(2);//获取运行在前台的Activity列表,第一个参数是指定获取的栈个数
		if (runingTasks != null && runingTasks.size()>1) {//确保List中有数据
			ComponentName secondActivity = runingTasks.get(1).topActivity;//获取第二个activity
			if(secondActivity != null){
				secondClassName = secondActivity.getClassName();
			}
		}
		return secondClassName;
	}
	
	public static int getCurrentSkin(Context context){
		// Skin 1 is returned whenever the server reports the city-night skin state as 0; otherwise
		// the locally chosen skin is used.
		if(ConfigSettings.getInstance(context).getCityNightSkinShowState() == 0){//城市夜景皮肤关闭时使用默认皮肤
			return 1;
		}else{
			return LocalSettings.getInstance(context).getLockScreenSkin();
		}
	}
	
}
