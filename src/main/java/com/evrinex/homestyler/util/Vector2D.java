/*
 * Mutable 2D float vector used for touch positions. The static helpers return new instances, while
 * set overwrites this vector in place and returns it for chaining.
 */
package com.evrinex.homestyler.util;

public class Vector2D
{
    private float x;
    private float y;
    
    public Vector2D()
    {
    }
    
    public Vector2D(Vector2D v)
    {
        this.x = v.x;
        this.y = v.y;
    }
    
    public Vector2D(float x, float y)
    {
        this.x = x;
        this.y = y;
    }
    
    public float getX()
    {
        return x;
    }
    
    public float getY()
    {
        return y;
    }
    
    public float length()
    {
        return (float) Math.sqrt(x * x + y * y);
    }
    
    public Vector2D set(Vector2D v)
    {
        x = v.getX();
        y = v.getY();
        return this;
    }
    
    /**
     * The result is v1 minus v2, for example (3,4) − (1,1) = (2,3).
     */
    public static Vector2D subtract(Vector2D v1, Vector2D v2)
    {
        return new Vector2D(v1.x - v2.x, v1.y - v2.y);
    }
    
    public static float angleBetween(Vector2D v1, Vector2D v2)
    {
        v1 = normalize(v1);
        v2 = normalize(v2);
        
        // Radians, not wrapped, so the result ranges over (−2π, 2π). For example, v1 = (1,0) and
        // v2 = (0,1) give π/2.
        return (float) (Math.atan2(v2.y, v2.x) - Math.atan2(v1.y, v1.x));
    }

    public static Vector2D normalize(Vector2D v)
    {
        float length = v.length();
        
        // A zero-length input yields (0,0) rather than dividing by zero.
        return length == 0 ? new Vector2D() : new Vector2D(v.x / length, v.y / length);
    }
    
    @Override
    public String toString()
    {
      return String.format("(%.4f, %.4f)", x, y);
    }
}
