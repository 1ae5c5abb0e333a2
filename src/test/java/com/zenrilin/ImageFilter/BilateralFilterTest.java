/*
 * Checks the bilateral filter on 8-bit, float, 16-bit and colour images. Checkerboard noise of
 * plus or minus 2 must be flattened while a step of 150 stays sharp. fillNoisyStep builds that
 * input and assertEdgeKeptNoiseSmoothed checks the result. The one-dimensional form and
 * ApplyFilterHSB, which treats values near 0 and near 255 as close, are tested on short rows with
 * hand-picked values.
 */
package com.zenrilin.ImageFilter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import org.junit.jupiter.api.Test;

class BilateralFilterTest {
    /** Step edge between x=9 and x=10 (50 | 200), with +-2 checkerboard noise on both sides. */
    static void fillNoisyStep(ImageProcessor ip) {
        for (int y = 0; y < ip.getHeight(); y++)
            for (int x = 0; x < ip.getWidth(); x++)
                ip.setf(x, y, (x < 10 ? 50 : 200) + ((x + y) % 2 == 0 ? -2 : 2));
    }

    static void assertEdgeKeptNoiseSmoothed(ImageProcessor ip) {
        for (int y = 0; y < ip.getHeight(); y++) {
            for (int x = 0; x < ip.getWidth(); x++) {
                float flat = x < 10 ? 50 : 200;
                // A tolerance of 1 allows rounding but not the original noise of 2, and a pixel
                // blurred across the edge would miss by far more.
                assertTrue(Math.abs(ip.getf(x, y) - flat) <= 1, "pixel " + x + "," + y + " = " + ip.getf(x, y));
            }
        }
    }

    @Test
    void keepsEdgeAndSmoothsNoiseOnByteAndFloatImages() {
        ByteProcessor bp = new ByteProcessor(20, 6);
        fillNoisyStep(bp);
        new BilateralFilter(2, 20).ApplyFilter(bp);
        assertEdgeKeptNoiseSmoothed(bp);

        FloatProcessor fp = new FloatProcessor(20, 6);
        fillNoisyStep(fp);
        new BilateralFilter(2, 20).ApplyFilter(fp);
        assertEdgeKeptNoiseSmoothed(fp);

        // Flat images must come back unchanged: 1000.25 shows float values are neither rounded nor
        // capped at 255.
        FloatProcessor high = new FloatProcessor(3, 1, new float[] {1000.25f, 1000.25f, 1000.25f});
        new BilateralFilter(1, 5).ApplyFilter(high);
        assertArrayEquals(new float[] {1000.25f, 1000.25f, 1000.25f}, (float[]) high.getPixels(), 1e-3f);
        // The cast wraps 40000 into a negative short, and ShortProcessor reads the bits back as
        // unsigned, so get returns 40000 and shows 16-bit values are not capped.
        ShortProcessor sp = new ShortProcessor(2, 1, new short[] {(short) 40000, (short) 40000}, null);
        new BilateralFilter(1, 5).ApplyFilter(sp);
        assertEquals(40000, sp.get(0));
    }

    @Test
    void keepsEdgeAndSmoothsNoiseOnColourImage() {
        ColorProcessor cp = new ColorProcessor(20, 6);
        for (int y = 0; y < 6; y++)
            for (int x = 0; x < 20; x++)
                cp.putPixel(x, y, new int[] {(x < 10 ? 50 : 200) + ((x + y) % 2 == 0 ? -2 : 2), 100, 30});
        new BilateralFilter(2, 20).ApplyFilter(cp);
        int[] rgb = new int[3];
        for (int y = 0; y < 6; y++) {
            for (int x = 0; x < 20; x++) {
                cp.getPixel(x, y, rgb);
                assertTrue(Math.abs(rgb[0] - (x < 10 ? 50 : 200)) <= 1, "red at " + x + "," + y + " = " + rgb[0]);
                // Green and blue are flat, so each channel must be filtered on its own and only
                // red may change.
                assertEquals(100, rgb[1]);
                assertEquals(30, rgb[2]);
            }
        }
    }

    @Test
    void filter1DSmoothsNoiseAndKeepsSteps() {
        BilateralFilter filter = new BilateralFilter(1, 5);
        float[] step = {10, 10, 10, 50, 50, 50};
        // With these settings a jump of 40 between flat runs comes back exactly as it went in.
        assertArrayEquals(step, filter.ApplyFilter1D(step));

        float[] noisy = {10, 12, 10};
        float[] result = filter.ApplyFilter1D(noisy);
        // The 12 between two 10s is pulled down but stays above 11, and the first value, which has
        // one neighbour, rises only to between 10 and 11.
        assertTrue(result[1] > 11 && result[1] < 12, "middle value " + result[1]);
        assertTrue(result[0] > 10 && result[0] < 11, "first value " + result[0]);
        // ApplyFilter1D returns its result and leaves the input array untouched.
        assertEquals(12f, noisy[1], "input is left as it was");
    }

    @Test
    void hsbFilterTreatsValuesNear0And255AsClose() {
        // 253 is stored as a byte, and get reads it as 0 to 255; counting through 255 and 0, it is
        // only 5 away from 2, so the pixels must move toward each other.
        ByteProcessor hue = new ByteProcessor(3, 1, new byte[] {2, (byte) 253, 2});
        new BilateralFilter(1, 10).ApplyFilterHSB(hue);
        assertTrue(hue.get(0) > 2, "wrapped neighbour counts: " + hue.get(0));
        assertTrue(hue.get(1) < 253, "wrapped neighbour counts: " + hue.get(1));

        FloatProcessor grey = new FloatProcessor(3, 1, new float[] {2, 253, 2});
        // For the grey filter, 2 and 253 are 251 apart, so nothing moves.
        new BilateralFilter(1, 10).ApplyFilter(grey);
        assertArrayEquals(new float[] {2, 253, 2}, (float[]) grey.getPixels(), "the grey filter sees them as far apart");

        FloatProcessor far = new FloatProcessor(3, 1, new float[] {2, 128, 2});
        // 2 and 128 are 126 apart directly and 130 apart through 255, so the HSB filter leaves
        // them too.
        new BilateralFilter(1, 10).ApplyFilterHSB(far);
        assertArrayEquals(new float[] {2, 128, 2}, (float[]) far.getPixels());
    }
}
