/*
 * Checks that GetHSBImage turns an RGB image into a three-slice stack of hue, saturation and
 * brightness: either as a new image, leaving the original alone, or in place, returning the same
 * object. Also checks that Erode and Dilate shrink and grow a bright 3x3 square by one pixel on
 * each side.
 */
package com.zenrilin.ImageTools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import ij.ImagePlus;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;

import org.junit.jupiter.api.Test;

class ConverterAndMorphologyTest {
    @Test
    void rgbImageBecomesHsbStack() {
        ColorProcessor cp = new ColorProcessor(2, 2);
        cp.setColor(new Color(255, 0, 0));
        cp.fill();
        ImagePlus img = new ImagePlus("red", cp);
        ImagePlus hsb = ImageConverter.GetHSBImage(img, true);
        assertEquals(3, hsb.getStackSize());
        // Pure red has hue 0 and full saturation and brightness, stored as 0, 255 and 255.
        assertEquals(0, hsb.getStack().getProcessor(1).get(0), "hue");
        assertEquals(255, hsb.getStack().getProcessor(2).get(0), "saturation");
        assertEquals(255, hsb.getStack().getProcessor(3).get(0), "brightness");
        assertEquals(ImagePlus.COLOR_RGB, img.getType(), "the original is kept");
        assertEquals(1, img.getStackSize());

        // With false, the same object comes back and the original itself becomes the three-slice
        // stack.
        assertSame(img, ImageConverter.GetHSBImage(img, false));
        assertEquals(3, img.getStackSize());
    }

    /**
     * Counts the pixels above level, visiting them by linear index.
     */
    static int countAbove(ImageProcessor ip, float level) {
        int n = 0;
        for (int i = 0; i < ip.getPixelCount(); i++)
            if (ip.getf(i) > level)
                n++;
        return n;
    }

    @Test
    void erodeShrinksAndDilateGrowsBrightSquare() {
        ByteProcessor bp = new ByteProcessor(7, 7);
        bp.setValue(200);
        // The ROI limits fill to the 3x3 block from (2,2) to (4,4); resetRoi puts the whole image
        // back in scope for Erode.
        bp.setRoi(2, 2, 3, 3);
        bp.fill();
        bp.resetRoi();
        Morphology.Erode(bp);
        // Only the centre survives, and dilation grows the block to 5x5 = 25 pixels with (0,0)
        // still 0, which matches a 3x3 neighbourhood.
        assertEquals(1, countAbove(bp, 0));
        assertEquals(200, bp.get(3, 3));

        FloatProcessor fp = new FloatProcessor(7, 7);
        for (int y = 2; y <= 4; y++)
            for (int x = 2; x <= 4; x++)
                fp.setf(x, y, 0.5f);
        Morphology.Dilate(fp);
        assertEquals(25, countAbove(fp, 0));
        assertEquals(0.5f, fp.getf(1, 1));
        assertEquals(0f, fp.getf(0, 0));
    }
}
