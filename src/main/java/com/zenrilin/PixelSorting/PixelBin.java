/*
 * Keeps a growable list of flat pixel indices for one region and computes statistics over the
 * pixel values at those indices in an 8-bit, 16-bit or float ImageJ processor. Each statistic
 * reads the processor's raw pixel array and visits only the first GetSize entries of the index
 * array. Skew and kurtosis build on the mean and on getVariance, and applyThreshold shrinks the
 * index list that every later statistic reads. The name, active flag and mean fields come from the
 * parent Bin.
 */
package com.zenrilin.PixelSorting;

import com.zenrilin.Container.DynamicArray;
import com.zenrilin.Container.DynamicIntArray;
import com.zenrilin.Container.IntHashSet;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.NewImage;
import ij.process.ByteProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

/**
 * The PixelBin class is a data container.
 * 
 * It extends the Bin-class and thus inherits all properties from this class.
 * Functionally it allows to store an arbitrary large list of pixel indices in an ROI, 
 * provides easy access methods and calculates various statistical descriptors for the
 * corresponding ROI. Since the number of indices stored in here must allow easy entry and 
 * exit of indices, a conventional array is not the method of choice. Instead the 
 * self-implemented DynamicArray class is used.
 */
public class PixelBin extends Bin {
	/* Protected members */
	protected DynamicArray m_arrPxlIndices;

	/* Public methods */
	public PixelBin(final float fMean) {
		// Starts with room for 100 indices and a growth factor of 2.0; the given mean is stored as
		// is, not computed from pixels.
		super();
		m_fMean = fMean;
		m_arrPxlIndices = new DynamicIntArray(100);
		m_arrPxlIndices.SetGrowthFactor(2.0f);
	}
	
	/**
	 * Copies the mean, active flag and name, and builds a fresh DynamicIntArray from the other
	 * bin's list so the two bins keep separate lists.
	 */
	public PixelBin(PixelBin other) {
		super();
		m_fMean = other.m_fMean;
		m_bActive = other.m_bActive;
		m_strName = other.m_strName;
		m_arrPxlIndices = new DynamicIntArray(other.m_arrPxlIndices);
	}
	
	/**
	 * An empty bin returns 0 here instead of dividing by zero.
	 */
	protected float getMean(ByteProcessor bp) {
		if(m_arrPxlIndices.isEmpty())
			return 0;
		
		float fMean = 0;

		final byte arrPxl[] = (byte[]) bp.getPixels();
		final int arrIndices[] = (int[]) m_arrPxlIndices.GetArray();

		final int nMax = m_arrPxlIndices.GetSize();
		for(int i=0; i<nMax; i++)
			fMean += (float) (arrPxl[arrIndices[i]] & 0xff);
		

		// Dividing by the count gives the plain average; for values 10, 20 and 60 the sum 90 over
		// 3 gives 30.
		return fMean/nMax;
	}
	
	protected float getMean(ShortProcessor bp) {
		if(m_arrPxlIndices.isEmpty())
			return 0;
		
		if(m_arrPxlIndices.isEmpty())
			return 0;

		float fMean = 0;

		final short arrPxl[] = (short[]) bp.getPixels();
		final int arrIndices[] = (int[]) m_arrPxlIndices.GetArray();

		final int nMax = m_arrPxlIndices.GetSize();
		for(int i=0; i<nMax; i++)
			fMean += (float) (arrPxl[arrIndices[i]] & 0xffff);

		return fMean/nMax;
	}
	protected float getMean(FloatProcessor bp) {
		if(m_arrPxlIndices.isEmpty())
			return 0;
		
		if(m_arrPxlIndices.isEmpty())
			return 0;

		float fMean = 0;

		final float arrPxl[] = (float[]) bp.getPixels();
		final int arrIndices[] = (int[]) m_arrPxlIndices.GetArray();

		final int nMax = m_arrPxlIndices.GetSize();
		for(int i=0; i<nMax; i++)
			fMean += arrPxl[arrIndices[i]];

		return fMean/nMax;
	}

