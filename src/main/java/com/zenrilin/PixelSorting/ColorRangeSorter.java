/*
 * Groups the pixels of a byte hue image into a set number of equal hue ranges, optionally keeping
 * only pixels brighter than a threshold in a second image. SortPixels repeats Sort until the bins'
 * hashes stop changing or ten passes have run. Each pass builds fresh bins carrying the previous
 * means, assigns pixels by shifted hue, then recomputes each mean with the same shift. The first
 * pass scans the whole image, and later passes revisit only pixels already held in bins.
 */
package com.zenrilin.PixelSorting;

import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

/*
 * Sorts pixels into discrete hue ranges
 */
public class ColorRangeSorter extends PixelSorter {
    
    ImageProcessor m_IpBrightness;
    int m_nBrightnessThreshold;
    int m_nShift;
    
    /**
     * Bin width and shift use integer division: 6 bins give width 60 and shift 30, so the initial
     * centres are 30, 90, ..., 330; numBins 0 throws ArithmeticException.
     */
    public ColorRangeSorter(ImageProcessor ipHue, ImageProcessor ipBrightness, int numBins)
    {
        this.m_ImgProc = ipHue;
        this.m_IpBrightness = ipBrightness;
        this.m_nBrightnessThreshold = 0;
        this.m_nNumBins = numBins;
        this.m_nBinWidth = ColorBin.COLOR_DEGREES/this.m_nNumBins;
        this.m_nShift = this.m_nBinWidth/2;
        
        this.m_ArrBins = InitBins();
    }
    
    public ColorRangeSorter(ImageProcessor ipHue, int numBins)
    {
        this.m_ImgProc = ipHue;
        this.m_IpBrightness = null;
        this.m_nBrightnessThreshold = 0;
        this.m_nNumBins = numBins;
        this.m_nBinWidth = ColorBin.COLOR_DEGREES/this.m_nNumBins;
        this.m_nShift = this.m_nBinWidth/2;
        
        this.m_ArrBins = InitBins();
    }
    
    /**
     * Pixels are only filtered when the threshold is greater than 0 and a brightness image was
     * given; later passes revisit only pixels already in bins, so the threshold in force at the
     * first pass decides which pixels can ever be binned.
     */
    public void SetBrightnessThreshold( int nThreshold )
    {
        this.m_nBrightnessThreshold = nThreshold;
    }
    
    /*
     * Initialize the bins with evenly spaced hue centers
     */
    @Override
    protected final PixelBin[] InitBins()
    {
        ColorBin[] bins = new ColorBin[this.m_nNumBins];  
      
        for( int i = 0; i < this.m_nNumBins; ++i )
            bins[i] = new ColorBin((2*i+1)*this.m_nShift);
        
        return bins;
    }
    
    /*
     * Initialize a fresh set of bins and match the means to existing values
     */
    @Override
    protected final PixelBin[] InitBins( PixelBin[] existingBins )
    {
        // existingBins must hold at least numBins bins; only their means are carried over.
        ColorBin[] bins = new ColorBin[this.m_nNumBins];  
      
        for( int i = 0; i < this.m_nNumBins; ++i )
            bins[i] = new ColorBin(existingBins[i].GetMean());
        
        return bins;
    }

    /*
     * Assign each pixel's shifted hue to a bin, skipping pixels
     * at or below the brightness threshold when one is set
     */
    private ColorBin[] Sort()
    {
        ColorBin[] bins = (ColorBin[])InitBins(this.m_ArrBins);

        // The hue image must be a ByteProcessor, or this cast fails.
        byte[] arrPxl = (byte[]) this.m_ImgProc.getPixels();
        
        if( m_IsInitialSort )
        {
            m_IsInitialSort = false;
            final int nSize = arrPxl.length;
            
            if( this.m_IpBrightness != null && this.m_nBrightnessThreshold > 0 )
            {
                for( int i = 0; i < nSize; ++i )
                {
                    // get(i) reads the brightness image at the same linear index, so it must be at
                    // least as large as the hue image; only values strictly above the threshold
                    // pass.
                    if( this.m_IpBrightness.get(i) > this.m_nBrightnessThreshold )
                        AddToBin( bins, (ColorBin.GetDegree(arrPxl[i] & 0xff) + m_nShift)%ColorBin.COLOR_DEGREES, i );
                }
            }
            else
            {
                // Adding the shift before the modulo rotates hues, e.g. 350 + 30 becomes 20.
                for( int i = 0; i < nSize; ++i )
                    AddToBin( bins, (ColorBin.GetDegree(arrPxl[i] & 0xff) + m_nShift)%ColorBin.COLOR_DEGREES, i );
            }
        }
        else
        {
            for( PixelBin bin : m_ArrBins )
            {
                int[] arrindices = bin.GetIndices();
                final int nSize = bin.GetSize();
                
                if( this.m_IpBrightness != null && this.m_nBrightnessThreshold > 0 )
                {
                    for( int i = 0; i < nSize; ++i )
                    {
                        if( this.m_IpBrightness.get(arrindices[i]) > this.m_nBrightnessThreshold )
                            AddToBin( bins, (ColorBin.GetDegree(arrPxl[arrindices[i]] & 0xff) + m_nShift)%ColorBin.COLOR_DEGREES, arrindices[i] );
                    }
                }
                else
                {
                    for( int i = 0; i < nSize; ++i )
                        AddToBin( bins, (ColorBin.GetDegree(arrPxl[arrindices[i]] & 0xff) + m_nShift)%ColorBin.COLOR_DEGREES, arrindices[i] );
                }
            }
        }

        return bins;
    }
    
    @Override
    public void SortPixels()
    {
        boolean equals = false;
        int safetyExit=0;
        while(!equals && safetyExit < 10) 
        {
            // Hashes are taken from the old bins before sorting and from the new bins before their
            // means are updated; matching arrays end the loop, and safetyExit caps it at ten
            // passes.
            int[] originalHashes = GetBinHashes(this.m_ArrBins);
            ColorBin[] bins = Sort();
            final int[] newHashes = GetBinHashes(bins);

            for( int k = 0; k < bins.length; ++k )
                bins[k].UpdateMean((ByteProcessor)this.m_ImgProc,this.m_nShift);

            equals = CompareIntArrays( originalHashes, newHashes );
            this.m_ArrBins = bins;
            safetyExit++;
        }
    }
}
