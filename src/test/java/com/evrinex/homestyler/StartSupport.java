package com.evrinex.homestyler;

import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import com.evrinex.homestyler.util.AppCache;
import com.evrinex.homestyler.util.AppState;
import com.evrinex.homestyler.util.parsedObjects.UserDetails;

import stubserver.StubServer;

/** Helpers of the start, home, settings and push tests: a launch with the server prepared first. */
final class StartSupport {

    private StartSupport() {
    }

    /** Starts the server afresh from its seed, once the app is quiet; the app starts logged out, as on a fresh device. */
    static void freshServer() {
        // Waits until the app is idle first, so no request of the previous test reaches a stopped
        // or half-started server.
        Host.awaitQuiet();
        StubServer.stop();
        StubServer.start();
        // Dropped along with the restart, so no config from before carries into the next launch.
        AppState.configJson = null;
        AppState.sessionId = "-1";
    }

    /** Forgets a test's signed-in user, which the app keeps in static fields beyond the test. */
    static void forgetUser() {
        AppState.sessionId = "-1";
        // An empty UserDetails rather than null.
        AppCache.setUserDetails(new UserDetails());
    }

    /** The launcher's start of SplashScreenActivity, with the server as it is now. */
    static Host launch() {
        Host host = new Host();
        host.launch(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        return host;
    }

    /** A GET to the server stand-in (its test-only endpoints), returning the body. */
    static String server(String pathAndQuery) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(StubServer.BASE + pathAndQuery).openConnection();
        // getInputStream throws for a status of 400 or more, so the error stream is read instead
        // and the error body is still returned.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }
}