	/* Public methods */
	public void AddIndex(int nSlot) {
		((DynamicIntArray)m_arrPxlIndices).Add(nSlot);
	}

	public int GetSize() {
		return m_arrPxlIndices.GetSize();
	}

	/**
	 * Reads one stored pixel index by its position in the list, not by pixel position in the
	 * image.
	 */
	public int GetPxlIndexAt(int nIndex) {
		return ((DynamicIntArray)m_arrPxlIndices).Get(nIndex);
	}
	
	/**
	 * Returns the backing array itself; entries past GetSize are not part of the bin, which is why
	 * every loop here stops at GetSize.
	 */
	public final int[] GetIndices() {
		return (int[]) m_arrPxlIndices.GetArray();
	}

	public void RemoveAt(int nIndex) {
		m_arrPxlIndices.Remove(nIndex);
	}

	public void RemoveRange(int nStartIndex, int nEndIndex) {
		m_arrPxlIndices.Remove(nStartIndex, nEndIndex);
	}
	
	public int CheckSum()
	{
		return m_arrPxlIndices.CheckSum();		
	}

	/**
	 * Keeps only indices whose pixel value is at least fThreshold and swaps in the new list, which
	 * later statistics then use. With values 10, 50 and 200 and threshold 50, the indices of 50
	 * and 200 remain, in their old order.
	 */
	protected void applyThreshold(float fThreshold, ByteProcessor bp) {
		DynamicIntArray survivors = new DynamicIntArray();
		
		final byte pxl[] = (byte[])bp.getPixels();
		final int indices[] = (int[])m_arrPxlIndices.GetArray();
		
		final int nSize = m_arrPxlIndices.GetSize();
		for(int i=0; i<nSize; i++) {
			final int currIdx = indices[i];
			// The comparison is inclusive, so a pixel exactly at the threshold survives.
			if((pxl[currIdx] & 0xff) >= fThreshold)
				survivors.Add(currIdx);
		}
		
		// Replacing the list means any array taken earlier from GetIndices no longer reflects this
		// bin.
		m_arrPxlIndices = survivors;
	}

	protected void applyThreshold(float fThreshold, ShortProcessor bp) {
		DynamicIntArray survivors = new DynamicIntArray();

		final short pxl[] = (short[])bp.getPixels();
		for(int i=0; i<m_arrPxlIndices.GetSize(); i++) {
			final int currIdx = ((DynamicIntArray)m_arrPxlIndices).Get(i);
			if((pxl[currIdx] & 0xffff) >= fThreshold)
				survivors.Add(currIdx);
		}
		
		m_arrPxlIndices = survivors;
	}
	protected void applyThreshold(float fThreshold, FloatProcessor bp) {
		DynamicIntArray survivors = new DynamicIntArray();

		final float pxl[] = (float[])bp.getPixels();
		for(int i=0; i<m_arrPxlIndices.GetSize(); i++) {
			final int currIdx = ((DynamicIntArray)m_arrPxlIndices).Get(i);
			if(pxl[currIdx] >= fThreshold)
				survivors.Add(currIdx);
		}
		
		m_arrPxlIndices = survivors;
	}

	
	/**
	 * Indices are used as offsets into a row-major image of nWidth by nHeight, so each stored
	 * index must be below nWidth times nHeight.
	 */
	public void DebugDraw(int nWidth, int nHeight) {
		// Generate the debug image
		ImagePlus img = NewImage.createByteImage(String.format("Colorbin '%s' debug image", m_strName), nWidth, nHeight, 1, NewImage.FILL_BLACK);
		// A new byte image starts black, so only this bin's pixels end up non-zero.
		final byte arrPxl[] = (byte[]) img.getProcessor().getPixels();

		// Set all pixels of this bin to white
		final int arrIndices[] = (int[]) m_arrPxlIndices.GetArray();
		
		final int nMax = m_arrPxlIndices.GetSize();
		for(int i=0; i<nMax; i++)
			arrPxl[arrIndices[i]] = (byte) 0xFF;
		
		// Done, show it out
		img.show();
	}
	
