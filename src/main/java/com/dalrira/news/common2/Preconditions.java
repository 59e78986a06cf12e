/*
 * Null guards that return their argument unchanged so calls can be chained inline, throwing
 * NullPointerException, optionally with a message, on null.
 */
package com.dalrira.news.common2;

public final class Preconditions {
    public static <T> T requireNonNull(T object) {
        if (object == null) {
            throw new NullPointerException();
        } else {
            return object;
        }
    }

    public static <T> T requireNonNull(T object, String message) {
        if (object == null) {
            throw new NullPointerException(message);
        } else {
            return object;
        }
    }
}
