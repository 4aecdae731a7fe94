// Stand-in for the app's servers (not served): the image and file host. Every picture it serves is
// a placeholder it draws itself, one solid colour per item (the seed's colour) at the size asked
// (?w=&h=) or the item's default size; design masks are drawn as colour-coded room regions. Files
// the app uploaded are served back from target/stubserver/uploads.
package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import javax.imageio.ImageIO;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;
import stubserver.StubServer.Route;

final class Images {

    private Images() {
    }

    static void register(Map<String, Route> routes) {
        routes.put("/img/*", r -> picture(r.path, r));
        routes.put("/uploads/*", r -> uploaded(r.path.substring("/uploads/".length())));
        // the image resizer: /resize/<image URL>?w=&h=
        routes.put("/resize/*", r -> {
            String rest = r.path.substring("/resize".length());
            int i = rest.indexOf("/img/");
            if (i >= 0) {
                return picture(rest.substring(i), r);
            }
            i = rest.indexOf("/uploads/");
            return i >= 0 ? uploaded(rest.substring(i + "/uploads/".length())) : Reply.status(404, "not an image");
        });
    }

    static Reply uploaded(String relative) throws Exception {
        File f = StubServer.store.upload(relative);
        if (relative.contains("..") || !f.isFile()) {
            return Reply.status(404, "no such upload");
        }
        return Reply.bytes(type(relative), Files.readAllBytes(f.toPath()));
    }

    static String type(String name) {
        String n = name.toLowerCase();
        return n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg"
                : n.endsWith(".mp4") ? "video/mp4" : n.endsWith(".json") ? "application/json" : "application/octet-stream";
    }

    private static Reply picture(String path, Req r) throws Exception {
        int[] spec = StubServer.store.images.get(path);
        if (spec == null) {
            spec = new int[] {Store.rgb(null, path), 512, 384};
        }
        int w = Math.min(4096, Math.max(1, r.intParam("w", spec[1])));
        int h = Math.min(4096, Math.max(1, r.intParam("h", spec[2])));
        BufferedImage img = path.startsWith("/img/mask/") ? mask(w, h) : solid(spec[0], w, h);
        boolean png = path.endsWith(".png");
        return Reply.bytes(png ? "image/png" : "image/jpeg", encode(img, png ? "png" : "jpg"));
    }

    static BufferedImage solid(int rgb, int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return img;
    }

    /** A room's regions in distinct greys: ceiling, left, back and right wall, floor. */
    static BufferedImage mask(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        // For a 400 by 200 mask: l=100, rr=300, t=40, b=130.
        int l = w / 4, rr = w * 3 / 4, t = h / 5, b = h * 13 / 20;
        fill(g, 0xc0c0c0, new int[] {0, w, rr, l}, new int[] {0, 0, t, t});
        fill(g, 0x606060, new int[] {0, l, l, 0}, new int[] {0, t, b, h});
        fill(g, 0x808080, new int[] {l, rr, rr, l}, new int[] {t, t, b, b});
        fill(g, 0xa0a0a0, new int[] {rr, w, w, rr}, new int[] {t, 0, h, b});
        fill(g, 0x404040, new int[] {l, rr, w, 0}, new int[] {b, b, h, h});
        g.dispose();
        return img;
    }

    private static void fill(Graphics2D g, int rgb, int[] xs, int[] ys) {
        g.setColor(new Color(rgb));
        g.fillPolygon(xs, ys, xs.length);
    }

    /** Digits drawn as seven-segment bars (no font needed), dark on light: the login image code. */
    static BufferedImage digits(String code) {
        int cw = 24, ch = 40, pad = 8;
        BufferedImage img = new BufferedImage(pad + code.length() * (cw + pad), ch + 2 * pad, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xf0e8d0));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(new Color(0x203040));
        // segments a..g of each digit, as bits
        int[] seg = {0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f};
        for (int i = 0; i < code.length(); i++) {
            int bits = seg[code.charAt(i) - '0'];
            int x = pad + i * (cw + pad), y = pad, s = 4, half = ch / 2;
            if ((bits & 1) != 0) g.fillRect(x, y, cw, s);
            if ((bits & 2) != 0) g.fillRect(x + cw - s, y, s, half);
            if ((bits & 4) != 0) g.fillRect(x + cw - s, y + half, s, half);
            if ((bits & 8) != 0) g.fillRect(x, y + ch - s, cw, s);
            if ((bits & 16) != 0) g.fillRect(x, y + half, s, half);
            if ((bits & 32) != 0) g.fillRect(x, y, s, half);
            if ((bits & 64) != 0) g.fillRect(x, y + half - s / 2, cw, s);
        }
        g.dispose();
        return img;
    }

    static byte[] encode(BufferedImage img, String format) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }
}
