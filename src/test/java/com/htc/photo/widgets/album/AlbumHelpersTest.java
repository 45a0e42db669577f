/*
 * Tests the album's ArrayContinuousIterator, CacheMap and ManipulateInterpolator without Android.
 * Each iterator runs over the Integers 0 to count-1, mapped by NAMES to "photo n". A background
 * prefetch thread fills the iterator's cache, so tests poll through cached instead of reading it
 * once. Hosting.prefetchers finds those threads by their class-name suffix.
 */
package com.htc.photo.widgets.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.htc.model.DataMapper;
import com.htc.photo.widgets.Hosting;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/** The album's iterator, its cache and its drag interpolator, which need no Android. */
public class AlbumHelpersTest {
    /**
     * Maps row n to "photo n"; the update form ignores the old value, so a refetch gives the same
     * string.
     */
    private static final DataMapper<Integer, String> NAMES = new DataMapper<Integer, String>() {
        @Override
        public String transform(Integer from) {
            return "photo " + from;
        }

        @Override
        public String transform(Integer from, String oldTo) {
            return transform(from);
        }
    };

    /**
     * Each row value equals its position, so position p always maps to "photo p".
     */
    private static ArrayContinuousIterator<Integer, String> iterator(int cache, int count) {
        Integer[] rows = new Integer[count];
        for (int i = 0; i < count; i++) {
            rows[i] = i;
        }
        return new ArrayContinuousIterator<>(cache, rows, NAMES);
    }

    /** Waits for the prefetch thread to settle, then lists the cached positions. */
    private static List<Integer> cached(ArrayContinuousIterator<Integer, String> it, int expected) throws Exception {
        List<Integer> positions = new ArrayList<>();
        for (int tries = 0; tries < 300; tries++) {
            Thread.sleep(10);
            positions.clear();
            for (int i = 0; i < it.count(); i++) {
                if (it.peekElement(i) != null) {
                    positions.add(i);
                }
            }
            if (positions.size() == expected && tries > 5) {
                break;
            }
        }
        return positions;
    }

    @Test
    public void thePrefetchWindowCentresOnTheLastReadAndSlidesWithIt() throws Exception {
        ArrayContinuousIterator<Integer, String> it = iterator(4, 10);
        // A cache of 4 becomes 5, so the window is the read position plus or minus 2.
        assertEquals("an even cache grows by one", 5, it.getCacheMap().getMaxCache());
        assertEquals("photo 5", it.get(5));
        // Reading position 5 caches positions 3 to 7.
        assertEquals(List.of(3, 4, 5, 6, 7), cached(it, 5));
        it.get(7);
        // Reading 7 slides the window to 5 to 9; 9 is the last row.
        assertEquals(List.of(5, 6, 7, 8, 9), cached(it, 5));
        it.get(1);
        // Reading 1 would centre the window on -1 to 3, but it stays five wide and starts at 0,
        // giving 0 to 4.
        assertEquals("a read outside the window starts it anew", List.of(0, 1, 2, 3, 4), cached(it, 5));
        it.close();
        assertTrue(it.isClosed());
        // A closed iterator returns nothing from its cache.
        assertNull(it.peekElement(1));
        it.reStart();
        assertFalse(it.isClosed());
        it.close();
    }

    @Test
    public void aNewCacheSizeEndsTheWaitingPrefetcher() throws Exception {
        // Takes a snapshot of the existing prefetchers, so the difference taken after construction
        // leaves only this iterator's thread.
        Set<Thread> before = Hosting.prefetchers();
        ArrayContinuousIterator<Integer, String> it = iterator(3, 10);
        Set<Thread> old = Hosting.prefetchers();
        old.removeAll(before);
        it.updateCacheSize(5);
        // The old thread must already be dead as soon as updateCacheSize returns.
        assertFalse(old.iterator().next().isAlive());
        it.get(5);
        // With size 5 the window matches the first test: 3 to 7 around position 5.
        assertEquals(List.of(3, 4, 5, 6, 7), cached(it, 5));
        it.close();
    }

