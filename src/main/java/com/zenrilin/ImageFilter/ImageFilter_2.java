package com.zenrilin.ImageFilter;

import ij.process.ImageProcessor;

public interface ImageFilter_2 {
    /**
     * Filters the image in place.
     */
    public void ApplyFilter(final ImageProcessor ip);
}
