/*
 * Stand-in for the vendor's com.htc.model library: turns a source item into the item an
 * iterator hands out.
 */
package com.htc.model;

public interface DataMapper<F, T> {
    T transform(F from);

    T transform(F from, T oldTo);
}
