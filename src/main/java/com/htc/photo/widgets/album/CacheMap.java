/*
 * Keeps at most maxCache entries and evicts the least recently put key once that limit is passed.
 * A TreeMap holds the values, so keys must be comparable, while mapKeys records put order with the
 * oldest first. Both are changed together under the object lock. An optional listener is told
 * about inserts, evictions and removals, but not about clear.
 */
package com.htc.photo.widgets.album;

import java.util.ArrayList;
import java.util.TreeMap;

public class CacheMap<K, V> {
    private int maxCache = 10;
    private TreeMap<K, V> map = new TreeMap<>();
    /**
     * Put order with the oldest at index 0; putting a key again moves it to the end.
     */
    private ArrayList<K> mapKeys = new ArrayList<>();
    private DataListener<K, V> dataListener = null;

    public interface DataListener<K, V> {
        void onInserted(K k, V v);

        void onRemoved(V v);
    }

    public CacheMap() {
    }

    public CacheMap(int maxCache) {
        this.maxCache = maxCache;
    }

    public int getMaxCache() {
        return this.maxCache;
    }

    public synchronized void put(K key, V value) {
        // When maxCache is zero or less, put stores nothing.
        if (this.maxCache > 0) {
            boolean bExist = this.mapKeys.remove(key);
            this.mapKeys.add(key);
            this.map.put(key, value);
            if (this.dataListener != null) {
                // The listener runs while the lock is held, and before any eviction.
                this.dataListener.onInserted(key, value);
            }
            // Only a new key can push the size past the limit. With maxCache 2, putting a, b, then
            // c evicts a; putting a again before c would evict b instead.
            if (!bExist && this.mapKeys.size() > this.maxCache) {
                K deprecatedKey = this.mapKeys.remove(0);
                V obj = this.map.remove(deprecatedKey);
                if (this.dataListener != null) {
                    this.dataListener.onRemoved(obj);
                }
            }
        }
    }

    public synchronized V get(K key) {
        return this.map.get(key);
    }

    public synchronized boolean containKey(K key) {
        return this.map.containsKey(key);
    }

    public synchronized void clear() {
        // The listener is not told about entries dropped here.
        this.mapKeys.clear();
        this.map.clear();
    }

    public synchronized int count() {
        return this.mapKeys.size();
    }

    public synchronized void remove(K key) {
        this.mapKeys.remove(key);
        if (this.dataListener == null) {
            this.map.remove(key);
        } else {
            // The listener receives null when the key was not present.
            this.dataListener.onRemoved(this.map.remove(key));
        }
    }

    public void setDataListener(DataListener<K, V> dataListener) {
        this.dataListener = dataListener;
    }

    public synchronized boolean containsValue(V value) {
        return this.map.containsValue(value);
    }
}
