/*
 * Common operations for float vectors: normalising in place or as a copy, and length.
 */
package com.zenrilin.MathTools;

public interface MathVector {
    void Normalize();
    MathVector GetNormalizedVector();
    double Magnitude();
}
