/*
 * Walks an array with a cursor and turns elements into values of another type on demand through a
 * DataMapper, while the ContinuousFetchIterator superclass handles caching. Each position's key is
 * its decimal string. retrieve maps one element at a time, and peekElement reads only the
 * inherited cacheMap. The cursor starts at 0 for a non-empty array and at -1 otherwise. Moves that
 * would leave the array bounds are refused.
 */
package com.htc.photo.widgets.album;

import com.htc.model.DataMapper;

public class ArrayContinuousIterator<F, T> extends ContinuousFetchIterator<F, T> {
    private F[] array;
    /**
     * For a null or empty array this stays -1, and hasNext, hasPrevious, move and moveTo then
     * always fail.
     */
    private int position = -1;
    private DataMapper<F, T> mapper;

    public ArrayContinuousIterator(int maxCache, F[] list, DataMapper<F, T> mapper) {
        super(maxCache);
        this.array = list;
        this.mapper = mapper;
        if (this.array != null && this.array.length > 0) {
            this.position = 0;
        }
    }

    protected boolean isPositionInRange(int position) {
        if (this.array == null || position < 0 || position >= this.array.length) {
            return false;
        }
        return true;
    }

    @Override
    protected int getLastPosition() {
        // Both null and an empty array give -1 here.
        return this.array == null ? -1 : this.array.length - 1;
    }

    @Override
    protected int getStartPosition() {
        // Gives 0 even for an empty array; only a null array gives -1.
        return this.array == null ? -1 : 0;
    }

    @Override
    protected String getKey(int position) {
        if (!isPositionInRange(position)) {
            return null;
        }
        // Position 3 becomes the key "3"; an out-of-range position gets null, so peekElement
        // returns null for it.
        return position + "";
    }

    @Override
    protected T retrieve(int position) {
        T t = null;
        if (isPositionInRange(position)) {
            // The mapper must be set by this point, and it runs again on every call because
            // nothing is stored here.
            t = this.mapper.transform(this.array[position]);
        }
        return t;
    }

    public DataMapper<F, T> getMapper() {
        return this.mapper;
    }

    public void setMapper(DataMapper<F, T> mapper) {
        this.mapper = mapper;
    }

    @Override
    public int count() {
        return this.array == null ? 0 : this.array.length;
    }

    @Override
    public int currentPosition() {
        return this.position;
    }

    @Override
    public boolean hasNext() {
        // True only while a later element exists: with 5 elements, position 3 gives true and
        // position 4 gives false.
        return isPositionInRange(this.position) && this.position < getLastPosition();
    }

    @Override
    public boolean hasPrevious() {
        return isPositionInRange(this.position) && this.position > getStartPosition();
    }

    @Override
    public boolean move(int offest) {
        // From position 2 in a 5-element array, an offset of 2 lands on 4 and succeeds, while an
        // offset of 3 is refused and leaves the position as it was.
        if (!isPositionInRange(this.position + offest)) {
            return false;
        }
        this.position += offest;
        return true;
    }

    @Override
    public boolean moveTo(int pos) {
        if (!isPositionInRange(pos)) {
            return false;
        }
        this.position = pos;
        return true;
    }

    public T peekElement(int position) {
        T element;
        String key = getKey(position);
        // Only already cached values are returned; an uncached position yields null and triggers
        // no fetch or mapping.
        if (key == null || this.cacheMap == null) {
            element = null;
        } else {
            element = this.cacheMap.get(key);
        }
        return element;
    }

    public boolean hasInCache(T value) {
        // Matches by value, so it scans every cached entry.
        return this.cacheMap.containsValue(value);
    }

    public void setDataListener(CacheMap.DataListener<String, T> dataListener) {
        this.cacheMap.setDataListener(dataListener);
    }
}
