package com.zenrilin.ImageTools;

import ij.process.AutoThresholder;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class calculates various image metrics for both monochrome and RGB images
 * RGB images are calculated on a per-channel during statistic calculations, and then averaged
 */
public class ImageMetric {

    /**
     * Computes an intensity threshold with AutoThresholder
     * @param histogram input image luminosity histogram
     * @param method Moments, MaxEntropy, Ijdefault, IJ_IsoData, Huang, Intermodes, IsoData,
	 * Li, MaxLikelihood, Mean, MinError(I), Minimum, Moments, Otsu, Percentile,
	 * RenyiEntropy, Shanbhag, Triangle, or Yen
     * @return The threshold value as an integer
     */
     private static int ComputeThreshold(int[] histogram, AutoThresholder.Method method){
         // A new thresholder is created per call, so calls from parallel threads share no
         // instance.
         AutoThresholder at = new AutoThresholder();
         return(at.getThreshold(method, histogram));
     }
    
    //--------------------------- Signal-to-Background Ratio -------------------------------------------------------------------------------------------------------------------------------
    /**
     * Calculates peak to background ratio for monochrome or RGB images
     * @param ip Input image
     * @param ignoreBlack Omit zero pixels for histogram calculation
     * @return Average peak Sig/Bkg ratio if RGB, single value if monochrome
     * @throws UnsupportedOperationException 
     */
    public static float GetPeakSBR(ImageProcessor ip, boolean ignoreBlack) throws UnsupportedOperationException{
        if(ip instanceof ColorProcessor)return(GetAvgPeakSBR((ColorProcessor) ip, ignoreBlack));
        if(ip instanceof ByteProcessor)return(GetPeakSBR((ByteProcessor) ip, ignoreBlack));
        throw new UnsupportedOperationException("Only supported for Byte or RGB images");        
    }
    
    /**
     * Calculates peak to background ratio for a single RGB channel
     * @param cp Input image
     * @param channel RGB chanel number to calculate metric
     * @param ignoreBlack Omit zero pixels for histogram calculation
     * @return The peak luminosity value (typically mode) divided by threshold value
     */ 
    public static float GetPeakSBR(ColorProcessor cp, int channel, boolean ignoreBlack){     
        int[] histo = Histogram.GetChannelHistogram(cp, channel);
        // Clearing bin 0 removes black pixels from both the threshold and the peak calculation.
        if(ignoreBlack)histo[0] = 0;
        
        float th = ComputeThreshold(histo, AutoThresholder.Method.Moments);
        // If the threshold comes out as 0, the float division yields Infinity or NaN rather than
        // throwing.
        return( Histogram.GetMax(histo)/th );
    }
    
    /**
     * Calculates peak to background ratio for a single ByteChannel (monochrome)
     * @param cp Input image
     * @param ignoreBlack Omit zero pixels for histogram calculation
     * @return The peak luminosity value (typically mode) divided by threshold value
     */
    public static float GetPeakSBR(ByteProcessor cp, boolean ignoreBlack){    
        int[] histo = cp.getHistogram();
        if(ignoreBlack)histo[0] = 0;       
        
        AutoThresholder at = new AutoThresholder();
        // Same computation as ComputeThreshold, written inline.
        float th = (float) at.getThreshold(AutoThresholder.Method.Moments, histo);
        return( Histogram.GetMax(histo)/th);
    }
    
    /**
     * Calculates signal to background ratio for monochrome or RGB images
     * @param ip Input image
     * @param ignoreBlack Omit zero pixels for histogram calculation
     * @return Average mean Sig/Bkg ratio if RGB, single value if monochrome
     * @throws UnsupportedOperationException 
     */
    public static float GetSBR(ImageProcessor ip, boolean ignoreBlack) throws UnsupportedOperationException{
        if(ip instanceof ColorProcessor)return(GetAvgSBR((ColorProcessor) ip, ignoreBlack));
        if(ip instanceof ByteProcessor)return(GetSBR((ByteProcessor) ip, ignoreBlack));
        throw new UnsupportedOperationException("Only supported for Byte or RGB images");
        
    }

    /**
     * Calculates signal to background ratio for a single RGB channel
     * @param cp Input image
     * @param channel RGB chanel number to calculate metric
     * @param ignoreBlack Omit zero pixels for histogram calculation
     * @return The mean luminosity value of super-threshold pixels divided by threshold value
     */
    public static float GetSBR(ColorProcessor cp, int channel, boolean ignoreBlack){     
        int[] histo = Histogram.GetChannelHistogram(cp, channel);
        if(ignoreBlack)histo[0] = 0;
        
        float th = ComputeThreshold(histo, AutoThresholder.Method.Moments);
        // The threshold is truncated back to an int only for the average lookup; the division uses
        // the float value.
        return( Histogram.GetAboveThresholdAvg(histo, (int) th)/th );
    }
    
