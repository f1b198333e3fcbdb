package com.renroren.util;

/**
 * Represents an operation that accepts two input arguments and returns no result.
 */
public interface PairCallback<T, U> {
    /**
     * The first argument is typed T and the second U.
     */
    void accept(T t, U u);
}
