// Stand-in for the app's servers (not served): the server stand-in's state. Loaded from the seed
// file (stubs/server/seed.json) at start, kept in memory afterwards; uploaded files go to disk.
// Also builds the JSON shapes that several endpoint families share (stream items, item details,
// catalog products).
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Store {

    /** The seed file's layout (field names are the seed's keys). */
    static final class Seed {
        Map<String, Integer> version;
        List<Map<String, String>> roomTypes;
        List<Category> categories;
        /** The catalog environments (the app's environment ids): each holds every product. */
        List<String> environments;
        List<Product> products;
        List<User> users;
        List<Design> designs;
        List<Design> emptyRooms;
        List<Design> articles;
        List<Comment> comments;
        List<String> homeImages;
        Map<String, String> banner;
        Map<String, String> competition;
        Map<String, List<Map<String, String>>> profileCombos;
        Map<String, Map<String, Vendor>> vendors;
        Map<String, String> general;
    }

    static final class User {
        String id, firstname, lastname = "", email, password, mobile, utype = "1", description = "", location = "",
                gender, site = "", interest = "", color, photo;
        List<String> styles = new ArrayList<String>(), prof = new ArrayList<String>(), tools = new ArrayList<String>();
        Set<String> follows = new LinkedHashSet<String>();
        boolean facebook, google, allowEmails, showLocation = true;
        int views;

        String fullName() {
            return (firstname + " " + lastname).trim();
        }

        boolean pro() {
            return "2".equals(utype);
        }
    }

    static final class Design {
        /** "1" design, "4" empty room, "3" article. */
        String id, tp = "1", uid, title, d = "", rt = "", content, mask, color, original, pSpots;
        /** 0 private, 1 public, 2 deleted, 3 featured. */
        int status = 1, rank;
        long t;
        List<String> products = new ArrayList<String>();
        Set<String> likes = new LinkedHashSet<String>();
        String[] images;
    }

    static final class Comment {
        String id, item, uid, body, replyTo;
        long t;
    }

    static final class Category {
        String id, name, color;
        List<Category> categories = new ArrayList<Category>();
    }

    static final class Product {
        String id, name, vendor, category, price, color, zIndex = "0", type = "Product";
        float[] size = {60, 60, 60};
        List<Child> children = new ArrayList<Child>();
        long changed;
    }

    static final class Child {
        String id;
        float[] position = {0, 0, 0};
        float rotation;
    }

    static final class Vendor {
        String color;
        List<Map<String, String>> items = new ArrayList<Map<String, String>>();
    }

    final Seed seed;
    final File dir;
    final Map<String, User> users = new LinkedHashMap<String, User>();
    final Map<String, String> sessions = new HashMap<String, String>();
    final Map<String, Design> items = new LinkedHashMap<String, Design>();
    final List<Comment> comments = new ArrayList<Comment>();
    final Map<String, Product> products = new LinkedHashMap<String, Product>();
    /** device id -> user id ("" when registered logged out) */
    final Map<String, String> devices = new HashMap<String, String>();
    /** image path -> {rgb, width, height} of the placeholder picture served there */
    final Map<String, int[]> images = new HashMap<String, int[]>();
    private final SecureRandom random = new SecureRandom();
    private int counter = 5000;

    Store(File seedFile, File dir) throws Exception {
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(seedFile), StandardCharsets.UTF_8)) {
            seed = new Gson().fromJson(in, Seed.class);
        }
        this.dir = dir;
        deleteTree(new File(dir, "uploads"));
        for (User u : seed.users) {
            users.put(u.id, u);
        }
        for (Product p : seed.products) {
            products.put(p.id, p);
        }
        List<Design> all = new ArrayList<Design>(seed.designs);
        all.addAll(seed.emptyRooms);
        all.addAll(seed.articles);
        for (Design d : all) {
            if (d.content == null) {
                d.content = "3".equals(d.tp) ? BASE_ARTICLES + d.id + ".html" : scene(d);
            }
            if (d.images == null) {
                String base = "/img/design/" + d.id + "/";
                d.images = new String[] {img(base + "i.jpg", d.color, 1024, 768), img(base + "b.jpg", d.color, 1024, 768),
                        img(base + "f.jpg", d.color, 1024, 768)};
            }
            if (d.mask == null && !"3".equals(d.tp)) {
                d.mask = img("/img/mask/" + d.id + ".png", d.color, 1024, 768);
            }
            items.put(d.id, d);
        }
        comments.addAll(seed.comments);
        // the vendors' textures (the lists' base-url + filename) are served whether or not a list was asked for
        for (String kind : new String[] {"wallpapers", "flooring"}) {
            for (Map.Entry<String, Vendor> e : seed.vendors.get(kind).entrySet()) {
                for (Map<String, String> t : e.getValue().items) {
                    img("/img/texture/" + kind + "/" + slug(e.getKey()) + "/" + slug(t.get("title")) + ".jpg", t.get("color"), 256, 256);
                }
            }
        }
    }

    static final String BASE_ARTICLES = StubServer.BASE + "/articles/";

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }

    /** The URL of a placeholder picture, recording its colour and default size for Images. */
    String img(String path, String color, int w, int h) {
        images.put(path, new int[] {rgb(color, path), w, h});
        return StubServer.FILES + path;
    }

    static int rgb(String color, String key) {
        if (color != null && color.matches("#[0-9a-fA-F]{6}")) {
            return Integer.parseInt(color.substring(1), 16);
        }
        // no colour given: one from the key, mid-bright so that text stays readable on it
        int h = key.hashCode();
        return 0x404040 | (h & 0x7f7f7f);
    }

    /** Saves an upload under target/stubserver/uploads and returns its URL. */
    String saveUpload(String relative, byte[] data) throws Exception {
        File f = new File(new File(dir, "uploads"), relative);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return StubServer.FILES + "/uploads/" + relative;
    }

    File upload(String relative) {
        return new File(new File(dir, "uploads"), relative);
    }

    String newId(String prefix) {
        return prefix + (++counter);
    }

    String token() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    String digits(int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) {
            s.append(random.nextInt(10));
        }
        return s.toString();
    }

    String newSession(User u) {
        String s = token();
        sessions.put(s, u.id);
        return s;
    }

    /** The user of session s, or null for a missing, logged-out ("-1") or unknown session. */
    User sessionUser(String s) {
        String uid = s == null ? null : sessions.get(s);
        return uid == null ? null : users.get(uid);
    }

    User userByEmail(String email) {
        for (User u : users.values()) {
            if (u.email != null && u.email.equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    User userByMobile(String mobile) {
        for (User u : users.values()) {
            if (mobile.equals(u.mobile)) {
                return u;
            }
        }
        return null;
    }

    String photo(User u) {
        return u.photo != null ? u.photo : img("/img/user/" + u.id + ".jpg", u.color, 200, 200);
    }

    /** A design, empty room or article that exists and is not deleted. */
    Design item(String id) {
        Design d = id == null ? null : items.get(id);
        return d == null || d.status == 2 ? null : d;
    }

    int commentCount(String itemId) {
        int n = 0;
        for (Comment c : comments) {
            if (c.item.equals(itemId)) {
                n++;
            }
        }
        return n;
    }

    /** A scene (the app's design JSON) with the design's products on the floor of a default room. */
    String scene(Design d) {
        JsonObject s = new JsonObject();
        s.addProperty("sceneName", d.title);
        s.addProperty("version", "1.2");
        s.addProperty("timeStamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(d.t * 1000)));
        // as the app writes it for a scene made from a camera photo (AnalyzeActivity sets it)
        s.addProperty("camera_rotation_aligned", true);
        s.addProperty("globalScale", "1.0");
        s.addProperty("scaleLock", false);
        s.addProperty("cameraXFOV", "60.0");
        s.addProperty("cameraYFOV", "47.0");
        JsonObject size = new JsonObject();
        size.addProperty("Width", 1024);
        size.addProperty("Height", 768);
        s.add("imageSize", size);
        // the device's rotation as the app reads it (Scene, MatrixHelper.computeAlignAngle): held
        // upright in landscape, camera pitched down by 20 degrees
        double a = Math.toRadians(20);
        float c = (float) Math.cos(a), n = (float) Math.sin(a);
        float[] m = {0, -1, 0, 0, c, 0, n, 0, -n, 0, c, 0, 0, 0, 0, 1};
        JsonArray matrix = new JsonArray();
        for (float f : m) {
            matrix.add(f);
        }
        s.add("matrix", matrix);
        JsonArray cube = new JsonArray();
        // metres, y up, the floor at 0 (the camera stands 1.5 m above it); corners back left, back
        // right, front right, front left
        float[][] corners = {{-3, 0, -9}, {3, 0, -9}, {3, 0, -3}, {-3, 0, -3}};
        for (float[] p : corners) {
            cube.add(xyz(p[0], p[1], p[2]));
        }
        s.add("cube", cube);
        JsonArray models = new JsonArray();
        int i = 0;
        for (String pid : d.products) {
            Product p = products.get(pid);
            if (p == null) {
                continue;
            }
            JsonObject model = xyz(-2 + 2 * (i % 3), 0, -7 + 2 * (i / 3));
            model.addProperty("productId", p.id);
            // 1 = the model's own size (its centimetres)
            model.addProperty("scale", 1.0);
            model.addProperty("yRot", 0.0);
            model.addProperty("zIndex", Integer.parseInt(p.zIndex));
            model.addProperty("isLocked", false);
            if (!p.children.isEmpty()) {
                JsonArray children = new JsonArray();
                for (Child ch : p.children) {
                    JsonObject cm = xyz(ch.position[0], ch.position[1], ch.position[2]);
                    cm.addProperty("productId", ch.id);
                    cm.addProperty("scale", 1.0);
                    cm.addProperty("yRot", ch.rotation);
                    cm.addProperty("zIndex", 0);
                    cm.addProperty("isLocked", false);
                    children.add(cm);
                }
                model.add("models", children);
            }
            models.add(model);
            i++;
        }
        s.add("models", models);
        return s.toString();
    }

    private static JsonObject xyz(float x, float y, float z) {
        JsonObject o = new JsonObject();
        o.addProperty("x", x);
        o.addProperty("y", y);
        o.addProperty("z", z);
        return o;
    }

    /** Product ids placed in a scene JSON (top level and assembly children). */
    static List<String> sceneProducts(String scene) {
        List<String> ids = new ArrayList<String>();
        try {
            collect(com.google.gson.JsonParser.parseString(scene).getAsJsonObject(), ids);
        } catch (Exception e) {
            // not a scene
        }
        return ids;
    }

    private static void collect(JsonObject o, List<String> ids) {
        if (o.has("models") && o.get("models").isJsonArray()) {
            for (com.google.gson.JsonElement e : o.getAsJsonArray("models")) {
                JsonObject m = e.getAsJsonObject();
                if (m.has("productId") && !ids.contains(m.get("productId").getAsString())) {
                    ids.add(m.get("productId").getAsString());
                }
                collect(m, ids);
            }
        }
    }

    /** An item as the design stream, favourites and galleries list it. */
    JsonObject streamItem(Design d) {
        User u = users.get(d.uid);
        JsonObject o = new JsonObject();
        o.addProperty("id", d.id);
        o.addProperty("tp", d.tp);
        o.addProperty("t", d.title);
        o.addProperty("d", d.d);
        o.addProperty("url", d.images[2]);
        o.addProperty("lk", d.likes.size());
        o.addProperty("cmt", commentCount(d.id));
        o.addProperty("uid", d.uid);
        o.addProperty("uthumb", u == null ? "" : photo(u));
        o.addProperty("author", u == null ? "" : u.fullName());
        o.addProperty("pro", String.valueOf(u != null && u.pro()));
        o.addProperty("rnk", d.rank);
        o.addProperty("pcnt", d.products.size());
        if ("3".equals(d.tp)) {
            o.addProperty("c", d.content);
        }
        return o;
    }

    /** An item's details (getGalleryItem): scene, images, mask, author and shopping list. */
    JsonObject details(Design d) {
        User u = users.get(d.uid);
        JsonObject o = StubServer.ok();
        o.addProperty("id", d.id);
        o.addProperty("tp", d.tp);
        o.addProperty("type", d.tp);
        o.addProperty("title", d.title);
        o.addProperty("d", d.d);
        o.addProperty("content", d.content);
        JsonArray imgs = new JsonArray();
        for (String i : d.images) {
            imgs.add(i);
        }
        o.add("images", imgs);
        o.addProperty("url", d.images[2]);
        o.addProperty("mask", d.mask == null ? "" : d.mask);
        o.addProperty("rt", d.rt);
        o.addProperty("status", d.status);
        o.addProperty("uname", u == null ? "" : u.fullName());
        o.addProperty("uid", d.uid);
        o.addProperty("uthumb", u == null ? "" : photo(u));
        o.addProperty("pro", String.valueOf(u != null && u.pro()));
        o.addProperty("lk", d.likes.size());
        o.addProperty("cmt", commentCount(d.id));
        o.addProperty("pcnt", d.products.size());
        JsonArray list = new JsonArray();
        for (String pid : d.products) {
            Product p = products.get(pid);
            if (p != null) {
                JsonObject s = new JsonObject();
                s.addProperty("u", p.id);
                s.addProperty("n", p.name);
                s.addProperty("v", p.vendor);
                s.addProperty("vu", vendorIcon(p.vendor));
                JsonObject retailer = new JsonObject();
                retailer.addProperty("n", p.vendor);
                retailer.addProperty("u", vendorIcon(p.vendor));
                retailer.addProperty("p", p.price);
                JsonArray r = new JsonArray();
                r.add(retailer);
                s.add("r", r);
                JsonArray pi = new JsonArray();
                pi.add(productImage(p));
                s.add("images", pi);
                list.add(s);
            }
        }
        o.add("items", list);
        return o;
    }

    String productImage(Product p) {
        return img("/img/product/" + p.id + "/iso.jpg", p.color, 300, 300);
    }

    String vendorIcon(String vendor) {
        return img("/img/vendor/" + slug(vendor) + ".png", null, 96, 96);
    }

    static String slug(String s) {
        return s.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-");
    }
}
