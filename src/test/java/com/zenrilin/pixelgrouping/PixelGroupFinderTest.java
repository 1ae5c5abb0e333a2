package com.zenrilin.pixelgrouping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.zenrilin.Container.IntHashSet;
import com.zenrilin.PixelSorting.PixelBin;

import ij.process.ByteProcessor;

import java.awt.Point;

import org.junit.jupiter.api.Test;

class PixelGroupFinderTest {
    @Test
    void floodFill2KeepsVisitedSetAndReleasesIt() {
        // A 3x3 block of 100 in a 6x6 black image.
        ByteProcessor bp = new ByteProcessor(6, 6);
        bp.setValue(100);
        bp.setRoi(1, 1, 3, 3);
        bp.fill();
        IntHashSet all = new IntHashSet(36);
        for (int i = 0; i < 36; i++)
            all.Add(i);

        PixelGroupFinder2 finder = new PixelGroupFinder2(bp);
        PixelGroup group = finder.FloodFill2(all, new Point(2, 2), 0.5f, true);
        assertEquals(9, group.Count());
        assertNull(finder.FloodFill2(all, new Point(2, 2), 0.5f, true), "seed already visited");
        assertNull(finder.FloodFill2(all, new Point(0, 0), 0.5f, true), "zero seed ignored");

        PixelBin bin = new PixelBin(100);
        for (Point p : group.GetMembers())
            bin.AddIndex(p.y * 6 + p.x);
        finder.RemoveVisitedIndices(bin);
        assertEquals(9, finder.FloodFill2(all, new Point(2, 2), 0.5f, true).Count());
    }
}
