/*
 * Computes the mean, variance, standard deviation and standardised higher moments of an ImageJ
 * processor's pixels, optionally counting only pixels greater than zero. Each public method works
 * on a FloatProcessor, converting channel 0 of any other type with toFloat. It calls CalculateMean
 * first and feeds that mean to CalculateVariance and CalculateMoment, so those helpers must get
 * the mean of the same pixels under the same ignoreZeros flag. The class also squares a per-pixel
 * standard deviation projection across slices, and standardises an image by its mean and standard
 * deviation.
 */
package com.zenrilin.ImageTools;

import ij.ImagePlus;
import ij.plugin.ZProjector;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

/**
 * Holds one result of CalcImageStatistics; the constructor is private, so instances come only from
 * that method, where StdDev is built as the square root of Variance.
 */
public class ImageStats {
    
    private ImageStats( double mean, double var, double std )
    {
        this.Mean=mean;
        this.Variance = var;
        this.StdDev = std;
    }
    
    public double Mean;
    public double Variance;
    public double StdDev;
    
    /**
     * Reads the pixels twice, once for the mean and once for the variance around it. For pixels
     * {0, 2, 4}, ignoreZeros true gives mean 3 and variance 1; false gives mean 2 and variance
     * 8/3.
     */
    public static ImageStats CalcImageStatistics(ImageProcessor ip, boolean ignoreZeros)
    {

        if( ip instanceof FloatProcessor )
        {
            double mean = CalculateMean( (FloatProcessor)ip, ignoreZeros );
            double variance = CalculateVariance((FloatProcessor)ip, ignoreZeros, mean);
            return new ImageStats(mean, variance, Math.sqrt(variance));
        }
        else
        {
            // toFloat(0, null) gives a float copy of channel 0, and the statistics run on that
            // copy; setPixels(0, fp) afterwards converts the copy back into channel 0 of ip.
            FloatProcessor fp = ip.toFloat(0,null);
            double mean = CalculateMean( fp, ignoreZeros );
            double variance = CalculateVariance(fp, ignoreZeros, mean);
            ImageStats stats = new ImageStats(mean, variance, Math.sqrt(variance));
            ip.setPixels( 0, fp );
            return stats;
        }
    }
    
    public static double CalcMean(ImageProcessor ip, boolean ignoreZeros)
    {
        if( ip instanceof FloatProcessor )
        {
            double mean = CalculateMean( (FloatProcessor)ip, ignoreZeros );
            return mean;
        }
        else
        {
            FloatProcessor fp = ip.toFloat(0,null);
            double mean = CalculateMean( fp, ignoreZeros );
            ip.setPixels( 0, fp );
            return mean;
        }
    }

    /**
     * Population mean over the row-major pixel array. With ignoreZeros only values strictly
     * greater than zero are summed and counted, so negative values are left out too; if no pixel
     * is positive, count is 0 and the result is NaN (0.0 / 0).
     */
    private static double CalculateMean(FloatProcessor fp, boolean ignoreZeros)
    {
        int width = fp.getWidth();
        int height = fp.getHeight();

        float[] srcPxl = (float[])fp.getPixels();

        double sum = 0;
        if( ignoreZeros )
        {
            int count = 0;
            for( int j = 0; j < height; ++j )
            {
                for( int i = 0; i < width; ++i )
                {
                    int idx = j * width + i;

                    if( srcPxl[idx] > 0 )
                    {
                        ++count;
                        sum += srcPxl[idx];
                    }
                }
            }

            return sum / count;
        }
        else // Permit zeros
        {
            for( int j = 0; j < height; ++j )
            {
                for( int i = 0; i < width; ++i )
                {
                    int idx = j * width + i;
                    sum += srcPxl[idx];
                }
            }

            return sum / ( width * height );
        }
    }
    
    public static double CalcVariance(ImageProcessor ip, boolean ignoreZeros)
    {
        if( ip instanceof FloatProcessor )
        {
            double mean = CalculateMean( (FloatProcessor)ip, ignoreZeros );
            return CalculateVariance((FloatProcessor)ip,ignoreZeros, mean);
        }
        else
        {
            FloatProcessor fp = ip.toFloat(0,null);
            double mean = CalculateMean( fp, ignoreZeros );
            double result = CalculateVariance(fp, ignoreZeros, mean);
            ip.setPixels( 0, fp );
            return result;
        }
    }

    /**
     * Population variance, divided by the count rather than count - 1, around the supplied mean;
     * that mean must come from CalculateMean with the same ignoreZeros flag so the same pixels are
     * counted.
     */
    private static double CalculateVariance(FloatProcessor fp, boolean ignoreZeros, double mean)
    {
        int width = fp.getWidth();
        int height = fp.getHeight();

        float[] srcPxl = (float[])fp.getPixels();

        double sum = 0;
        if( ignoreZeros )
        {
            int count = 0;
            for( int j = 0; j < height; ++j )
            {
                for( int i = 0; i < width; ++i )
                {
                    int idx = j * width + i;

                    if( srcPxl[idx] > 0 )
                    {
                        ++count;
                        double val = srcPxl[idx] - mean;
                        sum += val*val;
                    }
                }
            }

            return sum / count;
        }
        else // Permit zeros
        {
            for( int j = 0; j < height; ++j )
            {
                for( int i = 0; i < width; ++i )
                {
                    int idx = j * width + i;
                    double val = srcPxl[idx] - mean;
                    sum += val*val;
                }
            }

            return sum / ( width * height );
        }
    }
    
    public static double CalcStdDev(ImageProcessor ip, boolean ignoreZeros)
    {
        return Math.sqrt(CalcVariance(ip, ignoreZeros));
    }
    
