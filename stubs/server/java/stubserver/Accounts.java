// Stand-in for the app's servers (not served): users. The SSO auth service on
// api.auth-service.example (image codes, SMS codes, accounts, passwords, login giving an access
// token), the app's own logins (e-mail, SSO token, Facebook and Google tokens of the sign-in
// stand-ins), register, forgot password, logout, edit user, devices, newsletter terms, profiles,
// following, favourites. Error replies use the app's "er" codes: "1" missing field, "16" wrong
// password, "19" unknown session (the app logs in again), "20" unknown access token, "21" unknown
// e-mail, "23" e-mail already registered, "161" account without a password (social sign-in).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;
import stubserver.StubServer.Route;
import stubserver.Store.Design;
import stubserver.Store.User;

final class Accounts {

    private static final String SSO = "/cas-proxy/guest_user_account/api/";
    /** Failed password logins before the SSO login asks for an image code. */
    static final int IMAGE_CODE_AFTER = 2;

    /** SSO state: SMS codes by flow and mobile, image codes by key, failures by user name, tokens. */
    private static final Map<String, String> smsCodes = new HashMap<String, String>();
    private static final Map<String, String> imageCodes = new HashMap<String, String>();
    private static final Map<String, Integer> failures = new HashMap<String, Integer>();
    private static final Map<String, String> accessTokens = new HashMap<String, String>();

    private Accounts() {
    }

    static void reset() {
        smsCodes.clear();
        imageCodes.clear();
        failures.clear();
        accessTokens.clear();
    }

