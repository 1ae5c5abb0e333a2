/*
 * Checks vector length and normalisation for 2D and 3D vectors. GetNormalizedVector and GetXY must
 * return new vectors and leave the source unchanged, while Normalize rescales the vector in place.
 */
package com.zenrilin.MathTools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class VectorTest {
    @Test
    void vector2DMagnitudeAndNormalize() {
        Vector2D v = new Vector2D(3, 4);
        // A 3-4-5 triangle: sqrt(9 + 16) = 5, so the unit components are 3/5 = 0.6 and 4/5 = 0.8.
        assertEquals(5.0, v.Magnitude(), 1e-9);
        Vector2D n = (Vector2D) v.GetNormalizedVector();
        assertEquals(0.6f, n.GetX(), 1e-6f);
        assertEquals(0.8f, n.GetY(), 1e-6f);
        assertEquals(3f, v.GetX(), "the original is kept");
        v.Normalize();
        assertEquals(1.0, v.Magnitude(), 1e-6);
    }

    @Test
    void vector3DMagnitudeNormalizeAndXY() {
        Vector3D v = new Vector3D(new float[] {2, 3, 6});
        // sqrt(4 + 9 + 36) = 7, so the unit z is 6/7.
        assertEquals(7.0, v.Magnitude(), 1e-9);
        Vector3D n = (Vector3D) v.GetNormalizedVector();
        assertEquals(6f / 7f, n.GetZ(), 1e-6f);
        assertEquals(6f, v.GetZ(), "the original is kept");
        Vector2D xy = v.GetXY();
        assertEquals(2f, xy.GetX());
        assertEquals(3f, xy.GetY());
        v.Normalize();
        assertEquals(1.0, v.Magnitude(), 1e-6);
        // xy was taken before Normalize, so it must still read 2 after v shrinks to unit length.
        assertEquals(2f, xy.GetX(), "GetXY returned a copy");
    }
}
