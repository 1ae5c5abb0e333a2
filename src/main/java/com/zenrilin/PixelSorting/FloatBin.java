/*
 * Holds a growing list of float values together with a stored mean, and computes statistics over
 * them: min, max, population variance, standard deviation, skew, kurtosis and counts above or
 * below a value. Values come in through AddValue and are read back through GetValues or
 * GetValueAt. Every loop here reads the container's array only up to GetSize(). Within this class
 * the stored mean m_fMean changes only at construction and in UpdateMean, so adding, removing or
 * thresholding values leaves it unchanged until UpdateMean runs. FloatSorter uses that mean as a
 * bin centre and CheckSum to detect when bin contents stop changing.
 */
package com.zenrilin.PixelSorting;

import com.zenrilin.Container.DynamicFloatArray;

import ij.IJ;
import ij.process.ByteProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

public class FloatBin extends Bin {
    /**
     * Values of the bin in insertion order; the array behind it is read only up to GetSize()
     * throughout this class.
     */
    protected DynamicFloatArray m_arrvalues;

    /**
     * Sets the bin centre before any value is added; the list starts empty and its growth factor
     * is set to 2.0.
     */
    public FloatBin(float mean) {
        m_fMean = mean;
        m_arrvalues = new DynamicFloatArray(100);
        m_arrvalues.SetGrowthFactor(2.0f);
    }

    /**
     * Replaces the stored mean with the arithmetic mean of the current values; an empty bin gets
     * 0, not its previous centre, which matters when a sorter bin receives no values.
     */
    public void UpdateMean() {
        m_fMean = this.getMean();
    }

    /**
     * Sums in float and divides by the count, e.g. values 2, 4, 6 give 12 / 3 = 4; the empty check
     * returns 0 instead of computing 0 / 0.
     */
    private float getMean() {
        if (m_arrvalues.isEmpty()) {
            return 0;
        }
        float sum = 0;
        float[] values = (float[]) m_arrvalues.GetArray();
        int size = m_arrvalues.GetSize();
        for (int i = 0; i < size; i++) {
            sum += values[i];
        }
        return sum / size;
    }

    public void AddValue(float val) {
        this.m_arrvalues.Add(val);
    }

    @Override
    public int GetSize() {
        return this.m_arrvalues.GetSize();
    }

    public float GetValueAt(int index) {
        return this.m_arrvalues.Get(index);
    }

    /**
     * Returns the array the container's GetArray gives, cast to float[]; callers should read only
     * its first GetSize() entries.
     */
    public final float[] GetValues() {
        return (float[]) this.m_arrvalues.GetArray();
    }

    @Override
    public void RemoveAt(int index) {
        this.m_arrvalues.Remove(index);
    }

    @Override
    public void RemoveRange(int nStartIndex, int nEndIndex) {
        // Delegates to the container's two-argument Remove, which decides whether the end index is
        // inclusive.
        this.m_arrvalues.Remove(nStartIndex, nEndIndex);
    }

    @Override
    public int CheckSum() {
        return this.m_arrvalues.CheckSum();
    }

    /**
     * Keeps values greater than or equal to the threshold, in their original order, by copying
     * them into a new container that replaces the old one; e.g. 1, 5, 3 with threshold 3 leaves 5,
     * 3. The stored mean is not recomputed, so call UpdateMean afterwards if it must describe the
     * remaining values.
     */
    public void applyThreshold(float threshold) {
        DynamicFloatArray survivors = new DynamicFloatArray();
        float[] values = (float[]) this.m_arrvalues.GetArray();
        int size = m_arrvalues.GetSize();
        for (int i = 0; i < size; i++) {
            if (values[i] >= threshold) {
                survivors.Add(values[i]);
            }
        }
        this.m_arrvalues = survivors;
    }

    /**
     * Writes each value to the ImageJ log window, one line per value, using %f formatting.
     */
    public void DebugPrint(ImageProcessor ipValues) {
        float[] arrValues = (float[]) this.m_arrvalues.GetArray();
        int size = m_arrvalues.GetSize();
        for (int i = 0; i < size; i++) {
            IJ.log(String.format("%f", arrValues[i]));
        }
    }

    /**
     * Linear scan starting from Float.MAX_VALUE, so an empty bin returns Float.MAX_VALUE.
     */
    public float GetMinValue() {
        float minimum = Float.MAX_VALUE;
        float[] arrValues = (float[]) this.m_arrvalues.GetArray();
        int size = m_arrvalues.GetSize();
        for (int i = 0; i < size; i++) {
            float val = arrValues[i];
            if (val < minimum) {
                minimum = val;
            }
        }
        return minimum;
    }

