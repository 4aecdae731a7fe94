package com.evrinex.homestyler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrinex.homestyler.util.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** The Application starts with both native libraries, and the splash screen asks for the config. */
@RunWith(AppTestRunner.class)
public class ApplicationStartTest {

    @Test
    public void applicationLoadsItsLibrariesAndSplashFetchesTheConfig() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof HomeStylerApplication);
        // opencv_java answers a native call without any load in the test
        assertEquals(3, new Mat(3, 2, CvType.CV_8UC1).rows());

        StubServer.start();
        AppState.configJson = null;
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        assertTrue(Host.await(() -> AppState.configJson != null, 10000));
        assertTrue(AppState.configJson.getAsJsonObject("urls").has("version_check"));
    }
}
