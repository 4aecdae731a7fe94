// Stand-in for the app's servers (not served): the product catalog. Category tree, products by
// category and search, the product list by ids, assembly details and the model files: the model
// archive in the app's format (an AES/CBC/ISO10126Padding-encrypted zip holding metadata.plist,
// the objects in the jPCT stand-in's text format ("jpct-objects 1", see com.threed.jpct.Loader)
// and a jpg colour and png alpha texture; key and IV from the product id as
// AppUtils2.decryptPayload derives them), and a Wavefront OBJ with its PNG texture for the AR
// screen. A product's geometry is a box of its seed size.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;
import stubserver.StubServer.Route;
import stubserver.Store.Category;
import stubserver.Store.Child;
import stubserver.Store.Product;

final class Catalog {

    private Catalog() {
    }

    static void register(Map<String, Route> routes) {
        routes.put("/api/categories", r -> {
            JsonObject o = StubServer.ok();
            o.add("items", tree(store().seed.categories));
            return Reply.json(o);
        });
        routes.put("/api/products", Catalog::products);
        routes.put("/api/rest/v2.0/productList", r -> {
            JsonElement ids = r.json().get("productIds");
            if (ids == null || !ids.isJsonArray()) {
                return Reply.json(StubServer.er("1"));
            }
            JsonArray items = new JsonArray();
            for (JsonElement id : ids.getAsJsonArray()) {
                Product p = store().products.get(id.getAsString());
                if (p != null) {
                    JsonObject o = new JsonObject();
                    o.addProperty("id", p.id);
                    o.addProperty("vendor", p.vendor);
                    o.addProperty("name", p.name);
                    o.addProperty("vendorUrl", store().vendorIcon(p.vendor));
                    JsonObject retailer = new JsonObject();
                    retailer.addProperty("price", p.price);
                    JsonArray retailers = new JsonArray();
                    retailers.add(retailer);
                    o.add("retailers", retailers);
                    JsonArray images = new JsonArray();
                    images.add(store().productImage(p));
                    o.add("images", images);
                    items.add(o);
                }
            }
            JsonObject o = StubServer.ok();
            o.add("items", items);
            return Reply.json(o);
        });
        routes.put("/models/*", Catalog::model);
    }

    private static Store store() {
        return StubServer.store;
    }

    private static JsonArray tree(List<Category> categories) {
        JsonArray a = new JsonArray();
        for (Category c : categories) {
            JsonObject o = new JsonObject();
            o.addProperty("id", c.id);
            o.addProperty("name", c.name);
            store().img("/img/category/" + c.id + ".png", c.color, 128, 128);
            o.add("categories", tree(c.categories));
            a.add(o);
        }
        return a;
    }

    /** True when category id is c or lies below it, or c is a catalog environment. */
    private static boolean within(String id, String c) {
        return id.equals(c) || store().seed.environments.contains(c) || below(store().seed.categories, c, id, false);
    }

    private static boolean below(List<Category> list, String c, String id, boolean inside) {
        for (Category x : list) {
            boolean in = inside || x.id.equals(c);
            if ((in && x.id.equals(id)) || below(x.categories, c, id, in)) {
                return true;
            }
        }
        return false;
    }

    /** Products of the categories in c (comma-separated; all when empty) whose name or vendor holds t. */
    private static Reply products(Req r) {
        List<String> cats = Arrays.asList(r.param("c", "").split(","));
        String t = r.param("t", "").toLowerCase(Locale.ROOT);
        JsonArray items = new JsonArray();
        for (Product p : store().products.values()) {
            boolean inCategory = r.param("c") == null;
            for (String c : cats) {
                inCategory |= !c.isEmpty() && within(p.category, c.trim());
            }
            if (inCategory && (p.name.toLowerCase(Locale.ROOT).contains(t) || p.vendor.toLowerCase(Locale.ROOT).contains(t))) {
                items.add(gridItem(p));
            }
        }
        JsonObject o = StubServer.ok();
        o.add("items", items);
        return Reply.json(o);
    }

    private static JsonObject gridItem(Product p) {
        String m = StubServer.FILES + "/models/" + p.id;
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.addProperty("name", p.name);
        o.addProperty("vendor", p.vendor);
        o.addProperty("vendorUrl", store().vendorIcon(p.vendor));
        JsonArray images = new JsonArray();
        images.add(store().productImage(p));
        o.add("images", images);
        o.addProperty("productType", p.type);
        o.addProperty("zIndex", p.zIndex);
        JsonObject model = new JsonObject();
        model.addProperty("modelUrl", p.children.isEmpty() ? m + "/model.dat" : m + "/assembly.json");
        model.addProperty("textureUrl", m + "/texture.png");
        model.addProperty("modelBinaryUrl", m + "/model.dat");
        model.addProperty("modelNormalizedUrl", m + "/model.obj");
        model.addProperty("objUrl", m + "/model.obj");
        model.addProperty("txtrUrl", m + "/texture.png");
        o.add("model", model);
        JsonObject box = new JsonObject();
        box.addProperty("xLen", p.size[0]);
        box.addProperty("yLen", p.size[1]);
        box.addProperty("zLen", p.size[2]);
        o.add("boundingBox", box);
        return o;
    }

