/*
 * Base for positional iterators that read items through an optional string-keyed cache and notify
 * registered listeners of changes. Subclasses supply a key and a loader for each position. fastGet
 * checks the cache first and calls retrieve only on a miss. The navigation methods go through get,
 * which needs moveTo to accept the position before reading; current reads without moving.
 */
package com.htc.photo.widgets.album;

import com.htc.model.BiIteratorDataEvent;
import com.htc.model.BiIteratorDataListener;
import com.htc.model.BiIteratorEx;

import java.util.ArrayList;
import java.util.NoSuchElementException;

public abstract class AbstractIterator<F, T> implements BiIteratorEx<F, T> {
	private static final String LOG_TAG = "HtcModel";
	private static final boolean LOG_FLAG = false;
	private static final String PREFIX = "[AbstractIterator] ";
	private ArrayList<BiIteratorDataListener> listenerList = new ArrayList<BiIteratorDataListener>();
    protected CacheMap<String, T> cacheMap = new CacheMap<String, T>();

	protected AbstractIterator() {
	}

	/**
	 * Caching is skipped when the map is null or its maximum is zero. A null item is never stored,
	 * so a missing entry is retrieved again on every call.
	 */
	protected T fastGet(int position) {
        String key = getKey(position);
        T data = null;
        if (cacheMap != null && cacheMap.getMaxCache() > 0 && cacheMap.containKey(key)) {
            data = cacheMap.get(key);
        } else {
            data = retrieve(position);
            if (cacheMap != null && cacheMap.getMaxCache() > 0 && key != null && data != null) {
                cacheMap.put(key, data);
            }
        }
		return data;

	}

	public CacheMap<String, T> getCacheMap() {
		return cacheMap;
	}

	public void setCacheMap(CacheMap<String, T> cacheMap) {
		this.cacheMap = cacheMap;
	}

	protected abstract String getKey(int position);
	protected abstract T retrieve(int position);

	/**
	 * One event is built per call and handed to every listener in registration order.
	 */
	protected void fireContentsChanged(Object source) {
		if (listenerList.size() > 0) {
			// Create data event
			BiIteratorDataEvent dataEvent = new BiIteratorDataEvent(source);

			// Notify all the data listeners
			for (BiIteratorDataListener dl : listenerList)
				dl.contentsChanged(dataEvent);
		}
	}

	@Override
	public T current() {
		return fastGet(this.currentPosition());
	}

	@Override
	public T first() {
		return get(0);
	}

	@Override
	public T get(int postition) {
		// If moveTo rejects the position, for example -1 from previous at the first item,
		// NoSuchElementException is thrown before any read.
		if (!moveTo(postition))
			throw new NoSuchElementException();
		return fastGet(postition);
	}

	@Override
	public T last() {
		return get(count() - 1);
	}

	@Override
	public T next() {
		return get(currentPosition() + 1);
	}

	@Override
	public T previous() {
		return get(currentPosition() - 1);
	}

	@Override
	public void addDataListener(BiIteratorDataListener dl) {
		// Null listeners and repeats are ignored, so each listener is notified at most once per
		// change.
		if (dl != null && !this.listenerList.contains(dl))
			this.listenerList.add(dl);
	}

	@Override
	public void removeDataListener(BiIteratorDataListener dl) {
		if (dl != null && this.listenerList.contains(dl))
			this.listenerList.remove(dl);
	}
}
