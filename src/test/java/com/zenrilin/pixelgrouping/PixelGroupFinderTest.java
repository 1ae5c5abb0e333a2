/*
 * Tests region finding on small synthetic images. PixelGroupFinder labels connected regions of
 * 8-bit, 16-bit and float images, and EquivalenceSet merges touching labels into one.
 * PixelGroupFinder2 grows one group from a seed within a tolerance band. Its static form marks
 * taken pixels in the image, while an instance remembers visited pixels across calls, limits
 * growth to a given index set and must hand each pixel to only one of two concurrent fills.
 */
package com.zenrilin.pixelgrouping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.zenrilin.Container.IntHashSet;
import com.zenrilin.PixelSorting.PixelBin;

import ij.ImagePlus;
import ij.process.ByteProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CyclicBarrier;

import org.junit.jupiter.api.Test;

class PixelGroupFinderTest {
    /** A U (arms at x=0 and x=4, joined only by the bottom row) and a dot at (6,0), in 7x5. */
    static void drawU(ImageProcessor ip, float value) {
        // Each arm has 5 pixels and the bottom row adds 3 between them, so the U has 13 pixels.
        // The dot adds a separate group of 1.
        for (int y = 0; y < 5; y++) {
            ip.setf(0, y, value);
            ip.setf(4, y, value);
        }
        for (int x = 1; x < 4; x++)
            ip.setf(x, 4, value);
        ip.setf(6, 0, value);
    }

    static List<Integer> sizes(Collection<PixelGroup> groups) {
        List<Integer> sizes = new ArrayList<>();
        for (PixelGroup g : groups)
            sizes.add(g.Count());
        // Sorting makes the check independent of the order in which groups are returned.
        Collections.sort(sizes);
        return sizes;
    }

    @Test
    void connectedRegionsOfByteShortAndFloatImages() {
        List<Integer> expected = Arrays.asList(1, 13);
        ByteProcessor bp = new ByteProcessor(7, 5);
        drawU(bp, 200);
        // The arms join only through the bottom row, yet the U must come back as one 13-pixel
        // group, with the dot as a separate group.
        assertEquals(expected, sizes(PixelGroupFinder.FindConnectedPixels(bp, ImagePlus.GRAY8)));

        ShortProcessor sp = new ShortProcessor(7, 5);
        drawU(sp, 40000);
        assertEquals(expected, sizes(PixelGroupFinder.FindConnectedPixels(sp, ImagePlus.GRAY16)));

        FloatProcessor fp = new FloatProcessor(7, 5);
        drawU(fp, -1f);
        // Both 3s are inside the U but touch no U pixel, so they form their own two-pixel region.
        fp.setf(2, 1, 3f);
        fp.setf(2, 2, 3f);
        // The float finder with false returns the U and the dot, while the GRAY32 path returns
        // only the group of 3s.
        assertEquals(expected, sizes(PixelGroupFinder.FindConnectedPixelsFloat(fp, false)));
        assertEquals(Arrays.asList(2), sizes(PixelGroupFinder.FindConnectedPixels(fp, ImagePlus.GRAY32)));
    }

    @Test
    void equivalenceSetMergesTouchingLabels() {
        EquivalenceSet set = new EquivalenceSet();
        set.RegisterEquivalentLabels(new int[] {3, 5});
        set.RegisterEquivalentLabels(new int[] {1, 4});
        assertEquals(3, set.GetEquivalence(5));
        // The zeros join nothing, and linking 4 and 5 merges {3,5} with {1,4}. The whole set then
        // resolves to its smallest label, 1.
        set.RegisterEquivalentLabels(new int[] {0, 4, 5, 0});
        assertEquals(1, set.GetEquivalence(5));
        assertEquals(1, set.GetEquivalence(3));
        // A label that was never registered maps to itself.
        assertEquals(7, set.GetEquivalence(7));
    }

