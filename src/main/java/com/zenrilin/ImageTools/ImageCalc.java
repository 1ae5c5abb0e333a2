/*
 * Performs pixel-wise subtraction, addition and scaling on ImageJ 8-bit, 16-bit, float and RGB
 * processors. Each dispatcher picks a typed method from the runtime type of its first image, and
 * each typed method walks the flat pixel arrays index by index. Integer types clamp their results
 * to their unsigned range, while float results are left unclamped. Difference and addition build a
 * new image, but scaling rewrites the given image in place. RGB inputs are split into three byte
 * channels, each handled on its own thread, then joined and recombined with an opaque fourth
 * channel.
 */
package com.zenrilin.ImageTools;

import ij.IJ;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.util.ArrayList;

/**
 * This class is for basic point operations on images. These include addition, subtraction, and pixel scaling
 */
public class ImageCalc {
    final static boolean DEBUG = true;
    
    //--------------------------------------------------------------------------------------------------------------------
    //------------------- Image Subtraction  --------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------
    
    /**
     * Calculate ImageA - ImageB, forcing conversion to float if forceFloat==true
     * @param ipA
     * @param ipB
     * @param forceFloat
     * @return 
     */
    public static ImageProcessor CalcDifferenceImage(ImageProcessor ipA, ImageProcessor ipB, boolean forceFloat){
        // The cast succeeds only when both inputs are already FloatProcessor; any failure converts
        // both with toFloat(0, null), so a float A paired with a byte B still ends up comparing
        // two float copies.
        if (forceFloat){
            try{ return(CalcDifferenceImageFloat((FloatProcessor) ipA, (FloatProcessor) ipB)); }
            // not float processors yet, convert both
            catch(Exception e){ return(CalcDifferenceImageFloat(ipA.toFloat(0, null), ipB.toFloat(0, null))); }
        }
        
        // The type is chosen from ipA alone; a B of another type throws ClassCastException, which
        // the catch below turns into null.
        try{
            if(ipA instanceof ByteProcessor)return(CalcDifferenceImageByte((ByteProcessor) ipA, (ByteProcessor) ipB));
            if(ipA instanceof ShortProcessor)return(CalcDifferenceImageShort((ShortProcessor) ipA, (ShortProcessor) ipB));
            if(ipA instanceof FloatProcessor)return(CalcDifferenceImageFloat((FloatProcessor) ipA, (FloatProcessor) ipB));
            if(ipA instanceof ColorProcessor)return(CalcDifferenceImageColor((ColorProcessor) ipA, (ColorProcessor) ipB));
        }
        catch(Exception e){ return(null); }
    
        // Reached only when ipA is none of the four processor types.
        return(null);
    }

    /**
     * Returns a new image, leaving both inputs unchanged.
     */
    public static ByteProcessor CalcDifferenceImageByte(ByteProcessor bpA, ByteProcessor bpB){
        assert (bpA.getWidth() == bpB.getWidth() && bpA.getHeight() == bpB.getHeight());
        
        ByteProcessor d = new ByteProcessor(bpA.getWidth(), bpA.getHeight());

        byte[] buffA = (byte[]) bpA.getPixels();
        byte[] buffB = (byte[]) bpB.getPixels();
        byte[] out = (byte[]) d.getPixels();
        
        // The loop length comes from A alone, so B must have at least as many pixels; the assert
        // above is checked only when assertions are enabled.
        int nv = buffA.length;
        for(int i = 0; i < nv; i++){
            // Masking with 0xFF reads the signed Java byte as 0..255, so a stored -56 counts as
            // 200.
            int res = (0xFF & buffA[i]) - (0xFF & buffB[i]);
            // The result is clamped to 0..255 like the 16-bit version: 10 - 50 gives 0 and
            // 200 - 10 gives 190.
            out[i] = (byte) (res < 0 ? 0 : res > 255 ? 255 : res );
        }
        
        assert(d != null && d.getPixels() != null);
        return(d);
    }
    
    public static ShortProcessor CalcDifferenceImageShort(ShortProcessor A, ShortProcessor B){
        assert (A.getWidth() == B.getWidth() && A.getHeight() == B.getHeight());
        
        ShortProcessor d = new ShortProcessor(A.getWidth(), A.getHeight());;

        short[] buffA = (short[]) A.getPixels();
        short[] buffB = (short[]) B.getPixels();
        short[] out = (short[]) d.getPixels();
        
        int nv = buffA.length;
        for(int i = 0; i < nv; i++){
            // The 0xFFFF mask reads stored shorts above 32767 as unsigned; 100 - 40000 clamps to
            // 0, and 60000 - 1000 gives 59000.
            int res = (0xFFFF & buffA[i]) - (0xFFFF & buffB[i]);
            out[i] = (short) (res < 0 ? 0 : res > 65535 ? 65535 : res );
        }
        
        assert(d != null && d.getPixels() != null);
        return(d);
    }
    