    /** /models/<id>/model.dat | assembly.json | model.obj | texture.png */
    private static Reply model(Req r) throws Exception {
        String[] p = r.path.split("/");
        Product product = p.length == 4 ? store().products.get(p[2]) : null;
        if (product == null) {
            return Reply.status(404, "no such model");
        }
        switch (p[3]) {
            case "model.dat":
                return Reply.bytes("application/octet-stream", encrypt(archive(product), product.id));
            case "assembly.json": {
                JsonArray children = new JsonArray();
                for (Child c : product.children) {
                    JsonObject o = new JsonObject();
                    o.addProperty("id", c.id);
                    JsonObject pos = new JsonObject();
                    pos.addProperty("x", c.position[0]);
                    pos.addProperty("y", c.position[1]);
                    pos.addProperty("z", c.position[2]);
                    o.add("position", pos);
                    o.addProperty("rotation", c.rotation);
                    children.add(o);
                }
                JsonObject o = new JsonObject();
                o.add("Products", children);
                return Reply.json(o);
            }
            case "model.obj":
                return Reply.bytes("text/plain; charset=utf-8", obj(product).getBytes(StandardCharsets.UTF_8));
            case "texture.png":
                return Reply.bytes("image/png", Images.encode(Images.solid(Store.rgb(product.color, product.id), 64, 64), "png"));
            default:
                return Reply.status(404, "no such model file");
        }
    }

    /** The corners of the product's box: x and z centred, y from 0 up (the app turns models upright). */
    private static float[][] corners(Product p) {
        float x = p.size[0] / 2, y = p.size[1], z = p.size[2] / 2;
        return new float[][] {{-x, 0, -z}, {x, 0, -z}, {x, 0, z}, {-x, 0, z}, {-x, y, -z}, {x, y, -z}, {x, y, z}, {-x, y, z}};
    }

    private static final int[][] FACES = {{0, 1, 2}, {0, 2, 3}, {4, 6, 5}, {4, 7, 6}, {0, 4, 5}, {0, 5, 1},
            {1, 5, 6}, {1, 6, 2}, {2, 6, 7}, {2, 7, 3}, {3, 7, 4}, {3, 4, 0}};

    static byte[] archive(Product p) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("metadata.plist"));
            zip.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" "
                    + "\"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n<plist version=\"1.0\">\n<dict>\n"
                    + "\t<key>z-index</key>\n\t<string>" + p.zIndex + "</string>\n\t<key>name</key>\n\t<string>"
                    + Designs.esc(p.name) + "</string>\n</dict>\n</plist>\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            StringBuilder ser = new StringBuilder("jpct-objects 1\nobject " + p.id + "\n");
            for (float[] c : corners(p)) {
                ser.append("v ").append(c[0]).append(' ').append(c[1]).append(' ').append(c[2]).append('\n');
            }
            for (int[] f : FACES) {
                ser.append("f ").append(f[0]).append(' ').append(f[1]).append(' ').append(f[2]).append('\n');
            }
            ser.append("end\n");
            zip.putNextEntry(new ZipEntry("model.ser"));
            zip.write(ser.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("texture.jpg"));
            zip.write(Images.encode(Images.solid(Store.rgb(p.color, p.id), 64, 64), "jpg"));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("alpha.png"));
            zip.write(Images.encode(Images.solid(0xffffff, 64, 64), "png"));
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    /** Encrypts as AppUtils2.decryptPayload decrypts: key hex(32 zeros + id), IV the id's last 16 characters. */
    static byte[] encrypt(byte[] data, String productId) throws Exception {
        String id = productId.split("_")[0].replace("-", "").toLowerCase(Locale.ROOT);
        String hex = "00000000000000000000000000000000" + id;
        byte[] key = new byte[hex.length() / 2];
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/ISO10126Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),
                new IvParameterSpec(id.substring(16).getBytes(StandardCharsets.US_ASCII)));
        return cipher.doFinal(data);
    }

    static String obj(Product p) {
        StringBuilder s = new StringBuilder("# " + p.name + "\no " + p.id + "\n");
        for (float[] c : corners(p)) {
            s.append("v ").append(c[0] / 100).append(' ').append(c[1] / 100).append(' ').append(c[2] / 100).append('\n');
        }
        s.append("vt 0 0\nvt 1 0\nvt 1 1\n");
        for (int[] f : FACES) {
            s.append("f ").append(f[0] + 1).append("/1 ").append(f[1] + 1).append("/2 ").append(f[2] + 1).append("/3\n");
        }
        return s.toString();
    }
}
