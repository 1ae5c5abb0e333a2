/*
 * Finds 8-connected regions of foreground pixels in an ImageJ processor using two passes. Each
 * typed entry point scans the rows top to bottom. It gives every foreground pixel a provisional
 * label, either taken from its already-scanned neighbours or newly issued, and records in an
 * EquivalenceSet which labels touch. refineGroups then walks the label grid once more, swaps each
 * label for the one the set resolves it to, and collects the coordinates of each resolved label
 * into a PixelGroup. FindConnectedPixels only picks the typed variant from the ImageJ image type
 * constant.
 */
package com.zenrilin.pixelgrouping;

import ij.ImagePlus;
import ij.process.ByteProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.util.Collection;
import java.util.HashMap;

public class PixelGroupFinder 
{
   /**
    * Treats every nonzero 8-bit pixel as foreground and returns one PixelGroup per connected
    * region.
    */
   public static Collection<PixelGroup> FindConnectedPixelsByte(ByteProcessor ip)
   {
      EquivalenceSet equivalences = new EquivalenceSet();
      int width = ip.getWidth();
      int height = ip.getHeight();
      
      // Indexed [x][y], unlike the row-major pixel array. A value of 0 means background or not yet
      // labelled, which is why labels start at 1.
      int[][] groupLabels = new int[width][height];
      
      byte[] srcPxl = (byte[])ip.getPixels();
      
      int currentLabel = 1;
      // Slots are 0 left, 1 up-left, 2 up and 3 up-right. These are the only 8-neighbours already
      // visited in row-major order.
      int[] neighbours = new int[4];
      
      // First pass: assign provisional labels
      for (int j=0; j<height; j++)
      {
         for (int i=0; i<width; i++)
         {
            // Cleared for every pixel, because in the border cases some slots are not read and
            // would otherwise keep the previous pixel's labels.
            neighbours[3] = 0;
            neighbours[2] = 0;
            neighbours[1] = 0;
            neighbours[0] = 0;
            
            int idx = j*width + i;
            // The mask turns the signed byte into 0..255, so pixels 128..255 count as foreground
            // instead of reading as negative.
            if ((srcPxl[idx] & 0xFF) > 0)
            {
               if (i>0) 
                  neighbours[0] = groupLabels[i-1][j];
               if (i>0 && j>0) 
                  neighbours[1] = groupLabels[i-1][j-1];
               if (j>0)
                  neighbours[2] = groupLabels[i][j-1];
               // The up-right neighbour is skipped in the last column, where i+1 would leave the
               // grid.
               if (i<(width - 1) && j>0)
                  neighbours[3] = groupLabels[i+1][j-1];
               
               if (neighbours[0] == 0 && neighbours[1] == 0 && neighbours[2] == 0 && neighbours[3] == 0)
               {
                  // no neighbours -> new label 
                  groupLabels[i][j] = currentLabel;
                  currentLabel++;
               }
               else // -> member of existing region
               {
                  // E.g. neighbours {0, 0, 3, 1} give label 1. The whole array, zeros included, is
                  // then registered so that 3 and 1 are recorded as equivalent.
                  int groupID = GetSmallestValidRegion(neighbours);
                  // GetSmallestValidRegion returns Integer.MAX_VALUE when no slot is positive.
                  // Labels are always at least 1, so on this branch a real label is found.
                  if (groupID > 0 && groupID < Integer.MAX_VALUE)
                  {
                     groupLabels[i][j] = groupID;
                     equivalences.RegisterEquivalentLabels(neighbours);
                  }
                  
               }
            }
         }
      }
      
      return refineGroups(groupLabels, equivalences, width, height );
   }
   
   /**
    * Runs the same scan as the byte version on 16-bit data; any pixel whose unsigned 16-bit value
    * is above zero is foreground.
    */
   public static Collection<PixelGroup> FindConnectedPixelsShort(ShortProcessor ip)
   {
      EquivalenceSet equivalences = new EquivalenceSet();
      int width = ip.getWidth();
      int height = ip.getHeight();
      
      int[][] groupLabels = new int[width][height];
      
      short[] srcPxl = (short[])ip.getPixels();
      
      int currentLabel = 1;
      int[] neighbours = new int[4];
      
      // First pass: assign provisional labels
      for (int j=0; j<height; j++)
      {
         for (int i=0; i<width; i++)
         {
            neighbours[3] = 0;
            neighbours[2] = 0;
            neighbours[1] = 0;
            neighbours[0] = 0;
            
            int idx = j*width + i;
            if ((srcPxl[idx] & 0xFFFF) > 0)
            {
                if (i>0) 
                  neighbours[0] = groupLabels[i-1][j];
               if (i>0 && j>0) 
                  neighbours[1] = groupLabels[i-1][j-1];
               if (j>0)
                  neighbours[2] = groupLabels[i][j-1];
               if (i<(width - 1) && j>0)
                  neighbours[3] = groupLabels[i+1][j-1];
               
               if (neighbours[0] == 0 && neighbours[1] == 0 && neighbours[2] == 0 && neighbours[3] == 0)
               {
                  // no neighbours -> new label 
                  groupLabels[i][j] = currentLabel;
                  currentLabel++;
               }
               else // -> member of existing region
               {
                  int groupID = GetSmallestValidRegion(neighbours);
                  if (groupID > 0 && groupID < Integer.MAX_VALUE)
                  {
                     groupLabels[i][j] = groupID;
                     equivalences.RegisterEquivalentLabels(neighbours);
                  }
                  
               }
            }
         }
      }
      
      return refineGroups(groupLabels, equivalences, width, height );
   }
   