    static void register(Map<String, Route> routes) {
        reset();
        routes.put(SSO + "v2/login", Accounts::ssoLogin);
        routes.put(SSO + "v1/image_codes", r -> {
            String key = store().token();
            String code = store().digits(4);
            imageCodes.put(key, code);
            JsonObject o = new JsonObject();
            o.addProperty("imageRandomCodeKey", key);
            o.addProperty("imageRandomCodeValueStream",
                    Base64.getEncoder().encodeToString(Images.encode(Images.digits(code), "png")));
            return Reply.json(o);
        });
        routes.put(SSO + "v1/sms_codes", Accounts::sendSms);
        routes.put(SSO + "v1/sms_codes/validate", r -> {
            String code = smsCodes.get(r.param("execute", "") + "|" + r.param("mobile", ""));
            return code != null && code.equals(r.param("smsCode")) ? Reply.json(new JsonObject()) : msg("Wrong verification code");
        });
        routes.put(SSO + "v1/users", Accounts::createSsoUser);
        routes.put(SSO + "v1/users/password", r -> {
            String mobile = r.param("mobile", "");
            String code = smsCodes.get("user.password.find.sms|" + mobile);
            User u = store().userByMobile(mobile);
            if (u == null || code == null || !code.equals(r.param("smsCode"))) {
                return msg("Wrong verification code");
            }
            if (r.param("newPassword") == null) {
                return msg("Password missing");
            }
            u.password = r.param("newPassword");
            smsCodes.remove("user.password.find.sms|" + mobile);
            failures.remove(mobile);
            return Reply.json(new JsonObject());
        });

        routes.put("/api/user/login", Accounts::login);
        routes.put("/api/user/ssologin", r -> {
            String mobile = accessTokens.get(r.param("umstoken", ""));
            if (mobile == null) {
                return Reply.json(StubServer.er("20"));
            }
            User u = store().userByMobile(mobile);
            if (u == null) {
                u = newUser("User", mobile.substring(Math.max(0, mobile.length() - 4)), null);
                u.mobile = mobile;
            }
            return Reply.json(loginReply(u));
        });
        routes.put("/api/user/register", r -> {
            String email = r.param("e"), password = r.param("p");
            if (email == null || password == null) {
                return Reply.json(StubServer.er("1"));
            }
            if (store().userByEmail(email) != null) {
                return Reply.json(StubServer.er("23"));
            }
            User u = newUser(email.substring(0, Math.max(1, email.indexOf('@'))), "", email);
            u.password = password;
            u.utype = "true".equals(r.param("pro")) ? "2" : "1";
            u.allowEmails = "true".equals(r.param("allowEmails"));
            JsonObject o = StubServer.ok();
            o.addProperty("s", store().newSession(u));
            o.addProperty("uid", u.id);
            return Reply.json(o);
        });
        routes.put("/api/user/forgot", r -> {
            String email = r.param("e");
            if (email == null) {
                return Reply.json(StubServer.er("1"));
            }
            return Reply.json(StubServer.er(store().userByEmail(email) == null ? "21" : "-1"));
        });
        routes.put("/api/user/logout", r -> {
            store().sessions.remove(r.param("s", ""));
            return Reply.json(StubServer.ok());
        });
        routes.put("/api/user/edit", r -> {
            User u = store().sessionUser(r.param("s"));
            if (u == null) {
                return Reply.json(StubServer.er("19"));
            }
            u.firstname = r.param("firstname", u.firstname);
            u.lastname = r.param("lastname", u.lastname);
            u.description = r.param("description", "");
            u.gender = r.param("gender", u.gender);
            u.location = r.param("location", u.location);
            if (r.param("p") != null) {
                u.password = r.param("p");
            }
            return Reply.json(StubServer.ok());
        });
        routes.put("/api/user/terms", r -> {
            // a visitor (no session, "-1") keeps the choice on the device: nothing to store here
            String s = r.param("s");
            if (s == null || "-1".equals(s)) {
                return Reply.json(StubServer.ok());
            }
            User u = store().sessionUser(s);
            if (u == null) {
                return Reply.json(StubServer.er("19"));
            }
            u.allowEmails = "true".equals(r.param("allowEmails"));
            return Reply.json(StubServer.ok());
        });
        routes.put("/api/device/register", r -> {
            String s = r.param("s");
            User u = store().sessionUser(s);
            if (s != null && u == null) {
                return Reply.json(StubServer.er("19"));
            }
            if (r.param("deviceid") == null) {
                return Reply.json(StubServer.er("1"));
            }
            store().devices.put(r.param("deviceid"), u == null ? "" : u.id);
            return Reply.json(StubServer.ok());
        });
        routes.put("/api/device/unregister", r -> {
            store().devices.remove(r.param("deviceid", ""));
            return Reply.json(StubServer.ok());
        });

        routes.put("/api/profile/combos", r -> {
            JsonObject o = StubServer.ok();
            for (Map.Entry<String, List<Map<String, String>>> e : store().seed.profileCombos.entrySet()) {
                o.add(e.getKey(), idDescs(e.getValue()));
            }
            return Reply.json(o);
        });
        routes.put("/api/profile/me", r -> {
            User u = store().sessionUser(r.param("s"));
            return Reply.json(u == null ? StubServer.er("19") : profile(u, true));
        });
        routes.put("/api/profile/public", r -> {
            User u = store().users.get(r.param("id", ""));
            if (u == null) {
                return Reply.json(StubServer.er("21"));
            }
            u.views++;
            return Reply.json(profile(u, false));
        });
        routes.put("/api/profile/following", r -> {
            User u = store().users.get(r.param("id", ""));
            if (u == null) {
                return Reply.json(StubServer.er("21"));
            }
            JsonObject o = StubServer.ok();
            o.add("users", people(new ArrayList<String>(u.follows)));
            return Reply.json(o);
        });
        routes.put("/api/profile/favorites", r -> {
            // the designs (tp 1, 2) and articles (tp 3) the user likes
            String uid = r.param("id", "");
            if (!store().users.containsKey(uid)) {
                return Reply.json(StubServer.er("21"));
            }
            JsonArray assets = new JsonArray();
            for (Design d : store().items.values()) {
                if (d.status != 2 && d.likes.contains(uid)) {
                    assets.add(store().streamItem(d));
                }
            }
            JsonObject o = StubServer.ok();
            o.add("assets", assets);
            return Reply.json(o);
        });
        routes.put("/api/profile/pros", r -> {
            // the professionals the user follows, paged by offset and limit
            User u = store().users.get(r.param("id", ""));
            if (u == null) {
                return Reply.json(StubServer.er("21"));
            }
            List<String> pros = new ArrayList<String>();
            for (String id : u.follows) {
                if (store().users.get(id).pro()) {
                    pros.add(id);
                }
            }
            int offset = Math.min(pros.size(), r.intParam("offset", 0));
            int limit = r.intParam("limit", 50);
            JsonObject o = StubServer.ok();
            o.add("pros", people(pros.subList(offset, Math.min(pros.size(), offset + limit))));
            o.addProperty("count", pros.size());
            return Reply.json(o);
        });
        routes.put("/api/profile/follow", r -> {
            User u = store().sessionUser(r.param("s"));
            if (u == null) {
                return Reply.json(StubServer.er("19"));
            }
            String target = r.param("uid", r.param("id", r.param("pid")));
            if (target == null || !store().users.containsKey(target)) {
                return Reply.json(StubServer.er("1"));
            }
            if ("false".equals(r.param("follow", r.param("f", "true")))) {
                u.follows.remove(target);
            } else {
                u.follows.add(target);
            }
            JsonObject o = StubServer.ok();
            o.addProperty("followerCount", followers(target));
            return Reply.json(o);
        });
        routes.put("/api/profile/professional", r -> {
            User u = store().users.get(r.param("uid", r.param("id", "")));
            return Reply.json(u == null ? StubServer.er("21") : professional(u));
        });
    }

