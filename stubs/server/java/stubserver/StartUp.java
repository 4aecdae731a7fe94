// Stand-in for the app's servers (not served): what the app fetches while it starts. The config
// JSON ("plist"), served under every config URL the code names, with each configurable URL
// pointing at this server; version check, room types, banner, home slideshow images, model changes
// and the test-only endpoints (/test/codes, /test/reset, /test/garble, /test/version, /test/devices).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.Map;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;
import stubserver.StubServer.Route;

/**
 * Fills the shared route map with the start-up endpoints; each handler reaches the store through
 * store(), so a /test/reset that replaces StubServer.store takes effect on the next request
 * without re-registering. config() rebuilds the whole plist on every call from the API, FILES,
 * BASE and CATALOG prefixes and the seed, so seed changes show up in the next config fetch.
 */
final class StartUp {

    private StartUp() {
    }

    static void register(Map<String, Route> routes) {
        // https://dev-assets.example/ConfigFiles/..., https://config-assets.example/configfiles/...,
        // the staging hosts: the same config
        routes.put("/ConfigFiles/*", r -> Reply.json(config()));
        routes.put("/configfiles/*", r -> Reply.json(config()));
        routes.put("/api/version", StartUp::version);
        routes.put("/api/roomtypes", r -> {
            JsonObject o = StubServer.ok();
            JsonArray lst = new JsonArray();
            for (Map<String, String> t : store().seed.roomTypes) {
                JsonObject e = new JsonObject();
                e.addProperty("id", t.get("id"));
                e.addProperty("d", t.get("d"));
                lst.add(e);
            }
            o.add("lst", lst);
            return Reply.json(o);
        });
        routes.put("/api/homeimages", r -> {
            JsonObject o = StubServer.ok();
            JsonArray images = new JsonArray();
            int i = 0;
            for (String color : store().seed.homeImages) {
                JsonObject e = new JsonObject();
                e.addProperty("url", store().img("/img/home/" + (++i) + ".jpg", color, 1280, 800));
                images.add(e);
            }
            o.add("Images", images);
            return Reply.json(o);
        });
        routes.put("/api/banner", r -> {
            // tp 7 is the phone banner, 8 the tablet one
            String tp = r.param("tp", "7");
            Map<String, String> b = store().seed.banner;
            JsonObject link = new JsonObject();
            link.addProperty("link", "banner:" + StubServer.BASE + "/banner.html?tp=" + tp);
            link.addProperty("image", store().img("/img/banner/" + tp + ".jpg", b.get("color"),
                    "8".equals(tp) ? 1024 : 640, "8".equals(tp) ? 768 : 960));
            JsonArray list = new JsonArray();
            list.add(link);
            JsonObject o = StubServer.ok();
            o.add("image_link", list);
            return Reply.json(o);
        });
        routes.put("/banner.html", r -> Reply.html("<html><body><h1>" + store().seed.banner.get("title") + "</h1>"
                + "<p><a href=\"ezhome://outapp/facebookfollow\">Facebook</a> <a href=\"ezhome://outapp/twitterfollow\">Twitter</a> "
                + "<a href=\"ezhome://outapp/insfollow\">Instagram</a></p></body></html>"));
        routes.put("/about.html", r -> Reply.html("<html><body><h1>Room Planner</h1><p>About this app.</p></body></html>"));
        routes.put("/privacy.html", r -> Reply.html("<html><body><h1>Privacy</h1><p>Privacy policy.</p></body></html>"));
        routes.put("/api/models/changed", r -> {
            // products changed after the time stamp (seconds) the app last opened
            long ts = Long.parseLong(r.param("ts", "0"));
            JsonArray ids = new JsonArray();
            for (Store.Product p : store().products.values()) {
                if (p.changed > ts) {
                    ids.add(p.id);
                }
            }
            JsonObject o = StubServer.ok();
            o.add("items", ids);
            return Reply.json(o);
        });
        // test-only: the SMS and image codes the auth service "sent", and a reload of the seed
        routes.put("/test/codes", r -> Reply.json(Accounts.codes()));
        // test-only: the next n replies of a route are a body no parser reads (a broken reply)
        routes.put("/test/garble", r -> {
            String key = r.param("route", "");
            Route route = routes.get(key);
            if (route == null) {
                return Reply.status(404, "no such route: " + key);
            }
            int[] left = {r.intParam("times", 1)};
            // The wrapper replaces the map entry and keeps the previous handler in route; left is
            // a one-element array so the lambda can count down. Once the garbled replies run out,
            // requests fall through to the previous handler, but the wrapper stays, and garbling
            // the same route again wraps the wrapper.
            routes.put(key, q -> left[0]-- > 0 ? Reply.text("{\"er\": -1, \"garbled") : route.handle(q));
            return Reply.json(StubServer.ok());
        });
        // test-only: the app versions the server announces (latest, and the minimum still supported)
        routes.put("/test/version", r -> {
            store().seed.version.put("latest", r.intParam("latest", 1));
            store().seed.version.put("minimum", r.intParam("minimum", 1));
            return Reply.json(StubServer.ok());
        });
        // test-only: the push registration ids the server holds, with the user of each ("" for none)
        routes.put("/test/devices", r -> Reply.json(Reply.GSON.toJsonTree(store().devices)));
        routes.put("/test/reset", r -> {
            // The new Store reads the seed file named by the stubserver.seed property, else the
            // default path, and keeps the old store's dir; Photo.reset empties the presigned
            // signatures, which live outside the store.
            StubServer.store = new Store(new File(System.getProperty("stubserver.seed", "stubs/server/seed.json")),
                    store().dir);
            Accounts.reset();
            Photo.reset();
            return Reply.json(StubServer.ok());
        });
    }