   /**
    * When findPositiveGroups is true, strictly positive pixels are foreground; when false,
    * strictly negative ones are. Zero and NaN fail both tests, so they are always background.
    */
   public static Collection<PixelGroup> FindConnectedPixelsFloat(FloatProcessor ip, boolean findPositiveGroups)
   {
      EquivalenceSet equivalences = new EquivalenceSet();
      int width = ip.getWidth();
      int height = ip.getHeight();
      
      int[][] groupLabels = new int[width][height];
      
      float[] srcPxl = (float[])ip.getPixels();
      
      int currentLabel = 1;
      int[] neighbours = new int[4];
      
      // First pass: assign provisional labels
      for (int j=0; j<height; j++)
      {
         for (int i=0; i<width; i++)
         {
            neighbours[3] = 0;
            neighbours[2] = 0;
            neighbours[1] = 0;
            neighbours[0] = 0;
            
            int idx = j*width + i;
            if ((srcPxl[idx] > 0 && findPositiveGroups) || (srcPxl[idx] < 0 && !findPositiveGroups))
            {
                if (i>0) 
                  neighbours[0] = groupLabels[i-1][j];
               if (i>0 && j>0) 
                  neighbours[1] = groupLabels[i-1][j-1];
               if (j>0)
                  neighbours[2] = groupLabels[i][j-1];
               if (i<(width - 1) && j>0)
                  neighbours[3] = groupLabels[i+1][j-1];
               
               if (neighbours[0] == 0 && neighbours[1] == 0 && neighbours[2] == 0 && neighbours[3] == 0)
               {
                  // no neighbours -> new label 
                  groupLabels[i][j] = currentLabel;
                  currentLabel++;
               }
               else // -> member of existing region
               {
                  int groupID = GetSmallestValidRegion(neighbours);
                  if (groupID > 0 && groupID < Integer.MAX_VALUE)
                  {
                     groupLabels[i][j] = groupID;
                     equivalences.RegisterEquivalentLabels(neighbours);
                  }
                  
               }
            }
         }
      }
      
      return refineGroups(groupLabels, equivalences, width, height );
   }
   
   /**
    * Casts ip to the processor class matching imageType, so the two must agree or a
    * ClassCastException follows. GRAY32 always searches for positive regions. Any other type
    * returns null, and the assert stops it only when assertions are enabled.
    */
   public static Collection<PixelGroup> FindConnectedPixels(ImageProcessor ip, int imageType)
   {
      assert (imageType == ImagePlus.GRAY8 || imageType == ImagePlus.GRAY16 || imageType == ImagePlus.GRAY32);
      
      switch (imageType)
      {
         case (ImagePlus.GRAY8):
            return FindConnectedPixelsByte((ByteProcessor)ip);
         case (ImagePlus.GRAY16):
            return FindConnectedPixelsShort((ShortProcessor)ip);
         case (ImagePlus.GRAY32):
            return FindConnectedPixelsFloat((FloatProcessor)ip, true);
         default: 
            return null;
      } 
   }
   
   /**
    * Returns the smallest positive entry, or Integer.MAX_VALUE as a sentinel when none is
    * positive. Zero slots are ignored, so background never wins.
    */
   private static int GetSmallestValidRegion(int[] neighbours)
   {
      int min = Integer.MAX_VALUE;
      for (int i=0; i<neighbours.length; i++)
      {
         if (neighbours[i] > 0 && neighbours[i] < min)
            min = neighbours[i];
      }
      return min;
   }
   
   /**
    * This second pass visits labelled cells in the same row-major order, so each group receives
    * its points top to bottom, left to right.
    */
   private static Collection<PixelGroup> refineGroups(int[][] groupLabels, EquivalenceSet equivalences, int width, int height )
   {
      HashMap<Integer,PixelGroup> myGroups = new HashMap<Integer,PixelGroup>();
      
      for (int j=0; j<height; j++)
      {
         for (int i=0; i<width; i++)
         {
            int groupID = groupLabels[i][j];
            if (groupID > 0)
            {
               // Provisional labels found to touch map to one shared label here. E.g. if 3
               // resolves to 1, cells labelled 3 join group 1.
               int realID = equivalences.GetEquivalence(groupID);
               if (realID != groupID)
               {
                  groupLabels[i][j] = realID;
               }
               // Now append point to group
               PixelGroup g = myGroups.get(realID);
               // A group is created the first time a pixel with that resolved label is seen, keyed
               // by the label.
               if (g == null)
               {
                  g = new PixelGroup();
                  myGroups.put(realID, g);
               }
               g.Append(i, j);
            }
         }
      }
      
      // Returns the map's value view, so the groups come back in no guaranteed order.
      return myGroups.values();  
   }
}
