/*
 * Exercises the binning classes with ImageJ processors and hand-worked numbers. PixelSorter groups
 * pixel indices by value on 8-bit, 16-bit and float images, with an optional threshold and
 * constructors that split or re-sort one existing bin. FloatSorter does the same for plain float
 * arrays and FloatBins, and ColorRangeSorter bins hue values with an optional brightness mask.
 * PixelBin and FloatBin statistics are checked against exact means, moments and histograms, and
 * Filter.RemoveSinglePeaks is checked on a small bright block. Results are read only through bin
 * sizes, means and stored indices.
 */
package com.zenrilin.PixelSorting;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zenrilin.ImageTools.Filter;

import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import org.junit.jupiter.api.Test;

class PixelSortingTest {
    /** 10x10 image: the first 50 pixels hold low, the others high. */
    static ByteProcessor twoPopulations(int low, int high) {
        ByteProcessor bp = new ByteProcessor(10, 10);
        // The image is 10 wide, so linear indices 0 to 49 cover rows 0 to 4 and indices 50 to 99
        // cover rows 5 to 9.
        for (int i = 0; i < 100; i++)
            bp.set(i, i < 50 ? low : high);
        return bp;
    }

    static int totalSize(PixelBin[] bins) {
        int n = 0;
        for (PixelBin b : bins)
            n += b.GetSize();
        return n;
    }

    @Test
    void sortPixelsPutsTwoGreyPopulationsInTwoBins() {
        // The expected bins agree with reading 64 as the bin width: 40 / 64 rounds down to bin 0,
        // and 200 / 64 rounds down to bin 3.
        PixelSorter sorter = new PixelSorter(twoPopulations(40, 200), 4, 64);
        sorter.SortPixels();
        PixelBin[] bins = sorter.GetBins();
        assertEquals(50, bins[0].GetSize());
        assertEquals(40f, bins[0].GetMean(), 1e-4f);
        assertEquals(50, bins[3].GetSize());
        assertEquals(200f, bins[3].GetMean(), 1e-4f);
        // With no threshold set, every one of the 100 pixels ends up in some bin.
        assertEquals(100, totalSize(bins));
    }

    @Test
    void sortPixelsOn16BitAndFloatImages() {
        ShortProcessor sp = new ShortProcessor(10, 10);
        for (int i = 0; i < 100; i++)
            sp.set(i, i < 50 ? 1000 : 30000);
        // With 16384 per bin, 1000 falls in bin 0 and 30000 (about 1.83 widths) in bin 1.
        PixelSorter sorter = new PixelSorter(sp, 4, 16384);
        sorter.SortPixels();
        assertEquals(50, sorter.GetBins()[0].GetSize());
        assertEquals(1000f, sorter.GetBins()[0].GetMean(), 1e-3f);
        assertEquals(30000f, sorter.GetBins()[1].GetMean(), 1e-3f);

        // Both populations start in bin 0; later passes move 3.5 to the emptied bin 1.
        FloatProcessor fp = new FloatProcessor(10, 10);
        for (int i = 0; i < 100; i++)
            fp.setf(i, i < 50 ? -5f : 3.5f);
        sorter = new PixelSorter(fp, 2, 4);
        sorter.SortPixels();
        assertEquals(50, sorter.GetBins()[0].GetSize());
        assertEquals(-5f, sorter.GetBins()[0].GetMean(), 1e-5f);
        assertEquals(50, sorter.GetBins()[1].GetSize());
        assertEquals(3.5f, sorter.GetBins()[1].GetMean(), 1e-5f);
    }

    @Test
    void thresholdKeepsOnlyPixelsAboveIt() {
        PixelSorter sorter = new PixelSorter(twoPopulations(40, 200), 4, 64);
        // The threshold lies between the two populations, so the fifty 40s are dropped from every
        // bin rather than kept in bin 0.
        sorter.SetThreshold(100);
        sorter.SortPixels();
        assertEquals(50, totalSize(sorter.GetBins()));
        assertEquals(50, sorter.GetBins()[3].GetSize());
    }

