/*
 * Stand-in for the vendor's com.htc.model library: the event an iterator sends its listeners.
 */
package com.htc.model;

import java.util.EventObject;

public class BiIteratorDataEvent extends EventObject {
    public BiIteratorDataEvent(Object source) {
        super(source);
    }
}
