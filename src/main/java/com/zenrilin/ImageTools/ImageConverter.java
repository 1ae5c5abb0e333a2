package com.zenrilin.ImageTools;

import ij.ImagePlus;

/**
 * Thin wrapper around ImageJ's own ImageConverter, which is referenced by its full name to avoid
 * the clash with this class's name.
 */
public class ImageConverter {

    /**
     * Return an image in the HSB format
     * @param img Original image to convert (must be RGB format)
     * @param duplicateImage Preserve original image? (True makes copy of original)
     * @return Image in HSB format theoretically
     */
    
     public static ImagePlus GetHSBImage(ImagePlus img, boolean duplicateImage){
        
        ImagePlus HSB;
        // With duplicateImage false, img itself is converted and returned.
        if(duplicateImage){HSB = img.duplicate();}else{HSB = img;}
        
        ij.process.ImageConverter cvt = new ij.process.ImageConverter(HSB);
        cvt.convertToHSB();
        
        return(HSB);
    }
    
}