    /**
     * Calculates signal to background ratio for a single monochrome channel
     * @param cp Input image
     * @param ignoreBlack  Omit zero pixels for histogram calculation
     * @return The mean luminosity value of super-threshold pixels divided by threshold value
     */    
    public static float GetSBR(ByteProcessor cp, boolean ignoreBlack){    
        int[] histo = cp.getHistogram();
        if(ignoreBlack)histo[0] = 0;       
        
        AutoThresholder at = new AutoThresholder();
        float th = (float) at.getThreshold(AutoThresholder.Method.Moments, histo);
        return( Histogram.GetAboveThresholdAvg(histo, (int) th)/th );
    }

    /**
     * Calculates peak signal to background ratio for all 3 RGB channels independently and return average
     * @param cp Input image
     * @param ignoreBlack Omit zero pixels for histogram calculation
     * @return The peak luminosity value divided by threshold value, averaged over RGB channels
     */
    public static float GetAvgPeakSBR(ColorProcessor cp, boolean ignoreBlack){
        // Each of the three threads writes only its own index.
        final float ratios[] = new float[3];
        
        final Collection<Thread> threads = new ArrayList<>();
        for(int i = 0; i < 3; i++){
            final int chNo = i;
            Thread t = new Thread(){
                @Override
                public void run(){ratios[chNo] = GetPeakSBR(cp, chNo, ignoreBlack);}
            };
            threads.add(t);
            t.start();
        }
        
        // An interrupted join is logged and the interrupt kept; as a ratio slot may not be filled
        // yet, the result is then NaN.
        threads.forEach(t -> { 
            try {
                t.join();
            } catch (InterruptedException ex) {
                Logger.getLogger(ImageMetric.class.getName()).log(Level.SEVERE, null, ex);
                Thread.currentThread().interrupt();
            }
        });
        if (Thread.currentThread().isInterrupted()) return Float.NaN;
       
        float sum = 0; int cnt=0;
        // Only non-negative ratios are averaged. If all three are negative, cnt is 0 and the
        // result is NaN.
        for(int i = 0; i < ratios.length; i++){ if(ratios[i] >= 0){sum += ratios[i]; cnt++; } }
        return( sum/((float) cnt) ); 
    }
    
    /**
     * Calculates signal to background mean ratio for all 3 RGB channels independently and return average
     * @param cp Input image
     * @param ignoreBlack Omit zero pixels for histogram calculation
     * @return The mean luminosity value of super-threshold pixels divided by threshold value, averaged over RGB channels
     */
    public static float GetAvgSBR(ColorProcessor cp, boolean ignoreBlack){
        final float ratios[] = new float[3];
        
        final Collection<Thread> threads = new ArrayList<>();
        for(int i = 0; i < 3; i++){
            final int chNo = i;
            Thread t = new Thread(){
                public void run(){ratios[chNo] = GetSBR(cp, chNo, ignoreBlack);}
            };
            threads.add(t);
            t.start();
        }
        
        threads.forEach(t -> { 
            try {
                t.join();
            } catch (InterruptedException ex) {
                Logger.getLogger(ImageMetric.class.getName()).log(Level.SEVERE, null, ex);
                Thread.currentThread().interrupt();
            }
        });
        if (Thread.currentThread().isInterrupted()) return Float.NaN;
       
        float sum = 0; int cnt=0;
        for(int i = 0; i < ratios.length; i++){ if(ratios[i] >= 0){sum += ratios[i]; cnt++; } }
        return( sum/((float) cnt) ); 
    }    
    
    //Calculate maximum deviation of supra-threshold pixels from the threshold
    //Only supported for unsigned byte and RGB images
    public static float GetPeakSBD(ImageProcessor ip, boolean ignoreBlack) throws UnsupportedOperationException{
        if(ip instanceof ColorProcessor)return(GetAvgPeakSBD((ColorProcessor) ip, ignoreBlack));
        if(ip instanceof ByteProcessor)return(GetPeakSBD((ByteProcessor) ip, ignoreBlack));
        throw new UnsupportedOperationException("Only supported for Byte or RGB images");        
    }
    
