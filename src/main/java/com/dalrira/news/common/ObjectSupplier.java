package com.dalrira.news.common;

import com.dalrira.news.common2.ValueProvider;

/**
 * Supplies an object on demand, e.g. the host's ad API.
 */
public interface ObjectSupplier<T> extends ValueProvider<T> {
}
