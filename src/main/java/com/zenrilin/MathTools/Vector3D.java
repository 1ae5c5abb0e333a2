/*
 * Three-component float vector with the same length and normalisation rules as the two-component
 * one, plus a projection onto its first two components.
 */
package com.zenrilin.MathTools;

public class Vector3D implements MathVector {
    
    final float[] components = new float[3];

    /**
     * Copies the first three elements of vec; a shorter array throws
     * ArrayIndexOutOfBoundsException and extra elements are ignored.
     */
    public Vector3D(float[] vec)
    {
        this.components[0] = vec[0];
        this.components[1] = vec[1];
        this.components[2] = vec[2];
    }

    public Vector3D(float x, float y, float z)
    {
        this.components[0] = x;
        this.components[1] = y;
        this.components[2] = z;
    }

    @Override
    public MathVector GetNormalizedVector() {
        Vector3D vec = new Vector3D(this.components);
        vec.Normalize();
        return vec;
    }

    @Override
    public void Normalize() {
        double magnitude = Magnitude();
        components[0] /= magnitude;
        components[1] /= magnitude;
        components[2] /= magnitude;
    }

    @Override
    public double Magnitude() {
        return Math.sqrt( components[0]*components[0] + components[1]*components[1] + components[2]*components[2]);
    }
    
    /**
     * Returns a new 2D vector without z, so its magnitude can be smaller than this vector's.
     */
    public Vector2D GetXY(){return new Vector2D(this.components[0], this.components[1]);}
    
    public float GetX(){return this.components[0];}
    public float GetY(){return this.components[1];}
    public float GetZ(){return this.components[2];}
}
