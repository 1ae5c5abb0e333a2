/*
 * Exercises the growable int and float arrays: appending single values and whole arrays, indexed
 * reads, removing one element or a range, copy construction, and turning an int array into an
 * IntHashSet. Each check compares only the filled part of the backing array, so spare capacity
 * never affects the result.
 */
package com.zenrilin.Container;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class DynamicArrayTest {
    /**
     * Copies just the first GetSize entries of the backing array, so slots past the size are
     * ignored.
     */
    static int[] used(DynamicIntArray arr) {
        return Arrays.copyOf((int[]) arr.GetArray(), arr.GetSize());
    }

    static float[] used(DynamicFloatArray arr) {
        return Arrays.copyOf((float[]) arr.GetArray(), arr.GetSize());
    }

    @Test
    void intArrayGrowsRemovesAndCopies() {
        DynamicIntArray arr = new DynamicIntArray();
        for (int i = 0; i < 60; i++)
            arr.Add(i);
        arr.Add(new int[] {100, 101});
        assertEquals(62, arr.GetSize());
        // Index 59 still holds 59 after the two-element append, and back() gives the last appended
        // value, 101, compared as a float.
        assertEquals(59, arr.Get(59));
        assertEquals(101f, arr.back());

        // The copy is taken before Remove(0), so it must still hold 62 elements starting at 0.
        DynamicIntArray copy = new DynamicIntArray(arr);
        arr.Remove(0);
        assertEquals(61, arr.GetSize());
        assertEquals(1, arr.Get(0));
        assertEquals(62, copy.GetSize(), "the copy is independent");
        assertEquals(0, copy.Get(0));

        DynamicIntArray small = new DynamicIntArray(new int[] {0, 1, 2, 3, 4, 5});
        // On {0,1,2,3,4,5}, Remove(1, 3) drops the entries at indices 1 and 2 and leaves
        // {0,3,4,5}, so the end of the range is exclusive.
        small.Remove(1, 3);
        assertArrayEquals(new int[] {0, 3, 4, 5}, used(small));
        small.Add(6);
        assertArrayEquals(new int[] {0, 3, 4, 5, 6}, used(small));

        // Start from one element and from a copy of an empty array, checking that Add still works
        // from those sizes.
        DynamicIntArray one = new DynamicIntArray(new int[] {7});
        one.Add(8);
        assertArrayEquals(new int[] {7, 8}, used(one));
        DynamicIntArray fromEmpty = new DynamicIntArray(new DynamicIntArray());
        fromEmpty.Add(3);
        assertArrayEquals(new int[] {3}, used(fromEmpty));

        // The set is built from what is left after Remove(1, 3), so it has 3 and not 1.
        IntHashSet set = small.AsHashSet();
        assertTrue(set.Contains(3));
        assertFalse(set.Contains(1));
    }

    @Test
    void floatArrayAdoptsValuesAndRemovesRanges() {
        DynamicFloatArray arr = new DynamicFloatArray(new float[] {1, 2, 3});
        assertEquals(3, arr.GetSize());
        arr.Add(4);
        arr.Add(new float[] {5, 6});
        assertArrayEquals(new float[] {1, 2, 3, 4, 5, 6}, used(arr));
        arr.Remove(1, 3);
        assertArrayEquals(new float[] {1, 4, 5, 6}, used(arr));
        // {1,4,5,6} loses 6, the value at index 3, so a single argument is an index, not a value
        // to look for.
        arr.Remove(3);
        assertArrayEquals(new float[] {1, 4, 5}, used(arr));
        assertEquals(5f, arr.back());
    }
}
