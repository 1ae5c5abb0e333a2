/*
 * Holds a collection of points, such as group barycentres, and renders them as images.
 * ComputeDensityMap2 bins the points into a coarse grid of square cells and colours each pixel by
 * its cell's count relative to the busiest cell. ComputeDensityMap instead measures, for every
 * pixel, the distance to the nearest point by brute force and maps it through getColor to a colour
 * ramp. Both show the result in a new ImageJ window rather than returning it.
 */
package com.zenrilin.pixelgrouping;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.NewImage;
import ij.process.ImageProcessor;

import java.awt.Point;
import java.util.Collection;

public class PointMap 
{
   private final Collection<Point> Points;
   
   
   public PointMap(Collection<Point> points)
   {
      Points = points;
   }
   
   /**
    * Sets each point to 255 in the image's processor and puts that processor back on the image.
    */
   public void DebugDraw(ImagePlus img)
   {
      ImageProcessor ip = img.getProcessor();
      Points.forEach( pt -> { ip.set(pt.x, pt.y, 255); });
      img.setProcessor(ip);
   }
   
   /**
    * gridWidthPxl must be positive. The points are recovered by reading the drawn byte image back,
    * so two points on the same pixel count once.
    */
   public void ComputeDensityMap2(int width, int height, int gridWidthPxl, String Name)
   {
      ImagePlus centers = NewImage.createByteImage("centers", width, height, 1, NewImage.FILL_BLACK);
      DebugDraw(centers);
      
      int gridWidth = width/gridWidthPxl;
      int gridHeight = height/gridWidthPxl;
      
      // Two extra cells per axis leave a border around the occupied cells, which start at index 1.
      UniformIntGrid iGrid = new UniformIntGrid(gridWidth+2,gridHeight+2);
      int[][] Grid = iGrid.GetGrid();
      
      ImageProcessor ip = centers.getProcessor();
      int[][] pxl = ip.getIntArray();
      
      int maxCount = 0;
      for (int y=0; y<height; y++)
      {
         IJ.showProgress(y, height);
         for (int x=0; x<width; x++)
         {
            if (pxl[x][y] > 0)
            {
               // E.g. with gridWidthPxl 10, pixel (25, 7) falls into cell (3, 1). Cells beyond
               // gridWidth or gridHeight (a partial last cell) are not counted.
               int idxX = x/gridWidthPxl + 1;
               int idxY = y/gridWidthPxl + 1;
               if (idxX <= gridWidth && idxY <= gridHeight)
               {
                  Grid[idxX][idxY]++;
                  if (Grid[idxX][idxY] > maxCount)
                     maxCount = Grid[idxX][idxY];
               }
            }
         }
      }
      
      int[] src1 = {0,0,0};
      int[] src2 = {0,128,255};
      int[] src3 = {255,0,0};
      int[] color = new int[3];
      ImagePlus result = NewImage.createRGBImage(Name, width, height, 1, NewImage.FILL_BLACK);
      ImageProcessor ipRes = result.getProcessor();
      for (int y=0; y<height; y++)
      {
         for (int x=0; x<width; x++)
         {
               // Float cell coordinates with the same +1 offset are passed to GetValue. Pixels
               // outside the counted cells stay black.
               float idxX = ((float)x/gridWidthPxl) + 1;
               float idxY = ((float)y/gridWidthPxl) + 1;
               
               if (!(idxX >= gridWidth + 1) && !(idxY >= gridHeight + 1))
               {
                  float value = iGrid.GetValue(idxX,idxY);
                  float weight = value/maxCount;
                  
                  // The ramp is two linear segments, from black to (0,128,255) and on to red, and
                  // weight is not rescaled per segment. Weight 0.25 gives (0,32,63), and 0.75
                  // gives (191,32,63).
                  if (weight < 0.5)
                  {
                     color[0] = (int)Math.min(255, (1-weight)*src1[0] + weight*src2[0]);
                     color[1] = (int)Math.min(255, (1-weight)*src1[1] + weight*src2[1]);
                     color[2] = (int)Math.min(255, (1-weight)*src1[2] + weight*src2[2]);
                  }
                  else
                  {
                     color[0] = (int)Math.min(255, (1-weight)*src2[0] + weight*src3[0]);
                     color[1] = (int)Math.min(255, (1-weight)*src2[1] + weight*src3[1]);
                     color[2] = (int)Math.min(255, (1-weight)*src2[2] + weight*src3[2]);
                  }
                  ipRes.putPixel(x,y,color);
               }
         }
      }
     
      result.show();
   }
   
   
   /**
    * Costs width times height times the number of points, since every pixel scans all the points.
    */
   public void ComputeDensityMap(int width, int height)
   {
      // every pixel in the image is filled with the distance to the nearest neighbour point
      float[][] arrDist = new float[width][height];
      
      Point pt = new Point(0,0);
      float maxDist = 0;
      IJ.showStatus("Building distance field");
      while (pt.y < height)
      {
         IJ.showProgress(pt.y, height);
         while (pt.x<width)
         {
            float dist = (float)FindDistanceToNearestNeighbour(pt);
            // A pixel lying on a point gets distance 1, which keeps the later division in getColor
            // finite.
            if (dist == 0) dist = 1;
            dist *= 0.65;
            arrDist[pt.x][pt.y] = dist;
            if (dist > maxDist)
               maxDist = dist;
            pt.x++;
         }
         pt.x = 0;
         pt.y++;
      }
      
      
      IJ.log(String.format("maxDist: %f", maxDist));
      
      // color code: blue (far) -> green -> yellow -> red (close)
      ImagePlus result = NewImage.createRGBImage("DensityMap", width, height, 1, NewImage.FILL_BLACK); 
      ImageProcessor ipRes = result.getProcessor();
      for (int y=0; y<height; y++)
      {
         for (int x=0; x<width; x++)
         {
            ipRes.putPixel(x,y, getColor(arrDist[x][y]));
         }
      }
      
      result.setProcessor(ipRes);
      result.show();
   }
   