	/**
	 * Logs one value per stored index, in list order, read through getf so any processor type
	 * works.
	 */
	public void DebugPrint(final ImageProcessor ipValues) {
		final int arrIndices[] = (int[]) m_arrPxlIndices.GetArray();
		
		final int nMax = m_arrPxlIndices.GetSize();
		for(int i=0; i<nMax; i++)
			IJ.log(String.format("%f", ipValues.getf(arrIndices[i])));
	}
	
	/**
	 * With no indices the loop never runs and Float.MAX_VALUE is returned.
	 */
	protected float getMinValue(ByteProcessor bp) {
		float fMin = Float.MAX_VALUE;
		
		final byte arrPxl[] = (byte[]) bp.getPixels();
		final int arrIndices[] = (int[]) m_arrPxlIndices.GetArray();
		
		final int nMax = m_arrPxlIndices.GetSize();
		for(int i=0; i<nMax; i++) {
			final int val = arrPxl[arrIndices[i]] & 0xff;
			if(val < fMin)
				fMin = val;
		}
		
		return fMin;
	}
	protected float getMinValue(ShortProcessor bp) {
		float fMin = Float.MAX_VALUE;

		final short arrPxl[] = (short[]) bp.getPixels();
		final int arrIndices[] = (int[]) m_arrPxlIndices.GetArray();

		final int nMax = m_arrPxlIndices.GetSize();
		for(int i=0; i<nMax; i++) {
			final int val = arrPxl[arrIndices[i]] & 0xffff;
			if(val < fMin)
				fMin = val;
		}

		return fMin;
	}
	protected float getMinValue(FloatProcessor bp) {
		float fMin = Float.MAX_VALUE;

		final float arrPxl[] = (float[]) bp.getPixels();
		final int arrIndices[] = (int[]) m_arrPxlIndices.GetArray();

		final int nMax = m_arrPxlIndices.GetSize();
		for(int i=0; i<nMax; i++) {
			final float val = arrPxl[arrIndices[i]];
			if(val < fMin)
				fMin = val;
		}

		return fMin;
	}

	/**
	 * Starts at minus Float.MAX_VALUE, the lowest finite float, so any real pixel replaces it; an
	 * empty bin returns that start value.
	 */
	protected float getMaxValue(ByteProcessor bp) {
		float fMax = -Float.MAX_VALUE;
		
		final byte arrPxl[] = (byte[]) bp.getPixels();
		final int arrIndices[] = (int[]) m_arrPxlIndices.GetArray();
		
		final int nMax = m_arrPxlIndices.GetSize();
		for(int i=0; i<nMax; i++) {
			final int val = arrPxl[arrIndices[i]] & 0xff;
			if(val > fMax)
				fMax = val;
		}
		
		return fMax;
	}
	
	protected float getMaxValue(ShortProcessor bp) {
		float fMax = -Float.MAX_VALUE;

		final short arrPxl[] = (short[]) bp.getPixels();
		final int arrIndices[] = (int[]) m_arrPxlIndices.GetArray();

		final int nMax = m_arrPxlIndices.GetSize();
		for(int i=0; i<nMax; i++) {
			final int val = arrPxl[arrIndices[i]] & 0xffff;
			if(val > fMax)
				fMax = val;
		}

		return fMax;
	}
	
	protected float getMaxValue(FloatProcessor bp) {
		float fMax = -Float.MAX_VALUE;

		final float arrPxl[] = (float[]) bp.getPixels();
		final int arrIndices[] = (int[]) m_arrPxlIndices.GetArray();

		final int nMax = m_arrPxlIndices.GetSize();
		for(int i=0; i<nMax; i++) {
			final float val = arrPxl[arrIndices[i]];
			if(val > fMax)
				fMax = val;
		}

		return fMax;
	}
	
