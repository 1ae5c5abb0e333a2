/*
 * Grows pixel groups by 8-connected flood fill from a seed, accepting pixels whose value lies in a
 * band set by a relative tolerance around the seed value. The instance method keeps a visited set
 * of row-major indices that persists across calls and is guarded by a fair lock. Later fills skip
 * pixels already claimed, and RemoveVisitedIndices can release them again. The static FloodFill
 * needs no set: it marks accepted pixels by writing Integer.MIN_VALUE into the processor it is
 * given. Both use a FIFO queue of points and check bounds when a point is taken out, not when it
 * is added.
 */
package com.zenrilin.pixelgrouping;

import com.zenrilin.Container.IntHashSet;
import com.zenrilin.PixelSorting.ColorBin;
import com.zenrilin.PixelSorting.PixelBin;

import ij.IJ;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.awt.Point;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PixelGroupFinder2 
{
   /**
    * Holds the row-major indices y*width+x of pixels already placed in some group; it is kept
    * between FloodFill2 calls.
    */
   private final IntHashSet visited;
   private final ImageProcessor workingCopy;
   private final int width;
   private final int height;
   
   /**
    * Created fair, so waiting threads take the lock in arrival order.
    */
   private final Lock _mutex = new ReentrantLock(true);
   
   public PixelGroupFinder2(ImageProcessor ip)
   {
      workingCopy = ip;
      width = workingCopy.getWidth();
      height = workingCopy.getHeight();
      
      visited = new IntHashSet(width*height/8);
   }
   
   /**
    * Returns null when the seed is zero and zeros are ignored, or when the seed was already
    * visited; otherwise returns a group that may be empty. Only pixels whose index is in
    * validSourceIndices can join.
    */
   public PixelGroup FloodFill2(IntHashSet validSourceIndices, Point seed, float tolerance, boolean ignoreZeroValues)
   {
      Queue<Point> queue = new LinkedList<>();
      queue.add(seed);
      
      int value =  workingCopy.get(seed.x, seed.y);
      
      int sourceIdx = seed.y * width + seed.x;
      if ((ignoreZeroValues && value == 0) || alreadyVisited(sourceIdx)) // seed already part of a group
         return null;
      
      // E.g. value 100 and tolerance 0.5 give uBound 150 and lBound 50. Because the test below is
      // currVal > lBound, the accepted range is 51..150; the caps keep the band inside 0..255.
      int uBound = (int) Math.min(255, Math.ceil((1 + tolerance) * value));
      int lBound = (int) Math.max(0, Math.floor((1 - tolerance) * value));
      
      PixelGroup group = new PixelGroup();
      while(!queue.isEmpty()) 
      {
         Point pt = queue.remove();
         int idx = pt.y * width + pt.x;
         
         // Several neighbours can queue the same point; once the first copy is accepted, this
         // visited test drops the repeats.
         if (!validSourceIndices.Contains(idx) || alreadyVisited(idx) ||  (pt.x<0 || pt.y<0 || pt.x>=width || pt.y>=height))
           continue;
         
         int currVal = workingCopy.get(pt.x, pt.y);
         if (alreadyVisited(idx))
         {
            IJ.log("hmmm...");
            continue;
         }
            
            
         // With a seed value of 0 both bounds are 0, so nothing passes and an empty group is
         // returned. addIndex marks the pixel and fails if another fill took it first, so two
         // fills on this finder never share a pixel.
         if (currVal > lBound && currVal <= uBound && addIndex(idx))
         {
            group.Append(pt);
            
            queue.add(new Point(pt.x+1, pt.y));
            queue.add(new Point(pt.x-1, pt.y));
            queue.add(new Point(pt.x, pt.y+1));
            queue.add(new Point(pt.x, pt.y-1));
            queue.add(new Point(pt.x-1, pt.y-1));
            queue.add(new Point(pt.x-1, pt.y+1));
            queue.add(new Point(pt.x+1, pt.y+1));
            queue.add(new Point(pt.x+1, pt.y-1));
         }
           
      }
      return group;
   }
   
   /**
    * Marks idx as visited and returns true, or returns false when it already was; the test and
    * the add are one lock hold. Only accepted pixels are marked, so a rejected pixel can be queued
    * and tested again from another neighbour.
    */
   private boolean addIndex(int idx)
   {
      _mutex.lock();
      try
      {
         if (visited.Contains(idx))
            return false;
         visited.Add(idx);
         return true;
      }
      finally
      {
        _mutex.unlock();
      }
   }
   
   private boolean alreadyVisited(int idx)
   {
      _mutex.lock();
      try
      {
         return visited.Contains(idx);
      }
      finally
      {
        _mutex.unlock();
      }
   }
   
   /**
    * Un-marks the first GetSize() indices stored in the bin so later fills can claim those pixels
    * again. All removals run under a single lock hold.
    */
   public void  RemoveVisitedIndices(PixelBin bin)
   {
      int[] arrIndices = bin.GetIndices();
      int numIndices = bin.GetSize();
      
      _mutex.lock();
      try
      {
         for (int i=0; i<numIndices; i++)
            visited.Remove(arrIndices[i]);
      }
      finally
      {
        _mutex.unlock();
      }
      
   }
   
   /**
    * Writes into ip, so a caller who needs the image unchanged must pass a copy. A seed already
    * set to Integer.MIN_VALUE returns null.
    */
   public static PixelGroup FloodFill(ImageProcessor ip, Point seed, float tolerance, boolean ignoreZeroValues)
   {
     ImageProcessor workingCopy = ip;
     Queue<Point> queue = new LinkedList<Point>();
      queue.add(seed);
      
      int width = workingCopy.getWidth();
      int height = workingCopy.getHeight();
      
      int value =  workingCopy.get(seed.x, seed.y);
      if ((ignoreZeroValues && value == 0) || value == Integer.MIN_VALUE ) // seed already part of a group
         return null;
      
      int uBound = (int) Math.min(255, Math.ceil((1 + tolerance) * value));
      int lBound = (int) Math.max(0, Math.floor((1 - tolerance) * value));
      
      PixelGroup group = new PixelGroup();
      while(!queue.isEmpty()) 
      {
         Point pt = queue.remove();
         if ((pt.x<0 || pt.y<0 || pt.x>=width || pt.y>=height))
           continue;
         
         int currVal = workingCopy.get(pt.x, pt.y);
         // Skips pixels marked by earlier accepts, so a point queued twice is never appended
         // twice.
         if (currVal != Integer.MIN_VALUE)
         {
            if (currVal > lBound && currVal <= uBound)
            {
               group.Append(pt);
               queue.add(new Point(pt.x+1, pt.y));
               queue.add(new Point(pt.x-1, pt.y));
               queue.add(new Point(pt.x, pt.y+1));
               queue.add(new Point(pt.x, pt.y-1));
               queue.add(new Point(pt.x-1, pt.y-1));
               queue.add(new Point(pt.x-1, pt.y+1));
               queue.add(new Point(pt.x+1, pt.y+1));
               queue.add(new Point(pt.x+1, pt.y-1));
               // "remove" pixel from image -> don't need visited set
               workingCopy.set(pt.x, pt.y, Integer.MIN_VALUE); 
            }
         }
           
      }
      return group;
   }
   
   // not implemented yet
   public static void Watershed(ColorBin bin, ImageProcessor ip)
   {
   }
   
   private void watershedIteration(ColorBin bin, ByteProcessor ip, int waterLevel)
   {
      int[] arrIndices = bin.GetIndices();
      byte[] arrPxl = (byte[])ip.getPixels();
      
      for (int i=0; i<arrIndices.length; i++)
      {
         int currentIdx = arrIndices[i];
         if (arrPxl[currentIdx] == waterLevel)
         {
            // TODO: 
            // go to coordinate,
            // split into neighbourhood
            // flood each neighbour
         }
      }
   }
}
