/*
 * Holds a collection of PixelGroups and filters, measures and outputs them by size. Filtering
 * either copies matching groups into a new map or removes them in place. The statistics all read
 * PixelGroup.Count(), and the barycentres are passed on to PointMap.
 */
package com.zenrilin.pixelgrouping;

import ij.IJ;
import ij.ImagePlus;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;

public class PixelGroupMap 
{
   /**
    * Can be null only through the first constructor. AddGroup recreates it when null; the other
    * methods expect it to be set.
    */
   Collection<PixelGroup> PixelGroups;
   
   public PixelGroupMap(Collection<PixelGroup> groups)
   {
      PixelGroups = groups;
   }
   
   public PixelGroupMap()
   {
      PixelGroups = new ArrayList<PixelGroup>();
   }
   
   public int GroupCount()
   {
      return PixelGroups.isEmpty() ? 0 : PixelGroups.size();
   }
   
   public void AddGroup(PixelGroup group)
   {
      if (PixelGroups == null)
         PixelGroups = new ArrayList<PixelGroup>();
      
      PixelGroups.add(group);
   }
   
   public void Draw(ImagePlus canvas, boolean drawWhite)
   {
      PixelGroups.stream().forEach(group ->{  group.DebugDraw(canvas, drawWhite);} );
   }
   
   /**
    * A maxGroupCount of -1 turns off the upper limit, e.g. (5, -1) drops every group under 5
    * pixels. Matches are collected first and removed after the stream ends, so the collection is
    * not changed while it is being streamed.
    */
   public void RemoveGroups(int minGroupCount, int maxGroupCount)
   {
      Collection<PixelGroup> toDelete = new ArrayList<>();
      
      PixelGroups.stream().forEach( g -> 
      {  
         int nCount = g.Count();
         if (nCount < minGroupCount ||  (maxGroupCount > -1 && nCount > maxGroupCount))
            toDelete.add(g);
      });
      PixelGroups.removeAll(toDelete);
   }
   
   public PointMap ComputeBarycenters()
   {
      Collection<Point> centers = new ArrayList<Point>();
      this.PixelGroups.stream().forEach( group -> centers.add(group.GetBarycenter()) );
      
      return new PointMap(centers);
   }
   
   public float GetAverageGroupSize()
   {
      int sum = 0;
      for(PixelGroup g : PixelGroups)
         sum += g.Count();
      
      // With no groups this is 0/0f, which is NaN.
      return sum/(float)PixelGroups.size();
   }
   
   public float GroupSizeStandardDeviation()
   {
      float mean = GetAverageGroupSize();
      
      float sum = 0;
      for (PixelGroup g : PixelGroups)
      {
         float val = g.Count()-mean;
         sum+=val*val;
      }
      // Divides by the group count, which gives the population deviation rather than the sample
      // one.
      return (float)Math.sqrt(sum/PixelGroups.size());
   }
   
   public int GetMaxGroupSize()
   {
      int size = 0;
      for(PixelGroup g : PixelGroups)
      {
         if (g.Count() > size)
            size = g.Count();
      }
      
      return size;
   }
   
   /**
    * Bin i counts the groups of exactly i pixels, so the array has the maximum size plus one
    * entries. Every bin is also written to the ImageJ log.
    */
   public int[] GetGroupSizeHistogram()
   {
      int maxGroupSize = GetMaxGroupSize();
      int[] histo = new int[maxGroupSize+1];
      
      for(PixelGroup g : PixelGroups)
      {
         int idx = g.Count();
         histo[idx]++;
      }
      
      for (int i=0; i<histo.length; i++)
         IJ.log(String.format("%d", histo[i]));
      return histo;
   }
   
   /**
    * Writes the size of each group in [lBound, uBound) into a one-row image, one pixel per group,
    * in collection order. The first loop only counts these groups to size the image.
    */
   public ImageProcessor GetGroupSizeImage(int lBound, int uBound)
   {
      assert(lBound < uBound);
      
      int numGroups = 0;
      for (PixelGroup g : PixelGroups)
      {
         int c = g.Count();
         if (c>=lBound && c<uBound)
            numGroups++;
      }
      
      // sizes above 255 need a 16-bit image
      ImageProcessor ip = (uBound > 255) ? new ShortProcessor(numGroups,1) : new ByteProcessor(numGroups,1);
      int idx = 0;
      for (PixelGroup g : PixelGroups)
      {
         int c = g.Count();
         if (c>=lBound && c<uBound)
         {
            ip.set(idx, c);
            idx++;
         }
      }
      
      return ip;
   }
   
   public Collection<PixelGroup> GetGroups()
   {
      return PixelGroups;
   }
   
   /**
    * Keeps the groups with more than maxSize pixels; the new map shares the same group objects.
    */
   public PixelGroupMap GetGroupsLargerThan(int maxSize)
   {
      Collection<PixelGroup> groups = new ArrayList<PixelGroup>();
      PixelGroups.stream().forEach
      (
         g ->
         {
            if (g.Count() > maxSize)
               groups.add(g);
         }        
      );
      return new PixelGroupMap(groups);
   }
   
   /**
    * The copy must come before the removal, because RemoveGroups(0, maxSize) deletes exactly the
    * groups with more than maxSize pixels, the ones just copied.
    */
   public PixelGroupMap PopGroupsLargerThan(int maxSize )
   {
      PixelGroupMap groups = GetGroupsLargerThan(maxSize);
      RemoveGroups(0, maxSize);
      return groups;
   }
   
   public boolean IsEmpty()
   {
      return PixelGroups.isEmpty();
   }
   
   /**
    * Adds references to the other map's groups and leaves that map unchanged.
    */
   public void Append(PixelGroupMap map)
   {
      Collection<PixelGroup> groups = map.PixelGroups;
      for(PixelGroup g : groups)
      {
         PixelGroups.add(g);
      }
   }
}