	/**
	 * Counts how often each unsigned 8-bit value occurs among this bin's pixels, one slot per
	 * value 0 to 255, so the counts sum to GetSize.
	 */
	public int[] GetHistogram(ByteProcessor bp) {
		int histo[] = new int[256];
		
		final byte arrPxl[] = (byte[]) bp.getPixels();
		final int arrIndices[] = (int[]) m_arrPxlIndices.GetArray();
		
		final int nMax = m_arrPxlIndices.GetSize();
		for(int i=0; i<nMax; i++) {
			histo[arrPxl[arrIndices[i]] & 0xff]++;
		}
		
		return histo;
	}

	/**
	 * Population variance around the supplied mean, dividing by the count and not count minus one.
	 * With values 0 and 2 and mean 1, the squared deviations 1 and 1 give 2 over 2, so 1. With no
	 * indices this is 0 divided by 0, which gives NaN.
	 */
	protected float getVariance(ByteProcessor bp, float fMean) {
		float fVar = 0;

		final byte arrPxl[] = (byte[]) bp.getPixels();
		final int arrIndices[] = (int[]) m_arrPxlIndices.GetArray();
		
		final int nMax = m_arrPxlIndices.GetSize();
		for(int i=0; i<nMax; i++) {
			final float val = (float) (arrPxl[arrIndices[i]] & 0xff) - fMean;
			fVar += val*val;
		}
		
		return fVar/nMax;
	}
	
	protected float getVariance(ShortProcessor bp, float fMean) {
		float fVar = 0;

		final short arrPxl[] = (short[]) bp.getPixels();
		final int arrIndices[] = (int[]) m_arrPxlIndices.GetArray();

		final int nMax = m_arrPxlIndices.GetSize();
		for(int i=0; i<nMax; i++) {
			final float val = (float) (arrPxl[arrIndices[i]] & 0xffff) - fMean;
			fVar += val*val;
		}

		return fVar/nMax;
	}
	
	protected float getVariance(FloatProcessor bp, float fMean) {
		float fVar = 0;

		final float arrPxl[] = (float[]) bp.getPixels();
		final int arrIndices[] = (int[]) m_arrPxlIndices.GetArray();

		final int nMax = m_arrPxlIndices.GetSize();
		for(int i=0; i<nMax; i++) {
			final float val = arrPxl[arrIndices[i]] - fMean;
			fVar += val*val;
		}

		return fVar/nMax;
	}

	/**
	 * Gives the stored indices as an IntHashSet, built by DynamicIntArray.
	 */
	public IntHashSet GetIndicesAsHashSet()
	{
		return ((DynamicIntArray)m_arrPxlIndices).AsHashSet();
	}

	/**
	 * Third standardized moment: each value is shifted by the mean from GetMean, divided by the
	 * square root of getVariance, cubed, and the cubes are averaged. With values 0 and 2, mean 1
	 * and deviation 1 give z-scores -1 and 1, so the skew is 0.
	 */
	protected float getSkew(ByteProcessor bp) {
		final float fMean = GetMean(bp);
		final float fStdDev = (float) Math.sqrt(getVariance(bp, fMean));

		float fSkew = 0;

		final byte arrPxl[] = (byte[]) bp.getPixels();
		final int arrIndices[] = (int[]) m_arrPxlIndices.GetArray();

		final int nMax = m_arrPxlIndices.GetSize();
		for(int i = 0; i < nMax; i++) {
			// When every pixel is equal the deviation is 0 and the division yields NaN.
			final float val = ((arrPxl[arrIndices[i]] & 0xff) - fMean) / fStdDev;
			fSkew += val * val * val;
		}

		return fSkew / (float) nMax;
	}
	
