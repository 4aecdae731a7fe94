package com.evrinex.homestyler.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.evrinex.homestyler.AppTestRunner;

import CyriLia.ConcealSession;

/** Rules the clean-room screen rests on: native ints to enums, view/bitmap mapping, undo bounds. */
@RunWith(AppTestRunner.class)
public class ConcealRulesTest {

    @Test
    public void nativeIntsMapToEnumOrdinalsAndOutOfRangeToInvalid() {
        // fromInt maps a native int to the constant at that ordinal, so the declaration order of
        // the constants must match the native values.
        assertEquals(ConcealSession.PatchMode.PATCH_3D, ConcealSession.PatchMode.fromInt(1));
        assertEquals(ConcealSession.PatchTransferMode.MIXTURE_MODE, ConcealSession.PatchTransferMode.fromInt(2));
        assertEquals(ConcealSession.WhichPatch.NO_PATCH, ConcealSession.WhichPatch.fromInt(2));
        // 7 lies past WhichPatch's real constants, so it maps to INVALID_ENUM_VALUE instead of
        // throwing.
        assertEquals(ConcealSession.WhichPatch.INVALID_ENUM_VALUE, ConcealSession.WhichPatch.fromInt(7));
    }

    @Test
    public void pointMapperLetterboxesAndInvertsOnBothAxes() {
        // a 200x100 view showing a 100x100 image: scale 1, bars of 50 px left and right
        PointF view = PointMapper.toViewPoint(new PointF(10, 20), 200, 100, 100, 100);
        assertEquals(60f, view.x, 0f);
        assertEquals(20f, view.y, 0f);
        // toImagePoint undoes the mapping: 60 minus the 50 px bar, divided by scale 1, gives 10.
        assertEquals(10f, PointMapper.toImagePoint(view, 200, 100, 100, 100).x, 0f);
        // a 100x400 view showing a 200x200 image: scale 0.5, bars of 150 px above and below
        PointF tall = PointMapper.toViewPoint(new PointF(100, 100), 100, 400, 200, 200);
        // x: 100 × 0.5 = 50 with no side bars; y: 100 × 0.5 + 150 = 200.
        assertEquals(50f, tall.x, 0f);
        assertEquals(200f, tall.y, 0f);
        assertEquals(100f, PointMapper.toImagePoint(tall, 100, 400, 200, 200).y, 0f);
    }

    @Test
    public void undoStackDropsOldestBeyondItsBoundAndPopsNullWhenEmpty() {
        UndoRedoStack stack = new UndoRedoStack();
        // With a bound of 2, pushing "c" drops "a", the oldest, so two pops empty the stack.
        stack.setMaxSize(2);
        stack.pushUndo("a");
        stack.pushUndo("b");
        stack.pushUndo("c");
        assertEquals("c", stack.popUndo());
        assertEquals("b", stack.popUndo());
        assertNull(stack.popUndo());
        // Nothing was undone, so redo is empty and also pops null.
        assertNull(stack.popRedo());
    }
}