    public static float GetAvgPeakSBD(ColorProcessor cp, boolean ignoreBlack){
        final float ratios[] = new float[3];
        
        final Collection<Thread> threads = new ArrayList<>();
        for(int i = 0; i < 3; i++){
            final int chNo = i;
            Thread t = new Thread(){
                @Override
                public void run(){ratios[chNo] = GetPeakSBD(cp, chNo, ignoreBlack);}
            };
            threads.add(t);
            t.start();
        }
        
        threads.forEach(t -> { 
            try {
                t.join();
            } catch (InterruptedException ex) {
                Logger.getLogger(ImageMetric.class.getName()).log(Level.SEVERE, null, ex);
                Thread.currentThread().interrupt();
            }
        });
        if (Thread.currentThread().isInterrupted()) return Float.NaN;
       
        // Same averaging rule as GetAvgPeakSBR. Differences can be negative, and negative ones are
        // dropped from the mean.
        float sum = 0; int cnt=0;
        for(int i = 0; i < ratios.length; i++){ if(ratios[i] >= 0){sum += ratios[i]; cnt++; } }
        return( sum/((float) cnt) ); 
    }
    
    //Calculate maximum deviation of supra-threshold pixels from the threshold
    public static float GetPeakSBD(ColorProcessor cp, int channel, boolean ignoreBlack){     
        int[] histo = Histogram.GetChannelHistogram(cp, channel);
        if(ignoreBlack)histo[0] = 0;
        
        float th = ComputeThreshold(histo, AutoThresholder.Method.Moments);
        return( Histogram.GetMax(histo) - th );
    }
    
    public static float GetPeakSBD(ByteProcessor cp, boolean ignoreBlack){    
        int[] histo = cp.getHistogram();
        if(ignoreBlack)histo[0] = 0;        
        
        AutoThresholder at = new AutoThresholder();
        float th = (float) at.getThreshold(AutoThresholder.Method.Moments, histo);
        return( Histogram.GetMax(histo) - th );
    }
    
     //Calculate average deviation of supra-threshold pixels from the threshold
    public static float GetSBD(ImageProcessor ip, boolean ignoreBlack) throws UnsupportedOperationException{
        if(ip instanceof ColorProcessor)return(GetAvgSBD((ColorProcessor) ip, ignoreBlack));
        if(ip instanceof ByteProcessor)return(GetSBD((ByteProcessor) ip, ignoreBlack));
        throw new UnsupportedOperationException("Only supported for Byte or RGB images");        
    }
    
    //Only supported for unsigned byte and RGB images
    public static float GetAvgSBD(ColorProcessor cp, boolean ignoreBlack){
        final float ratios[] = new float[3];
        
        final Collection<Thread> threads = new ArrayList<>();
        for(int i = 0; i < 3; i++){
            final int chNo = i;
            Thread t = new Thread(){
                public void run(){ratios[chNo] = GetSBD(cp, chNo, ignoreBlack);}
            };
            threads.add(t);
            t.start();
        }
        
        threads.forEach(t -> { 
            try {
                t.join();
            } catch (InterruptedException ex) {
                Logger.getLogger(ImageMetric.class.getName()).log(Level.SEVERE, null, ex);
                Thread.currentThread().interrupt();
            }
        });
        if (Thread.currentThread().isInterrupted()) return Float.NaN;
       
        float sum = 0; int cnt=0;
        for(int i = 0; i < ratios.length; i++){ if(ratios[i] >= 0){sum += ratios[i]; cnt++; } }
        return( sum/((float) cnt) ); 
    }    
    
    /**
     * The mean of the above-threshold pixels minus the threshold. The threshold is truncated to an
     * int for the lookup but subtracted as a float.
     */
    public static float GetSBD(ColorProcessor cp, int channel, boolean ignoreBlack){     
        int[] histo = Histogram.GetChannelHistogram(cp, channel);
        if(ignoreBlack)histo[0] = 0;
        
        float th = ComputeThreshold(histo, AutoThresholder.Method.Moments);
        return( Histogram.GetAboveThresholdAvg(histo, (int) th) - th );
    }
    
    public static float GetSBD(ByteProcessor cp, boolean ignoreBlack){    
        int[] histo = cp.getHistogram();
        if(ignoreBlack)histo[0] = 0;
        
        AutoThresholder at = new AutoThresholder();
        float th = (float) at.getThreshold(AutoThresholder.Method.Moments, histo);
        return( Histogram.GetAboveThresholdAvg(histo, (int) th) - th );
    }    
}
