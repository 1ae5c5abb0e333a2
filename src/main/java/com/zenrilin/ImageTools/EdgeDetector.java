/*
 * Groups Canny and Sobel edge-detector entry points taking an ImageJ ImagePlus.
 */
package com.zenrilin.ImageTools;

import ij.ImagePlus;

public class EdgeDetector {
    void CannyEdgeDetector(ImagePlus img) {

    }

    void SobelEdgeDetector(ImagePlus img) {
        
    }
}
