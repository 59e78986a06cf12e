/*
 * Functional interface that merges two strings into one string result.
 */
package com.dalrira.news.common2;

@FunctionalInterface
public interface BinaryStringOp {
    String combine(String a, String b);
}
