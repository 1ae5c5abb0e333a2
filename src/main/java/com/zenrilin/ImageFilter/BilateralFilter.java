/*
 * Applies a separable bilateral filter built from two Gaussian kernels: KernelD weights neighbours
 * by offset and KernelR by value difference. Each image pass filters along rows and writes its
 * output transposed, so two passes with width and height swapped filter horizontally, then
 * vertically, and end in the original layout. Rows are split across one thread per available
 * processor, and each pass joins all threads before the next starts. Grey, wrap-around (HSB) and
 * packed RGB variants share this structure; ApplyFilter1D applies the same weighting to a single
 * float sequence.
 */
package com.zenrilin.ImageFilter;

import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.util.ArrayList;

public final class BilateralFilter implements ImageFilter {
	
	private enum FilterMode {
		Grey,
			 HSB
	}
	
	public BilateralFilter(int halfSizeD, int halfSizeR)
	{
		this.CreateFilter(halfSizeD, halfSizeR);
	}
	
	public void CreateFilter(int halfSizeD, int halfSizeR)
	{
		// KernelD is indexed by offsets -halfSizeD..halfSizeD, KernelR by value differences
		// 0..halfSizeR.
		this.KernelD = new FilterKernel1D(FilterKernel.KernelType.Gaussian, halfSizeD, false);
		this.KernelR = new FilterKernel1D(FilterKernel.KernelType.Gaussian, halfSizeR, false);
	}
	
	@Override
	public void ApplyFilter(ImageProcessor ip) {
		// Packed RGB takes the colour path and float images are filtered in place; any other type
		// is converted to floats from channel 0, filtered, then stored back with setPixels.
		if(ip instanceof ColorProcessor)
		{
			this.applyFilterColor(ip);
		}
		else if(ip instanceof FloatProcessor)
		{
			this.applyFilterGrey((FloatProcessor)ip);
		}
		else
		{
			FloatProcessor fp = ip.toFloat(0, null);
			this.applyFilterGrey(fp);
			ip.setPixels(0, fp);
		}
	}
	
	public float[] ApplyFilter1D(float[] data) {
		float result[] = new float[data.length];
		this.filterPass1D(data, result);
		return result;
	}
	
	public void ApplyFilterHSB(ImageProcessor ip) {
		if(ip instanceof ColorProcessor) 
		{
			//TODO: Handling for color
		}
		else if(ip instanceof FloatProcessor)
		{
			this.applyFilterHSB((FloatProcessor)ip);
		}
		else
		{
			FloatProcessor fp = ip.toFloat(0, null);
			this.applyFilterHSB(fp);
			ip.setPixels(0, fp);
		}
	}

