/*
 * Groups the pixel indices of an 8-bit, 16-bit or float ImageJ image into bins by nearest bin
 * centre, then repeats the assignment until bin membership stops changing, much like a
 * one-dimensional k-means. The centres start evenly spaced by bin width. Each pass of SortPixels
 * builds fresh bins seeded with the previous centres, routes every qualifying pixel through
 * AddToBin, and updates each bin's mean from the processor. The first pass scans the whole pixel
 * array and later passes scan only indices already binned, so a pixel that fails the threshold
 * once is never reconsidered. A separate constructor splits one existing bin in two around a given
 * mean.
 */
package com.zenrilin.PixelSorting;

import ij.process.ByteProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

public class PixelSorter {

    protected ImageProcessor m_ImgProc;
    protected int m_nNumBins;
    protected int m_nBinWidth;
    /**
     * Current bins, returned directly by GetBins and replaced by a new array after every
     * SortPixels pass.
     */
    protected PixelBin[] m_ArrBins;
    /**
     * Stays true until the first whole-image pass, after which Sort revisits only indices held in
     * m_ArrBins. The split and bin constructors clear it because their bins are already filled.
     */
    protected boolean m_IsInitialSort = true;
    /**
     * A pixel passes when its value exceeds the threshold; the default 0 (or any value at or
     * below 0) means no threshold, so every pixel is binned.
     */
    protected float m_fThreshold = 0f;
    /**
     * Set only by the four-argument constructor and read only by IsGreyScale; no sorting step
     * consults it.
     */
    protected boolean m_bIsGreyScale = false;

    protected PixelSorter() {}

    public PixelSorter(ImageProcessor ip, int numBins, int binWidth) {
        m_ImgProc = ip;
        m_nNumBins = numBins;
        m_nBinWidth = binWidth;
        m_ArrBins = InitBins();
    }

    public PixelSorter(ImageProcessor ip, int numBins, int binWidth, boolean IsGreyScale) {
        m_ImgProc = ip;
        m_nNumBins = numBins;
        m_nBinWidth = binWidth;
        m_ArrBins = InitBins();
        m_bIsGreyScale = IsGreyScale;
    }

    /**
     * Builds exactly two bins from the members of one bin. Values above fMean go to bin 1, and the
     * rest, including values equal to fMean, go to bin 0. With binWidth 0 both starting centres
     * are 0.
     */
    public PixelSorter(final PixelBin bin, ImageProcessor ip, float fMean) {
        m_ImgProc = ip;
        m_nNumBins = 2;
        m_nBinWidth = 0;
        m_IsInitialSort = false;
        m_ArrBins = InitBinsAndFill(bin, fMean);
    }

    public PixelSorter(final PixelBin bin, ImageProcessor ip, int numBins, int binWidth) {
        m_ImgProc = ip;
        m_nNumBins = numBins;
        m_nBinWidth = binWidth;
        m_ArrBins = InitBins();
        m_IsInitialSort = false;
        m_ArrBins = Sort(bin);
        // Like InitBinsAndFill, the means follow the sorted pixels, so SortPixels starts from them.
        for (PixelBin b : m_ArrBins) {
            b.UpdateMean(ip);
        }
    }
    
    public boolean IsGreyScale() {
        return m_bIsGreyScale;
    }

    protected PixelBin[] InitBins() {
        int i;
        PixelBin[] bins = new PixelBin[m_nNumBins];

        for (i = 0; i < m_nNumBins; i++) {
            // The centre of bin i is the middle of its interval: 4 bins of width 64 get centres
            // 32, 96, 160 and 224.
            bins[i] = new PixelBin(i * m_nBinWidth + ((float) m_nBinWidth / 2f));
        }

        return bins;
    }