    public static FloatProcessor CalcDifferenceImageFloat(FloatProcessor A, FloatProcessor B){
        assert (A.getWidth() == B.getWidth() && A.getHeight() == B.getHeight());
        
        FloatProcessor d = new FloatProcessor(A.getWidth(), A.getHeight());;

        float[] buffA = (float[]) A.getPixels();
        float[] buffB = (float[]) B.getPixels();
        float[] out = (float[]) d.getPixels();
        
        int nv = buffA.length;
        // There is no clamping here, so 1.5 - 4.0 stores -2.5 and negative differences are kept.
        for(int i = 0; i < nv; i++){out[i] = buffA[i] - buffB[i]; }
        
        assert(d != null && d.getPixels() != null);
        return(d);
    }
    
    /**
     * Returns a new image that is the per-channel byte difference of A and B, with the same clamp
     * as CalcDifferenceImageByte. If a join is interrupted, it returns null.
     */
    public static ColorProcessor CalcDifferenceImageColor(ColorProcessor A, ColorProcessor B){
        IJ.log("CalcDifferenceImageColor");
        final ByteProcessor chA[] = new ByteProcessor[3];
        final ByteProcessor chB[] = new ByteProcessor[3];
        // The array has four slots because slot 3 holds the opaque alpha plane, while slots 0..2
        // are filled by the worker threads.
        final ByteProcessor chOut[] = new ByteProcessor[4];
        
        //--------------------- Split color channels for each image ---------------------------------------------------
        chA[0] = A.getChannel(1, null);
        chA[1] = A.getChannel(2, null); 
        chA[2] = A.getChannel(3, null); 
        
        chB[0] = B.getChannel(1, null);
        chB[1] = B.getChannel(2, null); 
        chB[2] = B.getChannel(3, null); 
        
        // The result's fourth channel is a plane filled with 255, so it never comes from A or B.
        final ByteProcessor alpha = new ByteProcessor(A.getWidth(), A.getHeight());
        alpha.setColor(0xFF);
        alpha.fill();
        chOut[3] = alpha;
        //-------------------------------------------------------------------------------------------------------------

        final ArrayList<Thread> threads = new ArrayList();
        for(int count = 0; count < 3; count++){
            final int idx = count;
            Thread t = new Thread(){
                private final int threadNum = idx;
        
                public void run(){
                    // Each thread writes only its own slot of chOut, so no locking is needed; the
                    // joins below make those writes visible before the channels are read back.
                    chOut[threadNum] = CalcDifferenceImageByte(chA[threadNum],chB[threadNum]);
                }   
            };

            threads.add(t);
            t.start();
        }

        // If the calling thread is interrupted while waiting, the method returns null without
        // waiting for the remaining channel threads.
        try{
            for(Thread t : threads){t.join();}
        }
        catch(Exception e){return(null);} 
        
        final ColorProcessor diff = new ColorProcessor(A.getWidth(), A.getHeight());
        // Channels 1..3 come from the thread results and channel 4 from the alpha plane, using
        // setChannel's 1-based numbering.
        for(int count = 0; count < 4; count++){ diff.setChannel(count+1, chOut[count]); }
        
        return(diff);
    }
    
    //--------------------------------------------------------------------------------------------------------------------
    //------------------- Image addition  --------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------
    public static ImageProcessor AddImageProcessors(ImageProcessor ipA, ImageProcessor ipB){
      
        // Unlike CalcDifferenceImage, there is no try here, so a B of a different type throws
        // ClassCastException to the caller.
        if(ipA instanceof ByteProcessor)return(AddImageProcessorsByte((ByteProcessor) ipA, (ByteProcessor) ipB));
        if(ipA instanceof ShortProcessor)return(AddImageProcessorsShort((ShortProcessor) ipA, (ShortProcessor) ipB));
        if(ipA instanceof FloatProcessor)return(AddImageProcessorsFloat((FloatProcessor) ipA, (FloatProcessor) ipB));
        if(ipA instanceof ColorProcessor)return(AddImageProcessorsColor((ColorProcessor) ipA, (ColorProcessor) ipB));
    
        // Unsupported processor types give null instead of an exception.
        return(null);
    }

