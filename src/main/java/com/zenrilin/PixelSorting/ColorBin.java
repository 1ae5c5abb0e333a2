/*
 * Pixel bin whose mean is an average hue in degrees: byte values 0–255 are scaled to 0–360 and
 * rotated by a shift before averaging, and the one-argument UpdateMean only logs an error.
 */
package com.zenrilin.PixelSorting;

import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * Pixel bin whose mean is measured in hue degrees
 */
public class ColorBin extends PixelBin {
    public static final int COLOR_DEGREES = 360;
    public static int GetDegree( int greyVal )
    {
        // Truncates toward zero: 128 gives 180.7, so 180; 255 gives 360, which only the callers'
        // modulo brings back below 360.
        return (int)((greyVal/255.0)*COLOR_DEGREES);
    }
    
    public ColorBin(float mean){super(mean);}
    
    @Override
    public void UpdateMean( ImageProcessor ip )
    {
        try {
            throw new NoSuchMethodException("Use UpdateMean(ByteProcessor bp, int colorShift) for color sorting");
        } catch (NoSuchMethodException ex) {
            Logger.getLogger(ColorBin.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    public void UpdateMean( ByteProcessor bp, int colorShift )
    {
        // An empty bin keeps its previous mean instead of dividing by zero.
        if( this.m_arrPxlIndices.isEmpty() )
            return;
        
        float sum = 0;
        byte[] arrPxl = (byte[])bp.getPixels();
        int[] indices = (int[])m_arrPxlIndices.GetArray();
        int size = m_arrPxlIndices.GetSize();
        for( int i = 0; i < size; ++i )
        {
            int val = GetDegree(arrPxl[indices[i]] & 0xff);
            val = (val + colorShift)%COLOR_DEGREES;

            sum += val;
        }
        
        m_fMean = sum/size;
    }
}
