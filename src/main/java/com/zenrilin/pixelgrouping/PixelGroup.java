/*
 * Collects the pixel coordinates of one group and widens a bounding box as each new point arrives.
 * It rejects duplicates through a hash set while keeping insertion order in a list. From these
 * points it derives regions of interest (the bounding rectangle, an ellipse inscribed in it, or
 * the convex hull), plus mean intensity, barycentre and area, and it can paint its pixels for
 * debugging. The bounding rectangle and convex hull are built on first request and cached, and
 * Append does not reset them. Every point must therefore be appended before either one is first
 * requested.
 */
package com.zenrilin.pixelgrouping;

import ij.ImagePlus;
import ij.gui.OvalRoi;
import ij.gui.PointRoi;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.gui.ShapeRoi;
import ij.process.ImageProcessor;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Random;

/**
 * PixelGroup class
 *
 */
public class PixelGroup {

    /**
     * Different geometries for the ROI
     */
    public enum RoiType {

        Rectangular,
        Elliptic,
        ConvexHull
    }

    private static final int RND_SEED = 42;
    /**
     * The generator is static and seeded with a fixed value, so the random debug colours repeat in
     * the same order on every run and are shared by all groups.
     */
    private static final Random RND_BASE_COL = new Random(RND_SEED);

    /**
     * The bounds start at opposite extremes so that the first appended point sets both min and
     * max.
     */
    private int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
    private int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
    private final ArrayList<Point> members = new ArrayList<>();
    /**
     * Holds the same points as members and gives constant-time membership checks for Append and
     * Contains.
     */
    private final HashSet<Point> LUT = new HashSet<>();
    private PolygonRoi m_ConvexHull;
    private Rectangle m_BoundingRect;

    public PixelGroup() {
    }

    public void Append(int x, int y) {
        Append(new Point(x, y));
    }

    public void Append(Point pt) {
        // Point equality is by coordinates, so appending (3,4) twice stores it once and leaves the
        // bounds unchanged.
        if (!LUT.contains(pt)) {
            if (pt.x < minX) {
                minX = pt.x;  //x is int, no NaN-issue
            }
            if (pt.x > maxX) {
                maxX = pt.x;
            }

            if (pt.y < minY) {
                minY = pt.y;
            }
            if (pt.y > maxY) {
                maxY = pt.y;
            }

            members.add(pt);
            LUT.add(pt);
        }
    }

    public int Count() {
        return members.size();
    }

    public boolean IsEmpty() {
        return members.isEmpty();
    }

    public void DebugDraw(ImagePlus img, boolean drawWhite) {
        ImageProcessor ip = img.getProcessor();
        DebugDraw(ip, drawWhite);
    }

    public void DebugDraw(ImageProcessor ip, boolean drawWhite) {
        int[] col = new int[3];

        if (drawWhite) {
            col[0] = 255;
            col[1] = 255;
            col[2] = 255;
        } else {
            // nextDouble is below 1, so each channel lands in 0..254.
            col[0] = (int) (RND_BASE_COL.nextDouble() * 255);
            col[1] = (int) (RND_BASE_COL.nextDouble() * 255);
            col[2] = (int) (RND_BASE_COL.nextDouble() * 255);
        }

        DebugDraw(ip, col);
    }

    /**
     * Draws a group of pixels onto a given ImageProcessor
     *
     * @param ip ImageProcessor instance to draw on
     * @param color color to use for drawing (RGB array with range 0...255)
     */
    public void DebugDraw(ImageProcessor ip, int[] color) {
        for (int i = 0; i < members.size(); i++) {
            Point p = members.get(i);
            ip.putPixel(p.x, p.y, color);
        }
    }

    public void DebugDrawScaled(ImageProcessor ipDest, ImageProcessor ipSrc, int[] color) {
        int[] col = new int[3];

        for (int i = 0; i < members.size(); i++) {
            Point p = members.get(i);

            // Scales the colour by the source value over 255. A source value of 51 gives a scale
            // of 0.2, so a channel of 200 becomes about 40. Source values above 255 give a scale
            // over 1.
            float scale = Math.abs((ipSrc.getf(p.x, p.y) / 255f));
            col[0] = (int) (color[0] * scale);
            col[1] = (int) (color[1] * scale);
            col[2] = (int) (color[2] * scale);

            ipDest.putPixel(p.x, p.y, col);
        }
    }