    @Test
    public void fetchingEndsAtTheListsEdges() throws Exception {
        AtomicInteger ends = new AtomicInteger();
        // A cache of 5 over only three rows can never fill, so fetching stops at both ends.
        ArrayContinuousIterator<Integer, String> small = iterator(5, 3);
        small.setFetchListener(ends::incrementAndGet);
        small.get(1);
        assertEquals(List.of(0, 1, 2), cached(small, 3));
        assertTrue(ends.get() > 0);
        // Position 3 is past the end, and -2 from position 1 gives -1; both fail and leave the
        // position at 1.
        assertFalse(small.moveTo(3));
        assertFalse(small.move(-2));
        assertEquals(1, small.currentPosition());
        small.close();

        ArrayContinuousIterator<Integer, String> empty = iterator(5, 0);
        assertFalse(empty.hasNext() || empty.hasPrevious());
        // An empty list reports position -1.
        assertEquals(-1, empty.currentPosition());
        empty.close();
    }

    @Test
    public void theCacheEvictsItsOldestKey() {
        List<String> removed = new ArrayList<>();
        // Holds at most two keys.
        CacheMap<String, String> cache = new CacheMap<>(2);
        cache.setDataListener(new CacheMap.DataListener<String, String>() {
            @Override
            public void onInserted(String k, String v) {
            }

            @Override
            public void onRemoved(String v) {
                removed.add(v);
            }
        });
        cache.put("a", "A");
        cache.put("b", "B");
        // Putting a again replaces its value and makes it the newest, without removing anything.
        cache.put("a", "A2");
        assertEquals("a put again is the newest and evicts nothing", 2, cache.count());
        // Adding c evicts b, now the oldest, and the listener receives b's value, not its key.
        cache.put("c", "C");
        assertEquals(List.of("B"), removed);
        assertEquals("A2", cache.get("a"));
        assertFalse(cache.containKey("b"));

        // A capacity of 0 keeps nothing that is put into it.
        CacheMap<String, String> none = new CacheMap<>(0);
        none.put("a", "A");
        assertEquals(0, none.count());
    }

    @Test
    public void theInterpolatorFollowsTheDragThenEasesToItsEndOnce() {
        AtomicInteger ends = new AtomicInteger();
        ManipulateInterpolator interpolator = new ManipulateInterpolator();
        interpolator.setOnInterpolatorListener(new ManipulateInterpolator.InterpolatorListener() {
            @Override
            public void onInterpolatorEnd() {
                ends.incrementAndGet();
            }

            @Override
            public void onInterpolatorReverse() {
            }
        });
        interpolator.setCurrentInterpolation(100);
        // Drag shares below 0.45 give 0.
        assertEquals("below 45% of the drag nothing shows", 0f, interpolator.getInterpolation(0.1f), 0f);
        interpolator.setCurrentInterpolation(300);
        // The expected value is the drag share 0.8 rescaled from the range 0.45 to 1 onto 0 to 1,
        // which is about 0.636.
        assertEquals((0.8f - .45f) / .55f, interpolator.getInterpolation(0.2f), 1e-5f);
        assertEquals((0.8f - .45f) / .55f, interpolator.getInterpolation(0.2f), 1e-5f);
        assertEquals("the same frame asked a third time gives the drag's share", 0.8f,
                interpolator.getInterpolation(0.2f), 1e-5f);
        // A negative drag is clamped to 0.
        interpolator.setCurrentInterpolation(-5);
        assertEquals(0f, interpolator.getCurrentInterpolation(), 0f);

        // After finish, rising inputs must give values that never decrease, end at exactly 1, and
        // call onInterpolatorEnd once.
        interpolator.finish();
        float last = 0;
        for (int frame = 1; frame < 60; frame++) {
            float value = interpolator.getInterpolation(0.2f + frame * 0.01f);
            assertTrue(value >= last);
            last = value;
        }
        assertEquals(1f, last, 0f);
        assertEquals(1, ends.get());
        // After reset, a second finish eases to the end again and raises the end count to 2.
        interpolator.reset();
        interpolator.finish();
        for (int frame = 1; frame < 60; frame++) {
            interpolator.getInterpolation(frame * 0.01f);
        }
        assertEquals(2, ends.get());
    }
}