	private void applyFilterColor(ImageProcessor ip)
	{
		int width = ip.getWidth();
		int height = ip.getHeight();
		int[] pxl = (int[]) ip.getPixels();
		int[] buffer = new int[pxl.length];
		
		// The first pass reads rows of length width and writes transposed with stride height; the
		// second treats the buffer as width rows of length height and transposes back into pxl.
		// E.g. in a 4x3 image, pixel x=1, y=2 lands at buffer[1*3+2] = 5.
		launchFilterThreadsColor(pxl, buffer, height, width, height);
		launchFilterThreadsColor(buffer, pxl, width, height, width);
	}
	private void launchFilterThreadsColor(final int src[], final int dest[], final int newWidth, final int width, final int height)
	{
		final int cores = Runtime.getRuntime().availableProcessors();

		// Each thread gets height/cores rows and the last one also takes the remainder; e.g. 10
		// rows on 4 cores gives 2 rows each, with thread 3 covering rows 6..9. When height is
		// below cores, the last thread does every row.
		final int sectionHeight = height/cores; 
		final ArrayList<Thread> threads = new ArrayList<Thread>();
		for(int c = 0; c < cores; c++) {
			final int idx = c;
			Thread thread = new Thread() {
				public void run() {
					int stopRow = (idx + 1) * sectionHeight;
					// the last thread also takes the remaining rows
					if(idx == cores - 1 || stopRow > height) stopRow = height;
					filterPassColor(src, dest, newWidth, width, idx * sectionHeight, stopRow);
					}
			};
			threads.add(thread);
			thread.start();
		}
		// Joining every thread makes the pass complete before the caller starts the next one,
		// which reads this pass's output.
		for(Thread t : threads) {
			try {
				t.join();
			}
			catch(Exception e) {
				;
			}
		}

	}
	private void launchFilterThreads(final float src[], final float dest[], final int newWidth, final int width, final int height, final FilterMode mode)
	{
		final int cores = Runtime.getRuntime().availableProcessors();

		final int sectionHeight = height/cores; 
		final ArrayList<Thread> threads = new ArrayList<Thread>();
		for(int c = 0; c < cores; c++) {
			final int idx = c;
			Thread thread = new Thread() {
				public void run() {
					int stopRow = (idx + 1) * sectionHeight;
					// the last thread also takes the remaining rows
					if(idx == cores - 1 || stopRow > height) stopRow = height;
					switch(mode) {
					case Grey:
						filterPass(src, dest, newWidth, width, idx * sectionHeight, stopRow);
						break;
					case HSB:
						filterPassHSB(src, dest, newWidth, width, idx * sectionHeight, stopRow);
						break;
					}
				}
			};
			threads.add(thread);
			thread.start();
		}
		for(Thread t : threads) {
			try {
				t.join();
			}
			catch(Exception e) {
				;
			}
		}
	}
	
	
	private void applyFilterGrey(FloatProcessor fp)
	{
		int width = fp.getWidth();
		int height = fp.getHeight();
		float[] pxl = (float[]) fp.getPixels();
		float[] buffer = new float[pxl.length];
		
		this.launchFilterThreads(pxl, buffer, height, width, height, FilterMode.Grey);
		this.launchFilterThreads(buffer, pxl, width, height, width, FilterMode.Grey);
	}
	private void applyFilterHSB(FloatProcessor fp)
	{
		int width = fp.getWidth();
		int height = fp.getHeight();
		float[] pxl = (float[]) fp.getPixels();
		float[] buffer = new float[pxl.length];
		
		this.launchFilterThreads(pxl, buffer, height, width, height, FilterMode.HSB);
		this.launchFilterThreads(buffer, pxl, width, height, width, FilterMode.HSB);
	}

	/**
	 * Filters rows startRow..endRow-1 of src: each output pixel is the weighted mean of its row
	 * neighbours, written transposed into dest at i * newWidth + j.
	 */
	private void filterPass(float src[], float dest[], int newWidth, int width, int startRow, int endRow)
	{
		final int halfSizeD = this.KernelD.HalfSize();
		final float[] kernelD = (float[]) this.KernelD.GetKernel();
		final int halfSizeR = this.KernelR.HalfSize();
		final float[] kernelR = (float[]) this.KernelR.GetKernel();
		// idxFirst and idxLast mark the first and last pixel of the current row; neighbours past
		// either edge reuse these values.
		int idxFirst = startRow * width;
		int idxLast = idxFirst + (width - 1);
		for(int j = startRow; j < endRow; j++)
		{
			float first = src[idxFirst];
			float last = src[idxLast];
			for(int i = 0; i < width; i++)
			{
				float pxlVal = src[idxFirst + i];
				double result = 0;
				float sumWeights = 0;
				for(int k = -halfSizeD; k <= halfSizeD; k++)
				{
					float imgVal;
					if(k + i < 0)
					{
						imgVal = first;
					}
					else if(k + i >= width)
					{
						imgVal = last;
					}
					else
					{
						imgVal = src[idxFirst + i + k];
					}
					double dist = (pxlVal - imgVal);
					// Absolute value difference. Neighbours differing by more than halfSizeR are
					// skipped, which keeps the KernelR index in range; e.g. halfSizeR 3 and
					// difference 2.7 read kernelR[5].
					dist = Math.sqrt(dist * dist);
					if(dist > (double)halfSizeR) continue;
					double weight = kernelD[k + halfSizeD] * kernelR[(int)dist + halfSizeR];
					sumWeights += weight;
					result += (imgVal * weight);
				}
				// The centre sample (k = 0, difference 0) is never skipped, so its weight always
				// enters sumWeights.
				result /= (double)sumWeights;
				dest[i * newWidth + j] = (float) result;
			}
			idxFirst += width;
			idxLast += width;

		}
	}
	
