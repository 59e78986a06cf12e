/*
 * Mutable int box whose setter returns the holder, so calls can be chained.
 */
package com.dalrira.news.common2;

public class ValueHolder {
    private int value;

    public int getValue() {
        return value;
    }

    public ValueHolder setValue(int value) {
        this.value = value;
        return this;
    }
}
