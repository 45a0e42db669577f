/*
 * Stand-in for the vendor's com.htc.model library: the two-way iterator that the album's
 * iterators implement, with only the members they override.
 */
package com.htc.model;

public interface BiIteratorEx<F, T> {
    T current();

    T first();

    T get(int position);

    T last();

    T next();

    T previous();

    int count();

    int currentPosition();

    boolean hasNext();

    boolean hasPrevious();

    boolean move(int offset);

    boolean moveTo(int position);

    void addDataListener(BiIteratorDataListener dl);

    void removeDataListener(BiIteratorDataListener dl);
}
