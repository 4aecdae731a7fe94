/*
 * Wraps one jPCT Object3D, optionally together with the parts array it was loaded from, and
 * forwards transform, shading and naming calls to the chosen main object. When parts are given,
 * attachShadow has to run first. It tags mask and flare parts by name and makes glass parts and
 * the passed object transparent. It then picks a parent among the remaining parts, textures and
 * builds every part, and attaches the others to that parent as children. World add, world remove
 * and bounds calls each handle a parts array, an Object3DAssembly or a lone object differently.
 */
package com.evrinex.homestyler.helpers.graphics3d;

import com.evrinex.homestyler.helpers.debug.DebugLog;
import com.threed.jpct.Matrix;
import com.threed.jpct.Object3D;
import com.threed.jpct.RGBColor;
import com.threed.jpct.SimpleVector;
import com.threed.jpct.World;
import com.threed.jpct.GLSLShader;

public class ModelWrapper {

    private Object3D model = null;
    private Object3D[] models;

    /**
     * These indices stay -1 until attachShadow finds the matching part.
     */
    private int selectedIndex = -1;
    private int glassIndex = -1;
    private int maskIndex = -1;

    public ModelWrapper(Object3D model, Object3D[] models) {
        this.model = model;
        this.models = models;
    }

    public ModelWrapper(Object3D model) {
        this(model, null);
    }

    /**
     * Requires a non-null parts array, because hideMasks reads its length first.
     */
    public Object3D attachShadow(Object3D object3D, String modelName) {
        this.maskIndex = hideMasks(this.models);
        showFlares(this.models);
        // With fewer than two parts, the first part becomes the model and only gets the texture,
        // with no build and no children.
        if (this.models.length >= 2) {

            if (object3D != null) {
                // The passed object gets the same transparency settings as glass and flare parts.
                object3D.setTransparencyMode(1);
                object3D.setTransparency(255);
            }

            if (this.models.length > 2) {
                // Name checks ignore case. If several parts contain "glass", glassIndex keeps the
                // last one.
                for (int i = 0; i < this.models.length; i++) {
                    if (this.models[i] == object3D) {
                        selectedIndex = i;
                    } else if (this.models[i].getName().toLowerCase().contains("glass")) {
                        this.models[i].setTransparencyMode(1);
                        this.models[i].setTransparency(255);

                        this.glassIndex = i;
                    }
                }

                // The parent is the first part that is not the passed object, a glass part or a
                // mask part. For parts [mask, object3D, body, glass], maskIndex is 0,
                // selectedIndex 1, glassIndex 3, and the parent becomes index 2.
                for (int i = 0; i < this.models.length; i++) {
                    if (selectedIndex == i || this.glassIndex == i || this.maskIndex == i) {
                        continue;
                    } else {
                        this.model = this.models[i];
                        break;
                    }
                }

                // The loop only overwrites model when a part qualifies, so this fallback runs when
                // none did and the constructor's model was null.
                if (this.model==null){
                    DebugLog.log("parent model not found");
                    this.model=this.models[0];
                }

            } else {
                // With exactly two parts, the parent is whichever one is not the passed object.
                this.model = this.models[0] != object3D ? this.models[0] : this.models[1];
            }

            // Every part, the parent included, is textured, built and given a bounding box; only
            // the non-parent parts become children.
            for (Object3D wrapperObject3D : this.models) {
                wrapperObject3D.setCulling(false);
                wrapperObject3D.setTexture(modelName);
                wrapperObject3D.build();
                wrapperObject3D.calcBoundingBox();

                if (this.model != wrapperObject3D) {
                    this.model.addChild(wrapperObject3D);
                }
            }
        } else {
            this.model = this.models[0];

            this.model.setTexture(modelName);
        }

        this.model.setCollisionMode(1);

        return this.model;
    }

    /**
     * The parts array takes precedence over an assembly here, while removeFromWorld checks for an
     * assembly first.
     */
    public void addToWorld(World w) {
        if (this.models != null) {
            for (Object3D m : this.models) {
                w.addObject(m);
            }
        } else if (this.model instanceof Object3DAssembly) {
            ((Object3DAssembly) this.model).addToWorld(w);
        } else if (this.model != null) {
            w.addObject(this.model);
        }
    }

    @Override
    public boolean equals(Object o) {

        // Two wrappers are equal when they are the same instance or wrap the identical main
        // object.
        return super.equals(o) || o instanceof ModelWrapper && this.model == ((ModelWrapper) o).model;
    }

