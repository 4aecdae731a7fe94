package com.evrinex.homestyler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evrinex.homestyler.util.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.robolectric.RuntimeEnvironment;

/** The Application starts with both native libraries; the launcher reaches Home with the config. */
@RunWith(AppTestRunner.class)
public class ApplicationStartTest {

    @Test
    public void applicationLoadsItsLibrariesAndSplashFetchesTheConfig() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof HomeStylerApplication);
        // opencv_java answers a native call without any load in the test
        assertEquals(3, new Mat(3, 2, CvType.CV_8UC1).rows());

        assertNotNull(Host.startApp());
        assertTrue(AppState.configJson.getAsJsonObject("urls").has("version_check"));
    }
}
