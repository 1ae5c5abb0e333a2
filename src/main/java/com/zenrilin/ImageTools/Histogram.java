package com.zenrilin.ImageTools;

import ij.process.ColorProcessor;

public class Histogram {
    ///<summary>
    /// Computes the standard deviation for the provided histogram.
    ///</summary>
    ///<param name="histogram">Histogram for which the standard deviation should be computed. Histogram position in array represents gray value. The value represents the number of pixel with the gray value given by the array index.</param>
    ///<returns>Returns standard deviation of the given histogram.</returns>             
    public static float GetStdDev(int[] histogram) {
        int numElements = 0;
        for (int i = 0; i < histogram.length; i++) {
            numElements+=histogram[i];
        }

        //first get the mean (expected value)
        long sum = 0;
        for (int i = 0; i < histogram.length; i++) {
            sum+=((long)i*histogram[i]);
        }
        // An empty histogram gives NaN here.
        float mean = (float)sum/numElements;

        //standard deviation = sqrt( 1/n sum(sqr(xi-ux)))
        float variance = 0;
        for (int i = 0; i < histogram.length; i++) {
            float val = i-mean;
            // Divided by n below, so this is the population variance.
            variance+=val*val*histogram[i];
        }
        return (float)Math.sqrt(variance/numElements);
    }

    public static int GetMedian(int[] histogram) {
        int numElements = 0;
        for (int i = 0; i < histogram.length; i++) {
            numElements+=histogram[i];
        }
        float half = (float)numElements/2f;

        int count = 0;
        for (int i = 0; i < histogram.length; i++) {
            count+=histogram[i];
            // Returns the first index where the running count reaches half, the lower median for
            // even counts.
            if(count >= half) {
                return i;
            }
        }
        
        return 0;
    }

    public static float GetSkew(int[] histogram) {
        return GetMoment(histogram, 3);
    }

    public static float GetKurtosis(int[] histogram) {
        return GetMoment(histogram, 4);
    }

    ///<summary>
    /// Computes the standardized moment of the given order of the data.
    ///</summary>
    public static float GetMoment(int[] histogram, int order) {
        int numElements = 0;
        for (int i = 0; i < histogram.length; i++) {
            numElements+=histogram[i];
        }
        
        //first get the mean (expected value)
        long sum = 0;
        for (int i = 0; i < histogram.length; i++) {
            sum+=((long)i*histogram[i]);
        }
        float mean = (float)sum/(float)numElements;

        //standard deviation = sqrt( sum(sqr(xi-ux))/n)
        float variance = 0;
        for (int i = 0; i < histogram.length; i++) {
            float val = i-mean;
            variance+=val*val*histogram[i];
        }
        float stdDev = (float)Math.sqrt(variance/numElements);

        //moment = 1/n sum(((xi-ux)/s)^order)
        float skew = 0;
        for (int i = 0; i < histogram.length; i++) {
            // A zero standard deviation makes this NaN or infinite.
            float val = (float)Math.pow((i-mean)/stdDev, order);
            skew+=histogram[i]*val;
        }
        // The fourth moment is returned without subtracting 3.
        return skew/(float)numElements;
    }

    public static float GetMax(int[] histo) {
        for (int i = histo.length-1; i >= 0; i--) {
            if(histo[i] > 0) return i;
        }
        return 0;
    }

    public static float GetAboveThresholdAvg(int[] histo, int th) {
        if(th<0) th=0;
        float sum = 0f;
        float cnt = 0f;
        for (int i = th; i < histo.length; i++) {
            cnt+=histo[i];
            sum+=i*histo[i];
        }

        return (cnt > 0) ? sum/cnt : 0;
    }

    public static int[] GetChannelHistogram(ColorProcessor cp, int channel) {
        int[] histo = new int[256];
        int[] pxl = (int[])cp.getPixels();
        // Channel 0 is the lowest byte of the packed int; the mask of 255 removes the sign after
        // the shift.
        int bitShift = 8*channel;
        for (int i = 0; i < pxl.length; i++) {
            histo[(pxl[i]>>bitShift)&255]++;
        }
        return histo;
    }
}
