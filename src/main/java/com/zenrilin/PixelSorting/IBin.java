/*
 * Declares a named bin of values that can be switched on or off and reports its size, checksum and
 * statistics; most statistic methods take an ImageProcessor, and IsActive is overloaded as both
 * setter and getter.
 */
package com.zenrilin.PixelSorting;

import ij.process.ImageProcessor;

public interface IBin {

    public void SetName(String name);

    public String GetName();

    public void IsActive(boolean bIsActive);

    public boolean IsActive();

    public int GetSize();

    public void RemoveAt(int index);

    public void RemoveRange(int nStartIndex, int nEndIndex);

    public int CheckSum();

    public void UpdateMean(ImageProcessor ipImg);

    public float GetMean();
    public float GetMean(ImageProcessor ip);

    public void ApplyThreshold(float fThresh, ImageProcessor ipImg);

    public float GetMinValue(ImageProcessor ip);

    public float GetMaxValue(ImageProcessor ip);

    public float GetStandardDeviation(ImageProcessor ip);

    public float GetVariance(ImageProcessor ip);

    public float GetSkew(ImageProcessor ip);

    public float GetKurtosis(ImageProcessor ip);

}