    @Test
    void floodFillTakesPixelsInsideTheToleranceBand() {
        ByteProcessor bp = new ByteProcessor(5, 5);
        bp.set(2, 2, 100);
        bp.set(1, 2, 140);
        bp.set(3, 2, 60);
        bp.set(2, 1, 160);
        bp.set(2, 3, 50);
        bp.set(4, 4, 100);
        // Around the seed value 100, the neighbours 140 and 60 join while 160 and 50 stay out.
        // That gives one row from x=1 to x=3.
        PixelGroup group = PixelGroupFinder2.FloodFill(bp, new Point(2, 2), 0.5f, true);
        assertEquals(3, group.Count());
        assertEquals(new Rectangle(1, 2, 3, 1), group.GetBoundingRect());
        assertEquals(160, bp.get(2, 1), "outside the band");
        assertEquals(0, bp.get(2, 2), "taken pixels are marked in the image");
        assertNull(PixelGroupFinder2.FloodFill(bp, new Point(2, 2), 0.5f, true));
        // (4,4) holds 100 but touches nothing, so it fills alone.
        assertEquals(1, PixelGroupFinder2.FloodFill(bp, new Point(4, 4), 0.5f, true).Count());
    }

    @Test
    void floodFill2KeepsVisitedSetAndReleasesIt() {
        // A 3x3 block of 100 in a 6x6 black image.
        ByteProcessor bp = new ByteProcessor(6, 6);
        bp.setValue(100);
        bp.setRoi(1, 1, 3, 3);
        bp.fill();
        // Every index is a valid source, so only the image values limit the fill.
        IntHashSet all = new IntHashSet(36);
        for (int i = 0; i < 36; i++)
            all.Add(i);

        PixelGroupFinder2 finder = new PixelGroupFinder2(bp);
        PixelGroup group = finder.FloodFill2(all, new Point(2, 2), 0.5f, true);
        assertEquals(9, group.Count());
        // The instance remembers the pixels it took, so the same seed gives null even though the
        // test never clears the image.
        assertNull(finder.FloodFill2(all, new Point(2, 2), 0.5f, true), "seed already visited");
        assertNull(finder.FloodFill2(all, new Point(0, 0), 0.5f, true), "zero seed ignored");

        PixelBin bin = new PixelBin(100);
        for (Point p : group.GetMembers())
            bin.AddIndex(p.y * 6 + p.x);
        // Forgetting the bin's indices makes the whole block fillable again, as the next line
        // shows.
        finder.RemoveVisitedIndices(bin);
        assertEquals(9, finder.FloodFill2(all, new Point(2, 2), 0.5f, true).Count());

        IntHashSet leftColumn = new IntHashSet(6);
        for (int y = 1; y < 4; y++)
            leftColumn.Add(y * 6 + 1);
        // A fresh finder is used so that no earlier visits interfere; 3 of the block's 9 pixels
        // qualify.
        assertEquals(3, new PixelGroupFinder2(bp).FloodFill2(leftColumn, new Point(1, 2), 0.5f, true).Count(),
                "only valid source indices join");
    }

    @Test
    void floodFill2FromTwoThreadsGivesEachPixelToOneGroup() throws InterruptedException {
        // Two fills start together from opposite corners of one 100x100 region and meet in the
        // middle; a pixel taken by both makes the groups add up to more than the region.
        ByteProcessor bp = new ByteProcessor(100, 100);
        bp.setValue(100);
        bp.fill();
        IntHashSet all = new IntHashSet(10000);
        for (int i = 0; i < 10000; i++)
            all.Add(i);
        // The race is repeated 20 times because thread interleavings differ between runs.
        for (int run = 0; run < 20; run++) {
            PixelGroupFinder2 finder = new PixelGroupFinder2(bp);
            // The barrier releases both threads together so that their fills overlap.
            CyclicBarrier start = new CyclicBarrier(2);
            int[] counts = new int[2];
            Thread[] fills = new Thread[2];
            for (int t = 0; t < 2; t++) {
                final int slot = t;
                fills[t] = new Thread(() -> {
                    try {
                        start.await();
                    } catch (Exception e) {
                        return;
                    }
                    // Slot 0 seeds at (0,0) and slot 1 at (99,99).
                    PixelGroup group = finder.FloodFill2(all, new Point(99 * slot, 99 * slot), 0.5f, true);
                    // A null result means the other thread had already taken this seed, which
                    // counts as 0.
                    counts[slot] = group == null ? 0 : group.Count();
                });
                fills[t].start();
            }
            for (Thread t : fills)
                t.join();
            // A sum of exactly 10000 means no pixel was left out and none was counted twice.
            assertEquals(10000, counts[0] + counts[1], "run " + run);
        }
    }
}
