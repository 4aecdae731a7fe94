// Stand-in for the app's servers (not served): photos and painting. Image upload (multipart, any
// file part) giving an id and URL (with ?profile, the new profile photo of the session's user);
// the analysis of an uploaded room photo, a plain stand-in of image analysis that computes a room
// box from the image's size; the vendors' colour, wallpaper and flooring lists with their
// textures; the AR video share (a presigned upload URL, the PUT target and the share page).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import stubserver.StubServer.Part;
import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;
import stubserver.StubServer.Route;
import stubserver.Store.Vendor;

final class Photo {

    /** presigned upload path -> the signature it was issued with */
    private static final Map<String, String> presigned = new HashMap<String, String>();

    private Photo() {
    }

    static void reset() {
        presigned.clear();
    }

    static void register(Map<String, Route> routes) {
        reset();
        routes.put("/upload", r -> {
            Part image = null;
            for (Part p : r.parts().values()) {
                if (p.filename != null && p.data.length > 0) {
                    image = p;
                    break;
                }
            }
            if (image == null) {
                return Reply.json(StubServer.er("1"));
            }
            String id = store().newId("p");
            boolean png = image.filename.toLowerCase().endsWith(".png");
            String url = store().saveUpload("photos/" + id + (png ? ".png" : ".jpg"), image.data);
            // ?profile: the session's user gets the picture as profile photo
            if (r.query.containsKey("profile")) {
                Store.User u = store().sessionUser(r.param("s"));
                if (u == null) {
                    return Reply.json(StubServer.er("19"));
                }
                u.photo = url;
            }
            JsonObject o = StubServer.ok();
            o.addProperty("id", id);
            o.addProperty("url", url);
            return Reply.json(o);
        });
        routes.put("/analyze", Photo::analyze);
        routes.put("/vendors/*", Photo::vendor);
        routes.put("/presign", r -> {
            String uid = r.param("uid"), name = r.param("name");
            if (uid == null || name == null || !store().users.containsKey(uid) || name.contains("/")) {
                return Reply.json(StubServer.er("1"));
            }
            String path = "ar/" + uid + "/" + name;
            String sig = store().token();
            presigned.put(path, sig);
            JsonObject o = StubServer.ok();
            o.addProperty("preSignedURL", StubServer.FILES + "/put/" + path + "?sig=" + sig);
            o.addProperty("fileURL", StubServer.FILES + "/uploads/" + path);
            return Reply.json(o);
        });
        routes.put("/put/*", r -> {
            String path = r.path.substring("/put/".length());
            String sig = presigned.get(path);
            if (!"PUT".equals(r.method) || sig == null || !sig.equals(r.param("sig"))) {
                return Reply.status(403, "not a presigned upload");
            }
            store().saveUpload(path, r.body);
            return Reply.text("");
        });
        routes.put("/share/ar", r -> {
            String video = r.param("video");
            if (video == null) {
                return Reply.status(404, "no video");
            }
            return Reply.html("<html><body><h1>AR design</h1><video controls width=\"100%\" src=\"" + Designs.esc(video)
                    + "\"></video></body></html>");
        });
    }

    private static Store store() {
        return StubServer.store;
    }

    /**
     * The room box of a photo (the upload's "url", or w and h): the camera's pitch and yaw, the
     * field of view, the directions of the floor's two edges and the four floor corners in the
     * photo (pixels), all computed from the image's size.
     */
    private static Reply analyze(Req r) throws Exception {
        int w = r.intParam("w", 0), h = r.intParam("h", 0);
        String url = r.param("url");
        if ((w <= 0 || h <= 0) && url != null && url.startsWith(StubServer.FILES + "/uploads/")) {
            File f = store().upload(url.substring((StubServer.FILES + "/uploads/").length()));
            BufferedImage img = f.isFile() ? ImageIO.read(f) : null;
            if (img != null) {
                w = img.getWidth();
                h = img.getHeight();
            }
        }
        if (w <= 0 || h <= 0) {
            return Reply.json(StubServer.er("1"));
        }
        double aspect = (double) w / h;
        // a wider picture looks at the room from further to the side and less steeply
        double pitch = 55 + 10 / aspect;
        double yaw = 30 + 7.5 * aspect;
        double fovY = 2 * Math.toDegrees(Math.atan(0.5 / Math.max(1.0, aspect)));
        JsonObject o = StubServer.ok();
        o.addProperty("id", url == null ? "" : url);
        JsonObject size = new JsonObject();
        size.addProperty("Width", w);
        size.addProperty("Height", h);
        o.add("imageSize", size);
        o.addProperty("cameraPitch", round(pitch));
        o.addProperty("cameraYaw", round(yaw));
        o.addProperty("cameraYFOV", round(fovY));
        o.addProperty("cameraXFOV", round(2 * Math.toDegrees(Math.atan(aspect * Math.tan(Math.toRadians(fovY / 2))))));
        double a = Math.toRadians(yaw);
        o.add("startVector", vector(Math.sin(a), 0, Math.cos(a)));
        o.add("endVector", vector(Math.cos(a), 0, -Math.sin(a)));
        JsonArray floor = new JsonArray();
        double[][] corners = {{0.2, 0.62}, {0.8, 0.62}, {0.95, 0.95}, {0.05, 0.95}};
        for (double[] c : corners) {
            JsonObject p = new JsonObject();
            p.addProperty("x", Math.round(c[0] * w));
            p.addProperty("y", Math.round(c[1] * h));
            floor.add(p);
        }
        o.add("floor", floor);
        return Reply.json(o);
    }

