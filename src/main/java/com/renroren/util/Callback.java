package com.renroren.util;

/**
 * Receives one result and returns nothing.
 */
public interface Callback<T> {
    void accept(T t);
}
