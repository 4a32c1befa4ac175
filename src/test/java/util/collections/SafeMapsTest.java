/*
 * Tests LinkedSafeMap and its subtype IndexedSafeMap: insertion order in both directions,
 * putIfAbsent keeping the old value, removal, iterators that keep working after entries are
 * removed, and equality that depends on entry order.
 */
package util.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class SafeMapsTest {

    private static <M extends LinkedSafeMap<String, Integer>> M fill(M map, String... keys) {
        // Each key gets its position as its value, so a=0, b=1, c=2; a repeated key keeps its
        // first value.
        for (int i = 0; i < keys.length; i++) map.putIfAbsent(keys[i], i);
        return map;
    }

    private static List<String> keys(Iterator<Map.Entry<String, Integer>> it) {
        List<String> keys = new ArrayList<>();
        while (it.hasNext()) keys.add(it.next().getKey());
        return keys;
    }

    @Test
    public void keepsInsertionOrderAndOldValueOnReput() {
        for (LinkedSafeMap<String, Integer> map : List.of(new LinkedSafeMap<String, Integer>(), new IndexedSafeMap<String, Integer>())) {
            fill(map, "a", "b", "c");
            // Returns the held 1 instead of storing 9, and b stays in second place.
            assertEquals(Integer.valueOf(1), map.putIfAbsent("b", 9));
            assertEquals(List.of("a", "b", "c"), keys(map.iterator()));
            assertEquals(List.of("c", "b", "a"), keys(map.descendingIterator()));
            assertEquals(Integer.valueOf(1), map.remove("b"));
            assertNull(map.remove("b"));
            assertEquals(2, map.size());
            assertEquals("a", map.eldest().getKey());
            assertEquals("c", map.newest().getKey());
        }
    }

    @Test
    public void iteratorsSurviveRemoval() {
        IndexedSafeMap<String, Integer> map = fill(new IndexedSafeMap<>(), "a", "b", "c", "d");
        Iterator<Map.Entry<String, Integer>> it = map.iterator();
        assertEquals("a", it.next().getKey());
        // Neither removal throws, and the iterator skips both removed entries, leaving only c.
        map.remove("b"); // the current cursor
        map.remove("d"); // the last entry
        assertEquals(List.of("c"), keys(it));
        assertFalse(map.contains("b"));

        // This iterator also returns e, which is added after the iterator was made.
        Iterator<Map.Entry<String, Integer>> live = map.iteratorWithAdditions();
        assertEquals("a", live.next().getKey());
        map.remove("a");
        map.putIfAbsent("e", 5);
        assertEquals(List.of("c", "e"), keys(live));

        LinkedSafeMap<String, Integer> one = fill(new LinkedSafeMap<>(), "x");
        Iterator<Map.Entry<String, Integer>> onlyOne = one.iterator();
        one.remove("x");
        // Removing the only entry leaves an unstarted iterator with nothing to return.
        assertFalse(onlyOne.hasNext());
    }

    @Test
    public void equalsAndHashCodeFollowOrderedEntries() {
        LinkedSafeMap<String, Integer> ab = fill(new LinkedSafeMap<>(), "a", "b");
        IndexedSafeMap<String, Integer> ab2 = fill(new IndexedSafeMap<>(), "a", "b");
        LinkedSafeMap<String, Integer> ba = new LinkedSafeMap<>();
        ba.putIfAbsent("b", 1);
        ba.putIfAbsent("a", 0);
        // An IndexedSafeMap equals a LinkedSafeMap that holds the same entries in the same order,
        // and their hash codes match.
        assertEquals(ab, ab2);
        assertEquals(ab.hashCode(), ab2.hashCode());
        assertNotEquals(ab, ba);
        // ba holds the same entries in another order: the maps are unequal, yet their hash codes
        // are the same.
        assertEquals(ab.hashCode(), ba.hashCode());
        ab2.remove("b");
        assertNotEquals(ab, ab2);
    }
}