    /**
     * Dispatches on the processor's pixel type; any other processor, such as a ColorProcessor,
     * throws.
     */
    protected PixelBin[] InitBinsAndFill(final PixelBin bin, float fMean) {
        if (m_ImgProc instanceof ByteProcessor) {
            return InitBinsAndFill((ByteProcessor) m_ImgProc, bin, fMean);
        } else if (m_ImgProc instanceof ShortProcessor) {
            return InitBinsAndFill((ShortProcessor) m_ImgProc, bin, fMean);
        } else if (m_ImgProc instanceof FloatProcessor) {
            return InitBinsAndFill((FloatProcessor) m_ImgProc, bin, fMean);
        }

        throw new UnsupportedOperationException("Not supported yet.");
    }

    protected PixelBin[] InitBinsAndFill(ByteProcessor bp, final PixelBin bin, final float fMean) {
        PixelBin[] bins = InitBins();
        int[] arrIndices = bin.GetIndices();
        byte[] arrPxl = (byte[]) bp.getPixels();
        int i, idx;

        final int size = bin.GetSize();
        for (i = 0; i < size; i++) {
            idx = arrIndices[i];
            // The mask turns the signed byte into 0..255, so byte -1 compares as 255 rather than
            // -1.
            if ((arrPxl[idx] & 0xFF) > fMean) {
                bins[1].AddIndex(idx);
            } else {
                bins[0].AddIndex(idx);
            }
        }

        // Means are updated only after every index is placed, so each update sees the bin's
        // complete membership.
        bins[0].UpdateMean(bp);
        bins[1].UpdateMean(bp);

        return bins;
    }

    protected PixelBin[] InitBinsAndFill(ShortProcessor sp, final PixelBin bin, final float fMean) {
        PixelBin[] bins = InitBins();
        int[] arrIndices = bin.GetIndices();
        short[] arrPxl = (short[]) sp.getPixels();
        int i, idx;

        final int size = bin.GetSize();
        for (i = 0; i < size; i++) {
            idx = arrIndices[i];
            // The 0xFFFF mask reads 16-bit data as unsigned, so short -1 compares as 65535.
            if ((arrPxl[idx] & 0xFFFF) > fMean) {
                bins[1].AddIndex(idx);
            } else {
                bins[0].AddIndex(idx);
            }
        }

        bins[0].UpdateMean(sp);
        bins[1].UpdateMean(sp);

        return bins;
    }

    protected PixelBin[] InitBinsAndFill(FloatProcessor fp, final PixelBin bin, final float fMean) {
        PixelBin[] bins = InitBins();
        int[] arrIndices = bin.GetIndices();
        float[] arrPxl = (float[]) fp.getPixels();

        int i, idx;

        final int size = bin.GetSize();
        for (i = 0; i < size; i++) {
            idx = arrIndices[i];
            if (arrPxl[idx] > fMean) {
                bins[1].AddIndex(idx);
            } else {
                bins[0].AddIndex(idx);
            }
        }

        bins[0].UpdateMean(fp);
        bins[1].UpdateMean(fp);

        return bins;
    }

    /**
     * Makes empty bins whose starting means are copied from existingBins, so each pass begins from
     * the previous pass's centres. existingBins must hold at least m_nNumBins entries.
     */
    protected PixelBin[] InitBins(final PixelBin[] existingBins) {
        int i;
        PixelBin bins[] = new PixelBin[m_nNumBins];

        for (i = 0; i < m_nNumBins; i++) {
            bins[i] = new PixelBin(existingBins[i].GetMean());
        }

        return bins;
    }

    public PixelBin[] GetBins() {
        return m_ArrBins;
    }

    public void SetThreshold(float threshold) {
        m_fThreshold = threshold;
    }

    private PixelBin[] Sort() {
        if (m_ImgProc instanceof ByteProcessor) {
            return Sort((ByteProcessor) m_ImgProc);
        } else if (m_ImgProc instanceof ShortProcessor) {
            return Sort((ShortProcessor) m_ImgProc);
        } else if (m_ImgProc instanceof FloatProcessor) {
            return Sort((FloatProcessor) m_ImgProc);
        }

        throw new UnsupportedOperationException("Not supported yet.");
    }

