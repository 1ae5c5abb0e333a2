package com.zenrilin.ImageFilter;

import ij.process.ByteProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.util.ArrayList;

public final class GaussFilter implements ImageFilter {
    FilterKernel Kernel;

    public GaussFilter(int radius) {
        //create kernel
        CreateFilter(radius);
    }

    public void CreateFilter(int radius) {
        Kernel = new FilterKernel1D(FilterKernel.KernelType.Gaussian, radius, true);
    }


    @Override
    public void ApplyFilter(final ImageProcessor ip) {
        ArrayList<Thread> threads = new ArrayList<Thread>();
        // One thread per channel; each converts its channel to float, filters it and writes it
        // back. The write-back is one thread at a time: on a ColorProcessor every channel
        // rewrites the same packed ints, so concurrent writes could drop another channel.
        for (int i = 0; i < ip.getNChannels(); i++) {
            final int idx = i;
            Thread thread =  new Thread() {
                @Override
                public void run() {
                    FloatProcessor fp = ip.toFloat(idx, null);
                    applyFilterFloat(fp);
                    synchronized (ip) {
                        ip.setPixels(idx, fp);
                    }
                }
            };
            threads.add(thread);
            thread.start();
        }

        // Waits for every channel thread so the image is complete when ApplyFilter returns.
        for (Thread t : threads) {
            try {
                t.join();
            } catch (Exception e) {}
        }
    }

    /**
     * Filters one 8-bit channel in place; ChannelThread calls it for a channel of a colour image.
     */
    void filterPass(ByteProcessor bp) {
        FloatProcessor fp = bp.toFloat(0, null);
        applyFilterFloat(fp);
        bp.setPixels(0, fp);
    }

    /**
     * Apply the filter to the given image by convolving it with this filter.
     * In a first pass the filter is applied in horizontal direction and in a
     * second pass in vertical direction.
     * @param fp Image to which the filter should be applied.
     */
    private void applyFilterFloat(FloatProcessor fp) {
        int width = fp.getWidth();
        int height = fp.getHeight();
        float[] pxl = (float[])fp.getPixels();
        
        // The first pass writes transposed into the buffer, so the second pass, with width and
        // height swapped, filters columns and transposes back into pxl.
        float[] buffer = new float[pxl.length];
        filterPass(pxl, buffer, width, height);
        /** Apply the same filter in vertical direction. */        
        filterPass(buffer, pxl, height, width);
    }

    /**
     * Apply one pass of the filter along the rows of the source field and write
     * the result transposed into the destination field, so that the next pass
     * works on the other direction.
     * Pixels outside the field are considered to have the value of the border pixel.
     * @param src Field the pixels of which are filtered.
     * @param dest Field where the filtered pixels are written to (transposed).
     * @param width Width of the source field.
     * @param height Height of the source field.
     */
    private void filterPass(float[] src, float[] dest, int width, int height) {
        int halfSize = Kernel.HalfSize();
        float[] kernel = ((float[])Kernel.GetKernel());

        int idxFirst = 0;
        int idxLast = width-1;
        
        for (int j = 0 ; j < height ; j++) {
            // Border values of the current row, used for taps that fall outside it.
            float first = src[idxFirst];
            float last = src[idxLast];

            for (int i = 0 ; i < width ; i++) {
                float result = 0f;
                for (int k = -halfSize ; k <= halfSize ; k++) {
                    if(k + i < 0) {
                        result += first * kernel[k+halfSize];
                    } else if (k + i >= width) {
                        result += last * kernel[k+halfSize];
                    } else {
                        result += src[idxFirst+i+k] * kernel[k+halfSize];
                    }
                }                               

                // Written transposed: column i of dest has length height, so the next pass reads
                // it as a row.
                dest[i*height+j] = result;
            }
            idxFirst+=width;
            idxLast+=width;
        }        
    }

}