    public static double CalcSkewness(ImageProcessor ip, boolean ignoreZeros)
    {
        return CalcMoment(ip,ignoreZeros,3);
    }
    
    /**
     * Order 4 is not reduced by 3, so normally distributed pixels give about 3 rather than 0.
     */
    public static double CalcKurtosis(ImageProcessor ip, boolean ignoreZeros)
    {
        return CalcMoment(ip,ignoreZeros,4);
    }

    /**
     * Standardised central moment: the average of (x - mean)^n divided by sigma^n. The assert only
     * runs when assertions are enabled, so orders of 2 or less otherwise go through.
     */
    public static double CalcMoment(ImageProcessor ip, boolean ignoreZeros, int momentOrder)
    {
        assert(momentOrder > 2);
        if( ip instanceof FloatProcessor )
        {
            double mean = CalculateMean( (FloatProcessor)ip, ignoreZeros );
            double variance = CalculateVariance( (FloatProcessor)ip, ignoreZeros, mean );
            return CalculateMoment( (FloatProcessor)ip, ignoreZeros, momentOrder, mean, variance);
        }
        else
        {
            FloatProcessor fp = ip.toFloat(0,null);
            double mean = CalculateMean( fp, ignoreZeros );
            double variance = CalculateVariance( fp, ignoreZeros, mean );
            double result = CalculateMoment( fp, ignoreZeros, momentOrder, mean, variance);
            ip.setPixels( 0, fp );
            return result;
        }
    }

    private static double CalculateMoment(FloatProcessor fp, boolean ignoreZeros, int momentOrder, double mean, double variance)
    {
        int width = fp.getWidth();
        int height = fp.getHeight();
        float[] srcPxl = (float[])fp.getPixels();
        // sigma^n, e.g. variance 4 and order 3 gives 2^3 = 8; a constant image has variance 0, so
        // the result becomes 0 / 0 = NaN.
        double sigmaX = Math.pow(Math.sqrt(variance),momentOrder);

        double sum = 0;
        if( ignoreZeros )
        {
            int count = 0;
            for( int j = 0; j < height; ++j )
            {
                for( int i = 0; i < width; ++i )
                {
                    int idx = j * width + i;
                    if( srcPxl[idx] > 0 )
                    {
                        ++count;
                        sum += Math.pow( srcPxl[idx] - mean, momentOrder ) ;
                    }
                }
            }

            return sum / count / sigmaX;
        }
        else // Permit zeros
        {
            for( int j = 0; j < height; ++j )
            {
                for( int i = 0; i < width; ++i )
                {
                    int idx = j * width + i;
                    sum += Math.pow( srcPxl[idx] - mean, momentOrder ) ;

                }
            }

            return sum / ( width * height ) / sigmaX;
        }
    }

    /**
     * Returns a new image whose pixels are the squared per-pixel standard deviation over slices 1
     * to getNSlices(); the cast relies on the SD projection being float, and the squaring is done
     * in place on that projection.
     */
    public static ImagePlus CalcTemporalVariance(ImagePlus img)
    {
        ZProjector pro = new ZProjector( img );
        pro.setStartSlice(1);
        pro.setStopSlice(img.getNSlices());

        pro.setMethod(ZProjector.SD_METHOD);

        pro.doProjection();

        ImagePlus result = pro.getProjection();

        FloatProcessor ip = (FloatProcessor) result.getProcessor();

        float[] pxl = (float[]) ip.getPixels();

        int nSize = pxl.length;

        // Square the standard deviation to get the variance
        for( int i =0; i < nSize; ++i )
            pxl[i] *= pxl[i];

        return result;
    }
    
    /**
     * Returns (x - mean) / sigma as a float image: a float ip is changed in place and returned,
     * any other type is left as it is and a normalised float copy is returned, since its pixels
     * can't hold the result. The shift and the scale apply to every pixel, including zeros that
     * were left out of the statistics.
     */
    public static FloatProcessor NormalizeByStdDev( ImageProcessor ip, boolean ignoreZeros )
    {
        double mean, variance, sigma;
        if( ip instanceof FloatProcessor )
        {
            mean = CalculateMean( (FloatProcessor)ip, ignoreZeros );
            variance = CalculateVariance((FloatProcessor)ip, ignoreZeros, mean);
            sigma = Math.sqrt(variance);
            
            // Shifting before scaling makes each pixel (x - mean) / sigma, e.g. mean 3, sigma 1
            // turns pixel 4 into 1; with sigma 0 the pixels become NaN or infinite.
            ShiftValues( (FloatProcessor)ip, mean );
            Normalize((FloatProcessor)ip, sigma);
            return (FloatProcessor)ip;
        }
        else
        {
            FloatProcessor fp = ip.toFloat(0,null);
            mean = CalculateMean( fp, ignoreZeros );
            variance = CalculateVariance( fp, ignoreZeros, mean );
            sigma = Math.sqrt(variance);

            ShiftValues( fp, mean );
            Normalize(fp, sigma);
            
            return fp;
        }
    }

    /**
     * Subtracts shift from every pixel in place; the compound assignment narrows each double
     * result back to float.
     */
    private static void ShiftValues(FloatProcessor fp, double shift)
    {
        int width = fp.getWidth();
        int height = fp.getHeight();
        int numPxl = width*height;

        float[] srcPxl = (float[])fp.getPixels();

        for( int idx = 0 ; idx < numPxl; ++idx )
        {
                srcPxl[idx] -= shift;
        }
    }

    private static void Normalize(FloatProcessor fp, double norm)
    {
        int width = fp.getWidth();
        int height = fp.getHeight();
        int numPxl = width*height;

        float[] srcPxl = (float[])fp.getPixels();

        for( int idx = 0 ; idx < numPxl; ++idx )
        {
                srcPxl[idx] /= norm;
        }
    }
}
