/*
 * Checks PointMap's two density renderings by reading back ImageJ's current image, and checks
 * UniformIntGrid's interpolated and nearest-cell lookups. Batch mode lets the renderings run
 * without ImageJ windows.
 */
package com.zenrilin.pixelgrouping;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ij.ImagePlus;
import ij.WindowManager;
import ij.macro.Interpreter;
import ij.process.ImageProcessor;

import java.awt.Point;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class PointMapTest {
    static int[] rgb(ImageProcessor ip, int x, int y) {
        return ip.getPixel(x, y, new int[3]);
    }

    @Test
    void densityMap2CountsPointsPerCell() {
        Interpreter.batchMode = true;
        // With 10-pixel cells, (5,5) sits alone in cell (0,0), while (30,30) and (31,32) share
        // cell (3,3).
        PointMap map = new PointMap(Arrays.asList(new Point(5, 5), new Point(30, 30), new Point(31, 32)));
        map.ComputeDensityMap2(40, 40, 10, "density");
        ImagePlus img = WindowManager.getCurrentImage();
        assertEquals("density", img.getTitle());
        ImageProcessor ip = img.getProcessor();
        assertArrayEquals(new int[] {255, 0, 0}, rgb(ip, 35, 35), "busiest cell");
        // Cell (0,0) holds one point, half the count of the busiest cell.
        assertArrayEquals(new int[] {127, 64, 127}, rgb(ip, 5, 5), "half as busy");
        assertTrue(Arrays.stream(rgb(ip, 39, 39)).sum() > 0, "the last row and column are coloured");
        // (20,5) lies in cell (2,0), which holds no point.
        assertArrayEquals(new int[] {0, 0, 0}, rgb(ip, 20, 5), "empty cell");
    }

    @Test
    void densityMapColoursByNearestPointDistance() {
        Interpreter.batchMode = true;
        new PointMap(Arrays.asList(new Point(2, 2))).ComputeDensityMap(40, 40);
        ImagePlus img = WindowManager.getCurrentImage();
        assertEquals("DensityMap", img.getTitle());
        // The pixel at the point itself is full red.
        assertArrayEquals(new int[] {255, 0, 0}, rgb(img.getProcessor(), 2, 2));
        int[] far = rgb(img.getProcessor(), 39, 39);
        assertTrue(far[1] > 0 && far[0] < 255, "far pixels leave red");
    }

    @Test
    void gridInterpolatesAndFindsNearestCell() {
        UniformIntGrid grid = new UniformIntGrid(5, 5);
        grid.GetGrid()[2][2] = 7;
        grid.GetGrid()[3][2] = 9;
        grid.GetGrid()[3][3] = 9;
        // At (2.5,2.5) the result is exactly cell [2][2], which is 7.
        assertEquals(7f, grid.GetValue(2.5f, 2.5f), 1e-6f);
        // Moving x to 3.0 lands halfway toward [3][2], giving (7 + 9) / 2 = 8, so the first grid
        // index runs along x.
        assertEquals(8f, grid.GetValue(3.0f, 2.5f), 1e-6f);
        assertEquals(7, grid.GetValueNN(2.3f, 2.3f));
        assertEquals(9, grid.GetValueNN(3.4f, 3.4f));
        // (1.4,2.3) is nearest to cell [1][2], which was never set and so reads 0.
        assertEquals(0, grid.GetValueNN(1.4f, 2.3f));
    }
}
