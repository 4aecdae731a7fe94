package CyriLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.evrinex.homestyler.AppTestRunner;

/**
 * The paint and clean-room jobs through the native photo library the Application loads.
 */
@RunWith(AppTestRunner.class)
public class NativePhotolibTest {

    private static Bitmap photo(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                b.setPixel(x, y, Color.rgb(x * 4, y * 4, 100));
        return b;
    }

    @Test
    public void paintStrokeUndoAndRedo() {
        Bitmap working = photo(40, 30);
        int before = working.getPixel(20, 5);
        assertTrue(PaintSession.init(working));
        PaintSession.updatePaintColor(255, 0, 0);
        assertFalse(PaintSession.addManualScribble(new int[0], true, 3)); // empty stroke: no step
        assertFalse(PaintSession.gotAnythingToUndo());

        PaintSession.addManualScribble(new int[] {5, 5, 35, 5}, true, 3);
        PaintSession.getPaintedImage(working);
        assertEquals(Color.RED, working.getPixel(20, 5));
        assertEquals(Color.rgb(80, 80, 100), working.getPixel(20, 20));

        PaintSession.undo();
        PaintSession.getPaintedImage(working);
        assertEquals(before, working.getPixel(20, 5));
        assertTrue(PaintSession.gotAnythingToRedo());

        PaintSession.redo();
        PaintSession.setOpacity(0.5f);
        PaintSession.getPaintedImage(working);
        assertEquals(Color.rgb(168, 10, 50), working.getPixel(20, 5));
        PaintSession.reset();
        assertFalse(PaintSession.isReady());
    }

    @Test
    public void concealCopiesSourcePatchOntoTarget() {
        Bitmap image = photo(60, 40);
        ConcealSession.reset();
        ConcealSession.init(image, 10);
        ConcealSession.SetPatchTransferMode(ConcealSession.PatchTransferMode.PATCH_COPY);
        assertEquals(ConcealSession.WhichPatch.TARGET_PATCH,
                ConcealSession.SelectPatchWithPoint(new PointF(30, 20)));
        ConcealSession.moveSelectedPatchTo(new PointF(45, 25));
        assertEquals(new PointF(40, 20),
                ConcealSession.GetPatchCorners(ConcealSession.WhichPatch.TARGET_PATCH).get(0));
        assertFalse(ConcealSession.SetPatchMode(ConcealSession.PatchMode.PATCH_3D));

        Bitmap out = image.copy(Bitmap.Config.ARGB_8888, true);
        ConcealSession.conceal(image, out);
        // the source patch sits 15 px left of the initial target, at (10..20, 15..25)
        assertEquals(image.getPixel(12, 17), out.getPixel(42, 22));
        assertEquals(image.getPixel(5, 5), out.getPixel(5, 5));
    }
}
