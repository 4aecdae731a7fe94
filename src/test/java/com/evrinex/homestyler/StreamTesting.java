package com.evrinex.homestyler;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import com.evrinex.homestyler.util.AppCache;
import com.evrinex.homestyler.util.AppState;
import com.evrinex.homestyler.util.AppUtils2;
import com.evrinex.homestyler.util.ServerApiManager;
import com.evrinex.homestyler.util.parsedObjects.UserDetails;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Helpers of the stream, viewer and profile tests: the server's view of an item, the app's login, tiles. */
final class StreamTesting {

    private StreamTesting() {
    }

    /** GET on the server stand-in, as JSON. */
    static JSONObject get(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Unchecked, so these helpers can be called inside the await lambdas, as likedIds is
            // in completeLogIn.
            throw new IllegalStateException(e);
        }
    }

    /** POST of a JSON body on the server stand-in, as JSON. */
    static JSONObject post(String url, String json) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Writing to the output stream with doOutput set turns the request into a POST.
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
            // Throws for a status of 400 or more, which surfaces as the IllegalStateException
            // below.
            try (InputStream in = c.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The like count the server holds for an item. */
    static int likes(String id) {
        // -1 when the answer has no "lk", which keeps an unknown item apart from one with zero
        // likes.
        return get("https://www.roomplanner.example/api/item?itm=" + id).optInt("lk", -1);
    }

    /** Logs in through the app's own login request, as the login screen opened from this activity does. */
    static void logIn(Activity activity, String email, String password) {
        // completeLogIn waits for this to return to null, so it is set before the request starts.
        ServerApiManager.currentActivity = activity;
        AppState.pendingLoginAction = -1;
        completeLogIn(activity, email, password);
    }

    /**
     * The login screen's part: the typed account, the app's login request, then a wait for the
     * session and the liked items (after which the action that asked for the login is done).
     */
    static void completeLogIn(Activity activity, String email, String password) {
        // Stored before the request, as the login screen does with the typed account.
        AppCache.getUserDetails().setUserEmail(email);
        AppCache.getUserDetails().setUserPassword(password);
        // Each wait below allows up to 20 s.
        ServerApiManager.getInstance().login(activity, email, password, "secret", false);
        // the pending action runs once the liked items and the followed professionals are in
        if (!Host.await(() -> AppUtils2.isLoggedIn(activity) && AppCache.getUserDetails().getUserId() != null
                && ServerApiManager.currentActivity == null, 20000)
                || !Host.await(() -> likedIds(AppCache.getUserDetails().getUserId())
                        .equals(new HashSet<String>(AppCache.getUserDetails().getUserProfile().getMyLikedItemsIDs())), 20000)) {
            // Reached when either wait times out. The liked-items wait runs only after the session
            // wait succeeds. Liked IDs are compared as sets, so order and duplicates do not
            // matter.
            throw new AssertionError("login did not complete");
        }
    }

    /** The items the server holds as liked by the user. */
    static Set<String> likedIds(String uid) {
        JSONArray assets = get("https://www.roomplanner.example/api/profile/favorites?id=" + uid).optJSONArray("assets");
        Set<String> ids = new HashSet<String>();
        for (int i = 0; i < assets.length(); i++) {
            ids.add(assets.optJSONObject(i).optString("id"));
        }
        return ids;
    }

    static void logOut() {
        AppState.sessionId = null;
        ServerApiManager.currentActivity = null;
        AppCache.setUserDetails(new UserDetails());
    }

    /** Draws a window's view (a popup's or a dialog's) into a PNG file. */
    static void screenshot(View view, File file) throws Exception {
        Host.awaitQuiet();
        View root = view.getRootView();
        // At least 1x1, since createBitmap rejects zero sizes for a view not yet laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The tile holder of the first visible row's slot. */
    static DesignStreamAdapter.ItemHolder tile(ListView list, int slot) {
        // Child 0 is the first visible row, not adapter position 0, so after a scroll this is a
        // different row.
        DesignStreamAdapter.RowHolder row = (DesignStreamAdapter.RowHolder) list.getChildAt(0).getTag();
        return row.holders.get(slot);
    }
}
