package com.evrinex.homestyler;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.robolectric.Shadows.shadowOf;

import stubserver.StubServer;

/**
 * The run command (README): starts the server stand-in, then the app from its launcher activity,
 * with {@link Host} playing the device, and saves a screenshot of each screen shown to
 * target/screens/. Not a test; surefire runs it only when asked for by name.
 */
@RunWith(AppTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        StubServer.start();
        Host host = new Host();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity shown = host.launch(SplashScreenActivity.class, launcher);
        int n = 0;
        long quietSince = System.currentTimeMillis();
        // The loop ends once 6 seconds of wall time pass with no new screen; each screenshot
        // starts that window again.
        while (System.currentTimeMillis() - quietSince < 6000) {
            if (shown != null) {
                // a screen's work, then its delayed work (Home's first slideshow picture comes after its period)
                Host.awaitQuiet();
                // idleFor moves the main looper's clock ahead by 7 s, so work posted with a delay
                // in that span runs without a real wait.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
                Host.awaitQuiet();
                Host.drawFrames(shown);
                // Zero-padded numbering, e.g. 01-SplashScreenActivity.png, keeps the files in the
                // order the screens appeared.
                File file = new File("target/screens", String.format("%02d-%s.png", ++n, shown.getClass().getSimpleName()));
                Host.screenshot(shown, file);
                System.out.println("screen " + n + ": " + shown.getClass().getName() + " -> " + file);
                quietSince = System.currentTimeMillis();
            }
            // A condition that is never true makes this a 200 ms pause, so background work can
            // progress before step looks for a new screen.
            Host.await(() -> false, 200);
            shown = host.step();
        }
    }
}
