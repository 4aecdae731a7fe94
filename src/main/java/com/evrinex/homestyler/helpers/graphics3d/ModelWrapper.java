package com.evrinex.homestyler.helpers.graphics3d;

import com.evrinex.homestyler.helpers.debug.DebugLog;
import com.threed.jpct.Matrix;
import com.threed.jpct.Object3D;
import com.threed.jpct.RGBColor;
import com.threed.jpct.SimpleVector;
import com.threed.jpct.World;
import com.threed.jpct.q;

/**
 * Wraps either a single model or an array of part models, and chooses which part acts as the
 * parent.
 */
public class ModelWrapper {

    private Object3D model = null;
    private Object3D[] models;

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
     * models must not be null here, or this throws; the single-model constructor leaves it null.
     */
    public Object3D prepare(Object3D object3D, String modelName) {
        // Only the last mask found is recorded; each mask gets a large negative value with a
        // random offset of 0 to 49.
        this.maskIndex = hideMasks(this.models);
        showFlares(this.models);
        // With exactly two parts, the parent is whichever part is not object3D.
        if (this.models.length >= 2) {

            if (object3D != null) {
                object3D.d(1);
                object3D.c(255);
            }

            if (this.models.length > 2) {
                // Records the selected part and the last part whose name contains "glass".
                for (int i = 0; i < this.models.length; i++) {
                    if (this.models[i] == object3D) {
                        selectedIndex = i;
                    } else if (this.models[i].m().toLowerCase().contains("glass")) {
                        this.models[i].d(1);
                        this.models[i].c(255);

                        this.glassIndex = i;
                    }
                }

                // The parent is the first part that is not selected, glass or mask. Because the
                // constructor stored model, a model passed in stays in place when every part is
                // excluded.
                for (int i = 0; i < this.models.length; i++) {
                    if (selectedIndex == i || this.glassIndex == i || this.maskIndex == i) {
                        continue;
                    } else {
                        this.model = this.models[i];
                        break;
                    }
                }

                if (this.model==null){
                    DebugLog.log("parent model not found");
                    this.model=this.models[0];
                }

            } else {
                this.model = this.models[0] != object3D ? this.models[0] : this.models[1];
            }

            // Every part, the parent included, is handled the same way; only the parts other than
            // the parent are attached to it.
            for (Object3D wrapperObject3D : this.models) {
                wrapperObject3D.b(false);
                wrapperObject3D.b(modelName);
                wrapperObject3D.j();
                wrapperObject3D.d();

                if (this.model != wrapperObject3D) {
                    this.model.a(wrapperObject3D);
                }
            }
        } else {
            this.model = this.models[0];

            this.model.b(modelName);
        }

        this.model.b(1);

        return this.model;
    }

    /**
     * When models is present, every part is added and model is not added on its own.
     */
    public void addToWorld(World w) {
        if (this.models != null) {
            for (Object3D m : this.models) {
                w.a(m);
            }
        } else if (this.model instanceof Object3DAssembly) {
            ((Object3DAssembly) this.model).addToWorld(w);
        } else if (this.model != null) {
            w.a(this.model);
        }
    }

    @Override
    public boolean equals(Object o) {

        // Two wrappers count as equal when they share the same model instance; hashCode is not
        // overridden to match.
        return super.equals(o) || o instanceof ModelWrapper && this.model == ((ModelWrapper) o).model;
    }

    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    public int getGlassIndex() {
        return this.glassIndex;
    }

    public int getMaskIndex() {
        return this.maskIndex;
    }

    public Object3D getModel() {
        return this.model;
    }

    public Object3D[] getModels() {
        return this.models;
    }

    public void setScale(float scale) {

        this.model.b(scale);
    }

    public void refresh() {

        this.model.j();
    }

    public void setName(String name) {

        this.model.a(name);
    }

    public void applyMatrix(Matrix matrix) {

        this.model.a(matrix);
    }

    public void setOpacity(float op) {

        this.model.d(op);
    }

    public SimpleVector getTranslation() {

        return this.model.s();
    }

    public void setDepth(float depth) {
        this.model.e(depth);
    }

    public void setMatrix(Matrix matrix) {
        this.model.b(matrix);
    }

    public float getSize() {
        return this.model.r();
    }

    public void setAlpha(float alpha) {
        this.model.c(alpha);
    }

    public void reset() {
        this.model.u();
    }

    public void setPosition(float x, float y, float z) {
        this.model.a(x, y, z);
    }

    public String getName() {
        return this.model.m();
    }

    public void setMode(q mode) {
        this.model.a(mode);
    }

    public void setLayer(int layer) {
        this.model.a(layer);
    }

    public void setColor(RGBColor color) {
        this.model.a(color);
    }

    public void setLevel(int level) {
        this.model.b(level);
    }

    /**
     * Same six-value bounds order as Object3DAssembly.getBounds.
     */
    public float[] getBounds() {

        return this.model instanceof Object3DAssembly ?
                ((Object3DAssembly) this.model).getBounds() : this.model.v().e();
    }

    public SimpleVector getCenter() {

        SimpleVector center;

        if (this.model instanceof Object3DAssembly) {
            // center of the combined bounding box of the children
            float[] bb = getBounds();

            // Midpoint of each pair of bounds; for example minX -2 and maxX 4 give x 1.
            center = new SimpleVector(
                    (bb[0] + bb[1]) * 0.5f,
                    (bb[2] + bb[3]) * 0.5f,
                    (bb[4] + bb[5]) * 0.5f);

            // The box centre is offset by the assembly's vector from y().
            center.a(this.model.y());

        } else {
            center = this.model.z();
        }

        return center;
    }

    public void removeFromWorld(World world) {
        // An assembly is checked before models, which is the reverse of the order addToWorld uses.
        if (this.model instanceof Object3DAssembly) {
            ((Object3DAssembly) this.model).removeFromWorld(world);
        } else if(this.models!= null) {
            for (Object3D m: this.models){
                world.b(m);
            }
        }
        else{
            world.b(this.model);
        }
    }

    private int hideMasks(Object3D[] modelObjects) {
        int index = -1;
        int length = modelObjects.length;

        for (int counter = 0; counter < length; counter++) {
            if (modelObjects[counter].m().toLowerCase().contains("mask")) {
                // Each value is offset by a random 0 to 49, so several masks are unlikely to get
                // exactly the same value.
                modelObjects[counter].a(-100000.0f + (int) (Math.random() * 50));
                index = counter;
            }
        }

        return index;
    }

    private void showFlares(Object3D[] modelObjects) {
        for (Object3D modelObject : modelObjects) {
            if (modelObject.m().toLowerCase().contains("flare")) {
                // Flares get the large positive value, the mirror of the masks.
                modelObject.a(100000.0f + (int) (Math.random() * 50));
                modelObject.d(1);
                modelObject.c(255);
            }
        }
    }
}
