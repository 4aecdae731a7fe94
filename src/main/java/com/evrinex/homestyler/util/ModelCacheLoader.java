package com.evrinex.homestyler.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Pair;

import com.evrinex.homestyler.ToolActivity;
import com.evrinex.homestyler.callbacks.ProductSelectListener;
import com.evrinex.homestyler.database.obj.Product;
import com.evrinex.homestyler.database.obj.ProductAssembly;
import com.evrinex.homestyler.helpers.debug.DebugLog;
import com.threed.jpct.Object3D;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import xmlwise.Plist;
import xmlwise.XmlParseException;

public class ModelCacheLoader {

    private ProductSelectListener listener;

    private int halfScaleLimit;
    private int quarterScaleLimit;

    private boolean scaleDownModels = true;

    public ModelCacheLoader() {
        // Scale down models that are smaller than the limits
        scaleDownModels = AppUtils2.getConfigBoolean("models", "scaleDownModelsInClient", true);

        int defaultQuarterScale = 1000;
        int defaultHalfScale = 1000;
        switch (AppCache.gridOffset) {
        case 0:
            defaultQuarterScale = 15;
            defaultHalfScale = 25;
            break;
        case 600:
            defaultQuarterScale = 22;
            defaultHalfScale = 45;
            break;
        case 720:
            defaultQuarterScale = 40;
            defaultHalfScale = 80;
            break;
        }

        quarterScaleLimit = AppUtils2.getConfigInt("models", "scaleDown4_" + AppCache.gridOffset, defaultHalfScale);
        halfScaleLimit = AppUtils2.getConfigInt("models", "scaleDown2_" + AppCache.gridOffset, defaultQuarterScale);
    }

    /**
     * Go over Product & its children (in the case of an assembly). If tree was not previously built and this an
     * assembly, build it.
     * 
     * @param context
     *            Context to get file system access.
     * @param product
     *            Product to convert to model.
     * @param model
     *            Optional pre-built model with position info.
     */
    public void loadProductTree(Context context, Product product, Scene.SceneModel model) {
        // Errors are only logged, and the listener below is still notified, so it can be called
        // with a product whose models did not load.
        try {
            // Assets are returned before the listener is called.
            if (product.getIsAsset()) {
                return;
            }

            LinkedList<Product> productsToBuild = new LinkedList<Product>();

            if (product instanceof ProductAssembly) {
                // If scene model provided, use it; otherwise, build from scratch.
                if (model != null && !model.children.isEmpty()) {
                    for (Scene.SceneModel child : model.children) {
                        Product p = new Product(child.productId, false);
                        p.setParent(product);
                        p.setPosition(child.posX, child.posY, child.posZ);
                        p.setRotation(child.yRotation);

                        p.originScale = child.scale;

                        productsToBuild.add(p);
                    }

                    ((ProductAssembly) product).setChildren(productsToBuild);
                } else {
                    productsToBuild = ((ProductAssembly) product).buildChildren(context);
                }
            } else {
                productsToBuild.add(product);
            }

            for (Product p : productsToBuild) {
                prepareModel(context, p);
            }

        } catch (Exception ex) {
            AppUtils.printError(context, ex);
        }

        // Throws NullPointerException if setListener was never called.
        listener.onProductPicked(product, model);
    }

    /**
     * Check if model is cached, and decode; otherwise download, and create model
     * 
     * @param context
     *            Context to get file system access.
     * @param product
     *            Product to convert to model.
     */
    private void prepareModel(final Context context, final Product product) {

        try {

            // File is cached or was downloaded
            if (isModelCached(context, product) || downloadModel(context, product)) {
                Pair<Bitmap, Object3D[]> p = this.decodeModelArchive(context, product);
                // Null means no archive could be decrypted or parsed. A pair of nulls (out of
                // memory) still reaches the cache calls.
                if (p != null) {
                    product.cacheTexture(p.first);
                    product.cacheGeometry(p.second);
                }
            }

        } catch (Exception ex) {
            AppUtils.printError(context, ex);
        }

    }

    /**
     * Check if the model file is on disk.
     * 
     * @param context
     *            Context to get file system access.
     * @param product
     *            Product to convert to model.
     * @return True if the model is cached, False otherwise.
     */
    private boolean isModelCached(final Context context, final Product product) {
        File file = context.getFileStreamPath(product.getModelFileName());
        return file.exists();
    }

