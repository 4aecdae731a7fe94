// Stand-in for the app's servers (not served): designs, empty rooms and articles. The design
// stream (pages, type, room filter, sort), item details (public and private), saving a design
// (multipart: images and scene stored), status, title/description, duplicate, likes, comments
// and the share pages. Replies come from the current state: a like changes the count, a comment
// is listed, a saved design shows in the stream (when public) and in its owner's profile.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import stubserver.StubServer.Part;
import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;
import stubserver.StubServer.Route;
import stubserver.Store.Comment;
import stubserver.Store.Design;
import stubserver.Store.User;

final class Designs {

    private Designs() {
    }

    static void register(Map<String, Route> routes) {
        routes.put("/api/designs", Designs::stream);
        routes.put("/api/item", Designs::item);
        routes.put("/api/item/private", r -> {
            String s = r.param("s");
            if (s != null && !"-1".equals(s) && store().sessionUser(s) == null) {
                return Reply.json(StubServer.er("19"));
            }
            return item(r);
        });
        routes.put("/api/design/save", Designs::save);
        routes.put("/api/design/status", r -> owned(r, (u, d) -> {
            int status = Integer.parseInt(r.param("status", "x"));
            if (status < 0 || status > 2) {
                throw new NumberFormatException();
            }
            d.status = status;
        }));
        routes.put("/api/design/meta", r -> owned(r, (u, d) -> {
            d.title = r.param("title", d.title);
            d.d = r.param("description", "");
        }));
        routes.put("/api/design/duplicate", r -> {
            User u = store().sessionUser(r.param("s"));
            if (u == null) {
                return Reply.json(StubServer.er("19"));
            }
            Design d = store().item(r.param("id"));
            if (d == null || !"1".equals(d.tp) || (!u.id.equals(d.uid) && d.status == 0)) {
                return Reply.json(StubServer.er("124"));
            }
            Design c = new Design();
            c.id = store().newId("D");
            c.uid = u.id;
            c.title = d.title;
            c.d = d.d;
            c.rt = d.rt;
            c.content = d.content;
            c.mask = d.mask;
            c.color = d.color;
            c.original = d.id;
            c.status = 0;
            c.t = System.currentTimeMillis() / 1000;
            c.products = new ArrayList<String>(d.products);
            c.images = d.images.clone();
            store().items.put(c.id, c);
            JsonObject o = StubServer.ok();
            o.addProperty("id", c.id);
            return Reply.json(o);
        });
        routes.put("/api/like", r -> {
            User u = store().sessionUser(r.param("s"));
            if (u == null) {
                return Reply.json(StubServer.er("19"));
            }
            Design d = store().item(r.param("itm"));
            if (d == null) {
                return Reply.json(StubServer.er("124"));
            }
            if ("false".equals(r.param("like"))) {
                d.likes.remove(u.id);
            } else {
                d.likes.add(u.id);
            }
            JsonObject o = StubServer.ok();
            o.addProperty("lk", d.likes.size());
            return Reply.json(o);
        });
        routes.put("/api/likes", r -> {
            // the users who like an item, paged by offset and limit
            Design d = store().item(r.param("id"));
            if (d == null) {
                return Reply.json(StubServer.er("124"));
            }
            List<String> ids = new ArrayList<String>(d.likes);
            Collections.reverse(ids);
            int offset = Math.min(ids.size(), r.intParam("offset", 0));
            JsonArray users = new JsonArray();
            for (String id : ids.subList(offset, Math.min(ids.size(), offset + r.intParam("limit", 20)))) {
                User u = store().users.get(id);
                JsonObject e = new JsonObject();
                e.addProperty("n", u.fullName());
                e.addProperty("p", store().photo(u));
                e.addProperty("id", u.id);
                users.add(e);
            }
            JsonObject o = StubServer.ok();
            o.add("users", users);
            return Reply.json(o);
        });
        routes.put("/api/comments", Designs::comments);
        routes.put("/api/comment", Designs::addComment);
        routes.put("/share/design", r -> {
            Design d = store().item(r.param("id"));
            if (d == null || d.status == 0) {
                return Reply.status(404, "no such design");
            }
            User u = store().users.get(d.uid);
            return Reply.html("<html><head><title>" + esc(d.title) + "</title></head><body><h1>" + esc(d.title) + "</h1><p>"
                    + esc(u == null ? "" : u.fullName()) + "</p><img src=\"" + d.images[2] + "\" width=\"100%\"><p>" + esc(d.d)
                    + "</p></body></html>");
        });
        routes.put("/articles/*", r -> {
            Design d = store().item(r.path.substring("/articles/".length()).replace(".html", ""));
            if (d == null || !"3".equals(d.tp)) {
                return Reply.status(404, "no such article");
            }
            StringBuilder links = new StringBuilder();
            for (Design x : store().items.values()) {
                if ("1".equals(x.tp) && x.status == 3) {
                    links.append("<p><a href=\"").append(StubServer.BASE).append("/share/design?id=").append(x.id).append("\">")
                            .append(esc(x.title)).append("</a></p>");
                }
            }
            return Reply.html("<html><body><h1>" + esc(d.title) + "</h1><img src=\"" + d.images[2] + "\" width=\"100%\"><p>"
                    + esc(d.d) + "</p>" + links + "</body></html>");
        });
    }

