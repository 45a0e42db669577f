/*
 * Keeps a sliding window of items cached around the most recently read position, filled by a
 * low-priority background thread. Every fastGet or enqueuePosition call pushes a position onto a
 * blocking queue. The Prefetcher thread takes the newest position, recenters its window on it, and
 * grows or slides the window one item at a time, evicting from the far side once the cache is
 * full. init creates the cache map and the thread together and close tears them down, so size
 * changes and restarts rebuild both.
 */
package com.htc.photo.widgets.album;

import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;

public abstract class ContinuousFetchIterator<F, T> extends AbstractIterator<F, T>
{
    private LinkedBlockingQueue<Integer> preFetchQueue;
    private static final String LOG_TAG = "HtcModel";
    private static final boolean LOG_FLAG = false;
    private static final String PREFIX = "[ContiniousFetchIterator] ";
    private Prefetcher preFetcher = null;
    private FetchListener mFetchListener;
    /**
     * Sentinel queued by close so that a thread blocked in take wakes up and leaves its loop.
     */
    private static int STOP_PRE_FETCH_FLAG = Integer.MIN_VALUE;

    public ContinuousFetchIterator(int maxCache)
    {
        preFetchQueue = new LinkedBlockingQueue<Integer>();
        init(maxCache);
    }

    /**
     * Compares against the stored, already odd-adjusted maximum, so passing 4 while the map holds
     * 5 still stops the thread and rebuilds with 5.
     */
    public void updateCacheSize(int size)
    {
        int oldSize = cacheMap.getMaxCache();
        if (oldSize != size)
        {
            if (preFetcher != null && preFetcher.isAlive())
                close();
            preFetcher = null;
            System.gc();
            init(size);
        }
    }

    private void init(int maxCache)
    {
        // Even sizes are bumped to the next odd number, so 4 becomes 5 and a full window holds the
        // read position plus two on each side. Zero or a negative size disables caching, and no
        // thread is started.
        if (maxCache > 0)
        {
            if (maxCache % 2 == 0)
                maxCache++;
        }
        else
            maxCache = 0;
        // The old map is emptied and replaced rather than resized, so every cached item is lost on
        // init.
        if (cacheMap != null)
        {
            cacheMap.clear();
            cacheMap = null;
            System.gc();
        }
        cacheMap = new CacheMap<String, T>(maxCache);
        if (maxCache > 0)
        {
            preFetcher = new Prefetcher(maxCache);
            preFetcher.start();
        }
    }

    public void reStart()
    {
        int oldSize = cacheMap.getMaxCache();
        if (preFetcher != null && preFetcher.isAlive())
            close();
        init(oldSize);
    }

    /**
     * Only drops pending positions; the thread keeps running and the cache keeps its contents.
     */
    public void pause()
    {
        preFetchQueue.clear();
    }

    /**
     * Reports closed when no thread exists, including after init with size zero, or when the
     * thread has exited.
     */
    public boolean isClosed()
    {
        boolean ret = false;
        if (preFetcher == null)
            ret = true;
        else
            if (!preFetcher.isAlive())
                ret = true;
        return ret;
    }

