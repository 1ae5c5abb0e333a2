/*
 * Checks the integer hash set's Add, Contains and Remove when many values share few slots. It also
 * checks that HashSet2D matches x and y as a pair, and that IntLinkedList pops in the order values
 * were added.
 */
package com.zenrilin.Container;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class IntHashSetTest {
    @Test
    void addedValuesSharingSlotsAreFound() {
        IntHashSet set = new IntHashSet(4);
        // The values run from -100 to 173 in steps of 7, so negative keys are covered and 40 keys
        // must share 4 slots.
        for (int v = 0; v < 40; v++)
            set.Add(v * 7 - 100);
        for (int v = 0; v < 40; v++)
            assertTrue(set.Contains(v * 7 - 100), "value " + (v * 7 - 100));
        assertFalse(set.Contains(1));
        // Integer.MIN_VALUE is an extreme key that was never added.
        assertFalse(set.Contains(Integer.MIN_VALUE));
    }

    @Test
    void removeUnlinksHeadMiddleAndTailNodes() {
        // Capacity 1 gives a single slot; the chain is 1 (head), 5, 4, 3, 2 (tail).
        IntHashSet set = new IntHashSet(1);
        for (int v = 1; v <= 5; v++)
            set.Add(v);
        // Once 1 is gone, 5 is the new head; 3 then sits in the middle of 4, 3, 2, and 2 is the
        // tail, so 4 is the only value left.
        set.Remove(1);
        set.Remove(5);
        set.Remove(3);
        set.Remove(2);
        assertFalse(set.Contains(1));
        assertFalse(set.Contains(5));
        assertFalse(set.Contains(3));
        assertFalse(set.Contains(2));
        assertTrue(set.Contains(4));

        // Every one of 40 values is removed from a 4-slot set, so every chain has to empty
        // completely.
        set = new IntHashSet(4);
        for (int v = 0; v < 40; v++)
            set.Add(v);
        for (int v = 0; v < 40; v++)
            set.Remove(v);
        for (int v = 0; v < 40; v++)
            assertFalse(set.Contains(v), "value " + v);
    }

    @Test
    void hashSet2DAndLinkedList() {
        HashSet2D set = new HashSet2D();
        set.Add(3, 4);
        assertTrue(set.Contains(3, 4));
        assertFalse(set.Contains(3, 5));
        set.Add(1, 2);
        // (1,4) and (3,2) mix the coordinates of the two stored points, so each must be rejected.
        assertFalse(set.Contains(1, 4), "x of one point, y of another");
        assertFalse(set.Contains(3, 2));
        assertTrue(set.Contains(1, 2));

        IntLinkedList list = new IntLinkedList();
        // An empty list gives null instead of throwing, both at the start and after it has been
        // drained.
        assertNull(list.PopFront());
        list.Add(7);
        list.Add(8);
        list.Add(9);
        assertEquals(7, list.PopFront().value);
        assertEquals(8, list.PopFront().value);
        // A value added between pops still goes behind the 9 that is already waiting.
        list.Add(10);
        assertEquals(9, list.PopFront().value);
        assertEquals(10, list.PopFront().value);
        assertTrue(list.IsEmpty());
        assertNull(list.PopFront());
    }
}