    public static ByteProcessor AddImageProcessorsByte(ByteProcessor bpA, ByteProcessor bpB){
        assert (bpA.getWidth() == bpB.getWidth() && bpA.getHeight() == bpB.getHeight());
        
        ByteProcessor d = new ByteProcessor(bpA.getWidth(), bpA.getHeight());

        byte[] buffA = (byte[]) bpA.getPixels();
        byte[] buffB = (byte[]) bpB.getPixels();
        byte[] out = (byte[]) d.getPixels();
        
        
        int nv = buffA.length;
        for(int i = 0; i < nv; i++){
            // The sum of two masked bytes can reach 510, so it is kept in an int before the clamp;
            // 200 + 100 = 300 stores 255.
            int res = (0xFF & buffA[i]) + (0xFF & buffB[i]);
            out[i] = (byte) ( res > 255 ? 255 : res );
        }
        
        assert(d != null && d.getPixels() != null);
        return(d);
    }

    public static ShortProcessor AddImageProcessorsShort(ShortProcessor A, ShortProcessor B){
        assert (A.getWidth() == B.getWidth() && A.getHeight() == B.getHeight());
        
        ShortProcessor d = new ShortProcessor(A.getWidth(), A.getHeight());;

        short[] buffA = (short[]) A.getPixels();
        short[] buffB = (short[]) B.getPixels();
        short[] out = (short[]) d.getPixels();
        
        int nv = buffA.length;
        for(int i = 0; i < nv; i++){
            // For example, 40000 + 30000 = 70000 clamps to 65535, and the int sum cannot overflow.
            int res = (0xFFFF & buffA[i]) + (0xFFFF & buffB[i]);
            out[i] = (short) ( res > 65535 ? 65535 : res );
        }
        
        assert(d != null && d.getPixels() != null);
        return(d);
    }

    public static FloatProcessor AddImageProcessorsFloat(FloatProcessor A, FloatProcessor B){
        assert (A.getWidth() == B.getWidth() && A.getHeight() == B.getHeight());
        
        FloatProcessor d = new FloatProcessor(A.getWidth(), A.getHeight());;

        float[] buffA = (float[]) A.getPixels();
        float[] buffB = (float[]) B.getPixels();
        float[] out = (float[]) d.getPixels();
        
        int nv = buffA.length;
        // Float sums are not clamped.
        for(int i = 0; i < nv; i++){out[i] = buffA[i] + buffB[i]; }
        
        assert(d != null && d.getPixels() != null);
        return(d);
    }

    /**
     * This mirrors CalcDifferenceImageColor, running AddImageProcessorsByte on each channel, so
     * every channel saturates at 255 and the alpha plane is filled with 255.
     */
    public static ColorProcessor AddImageProcessorsColor(ColorProcessor A, ColorProcessor B){
        IJ.log("AddImageProcessorsColor");
        final ByteProcessor chA[] = new ByteProcessor[3];
        final ByteProcessor chB[] = new ByteProcessor[3];
        final ByteProcessor chOut[] = new ByteProcessor[4];
        
        //--------------------- Split color channels for each image ---------------------------------------------------
        chA[0] = A.getChannel(1, null);
        chA[1] = A.getChannel(2, null); 
        chA[2] = A.getChannel(3, null); 
        
        chB[0] = B.getChannel(1, null);
        chB[1] = B.getChannel(2, null); 
        chB[2] = B.getChannel(3, null); 
        
        final ByteProcessor alpha = new ByteProcessor(A.getWidth(), A.getHeight());
        alpha.setColor(0xFF);
        alpha.fill();
        chOut[3] = alpha;
        //-------------------------------------------------------------------------------------------------------------

        final ArrayList<Thread> threads = new ArrayList();
        for(int count = 0; count < 3; count++){
            final int idx = count;
            Thread t = new Thread(){
                private final int threadNum = idx;
        
                public void run(){
                    chOut[threadNum] = AddImageProcessorsByte(chA[threadNum],chB[threadNum]);
                }   
            };

            threads.add(t);
            t.start();
        }
        
        // An interrupted wait returns null while channel threads may still be running.
        try{
            for(Thread t : threads){t.join();}
        }
        catch(Exception e){return(null);} 
        
        final ColorProcessor diff = new ColorProcessor(A.getWidth(), A.getHeight());
        for(int count = 0; count < 4; count++){ diff.setChannel(count+1, chOut[count]); }
        return(diff);
    }
    
