/*
 * Blurs a vertical step from 0 to a high value with GaussFilter(2) on byte, float and colour
 * images. The outer columns must keep their values, and the columns on either side of the edge
 * must move toward each other without crossing the midpoint.
 */
package com.zenrilin.ImageFilter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import org.junit.jupiter.api.Test;

class GaussFilterTest {
    /** Left half 0, right half high: a vertical step edge between x=9 and x=10. */
    static void fillStep(ImageProcessor ip, int high) {
        for (int y = 0; y < ip.getHeight(); y++)
            for (int x = 0; x < ip.getWidth(); x++)
                ip.set(x, y, x < ip.getWidth() / 2 ? 0 : high);
    }

    static void assertSmoothedStep(ImageProcessor ip, float high) {
        assertEquals(0f, ip.getf(0, 2), 0.5f);
        assertEquals(high, ip.getf(19, 2), 0.5f);
        // Column 9 must rise above 5 but stay below half the high value, and column 10 must mirror
        // it from above.
        assertTrue(ip.getf(9, 2) > 5 && ip.getf(9, 2) < high / 2, "left of the edge rises");
        assertTrue(ip.getf(10, 2) > high / 2 && ip.getf(10, 2) < high - 5, "right of the edge drops");
    }

    @Test
    void smoothsByteImageStep() {
        ByteProcessor bp = new ByteProcessor(20, 5);
        fillStep(bp, 200);
        new GaussFilter(2).ApplyFilter(bp);
        assertSmoothedStep(bp, 200);
    }

    @Test
    void smoothsFloatImageStep() {
        FloatProcessor fp = new FloatProcessor(20, 5);
        // i % 20 is the column because the image is 20 wide, so this builds the same step through
        // the linear index.
        for (int i = 0; i < 100; i++)
            fp.setf(i, i % 20 < 10 ? 0f : 1000f);
        new GaussFilter(2).ApplyFilter(fp);
        assertSmoothedStep(fp, 1000);
        // Every row is the same, so the top and bottom border rows must end up equal.
        assertEquals(fp.getf(9, 0), fp.getf(9, 4), 1e-3f);
    }

    @Test
    void smoothsEachChannelOfColourImage() {
        ColorProcessor cp = new ColorProcessor(20, 5);
        for (int y = 0; y < 5; y++)
            for (int x = 0; x < 20; x++)
                cp.putPixel(x, y, x < 10 ? new int[] {0, 100, 50} : new int[] {200, 100, 150});
        new GaussFilter(2).ApplyFilter(cp);
        int[] rgb = new int[3];
        cp.getPixel(0, 2, rgb);
        assertEquals(0, rgb[0]);
        assertEquals(100, rgb[1]);
        assertEquals(50, rgb[2]);
        cp.getPixel(9, 2, rgb);
        assertTrue(rgb[0] > 5 && rgb[0] < 100, "red is smoothed");
        // Green is 100 on both sides and must stay exact, while red and blue are each blurred on
        // their own.
        assertEquals(100, rgb[1], "flat green keeps its value");
        assertTrue(rgb[2] > 50 && rgb[2] < 100, "blue is smoothed");
    }
}