    /**
     * Starts from -Float.MAX_VALUE, the most negative finite float (Float.MIN_VALUE is the
     * smallest positive one), so an empty bin returns -Float.MAX_VALUE.
     */
    public float GetMaxValue() {
        float maximum = -Float.MAX_VALUE;
        float[] arrValues = (float[]) this.m_arrvalues.GetArray();
        int size = m_arrvalues.GetSize();
        for (int i = 0; i < size; i++) {
            float val = arrValues[i];
            if (val > maximum) {
                maximum = val;
            }
        }
        return maximum;
    }

    public float GetStandardDeviation() {
        return (float) Math.sqrt(GetVariance());
    }

    /**
     * Passes the mean reported by the inherited GetMean to getVariance instead of recomputing it
     * from the values; in this class, UpdateMean is the step that sets m_fMean from the values.
     */
    public float GetVariance() {
        float mean = this.GetMean();
        return this.getVariance(mean);
    }

    /**
     * Population variance: squared deviations divided by the count n, not n - 1; e.g. values 2, 4,
     * 6 around mean 4 give (4 + 0 + 4) / 3 ≈ 2.67. With no values this is 0 / 0, which is NaN in
     * float arithmetic.
     */
    private float getVariance(float mean) {
        float variance = 0;
        float[] arrValues = (float[]) this.m_arrvalues.GetArray();
        int size = m_arrvalues.GetSize();
        for (int i = 0; i < size; i++) {
            float diff = arrValues[i] - mean;
            variance += diff * diff;
        }
        return variance / size;
    }

    /**
     * Counts only strictly greater values; a value equal to val is counted neither here nor in
     * NumElementsSmallerThan.
     */
    public int NumElementsGreaterThan(float val) {
        int count = 0;
        float[] arrValues = (float[]) this.m_arrvalues.GetArray();
        int size = m_arrvalues.GetSize();
        for (int i = 0; i < size; i++) {
            if (arrValues[i] > val) {
                count++;
            }
        }
        return count;
    }

    public int NumElementsSmallerThan(float val) {
        int count = 0;
        float[] arrValues = (float[]) this.m_arrvalues.GetArray();
        int size = m_arrvalues.GetSize();
        for (int i = 0; i < size; i++) {
            if (arrValues[i] < val) {
                count++;
            }
        }
        return count;
    }

    /**
     * Third standardised moment: each value becomes z = (x - mean) / stdDev and the cubes of z are
     * averaged over n; e.g. values 1, 1, 4 with a reported mean of 2 give stdDev √2, z ≈ -0.71,
     * -0.71, 1.41, and skew ≈ 2.12 / 3 ≈ 0.71. If every value equals the mean, stdDev is 0, each z
     * is 0 / 0, and the result is NaN.
     */
    public float GetSkew() {
        float mean = this.GetMean();
        float stdDev = (float) Math.sqrt(this.getVariance(mean));
        float skew = 0;
        float[] arrValues = (float[]) this.m_arrvalues.GetArray();
        int size = m_arrvalues.GetSize();
        for (int i = 0; i < size; i++) {
            float z = (arrValues[i] - mean) / stdDev;
            skew += z * z * z;
        }
        return skew / size;
    }

    /**
     * Fourth standardised moment averaged over n with nothing subtracted, so the same values 1, 1,
     * 4 give (0.25 + 0.25 + 4) / 3 = 1.5; a zero standard deviation yields NaN as in GetSkew.
     */
    public float GetKurtosis() {
        float mean = GetMean();
        float stdDev = (float) Math.sqrt(getVariance(mean));
        float kurtosis = 0;
        float[] arrValues = (float[]) this.m_arrvalues.GetArray();
        int size = m_arrvalues.GetSize();
        for (int i = 0; i < size; i++) {
            float z = (arrValues[i] - mean) / stdDev;
            kurtosis += z * z * z * z;
        }
        return kurtosis / size;
    }

    @Override
    protected float getMean(ByteProcessor bp) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected float getMean(ShortProcessor sp) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected float getMean(FloatProcessor fp) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected void applyThreshold(float threshold, ByteProcessor ip) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected void applyThreshold(float threshold, ShortProcessor ip) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected void applyThreshold(float threshold, FloatProcessor ip) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected float getMinValue(ByteProcessor bp) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected float getMinValue(ShortProcessor sp) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected float getMinValue(FloatProcessor fp) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected float getMaxValue(ByteProcessor bp) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected float getMaxValue(ShortProcessor sp) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected float getMaxValue(FloatProcessor fp) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected float getVariance(ByteProcessor bp, float mean) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected float getVariance(ShortProcessor sp, float mean) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected float getVariance(FloatProcessor fp, float mean) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected float getSkew(ByteProcessor bp) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected float getSkew(ShortProcessor sp) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected float getSkew(FloatProcessor fp) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected float getKurtosis(ByteProcessor bp) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected float getKurtosis(ShortProcessor sp) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected float getKurtosis(FloatProcessor fp) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
