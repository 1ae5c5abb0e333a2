/*
 * Tests pixelwise difference, sum and scaling for byte, 16-bit, float and RGB processors. Integer
 * types are clamped to their range, float keeps its sign and fractions, and RGB is handled per
 * channel. A difference of mismatched types gives null unless it is forced, in which case the
 * result is float.
 */
package com.zenrilin.ImageTools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import org.junit.jupiter.api.Test;

class ImageCalcTest {
    /**
     * Builds a 2x1 RGB image from two channel triples; channels reads pixel x of row 0.
     */
    static ColorProcessor rgb(int[] p0, int[] p1) {
        ColorProcessor cp = new ColorProcessor(2, 1);
        cp.putPixel(0, 0, p0);
        cp.putPixel(1, 0, p1);
        return cp;
    }

    static int[] channels(ImageProcessor cp, int x) {
        return cp.getPixel(x, 0, new int[3]);
    }

    @Test
    void differenceOfEachProcessorType() {
        ByteProcessor a = new ByteProcessor(2, 1, new byte[] {10, (byte) 200});
        ByteProcessor b = new ByteProcessor(2, 1, new byte[] {50, 10});
        // 10 - 50 is clamped to 0, and 200 - 10 = 190.
        ImageProcessor d = ImageCalc.CalcDifferenceImage(a, b, false);
        assertEquals(0, d.get(0), "clamped at 0");
        assertEquals(190, d.get(1));

        ShortProcessor sa = new ShortProcessor(2, 1, new short[] {100, 300}, null);
        ShortProcessor sb = new ShortProcessor(2, 1, new short[] {300, 100}, null);
        d = ImageCalc.CalcDifferenceImage(sa, sb, false);
        assertEquals(0, d.get(0));
        assertEquals(200, d.get(1));

        FloatProcessor fa = new FloatProcessor(2, 1, new float[] {1.5f, 4f});
        FloatProcessor fb = new FloatProcessor(2, 1, new float[] {4f, 1f});
        assertArrayEquals(new float[] {-2.5f, 3f}, (float[]) ImageCalc.CalcDifferenceImage(fa, fb, false).getPixels());

        d = ImageCalc.CalcDifferenceImage(rgb(new int[] {100, 50, 10}, new int[] {0, 0, 0}), rgb(new int[] {30, 60, 10}, new int[] {0, 0, 0}), false);
        // Per channel: 100 - 30 = 70, 50 - 60 is clamped to 0, and 10 - 10 = 0.
        assertArrayEquals(new int[] {70, 0, 0}, channels(d, 0));

        // Byte minus short gives null; forced, the float result is 10 - 100 = -90 and 200 - 300 =
        // -100.
        assertNull(ImageCalc.CalcDifferenceImage(a, sa, false), "mismatched types");
        ImageProcessor forced = ImageCalc.CalcDifferenceImage(a, sa, true);
        assertTrue(forced instanceof FloatProcessor);
        assertArrayEquals(new float[] {-90f, -100f}, (float[]) forced.getPixels());
    }

    @Test
    void sumOfEachProcessorTypeSaturates() {
        ImageProcessor s = ImageCalc.AddImageProcessors(new ByteProcessor(2, 1, new byte[] {(byte) 200, 1}), new ByteProcessor(2, 1, new byte[] {100, 2}));
        // 200 + 100 = 300 is capped at 255, 60000 + 10000 = 70000 at 65535, and red 200 + 100 at
        // 255.
        assertEquals(255, s.get(0));
        assertEquals(3, s.get(1));

        s = ImageCalc.AddImageProcessors(new ShortProcessor(1, 1, new short[] {(short) 60000}, null), new ShortProcessor(1, 1, new short[] {10000}, null));
        assertEquals(65535, s.get(0));

        s = ImageCalc.AddImageProcessors(new FloatProcessor(1, 1, new float[] {-1.5f}), new FloatProcessor(1, 1, new float[] {7f}));
        assertEquals(5.5f, s.getf(0));

        s = ImageCalc.AddImageProcessors(rgb(new int[] {200, 10, 0}, new int[] {0, 0, 0}), rgb(new int[] {100, 20, 5}, new int[] {0, 0, 0}));
        assertArrayEquals(new int[] {255, 30, 5}, channels(s, 0));
    }

    @Test
    void scalingOfEachProcessorType() {
        ByteProcessor bp = new ByteProcessor(2, 1, new byte[] {100, (byte) 200});
        ImageCalc.ScalePixelValues(bp, -1.5f);
        // The 8-bit results use the factor's size of 1.5: 100 becomes 150, and 200 becomes 300,
        // capped at 255.
        assertEquals(150, bp.get(0));
        assertEquals(255, bp.get(1));

        ShortProcessor sp = new ShortProcessor(2, 1, new short[] {1000, (short) 40000}, null);
        ImageCalc.ScalePixelValues(sp, 2f);
        assertEquals(2000, sp.get(0));
        // 40000 * 2 = 80000 is capped at 65535.
        assertEquals(65535, sp.get(1));

        FloatProcessor fp = new FloatProcessor(1, 1, new float[] {3f});
        ImageCalc.ScalePixelValues(fp, -2f);
        assertEquals(-6f, fp.getf(0), "the float version keeps the sign");

        ColorProcessor cp = rgb(new int[] {100, 20, 200}, new int[] {1, 2, 3});
        ImageCalc.ScalePixelValues(cp, 2f);
        // 200 * 2 is capped at 255 in blue, while the second pixel simply doubles to 2, 4, 6.
        assertArrayEquals(new int[] {200, 40, 255}, channels(cp, 0));
        assertArrayEquals(new int[] {2, 4, 6}, channels(cp, 1));
    }
}