    private static Store store() {
        return StubServer.store;
    }

    /** The version check: an update is available below the seed's latest versionCode, required below its minimum. */
    private static Reply version(Req r) {
        int v = r.intParam("v", 0);
        Map<String, Integer> seed = store().seed.version;
        JsonObject o = StubServer.ok();
        // With latest 5 and minimum 3, v=4 gives available_update "true" and must_update "false";
        // both are strings, and a missing v counts as 0.
        o.addProperty("available_update", String.valueOf(v < seed.get("latest")));
        o.addProperty("must_update", String.valueOf(v < seed.get("minimum")));
        return Reply.json(o);
    }

    /** The config document: {"plist": {urls, models, general, cache, ...}}. */
    static JsonObject config() {
        Store s = store();
        String api = StubServer.API;
        String files = StubServer.FILES;
        JsonObject urls = new JsonObject();
        String[][] u = {
                {"login_url", api + "/user/login"},
                {"register_url", api + "/user/register"},
                {"forgot_pass_url", api + "/user/forgot"},
                {"sso_login_url", api + "/user/ssologin"},
                {"edit_user_url", api + "/user/edit"},
                {"logout_url", api + "/user/logout"},
                {"acceptterms", api + "/user/terms"},
                {"registerDevice", api + "/device/register"},
                {"unregisterDevice", api + "/device/unregister"},
                {"get_profile_combos", api + "/profile/combos"},
                {"get_public_profile", api + "/profile/public?id={{ID}}"},
                {"get_my_profile", api + "/profile/me?s={{SESSION_KEY}}"},
                {"get_following", api + "/profile/following?id={{ID}}"},
                {"get_favorites", api + "/profile/favorites?id={{ID}}&tp={{TP}}"},
                {"get_favorite_pros", api + "/profile/pros?id={{ID}}&offset={{OFFSET}}&limit={{LIMIT}}&l={{LANGUAGE}}"},
                {"follow_url", api + "/profile/follow"},
                {"get_professional_url", api + "/profile/professional"},
                {"getItemsAtIndex", api + "/designs?start={{START}}&count={{COUNT}}"},
                {"getGalleryItem", api + "/item?tp={{TP}}&itm={{ITM}}"},
                {"getPrivateGalleryItem", api + "/item/private"},
                {"save_design_url", api + "/design/save"},
                {"change_design_status_url", api + "/design/status"},
                {"change_design_metadata_url", api + "/design/meta"},
                {"duplicate_design_url", api + "/design/duplicate"},
                {"addLike", api + "/like"},
                {"get_asset_likes", api + "/likes"},
                {"addComment", api + "/comment"},
                {"getComments", api + "/comments?id={{ID}}&"},
                {"share_design_url", StubServer.BASE + "/share/design?id={{ID}}"},
                {"version_check", api + "/version?tp={{TP}}&v={{V}}"},
                {"get_room_types_url", api + "/roomtypes?l={{LANGUAGE}}"},
                {"get_categories_url", StubServer.CATALOG + "/api/categories?l={{LANGUAGE}}"},
                {"get_products_by_category_url", StubServer.CATALOG + "/api/products?c={{categoriesIds}}"},
                {"get_banner_image", api + "/banner?apptp={{APPTP}}&tp={{TP}}&l={{LANGUAGE}}"},
                {"get_app_main_image", api + "/homeimages?tp={{TP}}"},
                {"g_uploadURL", files + "/upload"},
                {"upload_profile_photo_url", files + "/upload?profile"},
                {"g_operationURL", files + "/analyze"},
                {"g_uploads3_url", files + "/presign?uid={{uid}}&name={{videoname}}"},
                {"share_ar_url", StubServer.BASE + "/share/ar?video={{videourl}}"},
        };
        for (String[] e : u) {
            urls.addProperty(e[0], e[1]);
        }
        JsonObject models = new JsonObject();
        models.addProperty("changed_models", api + "/models/changed?ts={{TIME_STAMP}}");
        models.addProperty("zip_url", files + "/models/{{ID}}");
        models.addProperty("categoryRetina_url", files + "/img/category/{{ID}}.png");
        models.addProperty("jpctDuplicateFix", "");
        models.addProperty("scaleDownModelsInClient", true);
        for (int g = 0; g < 2; g++) {
            models.addProperty("scaleDown2_" + g, 20);
            models.addProperty("scaleDown4_" + g, 40);
        }
        JsonObject general = new JsonObject();
        for (Map.Entry<String, String> e : s.seed.general.entrySet()) {
            general.addProperty(e.getKey(), e.getValue());
        }
        general.addProperty("showProgressOnSaveDesignTransmission", false);
        general.addProperty("aboutLink", StubServer.BASE + "/about.html");
        general.addProperty("concealHelpVideo", "https://media-host.example/videos/conceal.mp4");
        general.addProperty("internalPushArticleItemId", s.seed.competition.get("articleId"));
        JsonObject redesign = new JsonObject();
        redesign.addProperty("1", "1.5");
        general.add("redesignJsonVersions", redesign);
        JsonObject cache = new JsonObject();
        cache.addProperty("stream_cache_hours", "24");
        JsonObject autosave = new JsonObject();
        autosave.addProperty("timer_cycle_sec", "60");
        JsonObject appkeys = new JsonObject();
        appkeys.addProperty("googleAnalyticsId", "UA-00000000-1");
        JsonObject competition = new JsonObject();
        competition.addProperty("article_id", s.seed.competition.get("articleId"));
        competition.addProperty("competition_image", s.img("/img/competition/" + s.seed.competition.get("articleId") + ".jpg",
                s.seed.competition.get("color"), 600, 200));
        JsonObject push = new JsonObject();
        push.addProperty("articleIdForLongTimePush", s.seed.competition.get("articleId"));
        JsonObject resizer = new JsonObject();
        resizer.addProperty("baseurl_imageresizer", files + "/resize/");

        JsonObject plist = new JsonObject();
        plist.add("urls", urls);
        plist.add("models", models);
        plist.add("general", general);
        plist.add("cache", cache);
        plist.add("autosave", autosave);
        plist.add("appkeys", appkeys);
        plist.add("competition", competition);
        plist.add("internalPush", push);
        plist.add("imageresizer", resizer);
        plist.add("jumpers", new JsonObject());
        for (String kind : new String[] {"colors", "wallpapers", "flooring"}) {
            JsonObject vendors = new JsonObject();
            for (Map.Entry<String, Store.Vendor> e : s.seed.vendors.get(kind).entrySet()) {
                String slug = Store.slug(e.getKey());
                JsonObject v = new JsonObject();
                v.addProperty("icon", s.img("/img/vendor/" + slug + ".png", e.getValue().color, 96, 96));
                v.addProperty("url", StubServer.BASE + "/vendors/" + slug + ".html");
                v.addProperty("json_url", files + "/vendors/" + kind + "/" + slug + ".json");
                vendors.add(e.getKey(), v);
            }
            plist.add(kind, vendors);
        }
        JsonObject root = new JsonObject();
        root.add("plist", plist);
        return root;
    }
}
