/*
 * Tests histogram statistics, signal-to-background metrics, whole-image statistics and stack
 * variance against values worked out by hand from tiny inputs. The histogram helpers cover
 * standard deviation, median, skew, kurtosis, max, the average above a threshold, and single
 * channels of RGB images. The signal-to-background ratios and differences are checked against
 * ImageJ's Moments threshold. Image statistics can leave zeros out, NormalizeByStdDev turns pixels
 * into z-scores, and temporal variance is taken per pixel across slices.
 */
package com.zenrilin.ImageTools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.AutoThresholder;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;

import org.junit.jupiter.api.Test;

class StatsTest {
    @Test
    void histogramStatistics() {
        int[] histo = new int[8];
        // One count each at 1, 2 and 6 gives a mean of 3 and squared deviations 4, 1, 9, so the
        // variance is 14 / 3. The third moment is (-8 - 1 + 27) / 3 = 6, and the fourth is 98 / 3,
        // which divided by (14 / 3)^2 gives a kurtosis of 1.5.
        histo[1] = histo[2] = histo[6] = 1;
        assertEquals((float) Math.sqrt(14.0 / 3.0), Histogram.GetStdDev(histo), 1e-5f);
        assertEquals(2, Histogram.GetMedian(histo));
        assertEquals(6.0 / Math.pow(14.0 / 3.0, 1.5), Histogram.GetSkew(histo), 1e-4);
        assertEquals(1.5f, Histogram.GetKurtosis(histo), 1e-4f);
        // GetMax gives the highest filled bin, 6. The threshold bin is included, so threshold 2
        // averages 2 and 6 into 4. A threshold below every bin averages all three into 3, and one
        // above every bin gives 0.
        assertEquals(6f, Histogram.GetMax(histo));
        assertEquals(4f, Histogram.GetAboveThresholdAvg(histo, 2));
        assertEquals(3f, Histogram.GetAboveThresholdAvg(histo, -5));
        assertEquals(0f, Histogram.GetAboveThresholdAvg(histo, 7));

        // 16-bit values whose sum passes the int range.
        int[] high = new int[65536];
        high[50000] = high[60000] = 40000;
        // Two equal spikes at 50000 and 60000 give a mean of 55000, a standard deviation of 5000,
        // a skew of 0 and a kurtosis of 1.
        assertEquals(5000f, Histogram.GetStdDev(high), 1e-2f);
        assertEquals(0f, Histogram.GetSkew(high), 1e-4f);
        assertEquals(1f, Histogram.GetKurtosis(high), 1e-4f);

        ColorProcessor cp = new ColorProcessor(2, 1);
        cp.putPixel(0, 0, new int[] {10, 20, 30});
        cp.putPixel(1, 0, new int[] {10, 20, 40});
        // Channel 0 holds the blue values 30 and 40, and channel 2 the red value 10.
        int[] blue = Histogram.GetChannelHistogram(cp, 0);
        assertEquals(1, blue[30]);
        assertEquals(1, blue[40]);
        assertEquals(2, Histogram.GetChannelHistogram(cp, 2)[10]);
    }

    /** 10x10 image: 60 background pixels of 20..39, 40 signal pixels of 150..189. */
    static ByteProcessor signalOnBackground() {
        ByteProcessor bp = new ByteProcessor(10, 10);
        for (int i = 0; i < 100; i++)
            bp.set(i, i < 60 ? 20 + i % 20 : 150 + i % 40);
        return bp;
    }

    @Test
    void signalToBackgroundMetricsOnByteAndRgbImages() {
        ByteProcessor bp = signalOnBackground();
        // The expectations use the Moments threshold th: the peak ratio is 189 / th, the ratio is
        // the average at or above th divided by th, and the two differences subtract th instead.
        float th = new AutoThresholder().getThreshold(AutoThresholder.Method.Moments, bp.getHistogram());
        float aboveAvg = Histogram.GetAboveThresholdAvg(bp.getHistogram(), (int) th);
        assertEquals(189f / th, ImageMetric.GetPeakSBR(bp, false), 1e-5f);
        assertEquals(aboveAvg / th, ImageMetric.GetSBR(bp, false), 1e-5f);
        assertEquals(189f - th, ImageMetric.GetPeakSBD(bp, false), 1e-5f);
        assertEquals(aboveAvg - th, ImageMetric.GetSBD(bp, false), 1e-5f);

        // The RGB copy is grey, with equal channels, so every metric must match the 8-bit result.
        ColorProcessor cp = bp.convertToColorProcessor();
        assertEquals(ImageMetric.GetPeakSBR(bp, false), ImageMetric.GetPeakSBR(cp, false), 1e-5f);
        assertEquals(ImageMetric.GetSBR(bp, false), ImageMetric.GetSBR(cp, false), 1e-5f);
        assertEquals(ImageMetric.GetPeakSBD(bp, false), ImageMetric.GetPeakSBD(cp, false), 1e-5f);
        assertEquals(ImageMetric.GetSBD(bp, false), ImageMetric.GetSBD(cp, false), 1e-5f);

        ByteProcessor withBlack = signalOnBackground();
        for (int i = 0; i < 10; i++)
            withBlack.set(i, 0);
        int[] histo = withBlack.getHistogram();
        // With black excluded, the expected threshold comes from the histogram with bin 0 emptied;
        // the ten zeroed pixels don't change the peak of 189.
        histo[0] = 0;
        float thNoBlack = new AutoThresholder().getThreshold(AutoThresholder.Method.Moments, histo);
        assertEquals(189f / thNoBlack, ImageMetric.GetPeakSBR(withBlack, true), 1e-5f);

        FloatProcessor fp = new FloatProcessor(2, 2);
        // Float images throw for all four metrics.
        assertThrows(UnsupportedOperationException.class, () -> ImageMetric.GetPeakSBR(fp, false));
        assertThrows(UnsupportedOperationException.class, () -> ImageMetric.GetSBR(fp, false));
        assertThrows(UnsupportedOperationException.class, () -> ImageMetric.GetPeakSBD(fp, false));
        assertThrows(UnsupportedOperationException.class, () -> ImageMetric.GetSBD(fp, false));
    }