    /** A bin of 20 indices, alternating low and high pixels, in a 10x10 image. */
    static PixelBin alternatingBin(ImageProcessor ip, int low, int high) {
        // Indices 0 to 19 are the first two rows; even indices get the low value and odd ones the
        // high value, so each value appears ten times.
        PixelBin bin = new PixelBin(0);
        for (int i = 0; i < 20; i++) {
            ip.set(i, i % 2 == 0 ? low : high);
            bin.AddIndex(i);
        }
        return bin;
    }

    @Test
    void splitOfOneBinOn8BitAnd16BitImages() {
        ByteProcessor bp = new ByteProcessor(10, 10);
        // GetBins is read without calling SortPixels, so the constructor already splits the bin.
        // With 128 lying between 10 and 200, the ten 10s form bins[0] and the ten 200s form
        // bins[1].
        PixelBin[] bins = new PixelSorter(alternatingBin(bp, 10, 200), bp, 128f).GetBins();
        assertEquals(10, bins[0].GetSize());
        assertEquals(10, bins[1].GetSize());
        assertEquals(10f, bins[0].GetMean(), 1e-4f);
        assertEquals(200f, bins[1].GetMean(), 1e-4f);

        ShortProcessor sp = new ShortProcessor(10, 10);
        // The same split on a 16-bit image, where 500 separates the 100s from the 900s.
        bins = new PixelSorter(alternatingBin(sp, 100, 900), sp, 500f).GetBins();
        assertEquals(10, bins[0].GetSize());
        assertEquals(10, bins[1].GetSize());
        assertEquals(100f, bins[0].GetMean(), 1e-4f);
        assertEquals(900f, bins[1].GetMean(), 1e-4f);
    }

    @Test
    void binConstructorSortsOnlyThatBinsMembers() {
        // All 100 pixels start at 100, and alternatingBin then overwrites the first 20. The
        // remaining 80 pixels of value 100 lie outside the bin.
        ByteProcessor bp = twoPopulations(100, 100);
        PixelBin bin = alternatingBin(bp, 20, 220);
        PixelSorter sorter = new PixelSorter(bin, bp, 2, 128);
        // The bins are already filled straight after construction, before SortPixels runs.
        assertEquals(10, sorter.GetBins()[0].GetSize());
        assertEquals(10, sorter.GetBins()[1].GetSize());

        sorter.SortPixels();
        PixelBin[] bins = sorter.GetBins();
        // Had any of the 80 outside pixels been included, the total would exceed 20 and the means
        // would move toward 100.
        assertEquals(20, totalSize(bins), "pixels outside the bin stay out");
        assertEquals(20f, bins[0].GetMean(), 1e-4f);
        assertEquals(220f, bins[1].GetMean(), 1e-4f);

        // As in the float sorter: 18 moves to bin 1 once the bins' own means are used.
        bin = new PixelBin(0);
        for (int i = 0; i < 10; i++) {
            // The values are eight 0s, then 18 and 30. At first bin 0 has mean (8*0 + 18) / 9 = 2.
            // Then 18 is 16 from 2 but only 12 from 30, so it moves to bin 1.
            bp.set(i, i == 8 ? 18 : i == 9 ? 30 : 0);
            bin.AddIndex(i);
        }
        sorter = new PixelSorter(bin, bp, 2, 20);
        sorter.SortPixels();
        assertEquals(8, sorter.GetBins()[0].GetSize());
        // Bin 1 ends with 18 and 30, whose mean is 24, and bin 0 keeps the eight zeros.
        assertEquals(24f, sorter.GetBins()[1].GetMean(), 1e-4f);
    }