	protected float getSkew(ShortProcessor bp) {
		final float fMean = GetMean(bp);
		final float fStdDev = (float) Math.sqrt(getVariance(bp, fMean));

		float fSkew = 0;

		final short arrPxl[] = (short[]) bp.getPixels();
		final int arrIndices[] = (int[]) m_arrPxlIndices.GetArray();

		final int nMax = m_arrPxlIndices.GetSize();
		for(int i = 0; i < nMax; i++) {
			final float val = ((arrPxl[arrIndices[i]] & 0xffff) - fMean) / fStdDev;
			fSkew += val * val * val;
		}

		return fSkew / (float) nMax;
	}
	
	protected float getSkew(FloatProcessor bp) {
		final float fMean = GetMean(bp);
		final float fStdDev = (float) Math.sqrt(getVariance(bp, fMean));

		float fSkew = 0;

		final float arrPxl[] = (float[]) bp.getPixels();
		final int arrIndices[] = (int[]) m_arrPxlIndices.GetArray();

		final int nMax = m_arrPxlIndices.GetSize();
		for(int i = 0; i < nMax; i++) {
			final float val = (arrPxl[arrIndices[i]] - fMean) / fStdDev;
			fSkew += val * val * val;
		}

		return fSkew / (float) nMax;
	}
	/**
	 * Fourth standardized moment, averaged over the bin with no 3 subtracted, so a normal
	 * distribution comes out near 3. With values 0 and 2 the z-scores are -1 and 1, each to the
	 * fourth power is 1, and the result is 1.
	 */
	protected float getKurtosis(ByteProcessor bp) {
		final float fMean = GetMean(bp);
		final float fStdDev = (float) Math.sqrt(getVariance(bp, fMean));

		float fKurtosis = 0;

		final byte arrPxl[] = (byte[]) bp.getPixels();
		final int arrIndices[] = (int[]) m_arrPxlIndices.GetArray();

		final int nMax = m_arrPxlIndices.GetSize();
		for(int i = 0; i < nMax; i++) {
			final float val = ((arrPxl[arrIndices[i]] & 0xff) - fMean) / fStdDev;
			fKurtosis += val * val * val * val;
		}

		return fKurtosis / (float) nMax;
	}

	protected float getKurtosis(ShortProcessor bp) {
		final float fMean = GetMean(bp);
		final float fStdDev = (float) Math.sqrt(getVariance(bp, fMean));

		float fKurtosis = 0;

		final short arrPxl[] = (short[]) bp.getPixels();
		final int arrIndices[] = (int[]) m_arrPxlIndices.GetArray();

		final int nMax = m_arrPxlIndices.GetSize();
		for(int i = 0; i < nMax; i++) {
			final float val = ((arrPxl[arrIndices[i]] & 0xffff) - fMean) / fStdDev;
			fKurtosis += val * val * val * val;
		}

		return fKurtosis / (float) nMax;
	}
	
	/**
	 * Same steps as the other kurtosis overloads, on float pixels that are read without masking.
	 */
	protected float getKurtosis(FloatProcessor bp) {
		final float fMean = GetMean(bp);
		final float fStdDev = (float) Math.sqrt(getVariance(bp, fMean));

		float fKurtosis = 0;

		final float arrPxl[] = (float[]) bp.getPixels();
		final int arrIndices[] = (int[]) m_arrPxlIndices.GetArray();

		final int nMax = m_arrPxlIndices.GetSize();
		for(int i = 0; i < nMax; i++) {
			final float val = (arrPxl[arrIndices[i]] - fMean) / fStdDev;
			fKurtosis += val * val * val * val;
		}

		return fKurtosis / (float) nMax;
	}
	
	/**
	 * Builds the copy through the copy constructor, so it holds the same name, flag, mean and
	 * indices.
	 */
	public PixelBin Copy () {
		return new PixelBin(this);
	}
	
}