	/**
	 * Same weighting as the grey row pass on a single sequence: indices past either end are
	 * clamped to the first or last sample, and results are neither rounded nor clamped.
	 */
	private void filterPass1D(float src[], float dest[])
	{
		final int halfSizeD = this.KernelD.HalfSize();
		final float[] kernelD = (float[]) this.KernelD.GetKernel();
		final int halfSizeR = this.KernelR.HalfSize();
		final float[] kernelR = (float[]) this.KernelR.GetKernel();
		for(int i = 0; i < src.length; i++)
		{
			float pxlVal = src[i];
			float result = 0;
			float sumWeights = 0;
			for(int k = -halfSizeD; k <= halfSizeD; k++)
			{
				float imgVal;
				int idx = i + k;
				if(idx < 0)
				{
					idx = 0;
				}
				else if(idx >= src.length)
				{
					idx = src.length -1;
				}
				
				imgVal = src[idx];
					
				float dist = Math.abs(pxlVal - imgVal);
				if(dist > (float)halfSizeR) continue;
				float weight = kernelD[k + halfSizeD] * kernelR[(int)dist + halfSizeR];
				sumWeights += weight;
				result += (imgVal * weight);
			}
			dest[i] = result / sumWeights;
		}
	}
	/**
	 * Like the grey pass but measures differences with distHSB, so values near 0 and near 255
	 * count as close; results are clamped at 255 but not rounded.
	 */
	private void filterPassHSB(float src[], float dest[], int newWidth, int width, int startRow, int endRow)
	{
		final int halfSizeD = this.KernelD.HalfSize();
		final float[] kernelD = (float[]) this.KernelD.GetKernel();
		final int halfSizeR = this.KernelR.HalfSize();
		final float[] kernelR = (float[]) this.KernelR.GetKernel();
		int idxFirst = startRow * width;
		int idxLast = idxFirst + (width - 1);
		for(int j = startRow; j < endRow; j++)
		{
			float first = src[idxFirst];
			float last = src[idxLast];
			for(int i = 0; i < width; i++)
			{
				float pxlVal = src[idxFirst + i];
				float result = 0;
				float sumWeights = 0;
				for(int k = -halfSizeD; k <= halfSizeD; k++)
				{
					float imgVal;
					if(k + i < 0)
					{
						imgVal = first;
					}
					else if(k + i >= width)
					{
						imgVal = last;
					}
					else
					{
						imgVal = src[idxFirst + i + k];
					}
					
					float dist = Math.abs(distHSB(pxlVal, imgVal));
					if(dist > (float)halfSizeR) continue;
					float weight = kernelD[k + halfSizeD] * kernelR[(int)dist + halfSizeR];
					sumWeights += weight;
					result += (imgVal * weight);
				}
				result /= sumWeights;
				dest[i * newWidth + j] = (result > 255) ? 255 : result;
			}
			idxFirst += width;
			idxLast += width;

		}
	}
	