    /**
     * Returns the index of the part passed to attachShadow, or -1.
     */
    public int getBaseIndex() {
        return this.selectedIndex;
    }

    /**
     * Returns the index of the last glass part, or -1.
     */
    public int getGeometryIndex() {
        return this.glassIndex;
    }

    /**
     * Returns the index of the last mask part, or -1.
     */
    public int getAltGeometryIndex() {
        return this.maskIndex;
    }

    public Object3D getObject() {
        return this.model;
    }

    public Object3D[] getParts() {
        return this.models;
    }

    public void setScale(float scale) {

        this.model.setScale(scale);
    }

    public void applyTransform() {

        this.model.build();
    }

    public void setName(String name) {

        this.model.setName(name);
    }

    public void applyMatrix(Matrix matrix) {

        this.model.setRotationMatrix(matrix);
    }

    public void rotateY(float op) {

        this.model.rotateY(op);
    }

    public SimpleVector getPosition() {

        return this.model.getTranslation();
    }

    /**
     * Multiplies the current scale, whereas setScale replaces it.
     */
    public void scaleBy(float depth) {
        this.model.scale(depth);
    }

    public void applyTranslation(Matrix matrix) {
        this.model.setTranslationMatrix(matrix);
    }

    public float getScale() {
        return this.model.getScale();
    }

    public void rotateX(float alpha) {
        this.model.rotateX(alpha);
    }

    public void reset() {
        // Clears only the translation; rotation and scale stay as they are.
        this.model.clearTranslation();
    }

    public void setPosition(float x, float y, float z) {
        // Adds to the current translation, so call reset first to place the object at absolute
        // coordinates.
        this.model.translate(x, y, z);
    }

    public String getName() {
        return this.model.getName();
    }

    public void setShader(GLSLShader mode) {
        this.model.setShader(mode);
    }

    public void setLighting(int layer) {
        this.model.setLighting(layer);
    }

    public void setAdditionalColor(RGBColor color) {
        this.model.setAdditionalColor(color);
    }

    /**
     * Forwards the level to setCollisionMode; an assembly passes it on to each child.
     */
    public void setRenderMode(int level) {
        this.model.setCollisionMode(level);
    }

    public float[] getBounds() {

        // An assembly merges its children's mesh boxes; any other object returns its own mesh box.
        return this.model instanceof Object3DAssembly ?
                ((Object3DAssembly) this.model).getBounds() : this.model.getMesh().getBoundingBox();
    }

    public SimpleVector getCenter() {

        SimpleVector center;

        if (this.model instanceof Object3DAssembly) {
            // center of the combined bounding box of the children
            float[] bb = getBounds();

            // Takes the midpoint of each min/max pair. For example, bounds {-2, 4, 0, 2, 1, 3}
            // give the center (1, 1, 2).
            center = new SimpleVector(
                    (bb[0] + bb[1]) * 0.5f,
                    (bb[2] + bb[3]) * 0.5f,
                    (bb[4] + bb[5]) * 0.5f);

            // Moves the mesh-space center into world space.
            center.matMul(this.model.getWorldTransformation());

        } else {
            center = this.model.getTransformedCenter();
        }

        return center;
    }

    public void removeFromWorld(World world) {
        if (this.model instanceof Object3DAssembly) {
            ((Object3DAssembly) this.model).removeFromWorld(world);
        } else if(this.models!= null) {
            for (Object3D m: this.models){
                world.removeObject(m);
            }
        }
        else{
            world.removeObject(this.model);
        }
    }

    /**
     * Returns the index of the last part whose name contains "mask", or -1. Each such part gets a
     * large negative sort offset plus a random whole number from 0 to 49.
     */
    private int hideMasks(Object3D[] modelObjects) {
        int index = -1;
        int length = modelObjects.length;

        for (int counter = 0; counter < length; counter++) {
            if (modelObjects[counter].getName().toLowerCase().contains("mask")) {
                modelObjects[counter].setSortOffset(-100000.0f + (int) (Math.random() * 50));
                index = counter;
            }
        }

        return index;
    }

    /**
     * Flare parts get the opposite large positive sort offset with the same random spread, plus
     * transparency.
     */
    private void showFlares(Object3D[] modelObjects) {
        for (Object3D modelObject : modelObjects) {
            if (modelObject.getName().toLowerCase().contains("flare")) {
                modelObject.setSortOffset(100000.0f + (int) (Math.random() * 50));
                modelObject.setTransparencyMode(1);
                modelObject.setTransparency(255);
            }
        }
    }
}
