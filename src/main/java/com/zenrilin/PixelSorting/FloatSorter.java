/*
 * Groups float values into bins by repeatedly assigning each value to the bin whose mean is
 * nearest and then moving each mean to the average of its members, a one-dimensional k-means. The
 * constructors seed the centres either evenly spaced by bin width or as a two-way split around a
 * given mean, and fill the bins once. SortPixels then repeats the reassignment on m_ArrBins, which
 * every step reads and replaces, until no bin's checksum changes or ten passes have run.
 */
package com.zenrilin.PixelSorting;

public final class FloatSorter {

    protected int m_nNumBins;
    protected int m_nBinWidth;
    protected FloatBin[] m_ArrBins;

    protected FloatSorter() {
    }

    public FloatSorter(float[] data, int numBins, int binWidth) {
        m_nNumBins = numBins;
        m_nBinWidth = binWidth;
        m_ArrBins = InitBins();
        m_ArrBins = this.sort(data);
        // Like InitBinsAndFill, the means follow the sorted values, so SortPixels starts from them.
        for (FloatBin b : m_ArrBins) {
            b.UpdateMean();
        }
    }

    public FloatSorter(FloatBin bin, int numBins, int binWidth) {
        m_nNumBins = numBins;
        m_nBinWidth = binWidth;
        m_ArrBins = InitBins();
        m_ArrBins = this.Sort(bin);
        // Like InitBinsAndFill, the means follow the sorted values, so SortPixels starts from them.
        for (FloatBin b : m_ArrBins) {
            b.UpdateMean();
        }
    }

    public FloatSorter(FloatBin bin, float fMean) {
        m_nNumBins = 2;
        m_nBinWidth = 0;
        m_ArrBins = this.InitBinsAndFill(bin, fMean);
    }

    /**
     * Seeds bin i at the centre of the interval [i·width, (i+1)·width); e.g. width 10 and 3 bins
     * give means 5, 15, 25.
     */
    protected FloatBin[] InitBins() {
        FloatBin[] bins = new FloatBin[m_nNumBins];
        for (int i = 0; i < m_nNumBins; i++) {
            bins[i] = new FloatBin(i * m_nBinWidth + (m_nBinWidth / 2.0f));
        }
        return bins;
    }

    /**
     * Values strictly above fMean go to bin 1 and the rest, including ties, go to bin 0; e.g. with
     * fMean 0.5 the value 0.5 lands in bin 0. Both bin means are then recomputed from their
     * members.
     */
    protected FloatBin[] InitBinsAndFill(FloatBin bin, float fMean) {
        FloatBin[] bins = InitBins();
        float[] arrValues = bin.GetValues();
        int size = bin.GetSize();
        for (int i = 0; i < size; i++) {
            if (arrValues[i] > fMean) {
                bins[1].AddValue(arrValues[i]);
            } else {
                bins[0].AddValue(arrValues[i]);
            }
        }
        bins[0].UpdateMean();
        bins[1].UpdateMean();
        return bins;
    }

    /**
     * Copies only the means of the first m_nNumBins existing bins into new empty bins, so the
     * previous assignment is dropped while its centres carry over.
     */
    protected FloatBin[] InitBins(FloatBin[] existingBins) {
        FloatBin[] bins = new FloatBin[m_nNumBins];
        for (int i = 0; i < m_nNumBins; i++) {
            bins[i] = new FloatBin(existingBins[i].GetMean());
        }
        return bins;
    }

    public FloatBin[] GetBins() {
        return m_ArrBins;
    }

    /**
     * A null array re-sorts the values already held in m_ArrBins, which is how SortPixels uses it;
     * in both cases the new bins take their centres from m_ArrBins.
     */
    private FloatBin[] sort(float[] arrData) {
        FloatBin[] bins = InitBins(m_ArrBins);
        if (arrData != null) {
            int nSize = arrData.length;
            for (int i = 0; i < nSize; i++) {
                AddToBin(bins, arrData[i]);
            }
        } else {
            for (FloatBin bin : m_ArrBins) {
                float[] arrValues = bin.GetValues();
                int nSize = bin.GetSize();
                for (int i = 0; i < nSize; i++) {
                    AddToBin(bins, arrValues[i]);
                }
            }
        }
        return bins;
    }

    private FloatBin[] Sort(FloatBin bin) {
        FloatBin[] bins = InitBins(m_ArrBins);
        float[] arrValues = bin.GetValues();
        int nSize = bin.GetSize();
        for (int i = 0; i < nSize; i++) {
            AddToBin(bins, arrValues[i]);
        }
        return bins;
    }

    /**
     * Because the test is strictly less-than, a value equally far from two means goes to the lower
     * index; e.g. with means 5 and 15, the value 10 goes to bin 0.
     */
    protected void AddToBin(FloatBin[] bins, float value) {
        int index = -1;
        float currDist = Float.MAX_VALUE;
        for (int i = 0; i < bins.length; i++) {
            float dist = Math.abs(bins[i].GetMean() - value);
            if (dist < currDist) {
                currDist = dist;
                index = i;
            }
        }
        bins[index].AddValue(value);
    }

    /**
     * Each pass re-sorts all values around the current means, compares per-bin checksums of the
     * old and new bins, then installs the new bins with refreshed means; the loop stops after the
     * first pass with no checksum change, or after 10 passes if the assignment keeps shifting.
     */
    public void SortPixels() {
        FloatBin[] bins;
        boolean equals = false;
        int safetyExit = 0;
        while (!equals && safetyExit < 10) {
            int[] originalHashes = GetBinHashes(m_ArrBins);
            bins = this.sort(null);
            int[] newHashes = GetBinHashes(bins);
            for (int i = 0; i < bins.length; i++) {
                bins[i].UpdateMean();
            }
            m_ArrBins = bins;
            equals = CompareIntArrays(originalHashes, newHashes);
            safetyExit++;
        }
    }

    protected int[] GetBinHashes(FloatBin[] bins) {
        int[] hashes = new int[bins.length];
        for (int i = 0; i < bins.length; i++) {
            hashes[i] = bins[i].CheckSum();
        }
        return hashes;
    }

    protected boolean CompareIntArrays(int[] arr1, int[] arr2) {
        assert (arr1.length == arr2.length);
        for (int i = 0; i < arr1.length; i++) {
            if (arr1[i] != arr2[i]) {
                return false;
            }
        }
        return true;
    }

}