    private static Store store() {
        return StubServer.store;
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * A page of the stream: start is the page number (0, 1, ...) and count the page size; ft 1 or 2
     * community designs (public and featured), 3 articles, 4 empty rooms; frt a room type; s the
     * order: n editors' pick (featured, then rank), d newest, p or pop most liked.
     */
    private static Reply stream(Req r) {
        String ft = r.param("ft", "1");
        String kind = "4".equals(ft) ? "4" : "3".equals(ft) ? "3" : "1";
        String room = r.param("frt");
        List<Design> list = new ArrayList<Design>();
        for (Design d : store().items.values()) {
            if (kind.equals(d.tp) && (d.status == 1 || d.status == 3) && (room == null || room.equals(d.rt))) {
                list.add(d);
            }
        }
        String sort = r.param("s", "n");
        Comparator<Design> newest = (a, b) -> Long.compare(b.t, a.t);
        if (sort.startsWith("p")) {
            list.sort(Comparator.<Design>comparingInt(d -> -d.likes.size()).thenComparing(newest));
        } else if (sort.equals("d")) {
            list.sort(newest);
        } else {
            list.sort(Comparator.<Design>comparingInt(d -> d.status == 3 ? 0 : 1).thenComparingInt(d -> -d.rank)
                    .thenComparing(newest));
        }
        int count = Math.max(1, r.intParam("count", 10));
        int from = Math.min(list.size(), Math.max(0, r.intParam("start", 0)) * count);
        JsonArray items = new JsonArray();
        for (Design d : list.subList(from, Math.min(list.size(), from + count))) {
            items.add(store().streamItem(d));
        }
        JsonObject o = StubServer.ok();
        o.add("items", items);
        o.addProperty("total", list.size());
        return Reply.json(o);
    }

    /** Item details by itm (query or JSON body); "124" when the item does not exist or was deleted. */
    private static Reply item(Req r) {
        Design d = store().item(r.param("itm", r.param("id")));
        return Reply.json(d == null ? StubServer.er("124") : store().details(d));
    }

    interface Change {
        void apply(User u, Design d);
    }

    /** A change to a design of the session's user: "19" unknown session, "124" not the user's design, "1" bad value. */
    private static Reply owned(Req r, Change change) {
        User u = store().sessionUser(r.param("s"));
        if (u == null) {
            return Reply.json(StubServer.er("19"));
        }
        Design d = store().item(r.param("id"));
        if (d == null || !u.id.equals(d.uid)) {
            return Reply.json(StubServer.er("124"));
        }
        try {
            change.apply(u, d);
        } catch (NumberFormatException e) {
            return Reply.json(StubServer.er("1"));
        }
        return Reply.json(StubServer.ok());
    }

    /**
     * Saves a design (multipart): text parts s, n, json, sid, d, rt, status, o, pSpots; image parts
     * background, final, initial and mask (a blank text part when there is none). sid names a
     * design of the user to update; otherwise a new design is made.
     */
    private static Reply save(Req r) throws Exception {
        User u = store().sessionUser(r.param("s"));
        if (u == null) {
            return Reply.json(StubServer.er("19"));
        }
        Map<String, Part> parts = r.parts();
        if (r.param("json") == null || !parts.containsKey("final")) {
            return Reply.json(StubServer.er("1"));
        }
        Design d = store().item(r.param("sid"));
        if (d == null || !u.id.equals(d.uid)) {
            d = new Design();
            d.id = store().newId("D");
            d.uid = u.id;
            store().items.put(d.id, d);
        }
        d.title = r.param("n", "");
        d.d = r.param("d", "").trim();
        d.rt = r.param("rt", "");
        d.content = r.param("json");
        d.original = r.param("o");
        d.pSpots = r.param("pSpots");
        d.status = r.intParam("status", 0) == 1 ? 1 : 0;
        d.t = System.currentTimeMillis() / 1000;
        d.products = Store.sceneProducts(d.content);
        String dir = "designs/" + d.id + "/";
        d.images = new String[] {save(parts, "initial", dir + "initial.jpg"), save(parts, "background", dir + "background.png"),
                save(parts, "final", dir + "f.jpg")};
        Part mask = parts.get("mask");
        d.mask = mask != null && mask.filename != null ? store().saveUpload(dir + "mask.png", mask.data) : null;
        JsonObject o = StubServer.ok();
        o.addProperty("id", d.id);
        o.addProperty("urlInitial", d.images[0]);
        o.addProperty("urlBack", d.images[1]);
        o.addProperty("urlFinal", d.images[2]);
        return Reply.json(o);
    }

    private static String save(Map<String, Part> parts, String name, String file) throws Exception {
        Part p = parts.get(name);
        return p == null ? "" : store().saveUpload(file, p.data);
    }

    /**
     * Comments of an item, newest first: limit per page, offset the page number counted from 1
     * (as the app sends it). cnt is the total.
     */
    private static Reply comments(Req r) {
        String id = r.param("id", "");
        if (store().item(id) == null) {
            return Reply.json(StubServer.er("124"));
        }
        List<Comment> list = new ArrayList<Comment>();
        for (Comment c : store().comments) {
            if (c.item.equals(id)) {
                list.add(c);
            }
        }
        list.sort((a, b) -> Long.compare(b.t, a.t));
        int limit = Math.max(1, r.intParam("limit", 10));
        int from = Math.min(list.size(), Math.max(0, r.intParam("offset", 1) - 1) * limit);
        JsonArray a = new JsonArray();
        for (Comment c : list.subList(from, Math.min(list.size(), from + limit))) {
            a.add(comment(c));
        }
        JsonObject o = StubServer.ok();
        o.addProperty("cnt", list.size());
        o.add("comments", a);
        return Reply.json(o);
    }

    private static JsonObject comment(Comment c) {
        User u = store().users.get(c.uid);
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.add("author", author(u));
        o.addProperty("body", c.body);
        o.addProperty("bodyTranslated", c.body);
        o.addProperty("timestamp", String.valueOf(c.t));
        for (Comment p : store().comments) {
            if (p.id.equals(c.replyTo)) {
                JsonObject in = new JsonObject();
                in.add("author", author(store().users.get(p.uid)));
                o.add("inReplyTo", in);
            }
        }
        return o;
    }

    private static JsonObject author(User u) {
        JsonObject a = new JsonObject();
        a.addProperty("id", u.id);
        a.addProperty("imageUrl", store().photo(u));
        a.addProperty("displayName", u.fullName());
        return a;
    }

    /** Adds a comment (itm, txt; pid the comment replied to). */
    private static Reply addComment(Req r) {
        User u = store().sessionUser(r.param("s"));
        if (u == null) {
            return Reply.json(StubServer.er("19"));
        }
        if (r.param("itm") == null || r.param("txt") == null) {
            return Reply.json(StubServer.er("1"));
        }
        if (store().item(r.param("itm")) == null) {
            return Reply.json(StubServer.er("124"));
        }
        Comment c = new Comment();
        c.id = store().newId("c");
        c.item = r.param("itm");
        c.uid = u.id;
        c.body = r.param("txt");
        c.replyTo = r.param("pid");
        c.t = System.currentTimeMillis();
        store().comments.add(c);
        JsonObject o = StubServer.ok();
        o.addProperty("cid", c.id);
        o.addProperty("timestamp", String.valueOf(c.t));
        return Reply.json(o);
    }
}