    public Point GetBarycenter() {
        Point ptCenter = new Point();

        for (Point pt : members) {
            ptCenter.x += pt.x;
            ptCenter.y += pt.y;
        }

        // Integer division truncates the average: members at x 1 and 2 give x 1. An empty group
        // divides by zero and throws ArithmeticException.
        ptCenter.x /= members.size();
        ptCenter.y /= members.size();

        return ptCenter;
    }

    public final Rectangle GetBoundingRect() {
        if (m_BoundingRect == null) {
            // Width and height count pixels inclusively, so minX 3 and maxX 7 give width 5.
            m_BoundingRect = new Rectangle(minX, minY, maxX - minX + 1, maxY - minY + 1);
        }
        return m_BoundingRect;
    }

    public Roi GetEllipticRoi() {
        Rectangle r = GetBoundingRect();
        return new OvalRoi(r.x, r.y, r.width, r.height);
    }

    public Roi GetRectangularRoi() {
        return new ShapeRoi(GetBoundingRect());
    }

    public Roi GetRoi(RoiType type) {
        switch (type) {
            case Rectangular:
                return GetRectangularRoi();
            case Elliptic:
                return GetEllipticRoi();
            case ConvexHull:
                return GetConvexHull();
        }

        return GetRectangularRoi();
    }

    public final Roi GetConvexHull() {
        if (m_ConvexHull == null) {
            int[] xCoord = new int[members.size()];
            int[] yCoord = new int[members.size()];
            int i = 0;

            for (Point pt : members) {
                xCoord[i] = pt.x;
                yCoord[i] = pt.y;
                i++;
            }

            PointRoi pr = new PointRoi(xCoord, yCoord, members.size());
            // ImageJ computes the hull from all member points, and it is stored as a closed
            // polygon.
            m_ConvexHull = new PolygonRoi(pr.getConvexHull(), Roi.POLYGON);
        }

        return m_ConvexHull;
    }

    public boolean Contains(Point point) {
        return LUT.contains(point);
    }

    public Point GetFirstPos() {
        return members.get(0);
    }

    public Collection<Point> GetMembers() {
        return members;
    }

    public float CalcMean(ImageProcessor ip) {
        float sum = 0f;
        // Sums intensities in float starting from 0; with no members, the division gives NaN.
        sum = members.stream().map((pt) -> ip.getf(pt.x, pt.y)).reduce(sum, (accumulator, _item) -> accumulator + _item);
        return sum / members.size();
    }

    public boolean Intersects(PixelGroup group) {
        // Only bounding rectangles are tested, so two groups whose boxes overlap count as
        // intersecting even if their pixels do not.
        return group.GetBoundingRect().intersects(GetBoundingRect());
    }

    /**
     * Returns the smaller of the two hull areas divided by the area where the hulls overlap.
     */
    public float IntersectionRatio(PixelGroup group) {
        Roi intersection = Intersection(group);
        float areaIntersect = GetpolygonArea((PolygonRoi) intersection);
        float areaThis = GetArea();
        float areaOther = group.GetArea();

        return Math.min(areaThis, areaOther) / (areaIntersect);
    }

    public Roi Intersection(PixelGroup group) {
        ShapeRoi sr1 = new ShapeRoi(GetConvexHull());
        ShapeRoi sr2 = new ShapeRoi(group.GetConvexHull());

        // Intersects the two convex hulls as shapes and converts the result back to a polygon,
        // which IntersectionRatio reads as a PolygonRoi.
        return new PolygonRoi(sr1.and(sr2).getFloatPolygon(), Roi.POLYGON);
    }

    public float GetArea() {
        PolygonRoi pr = (PolygonRoi) GetConvexHull();
        return GetpolygonArea(pr);
    }
    
    /**
     * Applies the shoelace formula over the integer vertices, wrapping the last vertex back to the
     * first. The triangle (0,0),(4,0),(0,3) gives terms 0, 12 and 0, so its area is 12/2 = 6.
     */
    private float GetpolygonArea(PolygonRoi poly) {
        int[] x = poly.getXCoordinates();
        int[] y = poly.getYCoordinates();

        int sum = 0;
        int numVertices = x.length;

        for (int i = 0; i < numVertices; i++) {
            int iPlusOne = (i + 1) % numVertices;
            sum += x[i] * y[iPlusOne] - x[iPlusOne] * y[i];
        }

        return Math.abs((float) sum / 2f);
    }
}
