/*
 * Checks how the launched game passes frames, surface events and touches to the engine, by calling
 * GameRenderer and GameGLSurfaceView directly and comparing the names and arguments of the engine
 * calls recorded since the last Engine.reset. Each test first launches the activity, then takes
 * the renderer or view out of it and drives it by hand, without a real GL surface.
 */
package com.arellomobile.gameengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import enginestub.Engine;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RenderingTest extends GameTest {
    /**
     * Reads the activity's private renderer field and draws one frame, so later frames measure
     * their elapsed time from this draw; the reset then drops the calls of the launch and that
     * frame.
     */
    private GameRenderer renderer() {
        GameRenderer renderer = ReflectionHelpers.getField(activity, "renderer");
        renderer.onDrawFrame(null);
        Engine.reset();
        return renderer;
    }

    @Test
    public void frameStepsTheEngineByTheElapsedTimeThenRenders() {
        launch();
        GameRenderer renderer = renderer();

        ShadowSystemClock.advanceBy(Duration.ofMillis(16));
        renderer.onDrawFrame(null);
        assertEquals(Arrays.asList("GameApplication.nativeLifeCycle", "GameApplication.nativeRender"), callNames());
        // The step is the elapsed time in seconds: a 16 ms clock advance gives 0.016.
        assertEquals(0.016f, (Float) calls("GameApplication.nativeLifeCycle").get(0).get(0), 0.0001f);

        Engine.reset();
        // Queues one false answer from nativeRender; the asserts below show the frame then steps
        // by 0 and renders again, so a 20 ms advance gives steps 0.02 and 0 and four calls in all.
        Engine.renderAnswers.add(false);
        ShadowSystemClock.advanceBy(Duration.ofMillis(20));
        renderer.onDrawFrame(null);
        assertEquals(4, callNames().size());
        assertEquals(Arrays.asList(Arrays.<Object>asList(0.02f), Arrays.<Object>asList(0f)), calls("GameApplication.nativeLifeCycle"));
    }

    @Test
    public void noStepRunsWhileStopped() {
        launch();
        GameRenderer renderer = renderer();
        // Stopping makes engine calls of its own, so they are cleared before the frame that must
        // make none.
        controller.pause().stop();
        Engine.reset();
        renderer.onDrawFrame(null);
        assertTrue(callNames().isEmpty());

        // After the restart and resume, one frame renders once again.
        controller.restart().resume();
        renderer.onDrawFrame(null);
        assertEquals(1, calls("GameApplication.nativeRender").size());
    }

    @Test
    public void surfaceEventsReachBothNativeHooks() {
        launch();
        GameRenderer renderer = renderer();
        // The expected order shows that surface creation goes only to GraphicsHardware, while a
        // size change reaches GameRenderer first and then GraphicsHardware, both with 800 by 480.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 800, 480);
        assertEquals(Arrays.asList("GraphicsHardware.nativeSurfaceCreated", "GameRenderer.nativeSurfaceChanged",
                "GraphicsHardware.nativeSurfaceChanged"), callNames());
        assertEquals(Arrays.<Object>asList(800, 480), calls("GameRenderer.nativeSurfaceChanged").get(0));
        assertEquals(Arrays.<Object>asList(800, 480), calls("GraphicsHardware.nativeSurfaceChanged").get(0));
    }

    /**
     * Takes x, y pairs, one pointer per pair, with ids counting up from 7: (1, 2, 3, 4) gives
     * pointer 7 at (1, 2) and pointer 8 at (3, 4).
     */
    private static MotionEvent touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = 7 + i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void touchesAreForwardedPerPointer() {
        launch();
        GameGLSurfaceView view = activity.getGameView();
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 1, 2, 3, 4));
        // Pointer index 1 sits above ACTION_POINTER_INDEX_SHIFT; the expected calls show that a
        // move reports every pointer, while this pointer-down reports only the indexed pointer, id
        // 8 at (7, 8), with the index bits masked off the action.
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 5, 6, 7, 8));
        assertEquals(Arrays.asList(
                Arrays.<Object>asList(7, MotionEvent.ACTION_MOVE, 1f, 2f),
                Arrays.<Object>asList(8, MotionEvent.ACTION_MOVE, 3f, 4f),
                Arrays.<Object>asList(8, MotionEvent.ACTION_POINTER_DOWN, 7f, 8f)), calls("GameGLSurfaceView.nativeOnTouchEvent"));
    }
}
