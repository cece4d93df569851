/*
 * Holds two values of any types, fixed at construction and read back through getFirst and
 * getSecond.
 */
package com.pridalio.android.gamebase.base.data;

public class ResultPair<A, B> {
    private final A first;
    private final B second;

    public ResultPair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }
}
