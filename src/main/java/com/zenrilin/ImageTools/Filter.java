/*
 * Pixel-level ImageJ utilities: a difference of Gaussians with the Sharpen and UnsharpMask
 * operations built on it, single-peak removal, masking and a 3x3 Laplace filter. The image forms
 * of RemoveSinglePeaks clear, in place, pixels whose 8-neighbourhood holds too many dark pixels.
 * The PixelBin forms leave the image alone and return a new bin holding only the indices that have
 * enough bright neighbours. The public RemoveSinglePeaks overloads choose the float or byte
 * variant by attempting a cast, and ImageCalc does the pixel arithmetic for the blur-based
 * methods.
 */
package com.zenrilin.ImageTools;

import com.zenrilin.PixelSorting.PixelBin;

import ij.ImagePlus;
import ij.plugin.filter.GaussianBlur;
import ij.process.ByteProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

public class Filter {
    ///<summary>
    /// Computes the difference of two successively Gaussian blurred copies of the image.
    ///</summary>
    public static ImageProcessor DifferenceOfGaussians(ImageProcessor ip, boolean forceFloat) {
        ImageProcessor ip1 = ip.duplicate();
        GaussianBlur gauss = new GaussianBlur();
        gauss.blurGaussian(ip1, 1.6, 1.6, 0.005);

        // The second blur starts from the already blurred copy, so ip2 matches a single blur of
        // the input with sigma about 1.6*sqrt(2) ≈ 2.26, and the difference keeps detail between
        // those two scales.
        ImageProcessor ip2 = ip1.duplicate();
        gauss.blurGaussian(ip2, 1.6, 1.6, 0.005);

        return ImageCalc.CalcDifferenceImage(ip1, ip2, forceFloat);
    }


