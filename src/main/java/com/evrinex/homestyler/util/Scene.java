package com.evrinex.homestyler.util;

import com.evrinex.homestyler.database.obj.Product;
import com.evrinex.homestyler.database.obj.ProductAssembly;
import com.threed.jpct.Matrix;
import com.threed.jpct.SimpleVector;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Class representing current scene.
 */
public class Scene implements Serializable {

    public String version;
    public String sceneName;
    public int width;
    public int height;
    public Date timeStamp;
    public SimpleVector[] cubeCorners;
    public float globalScale, cameraXFov, cameraYFov;
    public SimpleVector startVector, endVector;
    public SceneModel[] models;
    public boolean scaleLocked = false;

    public Scene() {
    }

    /**
     * Class representing a model in current scene
     */
    public static class SceneModel {
        /**
         * scale defaults to 1.0 for models built with the no-arg constructor.
         */
        public float posX, posY, posZ, yRotation, scale = 1.0f;
        public int zIndex;
        public String productId;
        public com.threed.jpct.Object3D rootMesh = null, shadowMesh = null, highlightMesh = null;
        public com.threed.jpct.Object3D mesh;
        public com.threed.jpct.Object3D[] meshParts;
        public Product product;
        public ArrayList<SceneModel> children;
        boolean locked = false;

        public SceneModel() {

        }

        /**
         * Constructor for SceneModel
         * 
         * @param p Product to convert to SceneModel
         * @param childObject true if current model is a child of another model
         */
        SceneModel(Product p, boolean childObject) {

            productId = p.getInternalId();
            com.threed.jpct.Object3D mesh = p.getObject().getObject();

            if (childObject) {
                // Child positions come from the product position times originScale, scaled by
                // 0.01. For example, 250 * 1 * 0.01 gives 2.5.
                posX = p.getPosition()[0] * p.originScale * 0.01f;
                posY = p.getPosition()[1] * p.originScale * 0.01f;
                posZ = p.getPosition()[2] * p.originScale * 0.01f;
            } else {
                SimpleVector center = mesh.getTranslation();
                posX = center.x;
                posY = center.y;
                posZ = center.z;
                scale = mesh.getScale();
            }

            this.yRotation = p.getRotation();
            // Every model built from a product gets the fixed zIndex 200.
            this.zIndex = 200;

            this.mesh = mesh;
            this.meshParts = p.getObject().getParts();

            this.product = p;
        }
    }

    /**
     * Construct current scene from saved JSON
     * 
     * @param json the scene json
     * @param source the design stream source
     * @throws JSONException
     */
    public Scene(String json, String source) throws JSONException {
        JSONObject jsonScene = new JSONObject(json);
        this.sceneName = jsonScene.getString("sceneName");
        this.version = jsonScene.getString("version");

        // Keys are case sensitive ("Width", "Height"). A missing key throws JSONException.
        this.width = jsonScene.getJSONObject("imageSize").getInt("Width");
        this.height = jsonScene.getJSONObject("imageSize").getInt("Height");

        // Forces landscape order, so width >= height. For example, 600x800 is stored as 800x600.
        if (width < height) {
            int temp = width;
            width = height;
            height = temp;
        }

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        try {
            this.timeStamp = formatter.parse(jsonScene.getString("timeStamp"));
        } catch (ParseException e) {
            // An unparsable timestamp falls back to the current time instead of failing the load.
            this.timeStamp = new Date();
        }
        try {
            this.scaleLocked = jsonScene.getBoolean("scaleLock");
        } catch (Exception e) {
            // When scaleLock is absent, only source "4" defaults to locked. The "1" check is
            // redundant, since "1" is already not "4".
            if ("1".equals(source) || !"4".equals(source))
                this.scaleLocked = false;
            else
                this.scaleLocked = true;
        }
        this.globalScale = Float.parseFloat(jsonScene.getString("globalScale"));
        // The JSON stores the FOV in degrees and the object keeps radians. toJson converts them
        // back.
        this.cameraXFov = (float) Math.toRadians(Float.parseFloat(jsonScene.getString("cameraXFOV")));
        this.cameraYFov = (float) Math.toRadians(Float.parseFloat(jsonScene.getString("cameraYFOV")));

        JSONArray matrixArray = jsonScene.getJSONArray("matrix");
        float[] sceneFloats = new float[16];
        // More than 16 entries overflow the array with an index exception. Fewer than 16 leave the
        // remaining values at 0.
        for (int i = 0; i < matrixArray.length(); i++) {
            sceneFloats[i] = (float) matrixArray.getDouble(i);
        }
        Matrix sceneMatrix = new Matrix();
        sceneMatrix.setDump(sceneFloats);
        AppCache.setSceneMatrix(sceneMatrix);
        AppCache.setOnlineMode(AppUtils2.optBoolean(jsonScene, "camera_rotation_aligned", false));

        // The camera angle is cached in degrees of the vertical FOV.
        AppCache.setCameraAngle((float) Math.toDegrees(cameraYFov));

        // Up direction of current scene
        SimpleVector UP = new SimpleVector(0f, -1f, 0f);
		UP.matMul(sceneMatrix);
		MatrixHelper.computeAlignAngle(sceneMatrix, UP, true);
        
        // These dereference the cached start and end vectors. They must already be set, for
        // example by the computeAlignAngle call above, or this throws NullPointerException.
        // resetState nulls them.
        AppCache.getEndVector().rotateZ((float) (Math.PI / 2.0));
        AppCache.getStartVector().rotateZ((float) (Math.PI / 2.0));

        this.endVector = AppCache.getEndVector();
        this.startVector = AppCache.getStartVector();

        if (jsonScene.has("cube")) {
            JSONArray cornerArray = jsonScene.getJSONArray("cube");
            // A fifth slot repeats corner 0, which closes the loop over the four corners.
            cubeCorners = new SimpleVector[5];
            for (int i = 0; i < 4; i++) {
                SimpleVector corner = new SimpleVector(cornerArray.getJSONObject(i).getDouble("x"), cornerArray
                        .getJSONObject(i).getDouble("y"), cornerArray.getJSONObject(i).getDouble("z"));
                // Load scales by 400/60 (about 6.67) and then applies a PI rotation. toJson
                // reverses this with 60/400 and PI, so the two must stay paired.
                corner.scalarMul(400f / 60f);
                corner.rotateX((float) Math.PI);
                cubeCorners[i] = corner;
            }
            cubeCorners[4] = new SimpleVector(cubeCorners[0]);
        }

        ArrayList<SceneModel> modelArray = parseModels(jsonScene, false);
        this.models = modelArray.toArray(new SceneModel[modelArray.size()]);
    }