    private static double round(double v) {
        return Math.round(v * 1000) / 1000.0;
    }

    private static JsonObject vector(double x, double y, double z) {
        JsonObject v = new JsonObject();
        v.addProperty("x", round(x));
        v.addProperty("y", round(y));
        v.addProperty("z", round(z));
        return v;
    }

    /**
     * /vendors/colors|wallpapers|flooring/<vendor>.json: the lists ColorsParser, WallpapersParser
     * and FlooringParser read; textures are placeholder pictures under /img/texture/.
     */
    private static Reply vendor(Req r) throws Exception {
        String[] p = r.path.split("/");
        if (p.length == 3 && p[2].endsWith(".html")) {
            // the vendor's page (config "url"); item names a texture
            return Reply.html("<html><body><h1>" + Designs.esc(p[2].replace(".html", "")) + "</h1><p>"
                    + Designs.esc(r.param("item", "")) + "</p></body></html>");
        }
        if (p.length != 4 || !store().seed.vendors.containsKey(p[2])) {
            return Reply.status(404, "no such vendor list");
        }
        String kind = p[2];
        Vendor vendor = null;
        for (Map.Entry<String, Vendor> e : store().seed.vendors.get(kind).entrySet()) {
            if ((Store.slug(e.getKey()) + ".json").equals(p[3])) {
                vendor = e.getValue();
            }
        }
        if (vendor == null) {
            return Reply.status(404, "no such vendor");
        }
        JsonObject o = StubServer.ok();
        if (kind.equals("colors")) {
            // palettes by category; each category map entry is itself a JSON string
            JsonArray categories = new JsonArray();
            JsonArray pallets = new JsonArray();
            Map<String, JsonArray> lists = new java.util.LinkedHashMap<String, JsonArray>();
            for (Map<String, String> c : vendor.items) {
                JsonArray list = lists.get(c.get("cat_id"));
                if (list == null) {
                    list = new JsonArray();
                    lists.put(c.get("cat_id"), list);
                    JsonObject cat = new JsonObject();
                    cat.addProperty("cat_id", c.get("cat_id"));
                    cat.addProperty("cat_color", c.get("color"));
                    categories.add(cat.toString());
                    JsonObject pallet = new JsonObject();
                    pallet.addProperty("cat_id", c.get("cat_id"));
                    pallet.add("list", list);
                    pallets.add(pallet);
                }
                JsonObject color = new JsonObject();
                color.addProperty("title", c.get("title"));
                color.addProperty("color", c.get("color"));
                list.add(color);
            }
            o.add("category_map", categories);
            o.add("pallets", pallets);
        } else {
            String slug = p[3].substring(0, p[3].length() - ".json".length());
            String base = "/img/texture/" + kind + "/" + slug + "/";
            o.addProperty("base-url", StubServer.FILES + base);
            JsonArray tiles = new JsonArray();
            for (Map<String, String> t : vendor.items) {
                String file = Store.slug(t.get("title")) + ".jpg";
                store().img(base + file, t.get("color"), 256, 256);
                JsonObject tile = new JsonObject();
                tile.addProperty("filename", file);
                tile.addProperty("title", t.get("title"));
                tile.addProperty("tileSize", Integer.parseInt(t.get("tileSize")));
                tile.addProperty("url", StubServer.BASE + "/vendors/" + slug + ".html?item=" + URLEncoder.encode(t.get("title"), "UTF-8"));
                tiles.add(tile);
            }
            o.add(kind.equals("flooring") ? "floortiles" : "wallpapers", tiles);
        }
        return Reply.json(o);
    }
}
