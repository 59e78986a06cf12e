/*
 * isAlive treats a null reference as dead; getReferent dereferences its argument directly, so it
 * needs a non-null reference.
 */
package com.dalrira.news.utils;

import com.dalrira.news.annotation.KeepSource;

import java.lang.ref.Reference;

@KeepSource
public class ReferenceUtils {

    public static <T> boolean isAlive(Reference<T> ref) {
        return ref != null && ref.get() != null;
    }

    public static <T> T getReferent(Reference<T> ref) {
        return ref.get();
    }
}