   /**
    * Weight is 10 divided by relDist, capped at 1, so near pixels get high weight. E.g. relDist
    * 1000 gives 0.01, the first stage, which rescales to 0.333 and colours about (0,170,170).
    * relDist 100 gives 0.1, the last stage, and about (138,233,0).
    */
   private int[] getColor(float relDist)
   {
      double scale = 10.0;
      double weight =  scale/relDist;
      if (weight > 1) weight = 1;
      
      int[] blue = {0,128,255};
      int[] green = {0,255,0};
      int[] yellow = {128, 255, 0};
      int[] red = {255,0,0};
      double stage1 = 0.03;
      double stage2 = 0.05;
      
      int[] color = new int[3];
      if (weight < stage1)
      {
         weight = weight/stage1;
         color[2] = (int)(blue[2] * (1-weight) + green[2] * weight);
         color[1] = (int)(blue[1] * (1-weight) + green[1] * weight);
         color[0] = 0;
      }
      else if (weight < stage2)
      {
         weight = weight-stage1;
         weight /= (stage2-stage1);
         color[2] = 0;
         color[1] = (int)(green[1] * (1-weight) + yellow[1] * weight);
         color[0] = (int)(green[0] * (1-weight) + yellow[0] * weight);
      }
      else
      {
         weight = (weight-stage2);
         weight /= (1-stage2);
         weight = Math.sin(weight * (Math.PI/2));
         color[2] = 0;
         color[1] = (int)(yellow[1] * (1-weight) + red[1] * weight);
         color[0] = (int)(yellow[0] * (1-weight) + red[0] * weight);
      }
     
      // The clamps keep every channel in 0..255, whatever the interpolation produced.
      if (color[2] > 255)
         color[2] = 255;
      if (color[1] > 255)
         color[1] = 255;
      if (color[0] > 255)
         color[0] = 255;
      
      if (color[2] < 0)
         color[2] = 0;
      if (color[1] < 0)
         color[1] = 0;
      if (color[0] < 0)
         color[0] = 0;
      
      return color;
   }
   
   /**
    * Compares squared distances in int and takes a single square root at the end. With no points,
    * the result is the square root of Integer.MAX_VALUE.
    */
   private double FindDistanceToNearestNeighbour(Point pt)
   {
      //point not necessarily in point list so just set MaxInt
      int approxDist = Integer.MAX_VALUE; 
      for(Point currPt : Points)
      {
         int x = pt.x-currPt.x;
         int y = pt.y-currPt.y;
         
         int currDist = x*x+y*y;
         if(currDist < approxDist) 
            approxDist = currDist; 
      }
      return Math.sqrt(approxDist);
   }
   
}