    /**
     * Decode model file into texture and geometry.
     * 
     * @param context
     *            Context to get file system access.
     * @param product
     *            Product to convert to model.
     * @return Texture and geometry decoded from the model file, or null if there is no usable file.
     */
    private Pair<Bitmap, Object3D[]> decodeModelArchive(final Context context, final Product product) {
        // The stream is shared by every entry below and is closed in the finally block, whichever
        // way the method exits.
        ZipInputStream zis = null;
        Bitmap colorResource = null;
        Bitmap alphaResource = null;
        Pair<Bitmap, Object3D[]> downloadedItem = null;

        try {

            File file = context.getFileStreamPath(product.getModelFileName());
            if (file == null) {
                for (File fl : context.getFilesDir().listFiles()) {
                    // Fallback match by internal id and a ".dat" suffix. The first file listed
                    // that matches is used.
                    if (fl.getName().contains(product.getInternalId()) && fl.getName().endsWith(".dat")) {
                        file = fl;
                        break;
                    }
                }

            }
            // Stays 1 unless a "ser" entry is read and scaled down before any image entry, so the
            // archive's entry order decides whether the textures are down-sampled.
            int scale = 1;

            if (file != null && file.exists()) {

                // A null from decryption means no usable archive: the file is deleted so the next
                // load downloads it again, and the method returns null rather than a pair of nulls.
                byte[] archiveBytes = AppUtils2.decryptPayload(readFileBytes(file), product.getInternalId());
                if (archiveBytes == null) {
                    file.delete();
                    return null;
                }

                zis = new ZipInputStream(new ByteArrayInputStream(archiveBytes));

                Object3D[] result = null;
                // Cleared as soon as any jpg or png entry is seen, so geometry read after an image
                // never changes the scale.
                boolean fullPng = true;

                // Shared by the metadata and "ser" readers, which each drain their own entry fully
                // before the next getNextEntry.
                byte[] buffer = new byte[16384];
                ZipEntry entry = null;
                while ((entry = zis.getNextEntry()) != null) {
                    if (entry.getName().equalsIgnoreCase("metadata.plist")) {
                        int count = 0;
                        ByteArrayOutputStream plistOutput = new ByteArrayOutputStream();
                        while ((count = zis.read(buffer)) != -1) {
                            plistOutput.write(buffer, 0, count);
                        }
                        plistOutput.close();

                        try {
                            Map<String, Object> values = Plist.fromXml(plistOutput.toString());
                            for (String key : values.keySet()) {
                                if ("z-index".equalsIgnoreCase(key)) {
                                    // The cast assumes the plist stores z-index as a string. A
                                    // non-numeric value makes Integer.valueOf throw, which the
                                    // outer catch turns into null, deleting the file.
                                    String zStr = (String) values.get(key);
                                    if (zStr != null) {
                                        product.setZIndex(Integer.valueOf(zStr));
                                    }
                                }
                            }
                        } catch (XmlParseException e) {
                            AppUtils.printError(null, e);
                        }
                    } else if (entry.getName().endsWith("ser")) {
                        Logger.debug("_TESTING_", product.getInternalId() + "Starting .ser");

                        int count = 0;
                        ByteArrayOutputStream serOutput = new ByteArrayOutputStream();
                        while ((count = zis.read(buffer)) != -1) {
                            serOutput.write(buffer, 0, count);
                        }

                        serOutput.close();

                        ByteArrayInputStream serInput = new ByteArrayInputStream(serOutput.toByteArray());
                        synchronized (com.threed.jpct.TextureManager.getInstance()) {
                            result = com.threed.jpct.Loader.loadSerializedObjectArray(serInput);
                        }

                        // Scale is worked out only while no image has been decoded and scaling is
                        // enabled in config.
                        if (fullPng && scaleDownModels) {

                            double maxBB = -1.0;

                            try {
                                for (Object3D obj : result) {

                                    float[] boundingBox = obj.getMesh().getBoundingBox(); // Returns xmin,xmax, ymin,ymax, zmin,zmax
                                    float width = boundingBox[1] - boundingBox[0];
                                    float height = boundingBox[3] - boundingBox[2];
                                    float depth = boundingBox[5] - boundingBox[4];

                                    double zFactor = obj.getScale();
                                    // Diagonal of the bounding box, divided by zoom and multiplied
                                    // by the object's factor. For a 3 x 4 x 12 box at zoom 1 and
                                    // factor 1 this gives 13.
                                    double bb = Math.sqrt(width * width + height * height + depth * depth) / AppCache.getZoomLevel() * zFactor;

                                    if (bb > maxBB) {
                                        maxBB = bb;
                                    }

                                    Logger.debug("_TESTING_", obj.getName() + "\nBounding Box: " + bb);
                                }

                                // For example, with a view width of 1200 and a limit of 40 the
                                // threshold is 30, so a model whose largest size is under 30 gets
                                // scale 4. The quarter test comes first, so the stronger reduction
                                // wins when both match.
                                if (maxBB < AppCache.getViewWidth() / quarterScaleLimit) {
                                    scale = 4;
                                } else if (maxBB < AppCache.getViewWidth() / halfScaleLimit) {
                                    scale = 2;
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                        if (serInput != null) {
                            serInput.close();
                        }

                        Logger.debug("_TESTING_", product.getInternalId() + " Finishing .ser - ScaleFactor: " + scale);
                    } else if (entry.getName().endsWith("jpg")) {
                        fullPng = false;
                        // Decoded with whatever scale the preceding "ser" entry left, or 1 if none
                        // came first.
                        colorResource = decodeBitmap(zis, scale);
                    } else if (entry.getName().endsWith("png")) {
                        alphaResource = decodeBitmap(zis, scale);
                        fullPng = false;
                    }

                    zis.closeEntry();

                }

                // Build the texture
                BitmapDrawable drawable;

                // With no jpg the png alone is the texture. If neither image exists, the drawable
                // wraps a null bitmap.
                if (colorResource == null) {
                    drawable = new BitmapDrawable(context.getResources(), alphaResource);
                } else {
                    drawable = combineColorAndAlpha(context, colorResource, alphaResource);
                }

                downloadedItem = new Pair<Bitmap, Object3D[]>(drawable.getBitmap(), result);
            }

        } catch (OutOfMemoryError e) {
            if (context instanceof ToolActivity) {
                ToolActivity t = (ToolActivity) context;
                Logger.error("_DEBUG_", "OutOfMemory toast!!!");
                t.releaseMemory();
            }

            // prepareModel then caches a null texture and null geometry, because only a null pair
            // is skipped there.
            downloadedItem = new Pair<Bitmap, Object3D[]>(null, null);
        } catch (Exception e) {
            AppUtils.printError(context, e);

            context.getFileStreamPath(product.getModelFileName()).delete();
            downloadedItem = null;

        } finally {
            if (zis != null) {
                try {
                    zis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return downloadedItem;
    }

    /**
     * Decode a bitmap from the archive stream. On small screens or when a scale is requested, the bitmap is
     * down-sampled.
     * 
     * @param input
     *            Stream to decode bitmap from.
     * @param scale
     *            By how much to scale the bitmap.
     * @return Decoded bitmap.
     */
    private Bitmap decodeBitmap(ZipInputStream input, int scale) {
        Bitmap b;
        if (AppCache.getViewWidth() <= 800 || scale > 1) {
            // Evaluated as (2048 / targetTextureSize) * scale. For example, targetTextureSize 1024 and scale
            // 2 gives 4. A targetTextureSize of 0 throws ArithmeticException, and one above 2048 gives
            // 0.
            int scaleFactor = 2048 / AppState.targetTextureSize * scale;

            // Small screens sample twice as much when the factor is low.
            if (scaleFactor < 4 && AppCache.getViewWidth() <= 800) {
                // For example, a factor of 2 becomes 4 on a screen 800 wide or narrower.
                scaleFactor = 2 * scaleFactor;
            }

            final BitmapFactory.Options options = new BitmapFactory.Options();
            // BitmapFactory treats values of 1 or less as no sampling and rounds other values down
            // to a power of two.
            options.inSampleSize = scaleFactor;
            options.inJustDecodeBounds = false;
            b = BitmapFactory.decodeStream(input, null, options);
        } else {
            b = BitmapFactory.decodeStream(input);
        }
        return b;
    }

    /**
     * If the model file is not on disk, create an http connection to the server and attempt to download the model
     * file.
     * 
     * @param context
     *            Application context.
     * @param product
     *            Product to download model.
     */
    private boolean downloadModel(final Context context, final Product product) {
        Logger.info("DownloadManager", "On DownloadModelSync");
        // Only the part before the first underscore is used as the address, and "/model.dat" is
        // appended when it is missing.
        String[] url = product.getWebModelUrl().split("_");
        if (!url[0].contains("model.dat")) {
            url[0] = url[0] + "/model.dat";
        }

        HttpURLConnection urlConnection = null;

        try {
            URL url_model = new URL(url[0]);
            urlConnection = (HttpURLConnection) url_model.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(false);
            urlConnection.setDoInput(true);

            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(30000);

            urlConnection.setInstanceFollowRedirects(true);
            int responseCode = urlConnection.getResponseCode();
            // Any status other than 200 counts as a failed download, and nothing is written.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return false;
            }

            final InputStream inputStream = urlConnection.getInputStream();

            // The file is saved under the same name isModelCached and decodeModelArchive look up,
            // which is how a later call finds it cached.
            boolean fl = com.evrinex.homestyler.util.io.FileUtils.saveStream(context, inputStream,
                    product.getModelFileName());

            DebugLog.logIfFalse(fl);

            return true;

        } catch (Exception e) {
            AppUtils.printError(context, e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return false;
    }

    public void setListener(ProductSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Mix the provided color and alpha bitmaps by their pixel colors and alphas. Resulting image will have the same
     * size as source images.
     * 
     * @param context
     *            Context for resources.
     * @param color
     *            The image to use as color data.
     * @param alpha
     *            The image to use as alpha data.
     * @return Mixed bitmap.
     */
    private BitmapDrawable combineColorAndAlpha(Context context, Bitmap color, Bitmap alpha) {
        int width = color.getWidth();
        int height = color.getHeight();

        // Both images must have the same size, because rows are read pixel for pixel. A null alpha
        // bitmap throws here.
        if (width != alpha.getWidth() || height != alpha.getHeight()) {
            throw new IllegalStateException("image size mismatch!");
        }

        Bitmap combinedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        int[] colorRow = new int[width];
        int[] alphaRow = new int[width];

        for (int y = 0; y < height; y++) {
            // get pixels of each row
            color.getPixels(colorRow, 0, width, 0, y, width, 1);
            alpha.getPixels(alphaRow, 0, width, 0, y, width, 1);

            for (int x = 0; x < width; x++) {
                // alpha from the alpha image's red channel, r,g,b from the color image
                colorRow[x] = (alphaRow[x] << 8 & 0xFF000000) | (colorRow[x] & 0x00FFFFFF);
            }

            combinedBitmap.setPixels(colorRow, 0, width, 0, y, width, 1);
        }

        BitmapDrawable drawable;

        // For example, targetTextureSize 512 gives a factor of 4, so a 2048 x 2048 texture becomes 512
        // x 512. The "< 2048" test keeps the factor at 1 or more.
        if (AppCache.getViewWidth() > 800 && AppState.targetTextureSize < 2048) {
            int scaleFactor = 2048 / AppState.targetTextureSize;
            int scaledWidth = combinedBitmap.getWidth() / scaleFactor;
            int scaledHeight = combinedBitmap.getHeight() / scaleFactor;

            drawable = new BitmapDrawable(context.getResources(), BitmapUtils.scaleBitmapWithRatio(combinedBitmap,
                    scaledWidth, scaledHeight, true));
        } else {
            drawable = new BitmapDrawable(context.getResources(), combinedBitmap);
        }

        return drawable;
    }

    /**
     * Read raw bytes from file on disk.
     * 
     * @param file
     *            File to read bytes from.
     * @return Bytes read from the file.
     * @throws IOException
     *             If a read error occurs.
     */
    private byte[] readFileBytes(File file) throws IOException {
        return org.apache.sanselan.util.IOUtils.getInputStreamBytes(new FileInputStream(file));
    }
}
