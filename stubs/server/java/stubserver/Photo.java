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
     * The room box of a photo (the upload's "url", or w and h), in the shape the app's box renderer
     * reads: "imageSize" {Width, Height}, the fields of view "cameraXFOV" and "cameraYFOV"
     * (degrees), the camera's direction "startVector" and up vector "endVector" (engine axes: y
     * down, z ahead) and "floor", the four floor corners {x, y} in image pixels (back-left,
     * back-right, front-right, front-left). All follow from the image's size: a camera 1.5 m above
     * the floor, looking down the more the taller the picture and turned a little with its width,
     * sees a floor 4 m wide from 3 to 6 m ahead.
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
        double pitch = Math.toRadians(12 + 8 / aspect), yaw = Math.toRadians(8 * (aspect - 1));
        double fovY = 2 * Math.atan(0.5 / Math.max(0.75, aspect)), fovX = 2 * Math.atan(aspect * Math.tan(fovY / 2));
        // the camera's axes: ahead, down and right
        double[] ahead = {Math.sin(yaw) * Math.cos(pitch), Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch)};
        double[] down = {-Math.sin(yaw) * Math.sin(pitch), Math.cos(pitch), -Math.cos(yaw) * Math.sin(pitch)};
        double[] right = {Math.cos(yaw), 0, -Math.sin(yaw)};
        JsonObject o = StubServer.ok();
        o.addProperty("id", url == null ? "" : url);
        JsonObject size = new JsonObject();
        size.addProperty("Width", w);
        size.addProperty("Height", h);
        o.add("imageSize", size);
        o.addProperty("cameraXFOV", round(Math.toDegrees(fovX)));
        o.addProperty("cameraYFOV", round(Math.toDegrees(fovY)));
        o.add("startVector", vector(ahead[0], ahead[1], ahead[2]));
        o.add("endVector", vector(-down[0], -down[1], -down[2]));
        JsonArray floor = new JsonArray();
        double[][] corners = {{-2, 6}, {2, 6}, {2, 3}, {-2, 3}};
        for (double[] c : corners) {
            // from the camera to the floor point (x, 0, z), the camera standing at (0, -1.5, 0)
            double[] v = {c[0], 1.5, c[1]};
            double z = dot(v, ahead);
            JsonObject p = new JsonObject();
            p.addProperty("x", round(w / 2.0 + dot(v, right) / z / Math.tan(fovX / 2) * w / 2));
            p.addProperty("y", round(h / 2.0 + dot(v, down) / z / Math.tan(fovY / 2) * h / 2));
            floor.add(p);
        }
        o.add("floor", floor);
        return Reply.json(o);
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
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