    public static void RemoveSinglePeaksFloat(FloatProcessor ip, int minGroupSize, float epsilon) {
        //minGroupSize = 1,2,3,4,5,6,7,8
        if (minGroupSize < 1) {minGroupSize = 1;}
        else if (minGroupSize > 8) { minGroupSize = 8; }
        
        // Pixels with more dark neighbours than this are cleared; for example, minGroupSize 3
        // allows at most 5 dark neighbours, so 6 or more clear the pixel.
        int maxBlackNeighbourCount = 8-minGroupSize;

        float[] pxlImg = (float[])ip.getPixels();
        // Neighbours are read from a copy, so pixels cleared in this pass don't count as dark.
        float[] pxlSrc = pxlImg.clone();
        
        int width = ip.getWidth();
        int height = ip.getHeight();

        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int nCount = 0;

                int centerIdx = j*width+i;

                //count neighbours start top left expand to right then next line etc.
                for (int y = -1; y < 2; y++) {
                    for (int x = -1; x < 2; x++) {
                        if(x == 0 && y == 0) continue; //skip center pixel
                        int xCoord = i + x;
                        int yCoord = j + y;

                        // An out-of-range neighbour sets the count to 9, which exceeds any allowed
                        // maximum (at most 7). Every pixel in the one-pixel image frame is
                        // therefore always set to 0. The break leaves only the x loop, so later
                        // rows can only raise the count further.
                        if(xCoord < 0 || xCoord >= width) {nCount = 9; break;}
                        if(yCoord < 0 || yCoord >= height) {nCount = 9; break;}

                        int neightbourIdx = yCoord*width+xCoord;
                        
                
                        // A neighbour counts as dark when its magnitude is below epsilon; with
                        // epsilon 0.01, values of -0.005 and 0.009 both count.
                        if(Math.abs(pxlSrc[neightbourIdx]) < epsilon) nCount++; //add one on count for each pixel having 0 value
                    }                    
                }
                //now check if min size is reached
                if(nCount > maxBlackNeighbourCount) pxlImg[centerIdx] = 0;                
            }
        }        
    }

    public static void RemoveSinglePeaksByte(ByteProcessor ip, int minGroupSize, int epsilon) {
        //minGroupSize = 1,2,3,4,5,6,7,8
        if (minGroupSize < 1) {minGroupSize = 1;}
        else if (minGroupSize > 8) { minGroupSize = 8; }
        
        int maxBlackNeighbourCount = 8-minGroupSize;

        byte[] pxlImg = (byte[])ip.getPixels();
        byte[] pxlSrc = pxlImg.clone();
        
        int width = ip.getWidth();
        int height = ip.getHeight();

        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int nCount = 0;

                int centerIdx = j*width+i;

                //count neighbours start top left expand to right then next line etc.
                for (int y = -1; y < 2; y++) {
                    for (int x = -1; x < 2; x++) {
                        if(x == 0 && y == 0) continue; //skip center pixel
                        int xCoord = i + x;
                        int yCoord = j + y;

                        if(xCoord < 0 || xCoord >= width) {nCount = 9; break;}
                        if(yCoord < 0 || yCoord >= height) {nCount = 9; break;}

                        int neightbourIdx = yCoord*width+xCoord;
                                        
                        // The unsigned value must be strictly below epsilon, so an epsilon of 0
                        // marks no neighbour as dark and only the frame pixels get cleared.
                        if((pxlSrc[neightbourIdx] & 0xff) < epsilon) nCount++; //add one on count for each pixel having 0 value
                    }                    
                }
                //now check if min size is reached
                if(nCount > maxBlackNeighbourCount) pxlImg[centerIdx] = 0;                
            }
        }        
    }

    /**
     * A failed cast to FloatProcessor falls through to the byte variant, with epsilon truncated
     * toward zero (2.7 becomes 2). Any other processor type ends in UnsupportedOperationException.
     */
    public static void RemoveSinglePeaks(ImageProcessor ip, int minGroupSize, float epsilon) {
        try {
            RemoveSinglePeaksFloat((FloatProcessor)ip, minGroupSize, epsilon);
        } catch (Exception e) {
            try {
                RemoveSinglePeaksByte((ByteProcessor)ip, minGroupSize, (int)epsilon);
            } catch (Exception e1) {
                throw new UnsupportedOperationException("Not supported yet.");                    
            }            
        }
    }

    public static PixelBin RemoveSinglePeaks(PixelBin bin, ImageProcessor ip, int minGroupSize, float epsilon) {
        try {
            return RemoveSinglePeaksFloat(bin, (FloatProcessor)ip, minGroupSize, epsilon);
        } catch (Exception e) {
            try {
                return RemoveSinglePeaksByte(bin, (ByteProcessor)ip, minGroupSize, (int)epsilon);
            } catch (Exception e1) {
                throw new UnsupportedOperationException("Not supported yet.");                    
            }
        }
    }

    /**
     * Border neighbours are skipped here rather than counted, and minGroupSize is not clamped: 0
     * keeps every index and anything above 8 keeps none. The returned bin copies the input bin's
     * mean.
     */
    private static PixelBin RemoveSinglePeaksFloat(PixelBin bin, FloatProcessor ip, int minGroupSize, float epsilon) {
        int width = ip.getWidth();
        int height = ip.getHeight();
        // This is the index of the first pixel in the bottom row; indices at or above it have no
        // row below.
        int idxLastRow = width * (height-1);

        //minGroupSize = 1,2,3,4,5,6,7,8
        int[] arrIndices = bin.GetIndices();
        float[] arrPxl = (float[]) ip.getPixels();

        PixelBin results = new PixelBin(bin.GetMean());

        final int size = bin.GetSize();
        for (int i = 0; i < size; i++) {
            int currIdx = arrIndices[i];
            int nCount = 0;
            for (int y = -1; y < 2; y++) {
                 //outside top of image
                if(currIdx < width && y < 0) {continue;}
                //outside bottom of image
                if(currIdx >= idxLastRow && y > 0) {continue;}

                int rowIdx = currIdx + y*width;

                for (int x = -1; x < 2; x++) {
                    int idx = rowIdx + x;
                    // The column test comes before the pixel read, so short-circuiting stops a
                    // column-0 pixel with x=-1 from reading the last pixel of the previous row.
                    // Only neighbours strictly above epsilon count.
                    if(currIdx %width + x < 0 || currIdx %width + x >= width //outside image boundaries
                            || (x==0 && y==0) //center pixel
                            || arrPxl[idx] <= epsilon) {continue;}
                    nCount++; //add one on count for each neighbour above epsilon
                }
            }
            //now check if min size is reached
            if(nCount >= minGroupSize) results.AddIndex(currIdx);
        }        
        return results;
    }

    private static PixelBin RemoveSinglePeaksByte(PixelBin bin, ByteProcessor ip, int minGroupSize, float epsilon) {
        int width = ip.getWidth();
        int height = ip.getHeight();
        int idxLastRow = width * (height-1);

        //minGroupSize = 1,2,3,4,5,6,7,8
        int[] arrIndices = bin.GetIndices();
        byte[] arrPxl = (byte[]) ip.getPixels();

        PixelBin results = new PixelBin(bin.GetMean());

        final int size = bin.GetSize();
        for (int i = 0; i < size; i++) {
            int currIdx = arrIndices[i];
            int nCount = 0;
            for (int y = -1; y < 2; y++) {
                 //outside top of image
                if(currIdx < width && y < 0) {continue;}
                //outside bottom of image
                if(currIdx >= idxLastRow && y > 0) {continue;}

                int rowIdx = currIdx + y*width;

                for (int x = -1; x < 2; x++) {
                   int idx = rowIdx + x;
                    if(currIdx %width + x < 0 || currIdx %width + x >= width //outside image boundaries
                            || (x==0 && y==0) //center pixel
                            || (arrPxl[idx] & 0xff) <= epsilon) {continue;}
                    nCount++; //add one on count for each neighbour above epsilon
                }
            }
            //now check if min size is reached
            if(nCount >= minGroupSize) results.AddIndex(currIdx);
        }        
        return results;
    }


     public static void ApplyMask(FloatProcessor ip, FloatProcessor mask) {
        float[] dst = (float[])ip.getPixels();

        float[] maskSrc = (float[])mask.getPixels();
        int size = dst.length;

        for(int i=0;i<size;i++){            
            // The mask must have at least as many pixels as ip, since it is indexed with ip's
            // length. Mask values of 0 or below zero the image pixel.
            if(maskSrc[i] <= 0) {
                dst[i]=0;
            }        
        }
    }

    private static float[] GetLaplaceKernel(int kernelID) {
        // Each kernel is divided by the sum of its absolute values, so the 4-neighbour kernel (sum
        // 8) becomes 0.125 on the cross and -0.5 at the centre. Its coefficients still add to
        // zero, so flat regions give 0.
        float[][] kernels = {{0,1,0,1,-4,1,0,1,0},{1,1,1,1,-8,1,1,1,1},{1,2,1,2,-12,2,1,2,1}};
        float[] kernel = kernels[kernelID].clone();
        float sum = 0;
        for(float f : kernel) sum+=Math.abs(f);
        for (int i = 0; i < kernel.length; i++) {
            kernel[i]/=sum;
        }
        return kernel;
    }

    public static FloatProcessor LaplaceFilter(ImageProcessor ip) {
        float[] kernel = GetLaplaceKernel(0);
        FloatProcessor fp = new FloatProcessor(ip.getWidth(), ip.getHeight());
        float[] dest = (float[])fp.getPixels();

        // The loops stop one pixel short of every edge, so the border of the result keeps the
        // zeros of the newly allocated FloatProcessor.
        int width = ip.getWidth()-1;
        int height = ip.getHeight()-1;

        for (int j = 1; j < height; j++) {
            for (int i = 1; i < width; i++) {
                float sum = 0;
                for (int l = -1; l < 2; l++) {
                    for (int k = -1; k < 2; k++) {
                        // The row-major index (l+1)*3+(k+1) places row offset l and column offset
                        // k in the 3x3 kernel, for example l=-1, k=1 gives entry 2.
                        sum+=ip.getf(i+k, j+l)*kernel[(l+1)*3+(k+1)];
                    }                    
                }
                dest[j*ip.getWidth()+i] = sum;
            }
        }
        return fp;
    }

    public static ImageProcessor Sharpen(ImageProcessor ip) {
        ImageProcessor dp = DifferenceOfGaussians(ip, false);
        // The DoG (narrow minus wide blur) is the detail that sharpening adds back.
        return ImageCalc.AddImageProcessors(ip, dp);
    }

    public static ImageProcessor UnsharpMask(ImageProcessor ip) {
        ImageProcessor ip1 = ip.duplicate();
        GaussianBlur gauss = new GaussianBlur();
        // A single blur with sigma 2 is used. The difference between the image and its blur is
        // doubled before being added back, so edges are boosted twice as strongly as in one plain
        // add.
        gauss.blurGaussian(ip1, 2, 2, 0.005);
        ImageProcessor mask = ImageCalc.CalcDifferenceImage(ip, ip1, false);
        ImageCalc.ScalePixelValues(mask, 2f);

        ImagePlus img = new ImagePlus("mask", mask);
        // show() opens the mask in an ImageJ window titled mask on every call, in addition to
        // returning the sharpened result.
        img.show();

        return ImageCalc.AddImageProcessors(ip, mask);
    }

}
