/*
 * Null checks over varargs: allNonNull reports the result, and the two require methods throw
 * NullPointerException at the first null argument.
 */
package com.dalrira.news.utils;

import com.dalrira.news.annotation.KeepSource;

@KeepSource
public class Preconditions {

    public static boolean allNonNull(Object... args) {
        for (Object arg : args) {
            if (arg == null) {
                return false;
            }
        }
        return true;
    }

    public static void requireAllNonNull(Object... args) {
        int i = 0;
        for (Object param : args) {
            if (param == null) {
                // i tracks the position, so (a, null, c) fails with "args[1] = null".
                throw new NullPointerException("args[" + i + "] = null");
            }
            i++;
        }
    }

    public static void requireNonNull(String message, Object... args) {
        for (Object param : args) {
            if (param == null) {
                throw new NullPointerException(message);
            }
        }
    }
}
