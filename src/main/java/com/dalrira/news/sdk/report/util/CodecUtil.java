package com.dalrira.news.sdk.report.util;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.dalrira.news.sdk.report.EventSender;
import com.dalrira.news.sdk.report.LogLevel;
import com.dalrira.news.sdk.report.SafeTask;
import com.dalrira.news.sdk.report.event.EventReporter;
import com.dalrira.news.sdk.report.network.ReportSender;
import com.dalrira.news.utils.DeviceUtils;
import com.dalrira.news.utils.NetworkUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Helpers of the report SDK: the encoding of records and uploads, logs, bits, connections and the
 * upload trigger.
 * <p>
 * Encoding (stored records and the {@code content} of an upload): the UTF-8 text, deflated (zlib),
 * then Base64 in its URL-safe alphabet without padding or line breaks, so that a record fits on one
 * line and in a form value as it is.
 */
public class CodecUtil {

    private static final int BASE64_FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    public static byte[] encodeToBytes(String text) {
        Deflater deflater = new Deflater();
        deflater.setInput(text.getBytes(StandardCharsets.UTF_8));
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) {
            out.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();
        return Base64.encode(out.toByteArray(), BASE64_FLAGS);
    }

    public static String encode(String text) {
        return bytesToString(encodeToBytes(text));
    }

    public static String decode(byte[] data) throws IOException {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(Base64.decode(data, BASE64_FLAGS));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new IOException("truncated record");
                }
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } catch (DataFormatException | IllegalArgumentException e) {
            throw new IOException(e);
        } finally {
            inflater.end();
        }
    }

    public static String decodeBytes(byte[] data) throws IOException {
        return decode(data);
    }

    public static byte[] toBytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    public static String bytesToString(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }

    public static String hexDump(byte[] data) {
        StringBuilder builder = new StringBuilder();
        for (byte b : data) {
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }

    public static void log(String tag, String message) {
        if (LogLevel.isLogEnabled()) {
            Log.i(tag, message);
        }
    }

    public static void logDebug(String tag, String message) {
        if (LogLevel.isLogEnabled()) {
            Log.d(tag, message);
        }
    }

    public static void warn(String tag, String message) {
        if (LogLevel.isLogEnabled()) {
            Log.w(tag, message);
        }
    }

    public static void logError(String tag, String message, Throwable e) {
        if (LogLevel.isLogEnabled()) {
            Log.e(tag, message, e);
        }
    }

    public static boolean isBitSet(long bits, int pos) {
        return ((bits >> pos) & 1L) == 1L;
    }

    public static boolean hasFlag(long bits, int pos) {
        return isBitSet(bits, pos);
    }

    /** Whether bit pos of the control config's level bits is set. */
    public static boolean shouldLog(Context context, int pos) {
        return isBitSet(SdkConfig.getLevelBits(context), pos);
    }

    public static String getStackTraceString(Throwable e) {
        return Log.getStackTraceString(e);
    }

    public static String stackTraceOf(Throwable e) {
        return getStackTraceString(e);
    }

    public static String stackTraceToString(Throwable e) {
        return getStackTraceString(e);
    }

    public static String getAppKey(Context context) {
        return LogLevel.getAppKey();
    }

    public static String getDefaultKey(Context context) {
        return getAppKey(context);
    }

    /** The device id the servers know this device by. */
    public static String getM2Param(Context context) {
        return DeviceUtils.getDeviceFingerprint(context);
    }

    public static String getProcessName(int pid) {
        try (InputStream in = new FileInputStream("/proc/" + pid + "/cmdline")) {
            return readString(in, "UTF-8").trim();
        } catch (IOException e) {
            return "";
        }
    }

    /** Whether a stack holds a call of the given method. */
    public static boolean isCalledFrom(Thread thread, StackTraceElement[] elements, String className, String method) {
        if (elements == null) {
            return false;
        }
        for (StackTraceElement element : elements) {
            if (element.getClassName().equals(className) && element.getMethodName().equals(method)) {
                return true;
            }
        }
        return false;
    }

    /** Seconds between two merges of the data of the level. */
    public static long getInterval(Context context, EventSender.ReportType level) {
        return SdkConfig.getBackgroundInterval(context);
    }

    public static boolean isNetworkAvailable(Context context) {
        return NetworkUtils.isNetworkAvailable(context);
    }

    public static boolean canUploadNow(Context context) {
        return isNetworkAvailable(context) && !EventSender.hasFailed();
    }

    /**
     * Queues an upload of the stored reports; unless forced, only when the network is there.
     */
    public static void uploadNow(final Context context, boolean force) {
        if (force || isNetworkAvailable(context)) {
            EventReporter.executor.execute(new SafeTask(true) {
                @Override
                public void doWork() {
                    ReportSender.sendNextPackage();
                }
            });
        }
    }

    /**
     * Opens a connection; a body is sent as a form.
     */
    public static HttpURLConnection openConnection(String url, String method, String body, String charset)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        int timeout = (int) (SdkConfig.getTimeout() * 1000);
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setRequestMethod(method);
        if (body != null) {
            byte[] bytes = body.getBytes(charset);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }
        }
        return connection;
    }

    public static String readString(InputStream in, String charset) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString(charset);
    }
}