    @Test
    void imageStatisticsWithAndWithoutZeros() {
        FloatProcessor fp = new FloatProcessor(2, 2, new float[] {1, 2, 3, 6});
        ImageStats stats = ImageStats.CalcImageStatistics(fp, false);
        // {1, 2, 3, 6} has mean 3 and deviations -2, -1, 0, 3, so the population variance is 14 /
        // 4 = 3.5. The cubes add to 18 and the fourth powers to 98, each divided by 4.
        assertEquals(3.0, stats.Mean, 1e-9);
        assertEquals(3.5, stats.Variance, 1e-9);
        assertEquals(Math.sqrt(3.5), stats.StdDev, 1e-9);
        assertEquals(4.5 / Math.pow(3.5, 1.5), ImageStats.CalcSkewness(fp, false), 1e-9);
        assertEquals(98.0 / 4.0 / (3.5 * 3.5), ImageStats.CalcKurtosis(fp, false), 1e-9);

        ByteProcessor bp = new ByteProcessor(2, 2, new byte[] {0, 2, 0, 4});
        // With zeros counted, the mean is 6 / 4 = 1.5; leaving them out leaves 2 and 4, with mean
        // 3, variance 1 and standard deviation 1.
        assertEquals(1.5, ImageStats.CalcMean(bp, false), 1e-9);
        assertEquals(3.0, ImageStats.CalcMean(bp, true), 1e-9);
        assertEquals(1.0, ImageStats.CalcVariance(bp, true), 1e-9);
        assertEquals(1.0, ImageStats.CalcStdDev(bp, true), 1e-9);
        assertArrayEquals(new byte[] {0, 2, 0, 4}, (byte[]) bp.getPixels(), "the image is left as it was");

        // A float image is overwritten in place with (v - 3) / sqrt(3.5).
        ImageStats.NormalizeByStdDev(fp, false);
        assertArrayEquals(new float[] {(float) (-2 / Math.sqrt(3.5)), (float) (-1 / Math.sqrt(3.5)), 0f, (float) (3 / Math.sqrt(3.5))},
                (float[]) fp.getPixels(), 1e-6f);
        FloatProcessor withZero = new FloatProcessor(3, 1, new float[] {0, 2, 4});
        ImageStats.NormalizeByStdDev(withZero, true);
        // Zeros are left out of the mean and standard deviation (3 and 1) but still rewritten, so
        // 0 becomes -3.
        assertArrayEquals(new float[] {-3, -1, 1}, (float[]) withZero.getPixels(), 1e-6f);

        ByteProcessor grey = new ByteProcessor(3, 1, new byte[] {10, 20, 30});
        float z = (float) Math.sqrt(1.5);
        // For 10, 20, 30 the mean is 20 and the standard deviation is sqrt(200 / 3), so 10 /
        // sqrt(200 / 3) = sqrt(1.5); the result comes back as a new float image.
        assertArrayEquals(new float[] {-z, 0, z}, (float[]) ImageStats.NormalizeByStdDev(grey, false).getPixels(), 1e-6f);
        assertArrayEquals(new byte[] {10, 20, 30}, (byte[]) grey.getPixels(), "an 8-bit image is left as it was");
    }

    @Test
    void temporalVarianceOfStack() {
        ImageStack stack = new ImageStack(2, 1);
        // Pixel 0 runs 2, 4, 6 across the slices, and its expected variance is 8 / (3 - 1) = 4;
        // pixel 1 is 5 throughout, giving 0.
        for (int k = 1; k <= 3; k++)
            stack.addSlice(new FloatProcessor(2, 1, new float[] {2 * k, 5}));
        ImagePlus variance = ImageStats.CalcTemporalVariance(new ImagePlus("stack", stack));
        assertEquals(4f, variance.getProcessor().getf(0), 1e-5f);
        assertEquals(0f, variance.getProcessor().getf(1), 1e-5f);
    }
}