    @Test
    void colorRangeSorterBinsHuesWithAndWithoutBrightnessThreshold() {
        ByteProcessor hue = twoPopulations(10, 128);
        // With only a hue image given, no brightness filtering applies and all 100 pixels are
        // binned. Six bins over 360 degrees are 60 degrees wide.
        ColorRangeSorter sorter = new ColorRangeSorter(hue, 6);
        sorter.SortPixels();
        PixelBin[] bins = sorter.GetBins();
        assertEquals(100, totalSize(bins));
        // Degrees 14 and 180, each shifted by half a bin width (30).
        assertEquals(50, bins[0].GetSize());
        // 44 / 60 falls in bin 0 and 210 / 60 falls in bin 3.
        assertEquals(44f, bins[0].GetMean(), 1e-4f);
        assertEquals(50, bins[3].GetSize());
        assertEquals(210f, bins[3].GetMean(), 1e-4f);

        ByteProcessor brightness = new ByteProcessor(10, 10);
        // Even indices are bright, giving five per 10-wide row. The first 50 indices therefore
        // hold 25 bright pixels, and so do the last 50.
        for (int i = 0; i < 100; i += 2)
            brightness.set(i, 200);
        sorter = new ColorRangeSorter(hue, brightness, 6);
        // Pixels left at brightness 0 fall below 100 and drop out, leaving 25 per hue population.
        sorter.SetBrightnessThreshold(100);
        sorter.SortPixels();
        bins = sorter.GetBins();
        assertEquals(50, totalSize(bins));
        assertEquals(25, bins[0].GetSize());
        assertEquals(25, bins[3].GetSize());
    }

    @Test
    void floatSorterClustersArrayAndSplitsBin() {
        // Two bins of width 20: the values 1 to 3 average 2 and the values 21 to 23 average 22.
        FloatSorter sorter = new FloatSorter(new float[] {1, 2, 3, 21, 22, 23}, 2, 20);
        sorter.SortPixels();
        FloatBin[] bins = sorter.GetBins();
        assertEquals(3, bins[0].GetSize());
        assertEquals(2f, bins[0].GetMean(), 1e-5f);
        assertEquals(3, bins[1].GetSize());
        assertEquals(22f, bins[1].GetMean(), 1e-5f);

        // 18 starts in bin 0 (centres 10 and 30) and moves to bin 1 once the means are 2 and 30.
        sorter = new FloatSorter(new float[] {0, 0, 0, 0, 0, 0, 0, 0, 18, 30}, 2, 20);
        sorter.SortPixels();
        assertEquals(8, sorter.GetBins()[0].GetSize());
        assertEquals(24f, sorter.GetBins()[1].GetMean(), 1e-5f);

        FloatBin bin = new FloatBin(0);
        for (float v : new float[] {1, 2, 3, 10, 11})
            bin.AddValue(v);
        // Splitting the FloatBin at 5 puts 1, 2 and 3 (mean 2) below it and 10 and 11 (mean 10.5)
        // above it.
        bins = new FloatSorter(bin, 5f).GetBins();
        assertEquals(3, bins[0].GetSize());
        assertEquals(2f, bins[0].GetMean(), 1e-5f);
        assertEquals(2, bins[1].GetSize());
        assertEquals(10.5f, bins[1].GetMean(), 1e-5f);
    }