    //--------------------------------------------------------------------------------------------------------------------
    //------------------------------- Pixel scaling  --------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------
    static void ScalePixelValues(ImageProcessor ip, float scaleFactor){
        
       // Pixels are changed in place and nothing is returned; any other processor type leaves ip
       // untouched.
       if(ip instanceof ByteProcessor)ScalePixelValuesByte((ByteProcessor) ip, scaleFactor);
       if(ip instanceof ShortProcessor)ScalePixelValuesShort((ShortProcessor) ip, scaleFactor);
       if(ip instanceof FloatProcessor)ScalePixelValuesFloat((FloatProcessor) ip, scaleFactor);
       if(ip instanceof ColorProcessor)ScalePixelValuesColor((ColorProcessor) ip, scaleFactor);
       
    }
    
    public static void ScalePixelValuesByte(ByteProcessor bp, float scaleFactor){       
        // Negative factors are made positive first, so -2 scales like 2; the int cast then
        // truncates, so 100 * 2.6 = 260 clamps to 255 and 7 * 0.5 = 3.5 becomes 3.
        scaleFactor = Math.abs(scaleFactor);
        byte[] buffA = (byte[]) bp.getPixels();
        // This is the same array as buffA, so each pixel is overwritten in bp as the loop goes.
        byte[] out = (byte[]) bp.getPixels();
        
        int nv = buffA.length;
        for(int i = 0; i < nv; i++){
            int res = (int) ( (0xFF & buffA[i])*scaleFactor); 
            out[i] = (byte) ( res > 255 ? 255 : res );
        }
    }
    
    public static void ScalePixelValuesShort(ShortProcessor A, float scaleFactor){
        
        scaleFactor = Math.abs(scaleFactor);
        short[] buffA = (short[]) A.getPixels();
        short[] out = (short[]) A.getPixels();
        
        int nv = buffA.length;
        for(int i = 0; i < nv; i++){
            // For example, 30000 * 3 = 90000 clamps to 65535, and the 0xFFFF mask reads stored
            // values above 32767 as unsigned.
            int res = (int) ( (0xFFFF & buffA[i])*scaleFactor); 
            out[i] = (short) ( res > 65535 ? 65535 : res );
        }
    }
    
    /**
     * Here the factor keeps its sign and results are not clamped, so a factor of -1 negates every
     * pixel.
     */
    public static void ScalePixelValuesFloat(FloatProcessor A, float scaleFactor){
        
        float[] buffA = (float[]) A.getPixels();
        float[] out = (float[]) A.getPixels();
        
        int nv = buffA.length;
        for(int i = 0; i < nv; i++){out[i] =  buffA[i]*scaleFactor; }
    }
    
    /**
     * Each color channel is scaled by ScalePixelValuesByte on its own thread, so the same absolute
     * value and 255 clamp apply per channel.
     */
    public static void ScalePixelValuesColor(ColorProcessor cp, float scaleFactor){
        IJ.log("ScalePixelValuesColor");
        final ByteProcessor channels[] = new ByteProcessor[4];
        
        //--------------------- Split color channels for each image ---------------------------------------------------
        channels[0] = cp.getChannel(1, null);
        channels[1] = cp.getChannel(2, null); 
        channels[2] = cp.getChannel(3, null); 
        
        final ByteProcessor alpha = new ByteProcessor(cp.getWidth(), cp.getHeight());
        alpha.setColor(0xFF);
        alpha.fill();
        channels[3] = alpha;
        //-------------------------------------------------------------------------------------------------------------

        final ArrayList<Thread> threads = new ArrayList();
        for(int count = 0; count < 3; count++){
            final int idx = count;
            Thread t = new Thread(){
                private final int threadNum = idx;
        
                public void run(){
                    // Using scaleFactor inside the anonymous class requires it to be effectively
                    // final, which holds because this method never reassigns it; the abs inside
                    // ScalePixelValuesByte changes only that call's own parameter.
                    ScalePixelValuesByte(channels[threadNum],scaleFactor);
                }   
            };

            threads.add(t);
            t.start();
        }
        
        // An interrupted wait returns before the write-back below, so cp's channels are replaced
        // only after all three threads have been joined.
        try{
            for(Thread t : threads){t.join();}
        }
        catch(Exception e){return;} 
        
        // write the scaled channels back into the input image
        for(int count = 0; count < 4; count++){ cp.setChannel(count+1, channels[count]); }
        
    }
    
}