    private PixelBin[] Sort(ByteProcessor bp) {
        PixelBin[] bins = InitBins(m_ArrBins);
        byte[] arrPxl = (byte[]) bp.getPixels();
        int i, val;

        // On the first pass every pixel index in the image is considered, and clearing the flag
        // sends all later passes to the else branch.
        if (m_IsInitialSort) {
            m_IsInitialSort = false;
            final int nSize = arrPxl.length;

            for (i = 0; i < nSize; i++) {
                val = ((int) arrPxl[i]) & 0xFF;
                if (m_fThreshold <= 0 || val > m_fThreshold) {
                    AddToBin(bins, val, i);
                }
            }
        } else {
            // Later passes reclassify only indices already in some bin; indices rejected on the
            // first pass are never added back.
            for (PixelBin bin : m_ArrBins) {
                int[] arrindices = bin.GetIndices();
                final int nSize = bin.GetSize();

                for (i = 0; i < nSize; i++) {
                    val = ((int) arrPxl[arrindices[i]]) & 0xFF;
                    if (m_fThreshold <= 0 || val > m_fThreshold) {
                        AddToBin(bins, val, arrindices[i]);
                    }
                }
            }
        }

        return bins;
    }

    private PixelBin[] Sort(ShortProcessor sp) {
        PixelBin[] bins = InitBins(m_ArrBins);
        short[] arrPxl = (short[]) sp.getPixels();
        int i, val;

        if (m_IsInitialSort) {
            m_IsInitialSort = false;
            final int nSize = arrPxl.length;

            for (i = 0; i < nSize; i++) {
                val = ((int) arrPxl[i]) & 0xFFFF;
                if (m_fThreshold <= 0 || val > m_fThreshold) {
                    AddToBin(bins, val, i);
                }
            }
        } else {
            for (PixelBin bin : m_ArrBins) {
                int[] arrindices = bin.GetIndices();
                final int nSize = bin.GetSize();

                for (i = 0; i < nSize; i++) {
                    val = ((int) arrPxl[arrindices[i]]) & 0xFFFF;
                    if (m_fThreshold <= 0 || val > m_fThreshold) {
                        AddToBin(bins, val, arrindices[i]);
                    }
                }
            }
        }

        return bins;
    }

    private PixelBin[] Sort(FloatProcessor fp) {
        PixelBin[] bins = InitBins(m_ArrBins);
        float[] arrPxl = (float[]) fp.getPixels();
        int i;
        float val;

        if (m_IsInitialSort) {
            m_IsInitialSort = false;
            final int nSize = arrPxl.length;

            for (i = 0; i < nSize; i++) {
                val = arrPxl[i];
                if (m_fThreshold <= 0 || val > m_fThreshold) {
                    AddToBin(bins, val, i);
                }
            }
        } else {
            for (PixelBin bin : m_ArrBins) {
                int[] arrindices = bin.GetIndices();
                final int nSize = bin.GetSize();

                for (i = 0; i < nSize; i++) {
                    val = arrPxl[arrindices[i]];
                    if (m_fThreshold <= 0 || val > m_fThreshold) {
                        AddToBin(bins, val, arrindices[i]);
                    }
                }
            }
        }

        return bins;
    }

