/*
 * Unwraps a Reference, and checks null-tolerantly whether it still holds a referent.
 */
package com.dalrira.news.utils;

import com.dalrira.news.annotation.KeepSource;

import java.lang.ref.Reference;

@KeepSource
public class References {

    public static <T> T get(Reference<T> reference) {
        return reference.get();
    }

    public static <T> boolean check(Reference<T> reference) {
        // True only when the reference exists and get() has not returned null.
        return reference != null && reference.get() != null;
    }

}
