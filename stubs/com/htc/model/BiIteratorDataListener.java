/*
 * Stand-in for the vendor's com.htc.model library: told when an iterator's contents change.
 */
package com.htc.model;

public interface BiIteratorDataListener {
    void contentsChanged(BiIteratorDataEvent event);
}
