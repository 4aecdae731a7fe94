/*
 * Callback that receives the picked Product together with the Scene.SceneModel it was picked for.
 */
package com.evrinex.homestyler.callbacks;

import com.evrinex.homestyler.database.obj.Product;
import com.evrinex.homestyler.util.Scene;

public interface ProductSelectListener {
    public void onProductPicked(Product product, Scene.SceneModel sceneModel);
}
