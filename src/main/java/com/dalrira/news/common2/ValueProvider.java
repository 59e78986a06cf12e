/*
 * Functional interface supplying a value of type T on demand.
 */
package com.dalrira.news.common2;

@FunctionalInterface
public interface ValueProvider<T> {
    T get();
}
