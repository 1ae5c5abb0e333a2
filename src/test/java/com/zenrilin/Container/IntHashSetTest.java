package com.zenrilin.Container;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class IntHashSetTest {
    @Test
    void addedValuesSharingSlotsAreFound() {
        IntHashSet set = new IntHashSet(4);
        for (int v = 0; v < 40; v++)
            set.Add(v * 7 - 100);
        for (int v = 0; v < 40; v++)
            assertTrue(set.Contains(v * 7 - 100), "value " + (v * 7 - 100));
        assertFalse(set.Contains(1));
        assertFalse(set.Contains(Integer.MIN_VALUE));
    }
}
