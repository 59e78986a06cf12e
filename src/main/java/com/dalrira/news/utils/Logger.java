/*
 * Static front over android.util.Log for the SDK, writing only while logEnabled is true. Before
 * formatting, each call converts Throwables, Bundles and arrays in its argument array to readable
 * strings. When prefixMessages is on, every line goes under the single tag "NEWSSDK" and the
 * caller's tag becomes a "tag: " text prefix. When it is off, the caller's tag is used directly,
 * with "NEWSSDK" as the fallback for null. Logger instances only carry a tag for the *WithTag
 * methods, and obtain reuses them through a small synchronized pool.
 */
package com.dalrira.news.utils;

import android.os.Bundle;
import android.support.v4.util.Pools;
import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

public class Logger {
    public static boolean enabled = false;
    /**
     * Computed once at class load from the system log level or enabled; assigning enabled directly
     * later does not update it, only setEnabled recomputes it.
     */
    public static boolean logEnabled = Log.isLoggable("news_sdk", Log.VERBOSE) || enabled;
    public static boolean prefixMessages = true;
    /**
     * Capacity 10; null after clearPool until the next obtain recreates it.
     */
    private static Pools.SynchronizedPool<Logger> pool;
    protected String tag;
    private boolean recycled = false;

    static {
        initPool();
    }

