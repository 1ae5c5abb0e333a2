package com.zenrilin.ImageTools;

import ij.process.ImageProcessor;

/**
 * Both operations currently leave the image unchanged.
 */
public class Morphology {
    public static void Erode(ImageProcessor ip)
    {
        
    }
    
    public static void Dilate(ImageProcessor ip)
    {
        
    }
}
