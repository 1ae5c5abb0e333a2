package com.zenrilin.ImageTools;

import ij.plugin.filter.RankFilters;
import ij.process.ImageProcessor;

/**
 * Grey-level erosion and dilation in place: each pixel takes the minimum or maximum of its
 * radius-1 neighbourhood, on any processor type.
 */
public class Morphology {
    public static void Erode(ImageProcessor ip)
    {
        new RankFilters().rank(ip, 1, RankFilters.MIN);
    }
    
    public static void Dilate(ImageProcessor ip)
    {
        new RankFilters().rank(ip, 1, RankFilters.MAX);
    }
}
