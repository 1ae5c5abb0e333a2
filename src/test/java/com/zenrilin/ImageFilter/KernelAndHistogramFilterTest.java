/*
 * Tests the one-dimensional Box, Pyramid and Gaussian kernels with and without normalisation, and
 * what half sizes of 0 and below produce. It also checks the histogram helpers: histogram,
 * cumulative histogram, mean, peak index, sigmoid curve and the two contrast functions, using
 * small 8-bit images whose results are worked out by hand.
 */
package com.zenrilin.ImageFilter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ij.process.ByteProcessor;
import ij.process.ShortProcessor;

import org.junit.jupiter.api.Test;

class KernelAndHistogramFilterTest {
    /**
     * A normalised kernel must add up to 1.
     */
    static float sum(FilterKernel k) {
        float s = 0;
        for (float v : (float[]) k.GetKernel())
            s += v;
        return s;
    }

    @Test
    void boxPyramidAndGaussianKernels() {
        // Half size 2 gives 2 * 2 + 1 = 5 taps; the raw box is all ones, and normalising divides
        // each by 5, giving 0.2.
        FilterKernel box = new FilterKernel1D(FilterKernel.KernelType.Box, 2, false);
        assertArrayEquals(new float[] {1, 1, 1, 1, 1}, (float[]) box.GetKernel());
        box.CreateKernelNormalized(FilterKernel.KernelType.Box, 2);
        assertArrayEquals(new float[] {0.2f, 0.2f, 0.2f, 0.2f, 0.2f}, (float[]) box.GetKernel(), 1e-6f);
        assertTrue(box.IsNormalized());

        FilterKernel pyramid = new FilterKernel1D(FilterKernel.KernelType.Pyramid, 2, false);
        // The raw pyramid 1, 2, 3, 2, 1 adds up to 9, so normalising divides by 9.
        assertArrayEquals(new float[] {1, 2, 3, 2, 1}, (float[]) pyramid.GetKernel());
        assertEquals(1f, sum(new FilterKernel1D(FilterKernel.KernelType.Pyramid, 2, true)), 1e-6f);

        FilterKernel gauss = new FilterKernel1D(FilterKernel.KernelType.Gaussian, 3, true);
        float[] g = (float[]) gauss.GetKernel();
        assertEquals(7, gauss.Size());
        assertEquals(3, gauss.HalfSize());
        assertEquals(1f, sum(gauss), 1e-6f);
        // Half size 3 gives 7 taps that are symmetric and rise strictly toward the middle.
        assertEquals(g[0], g[6], 1e-7f);
        assertTrue(g[3] > g[2] && g[2] > g[1] && g[1] > g[0], "peaks at the centre");
    }

    @Test
    void halfSizeZeroAndNegativeGiveWholeKernels() {
        // Half size 0 still gives three taps ({1, 2, 1} for the pyramid), and -2 gives the same
        // five taps as 2.
        FilterKernel zero = new FilterKernel1D(FilterKernel.KernelType.Gaussian, 0, true);
        assertEquals(3, zero.Size());
        assertEquals(1f, sum(zero), 1e-6f);
        assertArrayEquals(new float[] {1, 2, 1}, (float[]) new FilterKernel1D(FilterKernel.KernelType.Pyramid, 0, false).GetKernel());
        assertArrayEquals(new float[] {1, 2, 3, 2, 1}, (float[]) new FilterKernel1D(FilterKernel.KernelType.Pyramid, -2, false).GetKernel());

        // One bright pixel at (1,1) on black must fall below 90 and spread to (0,0), so half size
        // 0 still mixes neighbours.
        ByteProcessor bp = new ByteProcessor(4, 4);
        bp.set(1, 1, 90);
        new GaussFilter(0).ApplyFilter(bp);
        new BilateralFilter(0, 0).ApplyFilter(bp);
        assertTrue(bp.get(1, 1) < 90 && bp.get(0, 0) > 0, "half size 0 still filters");
    }

    @Test
    void histogramHelpers() {
        ByteProcessor bp = new ByteProcessor(4, 1, new byte[] {50, 50, (byte) 150, (byte) 150});
        int[] histo = HistogramFilter.GetHistogram(bp);
        assertEquals(2, histo[50]);
        assertEquals(2, histo[150]);
        // A cumulative entry counts pixels at or below its index: 0 at 49, the two 50s at 149, and
        // all four at 255.
        int[] cumulative = HistogramFilter.GetCumulativeHistogram(histo);
        assertEquals(0, cumulative[49]);
        assertEquals(2, cumulative[149]);
        assertEquals(4, cumulative[255]);
        // The mean is (2 * 50 + 2 * 150) / 4 = 100, and where 50 and 150 tie at count 2 the
        // expected peak index is 150.
        assertEquals(100f, HistogramFilter.GetHistogramMean(histo), 1e-5f);
        assertEquals(150, HistogramFilter.GetHistogramMaxIndex(histo));
        // The curve is 0.5 at the mean of 100 and close to 0 and 1 at 50 and 150.
        float[] sig = HistogramFilter.GetSigmoidalFittingCurve(histo, 4);
        assertEquals(0.5f, sig[100], 1e-6f);
        assertTrue(sig[50] < 0.05f && sig[150] > 0.95f);
        // Only 8-bit images are accepted; a 16-bit one throws.
        assertThrows(UnsupportedOperationException.class, () -> HistogramFilter.StretchContrast(new ShortProcessor(2, 2)));
    }

    @Test
    void stretchContrastDarkensBelowAndBrightensAboveTheMean() {
        ByteProcessor bp = new ByteProcessor(3, 1, new byte[] {40, 100, (byte) 160});
        HistogramFilter.StretchContrast(bp);
        // 255 / (1 + exp(-0.05 * (v - 100))) around the mean 100.
        assertEquals(12, bp.get(0));
        // The expected values are truncated: 255 / (1 + e^-3) is about 242.9 and becomes 242, and
        // 127.5 becomes 127.
        assertEquals(127, bp.get(1));
        assertEquals(242, bp.get(2));
    }

    @Test
    void enhanceContrastSpreadsValuesAroundTheMean() {
        ByteProcessor bp = new ByteProcessor(4, 1, new byte[] {50, 50, (byte) 150, (byte) 150});
        HistogramFilter.EnhanceContrast(bp, false);
        // 255 / (1 + exp(-0.05 * (v - 100) / 150 * 255)) for v = 50 and 150.
        assertEquals(3, bp.get(0));
        // For 50 the exponent is 0.05 * 50 / 150 * 255 = 4.25, and 255 / (1 + e^4.25) is about
        // 3.6, which gives 3; 150 mirrors this to 251.4, which gives 251.
        assertEquals(251, bp.get(2));

        ByteProcessor withBlack = new ByteProcessor(6, 1, new byte[] {0, 0, 50, 50, (byte) 150, (byte) 150});
        HistogramFilter.EnhanceContrast(withBlack, true);
        // With black pixels left out the mean stays 100, so 50 and 150 map as they did before.
        // Counted, the two zeros pull the mean down to 400 / 6, about 66.7, so 50 sits closer to
        // it and lands above 3.
        assertEquals(3, withBlack.get(2), "black pixels don't shift the mean");
        assertEquals(251, withBlack.get(4));
        ByteProcessor counted = new ByteProcessor(6, 1, new byte[] {0, 0, 50, 50, (byte) 150, (byte) 150});
        HistogramFilter.EnhanceContrast(counted, false);
        assertTrue(counted.get(2) > 3, "with black pixels counted the mean drops");
    }
}