    private ArrayList<SceneModel> parseModels(JSONObject object, boolean childObjects) throws JSONException {
        ArrayList<SceneModel> modelArray = new ArrayList<Scene.SceneModel>();

        if (object.has("models")) {
            JSONArray modelJsonArray = object.getJSONArray("models");
            int modelCount = modelJsonArray.length();

            for (int i = 0; i < modelCount; i++) {
                JSONObject modelEntry = modelJsonArray.getJSONObject(i);
                SceneModel model = parseModel(modelEntry, childObjects);
                // Recurses into nested "models". Children are parsed with child=true, so they skip
                // the unit conversion.
                model.children = parseModels(modelEntry, true);
                modelArray.add(model);
            }
        }
        return modelArray;
    }

    /**
     * Convert current scene to JSON format
     * 
     * @return JSON string representing current scene
     */
    public String toJson() {
        String json = null;

        try {
            JSONStringer sceneStringer = new JSONStringer();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

            sceneStringer.object().key("sceneName").value(sceneName).key("timeStamp")
                    .value(formatter.format(timeStamp)).key("version").value(version).key("camera_rotation_aligned")
                    .value(AppCache.getOnlineMode()).key("globalScale").value(globalScale).key("scaleLock")
                    .value(AppCache.scaleLock).key("cameraXFOV").value(Math.toDegrees(cameraXFov)).key("cameraYFOV")
                    .value(Math.toDegrees(cameraYFov)).key("imageSize").object().key("Width").value(width).key("Height")
                    .value(height).endObject();

            // just one matrix of the scene
            Matrix sceneMatrix = AppCache.getSceneMatrix();
            float[] matrixFloats = sceneMatrix.getDump();
            sceneStringer.key("matrix").array();
            // Always writes exactly 16 values. The matrix from getDump() must have at least 16 entries.
            for (int i = 0; i < 16; i++) {
                sceneStringer.value(matrixFloats[i]);
            }
            sceneStringer.endArray();

            if (cubeCorners != null) {
                sceneStringer.key("cube").array();
                for (int i = 0; i < 4; i++) {
                    SimpleVector corner = new SimpleVector(cubeCorners[i]);
                    corner.scalarMul(60f / 400f);
                    corner.rotateX((float) Math.PI);
                    sceneStringer.object().key("x").value(corner.x).key("y").value(corner.y).key("z").value(corner.z)
                            .endObject();
                }
                sceneStringer.endArray();
            }

            sceneStringer.key("models").array();
            for (SceneModel model : models) {
                sceneStringer.object();

                // Assemblies write their child products as a nested "models" array, built fresh
                // from the product rather than from model.children.
                if (model.product instanceof ProductAssembly) {
                    sceneStringer.key("models").array();
                    for (Product assemblyChild : ((ProductAssembly) model.product).getChildren()) {
                        sceneStringer.object();
                        writeModel(sceneStringer, new SceneModel(assemblyChild, true), true);
                        sceneStringer.endObject();
                    }
                    sceneStringer.endArray();
                }
                writeModel(sceneStringer, model, false);
                sceneStringer.endObject();
            }
            sceneStringer.endArray();
            sceneStringer.endObject();
            json = sceneStringer.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    private JSONStringer writeModel(JSONStringer modelJson, SceneModel model, boolean child) throws JSONException {
        SimpleVector pos = new SimpleVector(model.posX, model.posY, model.posZ);
        if (!child) {
            pos.scalarMul(60f / 400f);
            pos.rotateX((float) Math.PI);
        }

        // Top-level scale is written as scale * 0.15 * 100. For example, 1.0 becomes 15.
        // parseModel divides it back by 0.01 / 0.15, giving 1.0.
        float scale = child ? 1f : model.scale * (60f / 400f) * 100f;

        return modelJson.key("productId").value(model.productId).key("scale").value(scale).key("yRot")
                .value(-model.yRotation).key("x").value(pos.x).key("y").value(pos.y).key("z").value(pos.z)
                .key("zIndex").value(model.zIndex).key("isLocked").value(model.locked);
    }

    /**
     * isLocked and productId are required. A missing key throws JSONException.
     */
    private SceneModel parseModel(JSONObject modelJson, boolean child) throws JSONException {
        SceneModel model = new SceneModel();

        model.locked = modelJson.getBoolean("isLocked");
        model.productId = (String) modelJson.get("productId");
        model.yRotation = -(float) modelJson.getDouble("yRot");
        model.posX = (float) modelJson.getDouble("x");
        model.posY = (float) modelJson.getDouble("y");
        model.posZ = (float) modelJson.getDouble("z");

        if (!child) {
            SimpleVector pos = new SimpleVector(model.posX, model.posY, model.posZ);
            pos.scalarMul(400f / 60f);
            pos.rotateX((float) Math.PI);
            model.posX = pos.x;
            model.posY = pos.y;
            model.posZ = pos.z;
            model.scale = (float) modelJson.getDouble("scale") * 0.01f / (60f / 400f);
        } else {
            // Children always get scale 100 on read, while writeModel writes 1 for them. The
            // stored child scale is never read.
            model.scale = 100;
        }

        return model;
    }

    /**
     * Compute width FOV for give view width and height
     * 
     * @param width of the view
     * @param height of the view
     * @return computed field of view
     */
    public float computeWidthFov(float width, float height) {
        // Turns the fitted vertical angle into a horizontal angle for the view aspect ratio: 2 *
        // atan(aspect * tan(fov / 2)).
        double lambda = width / height * Math.tan(Scene.fitWidthAngle(cameraYFov, this.width, this.height,
                width, height, this.version) / 2.0f);
        float retVal = (float) Math.atan(lambda) * 2.0f;
        return retVal;
    }

    /**
     * Compute fit angle for horizontal axis for give view width and height
     * 
     * @param width of the view
     * @param height of the view
     * @return computed field of view
     */
    public float computeHeightFov(float width, float height) {
        return Scene.fitWidthAngle(cameraYFov, this.width, this.height, width, height, this.version);
    }

    /**
     * Find fit FOV for horizontal axis
     * 
     * @param yFov Vertical field of view
     * @param imageWidth width of the image for which to compute
     * @param imageHeight height of the image for which to compute
     * @param viewWidth Width of target view
     * @param viewHeight height of target view
     * @param sceneVersion Version of current scene
     * @return Fit FOV for horizontal axis
     */
    public static float fitWidthAngle(float yFov, float imageWidth, float imageHeight, float viewWidth,
            float viewHeight, String sceneVersion) {
        // Zero view or image height makes the aspect ratio infinite or NaN. sceneVersion is not
        // used.
        float imageAR = imageWidth / imageHeight;
        float viewAR = viewWidth / viewHeight;
        float retVal = 2.0f * (float) Math.atan(imageAR / viewAR * Math.tan(yFov / 2.0f));

        // When the image is at least as wide as the view, yFov is kept unchanged. Otherwise the
        // angle is widened by imageAR / viewAR.
        if (imageAR >= viewAR) {
            retVal = yFov;
        }

        return retVal;
    }

    /**
     * Find fit FOV for vertical axis
     * 
     * @param yFov Vertical field of view
     * @param imageWidth width of the image for which to compute
     * @param imageHeight height of the image for which to compute
     * @param viewWidth Width of target view
     * @param viewHeight height of target view
     * @param sceneVersion Version of current scene
     * @return Fit FOV for vertical axis
     */
    public static float fitHeightAngle(float yFov, float imageWidth, float imageHeight, float viewWidth,
            float viewHeight, String sceneVersion) {
        float imageAR = imageWidth / imageHeight;
        float viewAR = viewWidth / viewHeight;

        float retVal = 2.0f * (float) Math.atan(imageAR / viewAR * Math.tan(yFov / 2.0f));

        // The mirror of fitWidthAngle: yFov is kept when the image is no wider than the view.
        if (imageAR <= viewAR) {
            retVal = yFov;
        }

        return retVal;
    }

    /**
     * Find fit FOV for width
     * 
     * @param yFov Vertical field of view
     * @param imageWidth width of the image for which to compute
     * @param imageHeight height of the image for which to compute
     * @param viewWidth Width of target view
     * @param viewHeight height of target view
     * @param sceneVersion Version of current scene
     * @return Fit FOV for width
     */
    public static float fitFovWidth(float yFov, float imageWidth, float imageHeight, float viewWidth, float viewHeight,
            String sceneVersion) {
        float fovH = fitWidthAngle(yFov, imageWidth, imageHeight, viewWidth, viewHeight, sceneVersion);

        double lambda = viewWidth / viewHeight * Math.tan(fovH / 2.0f);

        float retVal = (float) Math.atan(lambda) * 2.0f;

        return retVal;
    }

    /**
     * Find fit FOV for height
     * 
     * @param yFov Vertical field of view
     * @param imageWidth width of the image for which to compute
     * @param imageHeight height of the image for which to compute
     * @param viewWidth Width of target view
     * @param viewHeight height of target view
     * @param sceneVersion Version of current scene
     * @return Fit FOV for height
     */
    public static float fitFovHeight(float yFov, float imageWidth, float imageHeight, float viewWidth,
            float viewHeight, String sceneVersion) {
        float fovV = fitHeightAngle(yFov, imageWidth, imageHeight, viewWidth, viewHeight, sceneVersion);

        double lambda = viewWidth / viewHeight * Math.tan(fovV / 2.0f);

        float retVal = (float) Math.atan(lambda) * 2.0f;

        return retVal;
    }

    /**
     * Builds a Matrix that alignes a given vector to another
     * 
     * @param from First vector
     * @param to Second Vector
     * @return Computed alignment matrix
     */
    public static Matrix buildAlignMatrix(SimpleVector from, SimpleVector to) {
        // Takes copies via normalize() so the arguments are not modified.
        SimpleVector invertDirection = to.normalize();
        invertDirection.rotateX((float) Math.PI);
        SimpleVector axis = from.normalize();

        Matrix matrix = new Matrix();
        matrix.setOrientation(axis, invertDirection);

        matrix = matrix.invert();
        matrix.rotateZ((float) (Math.PI / 2.0));

        return matrix;
    }

    /**
     * Build inverted alignment for given Matrix
     * 
     * @param matrix Alignment matrix to be inverted
     * @return Inverted Matrix for input Matrix
     */
    public static Matrix invertAlignment(Matrix matrix) {
        // Works on a copy so the caller's matrix is left alone. alignMatrix refers to the same
        // object, not a separate one.
        matrix = new Matrix(matrix);
        Matrix alignMatrix = matrix;
        alignMatrix.rotateZ(-(float) (Math.PI / 2.0));
        matrix.invert();
        matrix = MatrixHelper.mirrorMatrix(matrix);
        matrix = matrix.invert();
        return matrix;
    }

    /**
     * Apply alignment behavior onto given vector
     * 
     * @param vector Vector for alignment
     * @return aligned vector
     */
    public static SimpleVector alignVector(SimpleVector vector) {

        Matrix transform = invertAlignment(AppCache.getSceneMatrix());
        transform = MatrixHelper.mirrorMatrix(transform);

        SimpleVector mirrorUpDirection = new SimpleVector(0, -1, 0);
        mirrorUpDirection.matMul(transform);

        float angle = MatrixHelper.computeAlignAngle(transform.invert(), mirrorUpDirection, false);

        SimpleVector alignedVector = new SimpleVector(vector);

        // Scales by 0.1, rotates by the computed align angle, then flips, shifts y by -1 and
        // mirrors x. Changing the order changes the result.
        alignedVector.scalarMul(0.1f);

        // Rotate vector according to angle
        alignedVector.rotateY(angle);
        alignedVector.rotateX((float) Math.PI);

        // Translate and mirror
        alignedVector.y -= 1;
        alignedVector.x = -alignedVector.x;

        return alignedVector;
    }
}