    private static Store store() {
        return StubServer.store;
    }

    /** The codes the SSO service "sent" (test-only endpoint /test/codes). */
    static JsonObject codes() {
        JsonObject sms = new JsonObject();
        for (Map.Entry<String, String> e : smsCodes.entrySet()) {
            sms.addProperty(e.getKey().substring(e.getKey().indexOf('|') + 1), e.getValue());
        }
        JsonObject image = new JsonObject();
        for (Map.Entry<String, String> e : imageCodes.entrySet()) {
            image.addProperty(e.getKey(), e.getValue());
        }
        JsonObject o = new JsonObject();
        o.add("sms", sms);
        o.add("image", image);
        return o;
    }

    private static Reply msg(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("msg", text);
        return Reply.json(o);
    }

    private static User newUser(String first, String last, String email) {
        User u = new User();
        u.id = store().newId("u");
        u.firstname = first;
        u.lastname = last;
        u.email = email;
        store().users.put(u.id, u);
        return u;
    }

    /** The SSO user for a login name: mobile, e-mail or "hs" + mobile. */
    private static User ssoUser(String name) {
        for (User u : store().users.values()) {
            if (u.mobile != null && (name.equals(u.mobile) || name.equals("hs" + u.mobile) || name.equalsIgnoreCase(u.email))) {
                return u;
            }
        }
        return null;
    }

    private static Reply ssoLogin(Req r) {
        String name = r.param("userName", "");
        int failed = failures.getOrDefault(name, 0);
        if (failed >= IMAGE_CODE_AFTER) {
            String code = imageCodes.remove(r.param("loginImageCodeKey", ""));
            if (code == null || !code.equals(r.param("userLoginImageCodeValue"))) {
                return imageCodeNeeded("Please enter the picture code");
            }
        }
        User u = ssoUser(name);
        if (u == null || u.password == null || !u.password.equals(r.param("password"))) {
            failures.put(name, failed + 1);
            return failed + 1 >= IMAGE_CODE_AFTER ? imageCodeNeeded("Wrong user name or password")
                    : msg("Wrong user name or password");
        }
        failures.remove(name);
        String token = store().token();
        accessTokens.put(token, u.mobile);
        JsonObject o = new JsonObject();
        o.addProperty("accessToken", token);
        return Reply.json(o);
    }

    private static Reply imageCodeNeeded(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("msg", text);
        o.addProperty("isValidateImgCode", true);
        return Reply.json(o);
    }

    private static Reply sendSms(Req r) {
        String flow = r.param("execute", "");
        String mobile = r.param("mobile", "");
        JsonObject o = new JsonObject();
        if (!mobile.matches("1\\d{10}")) {
            o.addProperty("msg", "Invalid mobile number");
            o.addProperty("error_code", "100110201");
        } else if (flow.equals("user.account.create.sms") && store().userByMobile(mobile) != null) {
            o.addProperty("msg", "This mobile number is already registered");
            o.addProperty("error_code", "100110204");
        } else if (flow.equals("user.password.find.sms") && store().userByMobile(mobile) == null) {
            o.addProperty("msg", "This mobile number is not registered");
            o.addProperty("error_code", "100110205");
        } else {
            smsCodes.put(flow + "|" + mobile, store().digits(6));
        }
        return Reply.json(o);
    }

