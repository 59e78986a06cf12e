/*
 * Static helpers for choosing between fallback values: the first non-null or non-empty of two or
 * three choices, the last of a varargs list only when none is null, and a gated lazy supplier.
 */
package com.dalrira.news.utils;

import android.text.TextUtils;

import com.dalrira.news.annotation.KeepSource;

/**
 * <pre>
 *     description: A options util collect many common used object handler
 * </pre>
 */
@KeepSource
public class Options {

    public interface ValueSupplier<T> {
        T get();
    }

    /**
     * get first non-null object or null if both null
     *
     * @param a first choice
     * @param b second choice
     */
    public static <T> T firstNonNull(T a, T b) {
        return a != null ? a : b;
    }

    /**
     * get first non-empty string, or the second choice if the first is null or empty
     *
     * @param a first choice
     * @param b second choice
     */
    public static String firstNonEmpty(String a, String b) {
        return TextUtils.isEmpty(a) ? b : a;
    }

    /**
     * get first non-null object or null if all null
     *
     * @param a first choice
     * @param b second choice
     * @param c third choice
     */
    public static <T> T firstNonNull(T a, T b, T c) {
        return firstNonNull(a, firstNonNull(b, c));
    }

    /**
     * get first non-empty string, or the third choice if the first two are null or empty
     *
     * @param a first choice
     * @param b second choice
     * @param c third choice
     */
    public static String firstNonEmpty(String a, String b, String c) {
        if (TextUtils.isEmpty(a)) {
            // c is returned as is, even if it is null or empty too.
            return TextUtils.isEmpty(b) ? c : b;
        }

        return a;
    }

    /**
     * get the last object with pattern choice1, choice 2, ... choice N, which N denote as a critical value
     *
     * @return the last object if none of the objects is null, otherwise null
     */
    public static <T> T lastNonNull(Object... objects) {
        // Any null ends the scan before the last index is reached, so (a, null, c) returns null
        // while (a, b, c) returns c. An empty or null array also returns null.
        if (objects == null || objects.length == 0) return null;

        Object out = null;
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] == null) {
                break;
            }

            if (i == objects.length - 1) {
                out = objects[i];
            }
        }

        // Unchecked cast: the caller's expected type is not checked until the value is used.
        return (T) out;
    }

    /**
     * @param gate     if true and target is not null, will return the value of target, else will return instance
     * @param instance
     * @param target
     */
    public static <T> T getOrLazy(boolean gate, T instance, ValueSupplier<T> target) {
        // The supplier is invoked only when gate is true and the supplier is non-null. With gate
        // false it is never called and instance is returned.
        return gate && target != null ? target.get() : instance;
    }
}