    private PixelBin[] Sort(final PixelBin bin) {
        if (m_ImgProc instanceof ByteProcessor) {
            return Sort(bin, (ByteProcessor) m_ImgProc);
        } else if (m_ImgProc instanceof ShortProcessor) {
            return Sort(bin, (ShortProcessor) m_ImgProc);
        } else if (m_ImgProc instanceof FloatProcessor) {
            return Sort(bin, (FloatProcessor) m_ImgProc);
        }

        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Reclassifies only the members of the given bin against the current centres of m_ArrBins,
     * using the same threshold rule as the whole-image passes.
     */
    private PixelBin[] Sort(final PixelBin bin, ByteProcessor bp) {
        PixelBin[] bins = InitBins(m_ArrBins);
        byte[] arrPxl = (byte[]) bp.getPixels();
        int i, val;

        int[] arrindices = bin.GetIndices();
        final int nSize = bin.GetSize();
        for (i = 0; i < nSize; i++) {
            val = ((int) arrPxl[arrindices[i]]) & 0xFF;
            if (m_fThreshold <= 0 || val > m_fThreshold) {
                AddToBin(bins, val, arrindices[i]);
            }
        }

        return bins;
    }

    private PixelBin[] Sort(final PixelBin bin, ShortProcessor sp) {
        PixelBin[] bins = InitBins(m_ArrBins);
        short[] arrPxl = (short[]) sp.getPixels();
        int i, val;

        int[] arrindices = bin.GetIndices();
        final int nSize = bin.GetSize();
        for (i = 0; i < nSize; i++) {
            val = ((int) arrPxl[arrindices[i]]) & 0xFFFF;
            if (m_fThreshold <= 0 || val > m_fThreshold) {
                AddToBin(bins, val, arrindices[i]);
            }
        }

        return bins;
    }

    private PixelBin[] Sort(final PixelBin bin, FloatProcessor fp) {
        PixelBin[] bins = InitBins(m_ArrBins);
        float[] arrPxl = (float[]) fp.getPixels();
        int i;
        float val;

        int[] arrindices = bin.GetIndices();
        final int nSize = bin.GetSize();
        for (i = 0; i < nSize; i++) {
            val = arrPxl[arrindices[i]];
            if (m_fThreshold <= 0 || val > m_fThreshold) {
                AddToBin(bins, val, arrindices[i]);
            }
        }

        return bins;
    }

    /**
     * Assigns the pixel to the bin whose mean is closest to value. Because the test is strictly
     * less-than, a tie keeps the lower-indexed bin. With means 5 and 15, value 10 is 5 from both
     * and goes to bin 0, while value 12 (distances 7 and 3) goes to bin 1. An empty bins array
     * leaves index at -1, so the final access throws.
     */
    protected void AddToBin(PixelBin[] bins, float value, int pxlIndex) {
        int i;
        int index = -1;
        float dist;
        float currDist = Float.MAX_VALUE;

        for (i = 0; i < bins.length; i++) {
            dist = Math.abs(bins[i].GetMean() - value);
            if (dist < currDist) {
                currDist = dist;
                index = i;
            }
        }

        bins[index].AddIndex(pxlIndex);
    }

    /**
     * Repeats sort-and-update until the bin checksums before and after a pass agree, or until ten
     * passes have run. After the loop m_ArrBins holds the last pass's bins whether or not it
     * converged.
     */
    public void SortPixels() {
        int[] originalHashes, newHashes;

        boolean equals = false;
        int safetyExit = 0;
        while (!equals && safetyExit < 10) {
            originalHashes = GetBinHashes(m_ArrBins);
            PixelBin[] bins = Sort();
            // The new checksums are taken before UpdateMean runs on these bins, while the original
            // checksums come from bins whose means were already updated in the previous pass.
            newHashes = GetBinHashes(bins);

            for (int i = 0; i < bins.length; i++) {
                bins[i].UpdateMean(m_ImgProc);
            }

            equals = CompareIntArrays(originalHashes, newHashes);
            // The new bins replace the old ones even on the final pass, so any later Sort seeds
            // from their updated means.
            m_ArrBins = bins;
            safetyExit++;
        }
    }

    /**
     * Produces one checksum per bin in bin order, so CompareIntArrays notices a change in any
     * single bin.
     */
    protected int[] GetBinHashes(PixelBin[] bins) {
        int[] hashes = new int[bins.length];

        for (int i = 0; i < bins.length; i++) {
            hashes[i] = bins[i].CheckSum();
        }

        return hashes;
    }

    /**
     * Returns true only when every position matches. The assert is checked only when assertions
     * are enabled. In SortPixels both arrays come from bin arrays of m_nNumBins entries.
     */
    protected boolean CompareIntArrays(int[] arr1, int[] arr2) {
        // Arrays should have the same dimensions so check first...
        assert arr1.length == arr2.length;

        for (int i = 0; i < arr1.length; i++) {
            if (arr1[i] != arr2[i]) {
                return false;
            }
        }

        return true;
    }

}
