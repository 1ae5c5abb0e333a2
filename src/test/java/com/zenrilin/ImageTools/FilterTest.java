/*
 * Runs Filter's edge operations on a float step from 0 to 100: difference of Gaussians, Sharpen,
 * and the Laplace filter on a single dot. UnsharpMask is checked through the mask image it shows
 * and adds to the input. RemoveSinglePeaks must clear isolated bright pixels from float and byte
 * images and keep dense groups, and ApplyMask must zero pixels where the mask is not positive.
 */
package com.zenrilin.ImageTools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ij.ImagePlus;
import ij.WindowManager;
import ij.macro.Interpreter;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import org.junit.jupiter.api.Test;

class FilterTest {
    /** 20x3 float image, 0 left of x=10 and 100 from there. */
    static FloatProcessor step() {
        FloatProcessor fp = new FloatProcessor(20, 3);
        // i % 20 is the column in this 20-wide, 3-row image.
        for (int i = 0; i < 60; i++)
            fp.setf(i, i % 20 < 10 ? 0 : 100);
        return fp;
    }

    @Test
    void differenceOfGaussiansLaplaceAndSharpen() {
        FloatProcessor fp = step();
        ImageProcessor dog = Filter.DifferenceOfGaussians(fp, false);
        // The difference of Gaussians dips below 0 just left of the edge, rises above 0 just right
        // of it, and stays at 0 in the flat area, while the input keeps its values.
        assertTrue(dog.getf(9, 1) < -1 && dog.getf(10, 1) > 1, "DoG marks the edge");
        assertEquals(0f, dog.getf(0, 1), 1e-3f);
        assertEquals(0f, fp.getf(9, 1), "input is left as it was");
        assertTrue(Filter.DifferenceOfGaussians(new ByteProcessor(4, 4), true) instanceof FloatProcessor);

        // Sharpening overshoots on both sides of the edge, while column 19, far from the edge,
        // stays at 100.
        ImageProcessor sharp = Filter.Sharpen(fp);
        assertTrue(sharp.getf(9, 1) < -1, "dark side of the edge gets darker: " + sharp.getf(9, 1));
        assertTrue(sharp.getf(10, 1) > 101, "bright side gets brighter: " + sharp.getf(10, 1));
        assertEquals(100f, sharp.getf(19, 1), 1e-3f);

        FloatProcessor dot = new FloatProcessor(5, 5);
        dot.setf(2, 2, 8);
        FloatProcessor lap = Filter.LaplaceFilter(dot);
        // Only the ratios matter: the dot gets -4 times what each direct neighbour gets, diagonals
        // get nothing, and the outer row and column stay 0.
        assertEquals(-4f, lap.getf(2, 2), 1e-6f);
        assertEquals(1f, lap.getf(2, 1), 1e-6f);
        assertEquals(0f, lap.getf(1, 1), 1e-6f);
        assertEquals(0f, lap.getf(0, 2), "the border stays 0");
    }

    @Test
    void unsharpMaskShowsMaskAndAddsIt() {
        // Batch mode lets the mask be shown without a display, and WindowManager.getCurrentImage
        // still returns it.
        Interpreter.batchMode = true;
        FloatProcessor fp = step();
        ImageProcessor result = Filter.UnsharpMask(fp);
        ImagePlus mask = WindowManager.getCurrentImage();
        assertEquals("mask", mask.getTitle());
        assertTrue(mask.getProcessor().getf(10, 1) > 0);
        // At the edge, the result must be the input plus the mask shown.
        assertEquals(result.getf(10, 1), fp.getf(10, 1) + mask.getProcessor().getf(10, 1), 1e-3f);
        assertTrue(result.getf(10, 1) > 100 && result.getf(9, 1) < 0, "the edge is steeper");
    }

    @Test
    void removeSinglePeaksOnFloatAndByteImages() {
        // A 3x3 block at (2..4, 2..4), a lone pixel at (6,5) and a pixel on the border at (0,3).
        int[] bright = {2 * 8 + 2, 2 * 8 + 3, 2 * 8 + 4, 3 * 8 + 2, 3 * 8 + 3, 3 * 8 + 4, 4 * 8 + 2, 4 * 8 + 3, 4 * 8 + 4};
        FloatProcessor fp = new FloatProcessor(8, 8);
        ByteProcessor bp = new ByteProcessor(8, 8);
        for (int idx : bright) {
            fp.setf(idx, 50f);
            bp.set(idx, 50);
        }
        for (ImageProcessor ip : new ImageProcessor[] {fp, bp}) {
            ip.setf(6, 5, 50);
            ip.setf(0, 3, 50);
            // Every pixel in the block has at least three bright neighbours among its eight, and
            // the corners have exactly three; the lone and border pixels have none.
            Filter.RemoveSinglePeaks(ip, 3, 10f);
            for (int idx : bright)
                assertEquals(50f, ip.getf(idx), "block pixel " + idx);
            assertEquals(0f, ip.getf(6, 5), "lone pixel");
            assertEquals(0f, ip.getf(0, 3), "border pixel");
        }
        // (3,3) has three bright neighbours, (2,2) only one: clearing (2,2) first must not take
        // (3,3) with it.
        fp = new FloatProcessor(8, 8);
        for (int idx : new int[] {2 * 8 + 2, 3 * 8 + 3, 3 * 8 + 4, 4 * 8 + 4})
            fp.setf(idx, 50f);
        // (3,3) sees (2,2), (4,3) and (4,4), while (2,2) sees only (3,3); neighbours must be
        // counted before anything is cleared.
        Filter.RemoveSinglePeaks(fp, 3, 10f);
        assertEquals(0f, fp.getf(2, 2));
        assertEquals(50f, fp.getf(3, 3));
        // Colour images throw.
        assertThrows(UnsupportedOperationException.class, () -> Filter.RemoveSinglePeaks(new ColorProcessor(3, 3), 3, 1f));
    }

    @Test
    void applyMaskClearsPixelsWhereMaskIsNotPositive() {
        FloatProcessor fp = new FloatProcessor(4, 1, new float[] {1, 2, 3, 4});
        // The mask decides which pixels stay but does not scale them: 0 and -1 clear, and 0.5
        // keeps 4 as it is.
        Filter.ApplyMask(fp, new FloatProcessor(4, 1, new float[] {1, 0, -1, 0.5f}));
        assertArrayEquals(new float[] {1, 0, 0, 4}, (float[]) fp.getPixels());
    }
}
