/*
 * Sigmoid contrast adjustment for 8-bit ImageJ images, plus the histogram helpers it uses.
 * StretchContrast dispatches on processor type and handles only ByteProcessor, throwing
 * UnsupportedOperationException for other types. EnhanceContrast also acts only on ByteProcessor
 * and leaves other types untouched. Both rewrite the pixel array in place through a logistic curve
 * with slope 0.05. StretchContrast centres that curve on ImageJ's Mean threshold; EnhanceContrast
 * builds a 256-entry lookup from GetHistogramMean and GetHistogramMaxIndex.
 */
package com.zenrilin.ImageFilter;

import ij.process.AutoThresholder;
import ij.process.ByteProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

public class HistogramFilter {
    static final int HISTO_SIZE = 256; //#entries of a histogram
    
    public static void StretchContrast(ImageProcessor ip) {
        if(ip instanceof ByteProcessor) {
            StretchContrast((ByteProcessor)ip);
        } else if (ip instanceof ShortProcessor) {
            throw new UnsupportedOperationException("Not supported yet.");
        } else if (ip instanceof FloatProcessor) {
            throw new UnsupportedOperationException("Not supported yet.");
        } else {
            throw new UnsupportedOperationException("Not supported.");        
        }
    }

    private static void StretchContrast(ByteProcessor bp) {
        AutoThresholder at = new AutoThresholder();
        float mean = at.getThreshold(AutoThresholder.Method.Mean, bp.getHistogram());

        float max = 255;
        
        byte[] arrPxl = (byte[])bp.getPixels();

        float k = 0.05f;
        for (int i = 0; i < arrPxl.length; i++) {
            // Pixels are read unsigned via & 0xff and mapped by 255/(1+e^(-0.05*(v-mean))). With
            // mean 128, value 128 gives 127, 228 gives 253 and 28 gives 1, so values move away
            // from the mean toward 0 and 255.
            arrPxl[i] = (byte)((int)Math.min(max, max/(1+Math.exp(-k*((arrPxl[i] & 0xff)-mean)))) & 0xff) ;
        }
    }

    private static void StretchContrast(ShortProcessor sp) {
    }

    private static void StretchContrast(FloatProcessor fp) {
    }
    

    public static void EnhanceContrast(ImageProcessor ip, boolean ignoreBlackPixels) {
        if(ip instanceof ByteProcessor) {
            enhanceContrast((ByteProcessor)ip, ignoreBlackPixels);
        }
    }

    private static void enhanceContrast(ByteProcessor bp, boolean ignoreBlackPixels) {
        byte[] pxl = (byte[])bp.getPixels();
        int numPxl = bp.getWidth()*bp.getHeight();

        int[] histo = GetHistogram(bp);
        // Emptying bin 0 keeps black pixels out of the mean and the highest occupied bin that
        // shape the curve, but black pixels are still remapped through sig[0].
        if(ignoreBlackPixels) {
            numPxl-=histo[0];
            histo[0] = 0;
        }

        float[] sig = GetSigmoidalFittingCurve(histo, numPxl);

        for (int i = 0; i < pxl.length; i++) {
            int indx = pxl[i]&0xff;
            float newVal = sig[indx]*255f;
            pxl[i] = (byte)(int)Math.min(255f, newVal);
        }
    }

    public static int[] GetHistogram(ByteProcessor bp) {
        int[] histo = new int[HISTO_SIZE];

        byte[] pxl = (byte[])bp.getPixels();
        for (int i = 0; i < pxl.length; i++) {
            // Java bytes are signed, so & 0xff maps each pixel to its 0..255 bin.
            int indx = pxl[i]&0xff;
            histo[indx]++;
        }
        return histo;
    }
    ///<summary>
    /// Computes the cumulative histogram of the provided normal histogram.
    ///</summary>
    ///<param name="histogram">Normal histogram.</param>
    ///<returns>Cumulative histogram.</returns>
    public static int[] GetCumulativeHistogram(int[] histogram) {
        int[] histoCumulative = new int[histogram.length];
        
        histoCumulative[0] = histogram[0];
        // Each entry is the running total up to that gray value; [2,3,1] becomes [2,5,6].
        for (int i = 1; i < histogram.length; i++) {
            histoCumulative[i] = histoCumulative[i-1] + histogram[i];
        }
        return histoCumulative;
    }    

    ///<summary>
    /// Computes the sigmoidal fitting curve for the image histogram, centered
    /// at the histogram mean.
    ///</summary>
    ///<param name="histogram">Image histogram.</param>
    ///<param name="totalNumberOfPixels">Total number of pixels.</param>
    ///<returns>Sigmoidal fitting curve.</returns>
    public static float[] GetSigmoidalFittingCurve(int[] histogram, int totalNumberOfPixels) {
        GetCumulativeHistogram(histogram);

        float[] sig = new float[histogram.length];
        float k = 0.05f;
        float mean = GetHistogramMean(histogram);
        float histoMax = GetHistogramMaxIndex(histogram);
        
        for (int i = 0; i < histogram.length; i++) {
            // The distance from the mean is scaled by 255/histoMax before the 0.05 slope is
            // applied, so the curve spans the occupied range. With mean 100 and histoMax 200,
            // i=100 gives 0.5 and i=200 gives about 0.998. The outer 255 factors cancel, leaving
            // values in (0,1).
            sig[i] = (float)(255/(1+Math.exp(-k*((i-mean)/histoMax*255f))))/255f;
        }

        return sig;
    }

    public static float GetHistogramMean(int[] histogram) {
        float sum = 0;
        int numelem = 0;

        for (int i = 0; i < histogram.length; i++) {
            sum+=i*histogram[i];
            numelem+=histogram[i];
        }
        // This is the weighted mean of the bin indices: bins 0 and 2 holding 1 and 3 pixels give
        // 6/4 = 1.5. An all-zero histogram divides 0 by 0 and yields NaN.
        return sum/((float)numelem);
    }

    public static int GetHistogramMaxIndex(int[] histogram) {
        // Scanning downward makes the first non-empty bin the highest occupied gray value; an
        // empty histogram returns 0.
        for (int i = histogram.length-1; i > -1; i--) {
            if(histogram[i] > 0) return i;
        }
        return 0;
    }


    
  
}