	/**
	 * Colour row pass: each packed pixel is split into three 0..255 channels, the Euclidean
	 * distance between channel triples selects the range weight, and the weighted sums are clamped
	 * at 255 and repacked. Division is skipped when no weight was collected.
	 */
	@SuppressWarnings("unused")
	private void filterPassColor(int src[], int dest[], int newWidth, int width, int startRow, int endRow)
	{
		final int halfSizeD = this.KernelD.HalfSize();
		final float[] kernelD = (float[]) this.KernelD.GetKernel();
		final int halfSizeR = this.KernelR.HalfSize();
		final float[] kernelR = (float[]) this.KernelR.GetKernel();
		int idxFirst = startRow * width;
		int idxLast = idxFirst + (width - 1);

		for(int j = startRow; j < endRow; j++)
		{
			int first = src[idxFirst];
			int last = src[idxLast];
			for(int i = 0; i < width; i++)
			{
				float pxlVal[] = this.GetChannels(src[idxFirst + i]);
				float result[] = new float[] {0, 0, 0};
				double sumWeights = 0;
				for(int k = -halfSizeD; k <= halfSizeD; k++)
				{
					int imgVal;
					if(k + i < 0)
					{
						imgVal = first;
					}
					else if(k + i >= width)
					{
						imgVal = last;
					}
					else
					{
						imgVal = src[idxFirst + i + k];
					}
					float[] currVal = this.GetChannels(imgVal);
					// E.g. channels (10,20,30) and (13,24,30) differ by (-3,-4,0), length 5, so
					// that neighbour only counts when halfSizeR is at least 5.
					double dist = this.length(this.difference(pxlVal, currVal));
					if(dist > halfSizeR) continue;
					double weight = kernelD[k + halfSizeD] * kernelR[(int)dist + halfSizeR];
					sumWeights += weight;
					this.multiply(currVal, weight);
					add(result, currVal);
				}
				if(sumWeights != 0) {
					this.divide(result, sumWeights);
				}
				dest[i * newWidth + j] = this.toInt(this.channelMax(result, 255.0f));
			}
			idxFirst += width;
			idxLast += width;
		}
	}

	// hue-like distance that wraps around at 255
	float distHSB(float val1, float val2) {
		// E.g. 10 and 250 differ by 240, above the midpoint 127.5, so the distance is 255 - 240 =
		// 15.
		final float max = 0x000000FF;
		final float mean = max/2.0f;
		float res = Math.abs(val1 - val2);
		return (res > mean) ? max - res : res;
	}
	
	float[] GetChannels(int c) {
		// Channel 0 is the lowest byte and channel 2 bits 16..23; e.g. 0x00102030 gives 48, 32,
		// 16, and the top byte is dropped.
		float p[] = new float[] { (c & 0x000000FF),
								  (c & 0x0000FF00) >> 8,
								  (c & 0x00FF0000) >> 16 };
		return p;
	}
	
	float[] difference(float v1[], float v2[]) {
		float result[] = new float[v1.length];
		for(int i = 0; i < v1.length; i++) {
			result[i] = v1[i] - v2[i];
		}
		return result;
	}
	
	float length(float v[]) {
		float sum = 0.0f;
		for(int i = 0; i < v.length; i++) {
			sum += v[i] * v[i];
		}
		return (float)Math.sqrt(sum);
	}
	
	void multiply(float v[], double f) {
		for(int i = 0; i < v.length; i++) {
			v[i] = (float)((double)v[i] * f);
		}
	}
	
	void divide(float v[], double f) {
		for(int i = 0; i < v.length; i++) {
			v[i] = (float) (v[i] / f);
		}
	}
	
	void add(float v1[], float[] v2) {
		for(int i = 0; i < v1.length; i++) {
			v1[i] += v2[i];
		}
	}
	
	int toInt(float v[]) {
		return Math.round(v[0]) 
			| (Math.round(v[1]) << 8) 
			| (Math.round(v[2]) << 16);
	}
	
	float[] channelMax(float v[], float max) {
		for(int i = 0; i < v.length; i++) {
			if(v[i] > max) v[i] = max;
		}
		return v;
	}
	int getWhitePxl() {
		return 0xFFFFFF;
	}
	
	
	FilterKernel KernelD;
	/**
	 * Differences are never negative, so only the entries from index halfSizeR upward are read.
	 */
	FilterKernel KernelR;

}
