/*
 * Checks PixelGroup geometry and PixelGroupMap bookkeeping. On the group side it tests membership,
 * bounds, barycentre, hull area, mean over an image, ROI shapes and overlap. On the map side it
 * tests size statistics, the size histogram, the size image, moving groups between maps and
 * removing groups by size.
 */
package com.zenrilin.pixelgrouping;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ij.gui.Roi;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.awt.Point;
import java.awt.Rectangle;

import org.junit.jupiter.api.Test;

class PixelGroupTest {
    /**
     * Builds a side-by-side square of points whose top-left corner is (x0, y0).
     */
    static PixelGroup square(int x0, int y0, int side) {
        PixelGroup g = new PixelGroup();
        for (int y = y0; y < y0 + side; y++)
            for (int x = x0; x < x0 + side; x++)
                g.Append(x, y);
        return g;
    }

    @Test
    void geometryOfOneGroup() {
        PixelGroup g = square(0, 0, 4);
        g.Append(new Point(3, 3));
        // The 4x4 square already holds (3,3), so the count stays at 16.
        assertEquals(16, g.Count(), "a repeated point is kept once");
        assertTrue(g.Contains(new Point(2, 1)));
        assertEquals(new Rectangle(0, 0, 4, 4), g.GetBoundingRect());
        // The coordinates 0 to 3 average 1.5, but the expected barycentre is the whole point
        // (1,1).
        assertEquals(new Point(1, 1), g.GetBarycenter());
        // The points span 0 to 3 on each axis, so the hull is a 3 by 3 square of area 9.
        assertEquals(9f, g.GetArea(), 1e-6f);

        ImageProcessor ip = new ByteProcessor(6, 6);
        for (int i = 0; i < 36; i++)
            ip.set(i, i % 6);
        assertEquals(1.5f, g.CalcMean(ip), 1e-6f);

        assertEquals(new Rectangle(0, 0, 4, 4), g.GetRoi(PixelGroup.RoiType.Rectangular).getBounds());
        // An elliptic ROI is an oval fitted to the same 4 by 4 bounds.
        assertEquals(Roi.OVAL, g.GetRoi(PixelGroup.RoiType.Elliptic).getType());
        assertEquals(new Rectangle(0, 0, 4, 4), g.GetRoi(PixelGroup.RoiType.Elliptic).getBounds());
        assertEquals(Roi.POLYGON, g.GetRoi(PixelGroup.RoiType.ConvexHull).getType());
    }

    @Test
    void overlapOfTwoGroups() {
        PixelGroup a = square(0, 0, 4);
        PixelGroup b = square(2, 2, 4);
        assertTrue(a.Intersects(b));
        assertFalse(a.Intersects(square(10, 10, 2)));
        // Hulls of area 9 each overlap in a 1x1 square.
        assertEquals(9f, a.IntersectionRatio(b), 1e-4f);
    }

    /**
     * Each group is a vertical column at x = 0, 2, 4 and so on. The gap of one column keeps the
     * groups from touching.
     */
    static PixelGroupMap mapOfSizes(int... sizes) {
        PixelGroupMap map = new PixelGroupMap();
        int x = 0;
        for (int size : sizes) {
            PixelGroup g = new PixelGroup();
            for (int i = 0; i < size; i++)
                g.Append(x, i);
            map.AddGroup(g);
            x += 2;
        }
        return map;
    }

    @Test
    void groupMapFiltersAndMeasuresBySize() {
        PixelGroupMap map = mapOfSizes(1, 3, 5, 5);
        // (1 + 3 + 5 + 5) / 4 = 3.5.
        assertEquals(3.5f, map.GetAverageGroupSize(), 1e-6f);
        // The deviations are -2.5, -0.5, 1.5 and 1.5. Their squares sum to 6.25 + 0.25 + 2.25 +
        // 2.25 = 11, and dividing by n = 4 gives a population deviation.
        assertEquals((float) Math.sqrt(11.0 / 4.0), map.GroupSizeStandardDeviation(), 1e-6f);
        assertEquals(5, map.GetMaxGroupSize());
        // The histogram is indexed by group size from 0 to the maximum size, 5.
        assertArrayEquals(new int[] {0, 1, 0, 1, 0, 2}, map.GetGroupSizeHistogram());
        ImageProcessor sizeImage = map.GetGroupSizeImage(2, 6);
        assertEquals(3, sizeImage.getWidth());
        assertEquals(3, sizeImage.get(0));
        assertEquals(5, sizeImage.get(2));
        // A second argument of 300 makes the result a 16-bit image instead of an 8-bit one.
        assertTrue(map.GetGroupSizeImage(2, 300) instanceof ShortProcessor);

        // Only the two size-5 groups move out, while the size-3 group stays, so the comparison is
        // strict.
        PixelGroupMap large = map.PopGroupsLargerThan(3);
        assertEquals(2, large.GroupCount());
        assertEquals(2, map.GroupCount());
        assertEquals(3, map.GetMaxGroupSize());

        // Append adds large's groups but leaves large holding its own two.
        map.Append(large);
        assertEquals(4, map.GroupCount());
        assertEquals(2, large.GroupCount());

        // Only the size-3 group survives, so sizes 1 and 5 are the ones removed.
        map.RemoveGroups(2, 4);
        assertEquals(1, map.GroupCount());
        assertEquals(3, map.GetMaxGroupSize());
        // With 4 and -1 the remaining size-3 group is removed as well.
        map.RemoveGroups(4, -1);
        assertTrue(map.IsEmpty());
    }
}
