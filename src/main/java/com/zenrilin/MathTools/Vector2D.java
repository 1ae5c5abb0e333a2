/*
 * Two-component float vector; normalisation divides each component by the Euclidean length, either
 * in place or on a copy.
 */
package com.zenrilin.MathTools;

public class Vector2D implements MathVector{
    float[] components = new float[2];
    
    public Vector2D(float[] vec)
    {
        this.components[0] = vec[0];
        this.components[1] = vec[1];
    }

    public Vector2D(float x, float y)
    {
        this.components[0] = x;
        this.components[1] = y;
    }

    @Override
    public void Normalize() {
        // A zero vector has magnitude 0, so both components become NaN.
        double magnitude = Magnitude();
        components[0] /= magnitude;
        components[1] /= magnitude;
    }

    @Override
    public double Magnitude() {
        return Math.sqrt( components[0]*components[0] + components[1]*components[1]);
    }

    @Override
    public MathVector GetNormalizedVector() {
        // The array constructor copies the values, so normalising the copy leaves this vector
        // unchanged.
        Vector2D vec = new Vector2D(this.components);
        vec.Normalize();
        return vec;
    }
    
    public float GetX(){return this.components[0];}
    public float GetY(){return this.components[1];}
}
