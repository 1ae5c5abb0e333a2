/*
 * Contract for filters applied to an ImageJ ImageProcessor through ApplyFilter.
 */
package com.zenrilin.ImageFilter;

import ij.process.ImageProcessor;

public interface ImageFilter {
    public void ApplyFilter(final ImageProcessor ip);
}
