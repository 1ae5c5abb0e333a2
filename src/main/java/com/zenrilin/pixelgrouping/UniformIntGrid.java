/*
 * Stores a fixed-size int grid indexed [x][y] and samples it at fractional coordinates, either
 * blending the four nearest cells or taking the nearest one; cell i is centred at i + 0.5.
 */
package com.zenrilin.pixelgrouping;

import java.awt.Point;

public class UniformIntGrid {
    private final int[][] theGrid;
    private final int Width;
    private final int Height;

    public UniformIntGrid(int width, int height) {
        this.Width = width;
        this.Height = height;
        this.theGrid = new int[this.Width][this.Height];

    }

    /**
     * Returns the backing array itself, so writes through it change the grid.
     */
    public int[][] GetGrid() {
        return this.theGrid;
    }

    public int GetWidth() {
        return this.Width;
    }

    public int GetHeight() {
        return this.Height;
    }

    // Bilinear interpolation between the four neighbouring cells, treating cell centres as lying at i + 0.5
    public float GetValue(float x, float y) {
        int idxBaseX = (int) x;
        int idxBaseY = (int) y;

        // Casts truncate toward zero, so for x below 0.5 both horizontal neighbours are cell 0.
        Point lt = new Point((int) (x - 0.5), (int) (y - 0.5));
        Point rt = new Point((int) (x + 0.5), (int) (y - 0.5));
        Point lb = new Point((int) (x - 0.5), (int) (y + 0.5));
        Point rb = new Point((int) (x + 0.5), (int) (y + 0.5));

        // For x = 2.3, lt.x = 1, rt.x = 2 and the weight is 0.8, giving 0.2 of cell 1 plus 0.8 of
        // cell 2.
        float weightLR = x - idxBaseX + 0.5F;
        float weightTB = y - idxBaseY + 0.5F;

        // For x = 2.7 the raw weight 1.2 becomes 0.2, matching lt.x = 2 and rt.x = 3.
        if (weightLR >= 1.0F) weightLR -= 1.0F;
        if (weightTB >= 1.0F) weightTB -= 1.0F;

        float val1 = this.theGrid[lt.x][lt.y] * (1.0F - weightLR) + this.theGrid[rt.x][rt.y] * weightLR;
        float val2 = this.theGrid[lb.x][lb.y] * (1.0F - weightLR) + this.theGrid[rb.x][rb.y] * weightLR;
        float valOut = val1 * (1.0F - weightTB) + val2 * weightTB;
        return valOut;
    }

    public int GetValueNN(float x, float y) {
        // Cell centres lie at i + 0.5, so the nearest cell to 2.3 is cell 2.
        int idxX = Math.round(x - 0.5F);
        // Math.round rounds halves up, so x = 2.0 maps to cell 2.
        int idxY = Math.round(y - 0.5F);
        return this.theGrid[idxX][idxY];
    }

}
