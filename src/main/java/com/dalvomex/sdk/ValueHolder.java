/*
 * Mutable single-value box; its value is null until setValue is called.
 */
package com.dalvomex.sdk;

public class ValueHolder<T> {
    private T value;

    public void setValue(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }
}