    private static Reply createSsoUser(Req r) {
        String mobile = r.param("mobile", "");
        String code = smsCodes.get("user.account.create.sms|" + mobile);
        if (code == null || !code.equals(r.param("smsCode"))) {
            return msg("Wrong verification code");
        }
        if (store().userByMobile(mobile) != null) {
            return msg("This mobile number is already registered");
        }
        if (r.param("cleartextPassword") == null) {
            return msg("Password missing");
        }
        User u = newUser("User", mobile.substring(mobile.length() - 4), null);
        u.mobile = mobile;
        u.password = r.param("cleartextPassword");
        smsCodes.remove("user.account.create.sms|" + mobile);
        JsonObject o = new JsonObject();
        o.addProperty("userName", "hs" + mobile);
        o.addProperty("mobile", mobile);
        return Reply.json(o);
    }

    /** The app's login: e-mail or mobile and password (m "s", the password plain or MD5 hex) or a Facebook/Google token. */
    private static Reply login(Req r) throws Exception {
        String m = r.param("m", "s");
        if (m.equals("fb") || m.equals("google")) {
            Matcher t = Pattern.compile("(fb|gsa)\\.([A-Za-z0-9_-]+)\\.[0-9a-f]{32}").matcher(r.param("at", ""));
            if (!t.matches() || !t.group(1).equals(m.equals("fb") ? "fb" : "gsa")) {
                return Reply.json(StubServer.er("20"));
            }
            String email = new String(Base64.getUrlDecoder().decode(t.group(2)), StandardCharsets.UTF_8);
            User u = store().userByEmail(email);
            if (u == null) {
                u = newUser(email.substring(0, Math.max(1, email.indexOf('@'))), "", email);
            }
            if (m.equals("fb")) {
                u.facebook = true;
            } else {
                u.google = true;
            }
            return Reply.json(loginReply(u));
        }
        String email = r.param("e"), password = r.param("p");
        if (email == null || password == null) {
            return Reply.json(StubServer.er("1"));
        }
        User u = store().userByEmail(email);
        if (u == null) {
            // an SSO login name (mobile): the app logs in again with it after an SSO login
            u = ssoUser(email);
        }
        if (u == null) {
            return Reply.json(StubServer.er("21"));
        }
        if (u.password == null) {
            return Reply.json(StubServer.er("161"));
        }
        if (!password.equals(u.password) && !password.equalsIgnoreCase(md5(u.password))) {
            return Reply.json(StubServer.er("16"));
        }
        return Reply.json(loginReply(u));
    }