    public static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
        logEnabled = Log.isLoggable("news_sdk", Log.VERBOSE) || Logger.enabled;
    }

    public Logger(String tag) {
        this.tag = tag;
    }

    public static void setPrefixMessages(boolean prefixMessages) {
        Logger.prefixMessages = prefixMessages;
    }

    private static void initPool() {
        if (pool == null) {
            pool = new Pools.SynchronizedPool<>(10);
        }
    }

    public static Logger obtain(String tag) {
        return obtain(tag, true);
    }

    /**
     * Returns a pooled instance with its tag replaced when the pool has one, otherwise a new
     * Logger.
     */
    public static Logger obtain(String tag, boolean forDebug) {
        initPool();
        Logger logger = pool.acquire();
        if (logger != null) {
            logger.recycled = true;
            logger.tag = tag;
        } else {
            logger = new Logger(tag);
        }
        return logger;
    }

    public static void clearPool() {
        pool = null;
    }

    public static void info(String message, Object... parameters) {
        info(null, message, parameters);
    }

    /**
     * Example with prefixMessages on: tag "Feed" logs under "NEWSSDK" with text "Feed: " plus the
     * formatted message, while a null or empty tag logs the message alone. With prefixing off, a
     * null tag becomes "NEWSSDK" but an empty tag is passed through.
     */
    public static void info(String tag, String message, Object... parameters) {
        if (logEnabled) {
            // Rewrites entries of the caller's varargs array in place, so an array passed
            // explicitly as the parameters is changed.
            resolveArgs(parameters);
            if (!prefixMessages) {
                Log.i(resolveTag(tag), StringUtils.format(message, parameters));
            } else if (!TextUtils.isEmpty(tag)) {
                Log.i("NEWSSDK", tag + ": " + StringUtils.format(message, parameters));
            } else {
                Log.i("NEWSSDK", StringUtils.format(message, parameters));
            }
        }
    }

    public static void debug(String message, Object... parameters) {
        debug(null, message, parameters);
    }

    public static void debug(String tag, String message, Object... parameters) {
        if (logEnabled) {
            resolveArgs(parameters);
            if (!prefixMessages) {
                Log.d(resolveTag(tag), StringUtils.format(message, parameters));
            } else if (!TextUtils.isEmpty(tag)) {
                Log.d("NEWSSDK", tag + ": " + StringUtils.format(message, parameters));
            } else {
                Log.d("NEWSSDK", StringUtils.format(message, parameters));
            }
        }
    }

    public static void warn(String tag, String message, Object... parameters) {
        if (logEnabled) {
            resolveArgs(parameters);
            if (!prefixMessages) {
                Log.w(resolveTag(tag), StringUtils.format(message, parameters));
            } else if (!TextUtils.isEmpty(tag)) {
                Log.w("NEWSSDK", tag + ": " + StringUtils.format(message, parameters));
            } else {
                Log.w("NEWSSDK", StringUtils.format(message, parameters));
            }
        }
    }

    public static void warn(String message, Object... parameters) {
        error(null, message, parameters);
    }

    public static void error(String tag, String message, Object... parameters) {
        if (logEnabled) {
            resolveArgs(parameters);
            if (!prefixMessages) {
                Log.e(resolveTag(tag), StringUtils.format(message, parameters));
            } else if (!TextUtils.isEmpty(tag)) {
                Log.e("NEWSSDK", tag + ": " + StringUtils.format(message, parameters));
            } else {
                Log.e("NEWSSDK", StringUtils.format(message, parameters));
            }
        }
    }

    /**
     * Bundle[] is tested before Object[] because a Bundle[] is also an Object[]; in the other
     * order, bundle arrays would go through Arrays.toString. A null array or one of length 0 is
     * left as is.
     */
    private static void resolveArgs(Object[] args) {
        if (args != null && args.length != 0) {
            for (int i = 0; i < args.length; ++i) {
                if (args[i] instanceof Throwable) {
                    args[i] = Log.getStackTraceString((Throwable) args[i]);
                } else if (args[i] instanceof Bundle) {
                    args[i] = bundleToString((Bundle) args[i]);
                } else if (args[i] instanceof Bundle[]) {
                    args[i] = bundlesToString((Bundle[]) ((Bundle[]) args[i]));
                } else if (args[i] instanceof Object[]) {
                    args[i] = Arrays.toString((Object[]) ((Object[]) args[i]));
                }
            }
        }
    }

    /**
     * Renders keys in keySet iteration order as {key=value, ...}, recursing into nested bundles
     * and bundle arrays. Example: a bundle holding a=1 and b={c=x} gives "{a=1, b={c=x}}". A value
     * that is the bundle itself prints as "{this}".
     */
    public static String bundleToString(Bundle bundle) {
        if (bundle == null) {
            return "null";
        } else {
            StringBuilder b = new StringBuilder("{");
            Set keys = bundle.keySet();
            Iterator iterator = keys.iterator();
            while (iterator.hasNext()) {
                String key;
                b.append(key = (String) iterator.next()).append("=");
                Object value = bundle.get(key);
                if (value instanceof Bundle) {
                    b.append(value == bundle ? "{this}" : bundleToString((Bundle) value));
                } else if (value instanceof Bundle[]) {
                    b.append(bundlesToString((Bundle[]) ((Bundle[]) value)));
                } else if (value instanceof Object[]) {
                    b.append(Arrays.toString((Object[]) ((Object[]) value)));
                } else {
                    b.append(value);
                }
                if (iterator.hasNext()) {
                    b.append(", ");
                }
            }
            return b.append("}").toString();
        }
    }

    /**
     * Null elements print as "null" through bundleToString; an empty array gives "[]".
     */
    public static String bundlesToString(Bundle[] bundles) {
        if (bundles == null) {
            return "null";
        } else {
            StringBuilder b = new StringBuilder("[");
            for (int i = 0; i < bundles.length; ++i) {
                b.append(bundleToString(bundles[i]));
                if (i < bundles.length - 1) {
                    b.append(", ");
                }
            }
            return b.append("]").toString();
        }
    }

    /**
     * With a null tag and prefixing on, resolveTag turns null into "NEWSSDK", so the line reads
     * "NEWSSDK: message" under the "NEWSSDK" tag.
     */
    public void infoWithTag(String message, Object... parameters) {
        info(resolveTag(this.tag), message, parameters);
    }

    public void debugWithTag(String message, Object... parameters) {
        debug(resolveTag(this.tag), message, parameters);
    }

    public void warnWithTag(String message, Object... parameters) {
        warn(resolveTag(this.tag), message, parameters);
    }

    public void errorWithTag(String message, Object... parameters) {
        error(resolveTag(this.tag), message, parameters);
    }

    /**
     * Only null is replaced; an empty tag is returned unchanged.
     */
    private static String resolveTag(String tag) {
        return firstNonNull(tag, "NEWSSDK");
    }

    private static <T> T firstNonNull(T first, T second) {
        return first != null ? first : second;
    }
}
