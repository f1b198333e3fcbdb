/*
 * A boolean test on a value, with a shared always-false instance and an or combinator.
 */
package com.renroren.util;

import java.util.Objects;

public abstract class Predicate<T> {

    public abstract boolean test(T t);

    public static final Predicate NONE = new Predicate() {
        @Override
        public boolean test(Object o) {
            return false;
        }
    };

    public static <E> Predicate<E> none() {
        return (Predicate<E>) NONE;
    }

    /**
     * The combined predicate short-circuits: other is not called when this predicate already
     * returns true. A null other fails at once with NullPointerException.
     */
    public Predicate<T> or(Predicate<? super T> other) {
        Objects.requireNonNull(other);
        Predicate<T> self = this;
        return new Predicate<T>() {
            @Override
            public boolean test(T t) {
                return self.test(t) || other.test(t);
            }
        };
    }

}
