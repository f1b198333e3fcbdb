package com.renroren.util;

/**
 * An operation on one argument that returns no result.
 */
public interface Action<T> {
    void perform(T t);
}
