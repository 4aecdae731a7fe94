package com.evrinex.homestyler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.VideoView;

import com.evrinex.homestyler.dialogs.HelpDialog;
import com.evrinex.homestyler.util.AppState;
import com.evrinex.homestyler.util.AppUtils2;
import com.evrinex.homestyler.util.ServerApiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowVideoView;

/** The help overlays of the tool, camera and paint screens, and the help video player. */
@RunWith(AppTestRunner.class)
public class HelpAndVideoTest {

    @Test
    public void eachHelpOverlayShowsOnceAndIsRememberedAcrossStarts() {
        StartSupport.freshServer();
        Host host = StartSupport.launch();
        HomeActivity home = host.awaitScreen(HomeActivity.class, 60000);
        // 1 the 3D tool, 2 the camera, 3 the paint screen, as each screen asks when it opens
        for (int type = 1; type <= 3; type++) {
            Dialog help = AppUtils2.showDialogUnlessHidden(home, type, false);
            assertTrue(help instanceof HelpDialog && help.isShowing());
            help.findViewById(R.id.dialog_container).performClick();
            assertFalse(help.isShowing());
            String key = String.valueOf(type);
            // The choice is stored as text under the type's number. The wait gives that write time
            // to land before the dialog is asked for again.
            Host.await(() -> "notShow".equals(AppState.settingsMap.get(key)), 5000);
            assertNull(AppUtils2.showDialogUnlessHidden(home, type, false));
        }

        home.finish();
        // Clearing the configuration makes the next launch load it afresh, so the hidden overlays
        // must come from what the device kept.
        AppState.configJson = null;
        home = StartSupport.launch().awaitScreen(HomeActivity.class, 60000);
        for (int type = 1; type <= 3; type++) {
            assertNull(AppUtils2.showDialogUnlessHidden(home, type, false));
        }
    }

    @Test
    public void theHelpVideoPlaysItsPathAndClosesOnAnError() {
        StartSupport.freshServer();
        Host host = StartSupport.launch();
        HomeActivity home = host.awaitScreen(HomeActivity.class, 60000);
        // as the clean-room screen's help button starts it
        String path = AppUtils2.getConfigString("general", "concealHelpVideo", null);
        Intent intent = new Intent(home, VideoPlayerActivity.class).putExtra("path", path);
        VideoPlayerActivity player = host.launch(VideoPlayerActivity.class, intent);

        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.videoView));
        assertEquals(path, video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        Dialog loading = ServerApiManager.getInstance().getLoadingDialog();
        assertNotNull(loading);
        assertTrue(loading.isShowing());
        // the device's player has the video ready
        video.getOnPreparedListener().onPrepared(null);
        assertFalse(loading.isShowing());

        // This is a second player, because the first one has already finished loading.
        player = host.launch(VideoPlayerActivity.class, intent);
        video = shadowOf((VideoView) player.findViewById(R.id.videoView));
        // The error code does not matter here; the player only has to end on the error.
        video.getOnErrorListener().onError(null, 1, 0);
        assertTrue(player.isFinishing());
    }
}