    private static String md5(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** A new session and the user's details, as every login replies. */
    private static JsonObject loginReply(User u) {
        JsonObject o = StubServer.ok();
        o.addProperty("s", store().newSession(u));
        o.addProperty("uid", u.id);
        o.addProperty("firstname", u.firstname);
        o.addProperty("lastname", u.lastname);
        o.addProperty("description", u.description);
        o.addProperty("utype", u.utype);
        o.addProperty("photo", store().photo(u));
        o.addProperty("email", u.email == null ? "" : u.email);
        return o;
    }

    private static int followers(String uid) {
        int n = 0;
        for (User u : store().users.values()) {
            if (u.follows.contains(uid)) {
                n++;
            }
        }
        return n;
    }

    private static JsonArray people(List<String> ids) {
        JsonArray a = new JsonArray();
        for (String id : ids) {
            User f = store().users.get(id);
            JsonObject e = new JsonObject();
            e.addProperty("id", f.id);
            e.addProperty("n", f.fullName());
            e.addProperty("p", store().photo(f));
            e.addProperty("utype", f.utype);
            a.add(e);
        }
        return a;
    }

    private static JsonArray idDescs(List<Map<String, String>> list) {
        JsonArray a = new JsonArray();
        for (Map<String, String> m : list) {
            JsonObject e = new JsonObject();
            e.addProperty("id", m.get("id"));
            e.addProperty("desc", m.get("desc"));
            a.add(e);
        }
        return a;
    }

    /** {id, desc} of the ids picked from one of the profile combos lists. */
    private static JsonArray picked(String combo, List<String> ids) {
        List<Map<String, String>> chosen = new ArrayList<Map<String, String>>();
        for (Map<String, String> m : store().seed.profileCombos.get(combo)) {
            if (ids.contains(m.get("id"))) {
                chosen.add(m);
            }
        }
        return idDescs(chosen);
    }

    /** A profile: counts, details (rData) and the designs, private ones too on the own profile. */
    private static JsonObject profile(User u, boolean own) {
        JsonObject o = StubServer.ok();
        int likes = 0, favArticles = 0, pros = 0;
        JsonArray assets = new JsonArray();
        for (Design d : store().items.values()) {
            if (d.status == 2) {
                continue;
            }
            if ("3".equals(d.tp) && d.likes.contains(u.id)) {
                favArticles++;
            }
            if (u.id.equals(d.uid) && "1".equals(d.tp) && (own || d.status == 1 || d.status == 3)) {
                likes += d.likes.size();
                JsonObject a = new JsonObject();
                a.addProperty("id", d.id);
                a.addProperty("u", d.images[2]);
                a.addProperty("n", d.title);
                a.addProperty("description", d.d);
                a.addProperty("ai", d.images[0]);
                a.addProperty("status", d.status);
                a.addProperty("t", String.valueOf(d.t));
                a.addProperty("lk", d.likes.size());
                a.addProperty("cmt", store().commentCount(d.id));
                a.addProperty("pcnt", d.products.size());
                assets.add(a);
            }
        }
        for (String id : u.follows) {
            if (store().users.get(id).pro()) {
                pros++;
            }
        }
        o.addProperty("likes", likes);
        o.addProperty("followerCount", followers(u.id));
        o.addProperty("followingCount", u.follows.size());
        o.addProperty("favArticles", favArticles);
        o.addProperty("followingProfCount", pros);
        o.addProperty("userDescription", u.description);
        o.addProperty("userPhoto", store().photo(u));
        o.addProperty("userFirstName", u.firstname);
        o.addProperty("userLastName", u.lastname);
        o.add("assets", assets);
        JsonObject rData = new JsonObject();
        JsonArray gender = picked("gender", u.gender == null ? new ArrayList<String>() : List.of(u.gender));
        if (gender.size() > 0) {
            rData.add("gender", gender.get(0));
        } else {
            rData.add("gender", com.google.gson.JsonNull.INSTANCE);
        }
        rData.addProperty("showLocation", String.valueOf(u.showLocation));
        rData.addProperty("location", u.location);
        rData.add("prof", picked("prof", u.prof));
        rData.addProperty("site", u.site);
        rData.add("styles", picked("styles", u.styles));
        rData.add("tools", picked("tools", u.tools));
        rData.add("utype", picked("utype", List.of(u.utype)).get(0));
        rData.addProperty("interest", u.interest);
        rData.addProperty("vCount", String.valueOf(u.views));
        o.add("rData", rData);
        return o;
    }

    private static String roomTypeName(String id) {
        for (Map<String, String> t : store().seed.roomTypes) {
            if (t.get("id").equals(id)) {
                return t.get("d");
            }
        }
        return id;
    }

    /** A professional's page: details, and the public designs as one project per room type. */
    private static JsonObject professional(User u) {
        JsonObject pf = new JsonObject();
        pf.addProperty("id", u.id);
        pf.addProperty("firstname", u.firstname);
        pf.addProperty("lastname", u.lastname);
        pf.addProperty("userphoto", store().photo(u));
        pf.addProperty("img", store().img("/img/pro/" + u.id + ".jpg", u.color, 1024, 400));
        pf.addProperty("d", u.description);
        pf.addProperty("likes", followers(u.id));
        JsonArray prof = new JsonArray();
        for (com.google.gson.JsonElement e : picked("prof", u.prof)) {
            prof.add(e.getAsJsonObject().get("desc"));
        }
        pf.add("prof", prof);
        pf.addProperty("web", u.site);
        pf.addProperty("add", u.location);
        pf.addProperty("p1", u.mobile == null ? "" : u.mobile);
        pf.addProperty("p2", "");
        pf.addProperty("email", u.email == null ? "" : u.email);
        JsonArray loc = new JsonArray();
        loc.add(u.location);
        pf.add("loc", loc);
        // one project per room type of the public designs, titled with the room type's name
        Map<String, JsonObject> sections = new java.util.LinkedHashMap<String, JsonObject>();
        JsonArray projs = new JsonArray();
        for (Design d : store().items.values()) {
            if (u.id.equals(d.uid) && (d.status == 1 || d.status == 3)) {
                JsonObject section = sections.get(d.rt);
                if (section == null) {
                    section = new JsonObject();
                    section.addProperty("t", roomTypeName(d.rt));
                    section.add("items", new JsonArray());
                    sections.put(d.rt, section);
                    projs.add(section);
                }
                section.getAsJsonArray("items").add(store().streamItem(d));
            }
        }
        pf.add("projs", projs);
        JsonObject o = StubServer.ok();
        o.add("pf", pf);
        return o;
    }
}