    public void close()
    {

        // The flag alone cannot end a thread blocked in take, so the sentinel is queued too. join
        // waits at most 500 ms, and the reference is dropped whether or not the thread has
        // finished.
        if (preFetcher != null)
        {
            preFetcher.stopPrefetch();
            preFetchQueue.add(STOP_PRE_FETCH_FLAG);
            try
            {
                preFetcher.join(500);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            preFetchQueue.clear();
            preFetcher = null;
        }
        releaseResources();
        System.gc();
    }

    public void releaseResources()
    {

        cacheMap.clear();
    }

    @Override
    protected T fastGet(int position)
    {
        T data = super.fastGet(position);
        // While a Prefetcher runs, every read, cached or not, is queued so it recenters its window
        // on it.
        if (preFetcher != null)
            preFetchQueue.add(position);
        return data;
    }

    /**
     * init owns the map and pairs it with a thread sized to match, so replacing it from outside is
     * refused.
     */
    @Override
    public final void setCacheMap(CacheMap<String, T> cacheMap)
    {
        throw new IllegalStateException("ContiniousFetchIterator shall not set CacheMap explicitly.");
    }

    protected abstract int getStartPosition();
    protected abstract int getLastPosition();

    public static interface FetchListener
    {
        void onFetchEnd();
    }
    public void setFetchListener(FetchListener l)
    {
        this.mFetchListener = l;
    }
    public void enqueuePosition( int position)
    {
        if(preFetchQueue != null)
            preFetchQueue.add(position);
    }
    private class Prefetcher extends Thread
    {
        /**
         * Inclusive bounds of the cached window; -1 means no window yet.
         */
        int start = -1;
        int end = -1;
        boolean stopPrefetch = false;
        int cacheMapMaxCache = 0;

        public Prefetcher(int size)
        {
            this.cacheMapMaxCache = size;
        }

        private boolean hasNewPosition()
        {
            return preFetchQueue.size() > 0;
        }

        /**
         * Skips positions with a null key or an existing entry, so re-entering cached ground after
         * recentering does not reload items.
         */
        private void fetch(int position)
        {
            String key = getKey(position);

            if (key != null && !cacheMap.containKey(key))
                cacheMap.put(key, retrieve(position));
        }

        private void remove(int position)
        {
            String key = getKey(position);
            cacheMap.remove(key);
        }

        public void stopPrefetch()
        {
            stopPrefetch = true;
        }

        public void run()
        {
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            int position;
            try
            {
                while (!stopPrefetch)
                {
                    position = preFetchQueue.take();
                    if(position == STOP_PRE_FETCH_FLAG)
                    {
                        break;
                    }
                    // When more positions are waiting, this one is dropped, so reads of 3, 4 and 5
                    // queued together leave only 5 to be served.
                    if (hasNewPosition())
                        continue;
                    boolean done = false;
                    if (start == -1 || end == -1)
                        start = end = position;
                    // A position outside the window starts a new one-item window there; the old
                    // range is not passed to remove.
                    if (position < start || end < position)
                        start = end = position;
                    if (start == end)
                        fetch(start);
                    while (!stopPrefetch)
                    {
                        // Trace with maximum 5 and position 10: [10,10] grows to [9,10], [9,11],
                        // [8,11] and [8,12]. The equal-distance branch then stops at the full,
                        // centred window.
                        int totalCacheElement = end - start + 1;
                        // A window spanning count() items holds everything, so nothing more can be
                        // fetched.
                        if (totalCacheElement == count())
                        {
                            done = true;
                            if( mFetchListener != null )
                                mFetchListener.onFetchEnd();
                            break;
                        }
                        done = false;
                        // When the position is nearer the end, the end grows, dropping start first
                        // when full. A read at 11 in a full [8,12] slides it to [9,13]. At the
                        // last position the window grows backward instead while there is room.
                        if ((position - start) > (end - position))
                        {
                            if (end != getLastPosition())
                            {
                                if (totalCacheElement == cacheMapMaxCache)
                                {
                                    remove(start);
                                    start++;
                                }
                                fetch(end + 1);
                                end++;
                                done = true;
                            }
                            else if (totalCacheElement < cacheMapMaxCache)
                            {
                                fetch(start - 1);
                                start--;
                                done = true;
                            }
                        }
                        else if ((position - start) == (end - position))
                        {
                            // A full window centred on the position is final; the loop leaves
                            // without onFetchEnd and waits for the next position.
                            if (totalCacheElement == cacheMapMaxCache)
                                break;
                            else if (start != getStartPosition())
                            {
                                if (totalCacheElement == cacheMapMaxCache)
                                {
                                    remove(end);
                                    end--;
                                }
                                fetch(start - 1);
                                start--;
                                done = true;
                            }
                            else if (totalCacheElement < cacheMapMaxCache)
                            {
                                fetch(end + 1);
                                end++;
                                done = true;
                            }
                        }
                        else
                        {
                            // When the position is nearer the start, start moves back, evicting
                            // end when full. At the first position the end grows while there is
                            // room.
                            if (start != getStartPosition())
                            {
                                if (totalCacheElement == cacheMapMaxCache)
                                {
                                    remove(end);
                                    end--;
                                }
                                fetch(start - 1);
                                start--;
                                done = true;
                            }
                            else if (totalCacheElement < cacheMapMaxCache)
                            {
                                fetch(end + 1);
                                end++;
                                done = true;
                            }
                        }
                        // When no step is possible, such as a full window pinned against an edge
                        // of the range, this pass ends and reports onFetchEnd.
                        if (!done)
                        {
                            if( mFetchListener != null )
                                mFetchListener.onFetchEnd();
                            break;
                        }
                        // A newly queued read interrupts the fill after one step, so the window
                        // follows it.
                        if (hasNewPosition())
                            break;
                    }
                }
            }
            catch (InterruptedException e)
            {}
            catch (Exception e)
            {
                Log.w(LOG_TAG, PREFIX + e.getMessage(), e);
            }
            finally
            {
                // The queue is emptied whether the thread stopped on the flag, by interrupt, or
                // after an exception.
                preFetchQueue.clear();
            }
        }
    }
}
