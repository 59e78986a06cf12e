/*
 * Collects device, SIM, network and display facts, mostly by asking TelephonyManager, Build,
 * Settings, system Resources and files under /proc and /sys. Most identifier getters swallow
 * errors and return null or an empty string instead of throwing. Several results are cached in
 * static fields after the first lookup (installation id, UUID, device id, Android ID, fingerprint,
 * MAC address, SD CID), so later calls return that first answer for the rest of the process.
 * getUniqueId chains the identifier getters as fallbacks, and getUuid and getDeviceFingerprint
 * derive stable strings from them.
 */
package com.dalrira.news.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;

import com.dalrira.news.annotation.KeepSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.UUID;

@KeepSource
public class DeviceUtils {
    private static final String INSTALLATION_FILE_NAME = "INSTALLATION";
    /**
     * Cached content of the installation file; stays null until getInstallationId reads it
     * successfully.
     */
    private static String installationId = null;
    /**
     * Cache shared by getDeviceId and getImei: once either stores a non-null value, both return it
     * unchanged.
     */
    public static String deviceId;
    public static String androidId;
    public static String macAddress;
    private static String sdCid;
    /**
     * Initialized during class loading, in the units /proc/meminfo uses; a first line like
     * "MemTotal: 3891234 kB" gives 3891234, and any read or parse failure leaves 0.
     */
    public static final long totalMemory = readTotalMemory();
    public static String deviceHash;
    public static final String MEMINFO_PATH = "/proc/meminfo";
    /**
     * Codes returned by getOperatorType for the SIM operator it matches.
     */
    public static int OPERATOR_CMCC = 1;
    public static int OPERATOR_UNICOM = 3;
    public static int OPERATOR_TELECOM = 2;
    public static int OPERATOR_OTHER = 99;
    public static int OPERATOR_NONE = 0;

    public static String getUserAgent() {
        return System.getProperty("http.agent");
    }

    public DeviceUtils() {
    }

    private static long readTotalMemory() {
        long size = 0L;

        try {
            FileReader reader = new FileReader("/proc/meminfo");
            BufferedReader bfReader = new BufferedReader(reader, 8192);
            String infoline = bfReader.readLine();
            // Only the first line is read; splitting on whitespace puts the number at index 1. A
            // null line throws inside the try and yields 0.
            size = Long.valueOf(infoline.split("\\s+")[1]).longValue();
            bfReader.close();
        } catch (Exception ignored) {
            ;
        }

        return size;
    }

    public static String getCountryCode(Context context) {
        String country = "";
        if (context == null) {
            country = "";
        } else {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) {
                country = "";
            } else {
                country = tm.getSimCountryIso();
            }
        }

