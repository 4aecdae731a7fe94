package com.evrinex.homestyler.helpers.graphics3d;

import com.threed.jpct.Object3D;
import com.threed.jpct.RGBColor;
import com.threed.jpct.World;
import com.threed.jpct.GLSLShader;

import java.util.LinkedList;

/**
 * The class allows for multiple Object3D instances to be added to a hierarchy without loosing control of the individual models.
 * Changes such as color changes are pushed to all the models individually.
 */
public class Object3DAssembly extends Object3D {

    /**
     * Children are tracked here as well as through super.addChild, so the overrides below can reach each
     * one.
     */
    private LinkedList<Object3D> children;
    public Object3DAssembly(int maxTriangles) {

        super(maxTriangles);

        children = new LinkedList<Object3D>();
    }

    @Override
    public void addChild(Object3D childModel) {

        // The child is attached through the base class first and then recorded for the calls that
        // are pushed down.
        super.addChild(childModel);

        children.add(childModel);
    }

    /**
     * These overrides forward the call to every child and never apply it to the assembly itself.
     */
    @Override
    public void setLighting(int val) {
        for (Object3D child : children) {
            child.setLighting(val);
        }
    }

    @Override
    public void setAdditionalColor(RGBColor color) {
        for (Object3D child : children) {
            child.setAdditionalColor(color);
        }
    }

    @Override
    public void setShader(GLSLShader mode) {
        for (Object3D child : children) {
            child.setShader(mode);
        }
    }

    @Override
    public void setCollisionMode(int val) {
        for (Object3D child : children) {
            child.setCollisionMode(val);
        }
    }

    public void removeFromWorld(World w) {
        for (Object3D child : children) {
            w.removeObject(child);
        }
    }

    void addToWorld(World w){
        for (Object3D child : children) {
            w.addObject(child);
        }
    }

    /**
     * Bounds come back as {minX,maxX,minZ,maxZ,minY,maxY}, the order the children's bounds use.
     * With no children the mins stay at Float.MAX_VALUE and the maxes at -Float.MAX_VALUE.
     */
    float[] getBounds(){
        float minX = Float.MAX_VALUE,minZ=Float.MAX_VALUE,minY=Float.MAX_VALUE;
        float maxX=-Float.MAX_VALUE,maxZ=-Float.MAX_VALUE,maxY=-Float.MAX_VALUE;

        for (Object3D child : children) {
            float[] bounds = child.getMesh().getBoundingBox();

            minX = Math.min(bounds[0],minX);
            minZ = Math.min(bounds[2],minZ);
            minY = Math.min(bounds[4], minY);

            maxX = Math.max(bounds[1],maxX);
            maxZ = Math.max(bounds[3],maxZ);
            maxY = Math.max(bounds[5],maxY);
        }

        return new float[]{minX,maxX,minZ,maxZ,minY,maxY};
    }
}