    @Test
    void pixelBinStatisticsThresholdAndCopy() {
        // The pixel values are 1, 2 and 6, with mean 3.
        ByteProcessor bp = new ByteProcessor(3, 1, new byte[] {1, 2, 6});
        PixelBin bin = new PixelBin(0);
        for (int i = 0; i < 3; i++)
            bin.AddIndex(i);
        assertEquals(3f, bin.GetMean(bp), 1e-5f);
        assertEquals(1f, bin.GetMinValue(bp));
        assertEquals(6f, bin.GetMaxValue(bp));
        // The deviations from 3 are -2, -1 and 3. Their squares sum to 4 + 1 + 9 = 14, and
        // dividing by n = 3 gives 14/3, a population variance.
        assertEquals(14f / 3f, bin.GetVariance(bp), 1e-4f);
        assertEquals((float) Math.sqrt(14.0 / 3.0), bin.GetStandardDeviation(bp), 1e-4f);
        // The cubed deviations sum to -8 - 1 + 27 = 18. Divided by 3 that is 6, which is then
        // divided by the variance to the power 1.5.
        assertEquals(6.0 / Math.pow(14.0 / 3.0, 1.5), bin.GetSkew(bp), 1e-4);
        // The fourth powers sum to 16 + 1 + 81 = 98. (98/3) / (14/3)^2 = 1.5, so no 3 is
        // subtracted.
        assertEquals(1.5f, bin.GetKurtosis(bp), 1e-4f);
        // An 8-bit image gives 256 counters, one per grey value.
        int[] histo = bin.GetHistogram(bp);
        int[] expected = new int[256];
        expected[1] = expected[2] = expected[6] = 1;
        assertArrayEquals(expected, histo);

        FloatProcessor fp = new FloatProcessor(3, 1, new float[] {-1f, 0.5f, 4f});
        // The same indices read from a float image: (-1 + 0.5 + 4) / 3 = 3.5/3.
        assertEquals(3.5f / 3f, bin.GetMean(fp), 1e-5f);
        assertEquals(-1f, bin.GetMinValue(fp));
        // A colour processor is expected to throw rather than return a mean.
        assertThrows(UnsupportedOperationException.class, () -> bin.GetMean(new ColorProcessor(3, 1)));

        // The copy is taken before the threshold and must keep all three indices afterwards.
        PixelBin copy = bin.Copy();
        // Only index 0 (value 1) is removed. Index 1 with value exactly 2 stays, so a value equal
        // to the threshold is kept.
        bin.ApplyThreshold(2f, bp);
        assertEquals(2, bin.GetSize());
        assertEquals(1, bin.GetPxlIndexAt(0));
        assertEquals(2, bin.GetPxlIndexAt(1));
        assertEquals(3, copy.GetSize(), "the copy keeps its own indices");
        assertEquals(0, copy.GetPxlIndexAt(0));
        // Positions 0 and 1 are removed with the end exclusive, leaving only index 2.
        copy.RemoveRange(0, 2);
        assertEquals(1, copy.GetSize());
        assertEquals(2, copy.GetPxlIndexAt(0));
    }

    @Test
    void floatBinStatisticsAndThreshold() {
        FloatBin bin = new FloatBin(0);
        for (float v : new float[] {1, 2, 6})
            bin.AddValue(v);
        bin.UpdateMean();
        assertEquals(3f, bin.GetMean(), 1e-5f);
        assertEquals(1f, bin.GetMinValue());
        assertEquals(6f, bin.GetMaxValue());
        assertEquals(14f / 3f, bin.GetVariance(), 1e-4f);
        assertEquals(6.0 / Math.pow(14.0 / 3.0, 1.5), bin.GetSkew(), 1e-4);
        assertEquals(1.5f, bin.GetKurtosis(), 1e-4f);
        // The comparisons are strict: 2 and 6 exceed 1.5, but only 1 is below 2, so 2 itself is
        // not counted.
        assertEquals(2, bin.NumElementsGreaterThan(1.5f));
        assertEquals(1, bin.NumElementsSmallerThan(2f));
        // Values below 2 are dropped and the survivors keep their original order.
        bin.applyThreshold(2f);
        assertArrayEquals(new float[] {2, 6}, new float[] {bin.GetValueAt(0), bin.GetValueAt(1)});
        assertEquals(2, bin.GetSize());
    }

    @Test
    void removeSinglePeaksKeepsOnlyBinMembersWithEnoughBrightNeighbours() {
        // A bright 2x2 block at the top left and a lone bright pixel at (2,2) in a 5x5 image.
        ByteProcessor bp = new ByteProcessor(5, 5);
        FloatProcessor fp = new FloatProcessor(5, 5);
        // In a 5-wide image, indices 0, 1, 5 and 6 are (0,0), (1,0), (0,1) and (1,1), and index 12
        // is (2,2).
        for (int idx : new int[] {0, 1, 5, 6, 12}) {
            bp.set(idx, 200);
            fp.setf(idx, 200f);
        }
        // Only 0 and 12 are bin members. The other block pixels act as bright neighbours but are
        // not themselves tested.
        PixelBin bin = new PixelBin(200);
        bin.AddIndex(0);
        bin.AddIndex(12);
        for (ImageProcessor ip : new ImageProcessor[] {bp, fp}) {
            // Pixel 0 has three bright pixels around it, while pixel 12 has none. Only 0 is kept,
            // on both the byte and the float image.
            PixelBin kept = Filter.RemoveSinglePeaks(bin, ip, 3, 10f);
            assertEquals(1, kept.GetSize());
            assertEquals(0, kept.GetPxlIndexAt(0));
        }
    }
}