        // An empty SIM country, or a missing context or service, falls back to the default
        // locale's region; "us" from the SIM and "US" from the locale both end as "US".
        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }

        return country.toUpperCase();
    }

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static float getScreenDensity() {
        return Resources.getSystem().getDisplayMetrics().density;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static boolean hasTouchscreen(Context context) {
        boolean hasTouchScreenFeature = context.getPackageManager().hasSystemFeature("android.hardware.touchscreen");
        // The package feature and the system configuration must both agree; touchscreen values
        // above 1 exclude undefined (0) and no-touch (1), so stylus (2) and finger (3) screens
        // qualify.
        boolean hasTouchScreenConfiguration = Resources.getSystem().getConfiguration().touchscreen > 1;
        return hasTouchScreenFeature && hasTouchScreenConfiguration;
    }

    public static boolean hasNavigation() {
        // Navigation values 2 and up are d-pad, trackball and wheel; no navigation (1) and
        // undefined (0) give false.
        return Resources.getSystem().getConfiguration().navigation >= 2;
    }

    public static int dpToPx(int dp) {
        // Unit 1 is dip; the result is truncated, so 3 dp at density 2.625 gives 7.875 and returns
        // 7.
        float px = TypedValue.applyDimension(1, (float) dp, Resources.getSystem().getDisplayMetrics());
        return (int) px;
    }


    /**
     * Cached per process by getUuid.
     */
    private static String uuid;

    public static String getUuid(Context context) {
        if (TextUtils.isEmpty(uuid)) {
            // Name-based UUID from the identifier's bytes, so the same unique id always maps to
            // the same UUID string; the first non-empty result is kept.
            uuid = UUID.nameUUIDFromBytes(getUniqueId(context).getBytes()).toString();
        }
        return uuid;
    }

    public static String getUniqueId(Context context) {
        String uniqueId = "";
        try {
            uniqueId = getAndroidId(context);
            // Each assignment inside the condition runs only while every earlier source was empty:
            // Android ID, then Build.SERIAL, then SIM serial, then the telephony device id, and
            // finally the installation file.
            if (TextUtils.isEmpty(uniqueId) && TextUtils.isEmpty(uniqueId = getBuildSerial()) && TextUtils.isEmpty(uniqueId = getSimSerialNumber(context)) && TextUtils.isEmpty(uniqueId = getDeviceId(context))) {
                uniqueId = getInstallationId(context);
            }
        } catch (Exception e) {
            // An exception anywhere in that chain skips the remaining sources and goes straight to
            // the installation file.
            uniqueId = getInstallationId(context);
        }
        if (TextUtils.isEmpty(uniqueId)) {
            // Last resort when even the installation file failed; this random value is not stored,
            // so repeated calls differ unless getUuid has cached its UUID.
            uniqueId = UUID.randomUUID().toString();
        }
        Log.d("DeviceUtils", "getUniqueId =" + uniqueId);
        return uniqueId;
    }

    public static boolean hasInstallationId(Context context) {
        File f = new File(context.getFilesDir(), INSTALLATION_FILE_NAME);
        // Existence is checked before getInstallationId, which creates the file when absent, so
        // this returns false on the first run and true afterwards, and the id is loaded either
        // way.
        boolean exists = f.exists();
        getInstallationId(context);
        return exists;
    }

    public synchronized static String getInstallationId(Context context) {
        // Synchronized so concurrent first calls do not each write a different UUID; a failed
        // write or read leaves the cache null and the next call retries.
        if (installationId == null) {
            File installation = new File(context.getFilesDir(), INSTALLATION_FILE_NAME);
            try {
                if (!installation.exists())
                    writeInstallationId(installation);
                installationId = readInstallationId(installation);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.d("DeviceUtils", "getInstallationId =" + installationId);
        return installationId;
    }

    private static String readInstallationId(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        // Reads the whole file, normally the 36-character UUID written below, using the platform
        // default charset in both directions.
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }

    private static void writeInstallationId(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        String id = UUID.randomUUID().toString();
        out.write(id.getBytes());
        out.close();
    }

    @SuppressLint("HardwareIds")
    @Nullable
    public static String getDeviceId(Context context) {
        // Only a non-null id is cached; a null result, for example when the call throws for lack
        // of permission, is recomputed on every call.
        if (deviceId != null) {

        } else {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager == null) {
                Log.d("DeviceUtils", "getDeviceID =");
                deviceId = null;
            } else {
                try {
                    deviceId = telephonyManager.getDeviceId();
                    Log.d("DeviceUtils", "getDeviceID =" + deviceId);
                } catch (Exception e) {
                    deviceId = null;
                    Log.d("DeviceUtils", "getDeviceID = null");
                }
            }
        }
        return deviceId;
    }


    @SuppressLint("HardwareIds")
    @Nullable
    public static String getImei(Context context, int simId) {
        if (deviceId != null) {

        } else {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager == null) {
                Log.d("DeviceUtils", "getDeviceID =");
                deviceId = null;
            } else {
                try {
                    // simId 0 or below reads the default slot, otherwise that slot index is
                    // queried; a deviceId already cached by either method makes simId irrelevant.
                    if (simId <= 0) {
                        deviceId = telephonyManager.getImei();
                    } else {
                        deviceId = telephonyManager.getImei(simId);
                    }
                    Log.d("DeviceUtils", "getDeviceID =" + deviceId);
                } catch (Exception e) {
                    deviceId = null;
                    Log.d("DeviceUtils", "getDeviceID = null");
                }
            }
        }
        return deviceId;
    }

    @SuppressLint("HardwareIds")
    @Nullable
    public static String getSimSerialNumber(Context context) {
        // Not cached; each call queries the service again and returns null on failure.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String simSerialNumber = null;
        if (telephonyManager == null) {
            Log.d("DeviceUtils", "getSimSerialNumber = null");
            simSerialNumber = null;
        } else {
            try {
                simSerialNumber = telephonyManager.getSimSerialNumber();
                Log.d("DeviceUtils", "getSimSerialNumber =" + simSerialNumber);
            } catch (Exception e) {
                Log.d("DeviceUtils", "getSimSerialNumber = null");
                simSerialNumber = null;
            }
        }
        return simSerialNumber;
    }

    @Nullable
    public static String getAndroidId(Context context) {
        if (androidId != null) {

        } else {
            try {
                // Cached once non-null; a failed lookup leaves it null and is retried on the next
                // call.
                androidId = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception ignored) {
                ;
            }
            Log.d("DeviceUtils", "getAndroidID =" + androidId);
        }

        return androidId;
    }

    public static String getBuildSerial() {
        // Read on every call without caching.
        String buildSerial = Build.SERIAL;
        Log.d("DeviceUtils", "getBuildSerial =" + buildSerial);
        return buildSerial;
    }

    public static String getMcc(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = "";

        try {
            String e = telephonyManager.getNetworkOperator();
            // The network operator is MCC followed by MNC, so "46000" gives "460"; empty text or
            // "00000" give "". A missing service or text shorter than three characters throws and
            // is caught, returning "".
            if (!TextUtils.isEmpty(e) && !e.equals("00000")) {
                operator = e.substring(0, 3);
            }
        } catch (Exception ignored) {
            ;
        }

        return operator;
    }

    public static String getSimOperator2(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String simOperator = "";

        try {
            // Any failure, including a missing service, returns the empty string.
            simOperator = telephonyManager.getSimOperator();
        } catch (Exception ignored) {
            ;
        }

        return simOperator;
    }

    public static String getNetworkOperatorName(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String simOperatorName = "";

        try {
            simOperatorName = telephonyManager.getNetworkOperatorName();
        } catch (Exception ignored) {
            ;
        }

        return simOperatorName;
    }

    public static String getMnc(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = "";

        try {
            String e = telephonyManager.getNetworkOperator();
            CellLocation cellLocation = telephonyManager.getCellLocation();
            // For GSM the MNC is the operator text after its three MCC digits ("46000" gives
            // "00"); for CDMA the system id is returned instead; other or absent cell locations
            // give "".
            if (cellLocation instanceof GsmCellLocation) {
                operator = e.substring(3);
            } else if (cellLocation instanceof CdmaCellLocation) {
                operator = String.valueOf(((CdmaCellLocation) cellLocation).getSystemId());
            }
        } catch (Exception ignored) {
            ;
        }

        return operator;
    }

    public static String getLac2(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String lac = "";

        try {
            telephonyManager.getNetworkOperator();
            CellLocation cellLocation = telephonyManager.getCellLocation();
            // Reports the GSM location area code, or the CDMA network id; "" when the location is
            // neither type or a call throws.
            if (cellLocation instanceof GsmCellLocation) {
                lac = "" + ((GsmCellLocation) cellLocation).getLac();
            } else if (cellLocation instanceof CdmaCellLocation) {
                lac = "" + ((CdmaCellLocation) cellLocation).getNetworkId();
            }
        } catch (Exception ignored) {
            ;
        }

        return lac;
    }

    public static String getCid2(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        String cid = "";
        try {
            telephonyManager.getNetworkOperator();
            CellLocation cellLocation = telephonyManager.getCellLocation();
            // Reports the GSM cell id, or the CDMA base station id, with the same empty-string
            // fallback.
            if (cellLocation instanceof GsmCellLocation) {
                cid = "" + ((GsmCellLocation) cellLocation).getCid();
            } else if (cellLocation instanceof CdmaCellLocation) {
                cid = "" + ((CdmaCellLocation) cellLocation).getBaseStationId();
            }
        } catch (Exception ignored) {
            ;
        }
        return cid;
    }

    public static String getDeviceFingerprint(Context context) {
        // Only a non-empty hash is cached, so a failed attempt is retried on the next call.
        if (!TextUtils.isEmpty(deviceHash)) {
            return deviceHash;
        } else {
            String deviceFinger = "";

            try {
                String e = getDeviceId(context);
                if (e == null) {
                    e = "";
                }

                String androidId = getAndroidId(context);
                String systemSerial = getSystemSerial();
                // String concatenation turns a null Android ID or serial into the text "null",
                // which becomes part of the hashed input, so the fingerprint matches across calls
                // only while all three sources give the same values.
                deviceHash = md5(e + androidId + systemSerial);
                deviceFinger = deviceHash;
            } catch (Exception ignored) {
                ;
            }

            return deviceFinger;
        }
    }

    @SuppressLint({"HardwareIds", "PrivateApi"})
    private static String getSystemSerial() {
        String serialNo;

        try {
            // Reaches the hidden SystemProperties.get(String) by reflection; passing the Class as
            // receiver works because the method is static, and any failure returns null.
            Class e = Class.forName("android.os.SystemProperties");
            Method get = e.getMethod("get", new Class[]{String.class});
            String serialNo2 = (String) get.invoke(e, new Object[]{"ro.serialno"});
            serialNo = serialNo2;
        } catch (Exception ex) {
            ex.printStackTrace();
            serialNo = null;
        }

        return serialNo;
    }

    @SuppressLint({"PrivateApi"})
    public static String getCpuId() {
        String cpuId = "";

        try {
            Class e = Class.forName("android.os.SystemProperties");
            Method get = e.getMethod("get", new Class[]{String.class});
            // Same reflective lookup for a CPU id property; on failure the result stays the empty
            // string rather than null.
            cpuId = (String) get.invoke(e, new Object[]{"ro.hardware.cpuid"});
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return cpuId;
    }

    public static String md5(String string) {
        String md5String = "";

        try {
            // Hashes the default-charset bytes and returns 32 lowercase hex characters; the empty
            // string results only when MD5 is unavailable.
            MessageDigest e = MessageDigest.getInstance("MD5");
            e.update(string.getBytes());
            byte[] messageDigest = e.digest();
            StringBuilder hexString = new StringBuilder(64);

            for (byte aMessageDigest : messageDigest) {
                // Masking with 255 turns a negative byte such as -1 into 255, printed "ff",
                // instead of a sign-extended int.
                int v = aMessageDigest & 255;
                // Pads single-digit bytes, since toHexString(10) gives "a" but each byte needs two
                // characters, "0a".
                if (v < 16) {
                    hexString.append("0");
                }

                hexString.append(Integer.toHexString(v));
            }

            md5String = hexString.toString();
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        }

        return md5String;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getMacAddress() {
        // The first result, including the placeholder when no wlan0 address was found, is cached
        // for the process.
        if (macAddress != null) {
            return macAddress;
        } else {
            String mac = "00:00:00:00:00:00";

            try {
                Enumeration e = NetworkInterface.getNetworkInterfaces();

                while (e.hasMoreElements()) {
                    NetworkInterface nif = (NetworkInterface) e.nextElement();
                    byte[] macBytes = nif.getHardwareAddress();
                    if (macBytes != null && macBytes.length != 0) {
                        StringBuilder res1 = new StringBuilder();

                        for (byte b : macBytes) {
                            // %02X on a Byte prints two uppercase digits even for negative bytes,
                            // so (byte) 0xA4 prints "A4:"; the trailing colon is removed below.
                            res1.append(String.format("%02X:", new Object[]{Byte.valueOf(b)}));
                        }

                        if (res1.length() > 0) {
                            res1.deleteCharAt(res1.length() - 1);
                        }

                        String mac_ = res1.toString();
                        // Addresses are formatted for every interface, but only the one named
                        // wlan0 is kept.
                        if (nif.getName().equals("wlan0")) {
                            mac = mac_;
                        }
                    }
                }
            } catch (SocketException ex) {
                ex.printStackTrace();
            }

            macAddress = mac;
            return macAddress;
        }
    }

    public static String getDeviceIdOrAndroidId(Context context) {
        String deviceId = getDeviceId(context);
        // Falls back to Android ID when the telephony id is null or empty; the result can still be
        // null.
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = getAndroidId(context);
        }

        return deviceId;
    }

    public static boolean isTablet(Context context) {
        // 15 masks the screen-size bits; 3 and above are the large and xlarge layouts.
        return (context.getResources().getConfiguration().screenLayout & 15) >= 3;
    }

    public static int getOperatorType(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String simOperator = telephonyManager.getSimOperator();
        // SIM operator codes "46000" and "46002" map to OPERATOR_CMCC, "46001" to OPERATOR_UNICOM,
        // "46003" to OPERATOR_TELECOM, any other non-empty code to OPERATOR_OTHER, and an empty
        // code to OPERATOR_NONE.
        return simOperator.length() > 0 ? (!simOperator.equals("46000") && !simOperator.equals("46002") ? (simOperator.equals("46001") ? OPERATOR_UNICOM : (simOperator.equals("46003") ? OPERATOR_TELECOM : OPERATOR_OTHER)) : OPERATOR_CMCC) : OPERATOR_NONE;
    }

    public static String getSdCid() {
        if (sdCid != null) {
            return sdCid;
        }
        // Set to empty before reading, so a missing or unreadable file is remembered as "" and
        // never retried.
        sdCid = "";
        File file = new File("/sys/block/mmcblk0/device/cid");
        if (file.exists()) {
            InputStream in = null;
            try {
                in = new FileInputStream(file);
                byte[] buffer = new byte[1024];
                int index = 0;
                while (true) {
                    int readByte = in.read();
                    if (readByte == -1) {
                        break;
                    }
                    buffer[index] = (byte) readByte;
                    index += 1;
                    // Stops after 1023 bytes, leaving the last array slot zero.
                    if (index >= buffer.length - 1) {
                        break;
                    }
                }
                // The buffer is zero-filled past the bytes read; trim removes those NUL characters
                // together with any trailing newline, since both are at or below a space.
                sdCid = new String(buffer, "utf-8").trim();
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e2) {
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e3) {
                    }
                }
            } catch (Throwable th) {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e4) {
                    }
                }
                // Errors other than exceptions close the stream and propagate; sdCid keeps its
                // empty value.
                throw th;
            }
        }
        return sdCid;
    }
}
