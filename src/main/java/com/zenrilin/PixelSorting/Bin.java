/*
 * Base for pixel bins that routes each statistic and threshold call on an ImageJ processor to a
 * hook for byte, short or float pixels, throwing UnsupportedOperationException for any other
 * processor type. Subclasses supply the hooks, while this class dispatches and keeps a name, an
 * active flag and a cached mean. GetVariance computes the mean first and hands it to the variance
 * hook, and GetStandardDeviation builds on GetVariance, so one standard deviation call reads the
 * pixels through two hooks.
 */
package com.zenrilin.PixelSorting;

import ij.process.ByteProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

public abstract class Bin implements IBin {    
    @Override
    public void SetName(String name) {
        this.m_strName=name;
    }

    @Override
    public String GetName() {
        return this.m_strName;
    }
    
    @Override
    public void IsActive(boolean bActive) {
        this.m_bActive=bActive;
    }

    @Override
    public boolean IsActive() {
        return this.m_bActive;
    }

    /**
     * Stores GetMean(ip) so later GetMean() calls return it without reading pixels; the cached
     * value does not follow later changes to ip.
     */
    @Override
    public void UpdateMean(ImageProcessor ip) {
        this.m_fMean = GetMean(ip);
    }
    
    /**
     * Returns the cached value, which is 0 until UpdateMean or a subclass assigns m_fMean.
     */
    @Override
    public float GetMean(){
       return this.m_fMean;
    }

    /**
     * Byte, short and float processors are separate ImageJ classes, so at most one branch matches;
     * a colour processor reaches the throw.
     */
    @Override
    public float GetMean(ImageProcessor ip) {
        if( ip instanceof ByteProcessor )
            return getMean( (ByteProcessor)ip );
        else
            if( ip instanceof ShortProcessor )
                return getMean( (ShortProcessor)ip );
            else
                if( ip instanceof FloatProcessor )
                    return getMean( (FloatProcessor)ip );
                else
                    throw new UnsupportedOperationException("Not supported yet.");
    }
    
    /**
     * Hooks for each pixel type; the public methods pick one by the processor's runtime class.
     */
    protected abstract float getMean(ByteProcessor bp);
    protected abstract float getMean(ShortProcessor bp);
    protected abstract float getMean(FloatProcessor bp);

    /**
     * Dispatches to the hook for bp's pixel type; what the threshold does to the pixels is left to
     * the subclass.
     */
    @Override
    public void ApplyThreshold(float threshold, ImageProcessor bp) {
        if( bp instanceof ByteProcessor )
            applyThreshold(threshold,(ByteProcessor)bp);
        else
            if( bp instanceof ShortProcessor )
                applyThreshold(threshold,(ShortProcessor)bp);
            else
                if( bp instanceof FloatProcessor )
                    applyThreshold(threshold,(FloatProcessor)bp);
                else
                    throw new UnsupportedOperationException("Not supported yet.");
    }
    
    protected abstract void applyThreshold(float threshold, ByteProcessor bp);
    protected abstract void applyThreshold(float threshold, ShortProcessor bp);
    protected abstract void applyThreshold(float threshold, FloatProcessor bp);
    
    @Override
    public float GetMinValue(ImageProcessor ip) {
        if( ip instanceof ByteProcessor )
            return getMinValue((ByteProcessor)ip);
        else
            if( ip instanceof ShortProcessor )
                return getMinValue((ShortProcessor)ip);
            else
                if( ip instanceof FloatProcessor )
                    return getMinValue((FloatProcessor)ip);
                else
                    throw new UnsupportedOperationException("Not supported yet.");
    }
    
    protected abstract float getMinValue(ByteProcessor bp);
    protected abstract float getMinValue(ShortProcessor bp);
    protected abstract float getMinValue(FloatProcessor bp);

    @Override
    public float GetMaxValue(ImageProcessor ip) {
        if( ip instanceof ByteProcessor )
            return getMaxValue((ByteProcessor)ip);
        else
            if( ip instanceof ShortProcessor )
                return getMaxValue((ShortProcessor)ip);
            else
                if( ip instanceof FloatProcessor )
                    return getMaxValue((FloatProcessor)ip);
                else
                    throw new UnsupportedOperationException("Not supported yet.");
    }
    
    protected abstract float getMaxValue(ByteProcessor bp);
    protected abstract float getMaxValue(ShortProcessor bp);
    protected abstract float getMaxValue(FloatProcessor bp);

    /**
     * Square root of GetVariance taken in double and narrowed to float, e.g. variance 2.25 gives
     * 1.5.
     */
    @Override
    public float GetStandardDeviation(ImageProcessor ip) {
        return (float)Math.sqrt(GetVariance(ip));
    }

    /**
     * The mean comes from GetMean(ip), not the cached m_fMean, so the variance is centred on the
     * current pixels of ip.
     */
    @Override
    public float GetVariance(ImageProcessor ip) {
        float mean = GetMean(ip);
        if( ip instanceof ByteProcessor )
            return getVariance((ByteProcessor)ip, mean);
        else
            if( ip instanceof ShortProcessor )
                return getVariance((ShortProcessor)ip, mean);
            else
                if( ip instanceof FloatProcessor )
                    return getVariance((FloatProcessor)ip, mean);
                else
                    throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * The mean argument is the one GetVariance has just computed from the same processor.
     */
    protected abstract float getVariance(ByteProcessor ip, float mean);
    protected abstract float getVariance(ShortProcessor ip, float mean);
    protected abstract float getVariance(FloatProcessor ip, float mean);

    /**
     * Unlike GetVariance, no mean is passed here, so the skew and kurtosis hooks must work out any
     * mean themselves.
     */
    @Override
    public float GetSkew(ImageProcessor ip) {
        if( ip instanceof ByteProcessor )
            return getSkew((ByteProcessor)ip);
        else
            if( ip instanceof ShortProcessor )
                return getSkew((ShortProcessor)ip);
            else
                if( ip instanceof FloatProcessor )
                    return getSkew((FloatProcessor)ip);
                else
                    throw new UnsupportedOperationException("Not supported yet.");
    }
    
    protected abstract float getSkew(ByteProcessor ip);
    protected abstract float getSkew(ShortProcessor ip);
    protected abstract float getSkew(FloatProcessor ip);

    @Override
    public float GetKurtosis(ImageProcessor ip) {
    if( ip instanceof ByteProcessor )
            return getKurtosis((ByteProcessor)ip);
        else
            if( ip instanceof ShortProcessor )
                return getKurtosis((ShortProcessor)ip);
            else
                if( ip instanceof FloatProcessor )
                    return getKurtosis((FloatProcessor)ip);
                else
                    throw new UnsupportedOperationException("Not supported yet.");
    }
    
    protected abstract float getKurtosis(ByteProcessor ip);
    protected abstract float getKurtosis(ShortProcessor ip);
    protected abstract float getKurtosis(FloatProcessor ip);
    
    /**
     * Set by UpdateMean; subclasses may also write it directly.
     */
    protected float m_fMean;
    protected String m_strName;
    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    protected boolean m_bActive;
}
