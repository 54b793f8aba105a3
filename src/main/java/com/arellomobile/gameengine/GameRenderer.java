/*
 * Drives the game loop on the GL thread. Each frame passes the elapsed time in seconds to the
 * engine and renders, repeating while render reports false. onStop and onStart toggle a flag that
 * skips all updates while stopped, and surface events are passed to native code and to
 * GraphicsHardware.
 */
package com.arellomobile.gameengine;

import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameRenderer implements GLSurfaceView.Renderer
{
    private static final String TAG = "GameRenderer";

    private boolean paused = false;

    /**
     * Set at construction, so the first frame's step covers the time since then. It is not updated
     * while paused, so the first frame after onStart gets the whole stopped interval: 5000 ms away
     * gives a step of 5.0 seconds.
     */
    private long lastFrameUptime = SystemClock.uptimeMillis();

    private static native void nativeSurfaceChanged(int width, int height);

    @Override
    public void onDrawFrame(GL10 gl)
    {
        /* Frames are still drawn while paused, so the pause state
         * is handled in the renderer. */
        boolean retryUpdate = !paused;

        /* Allow the engine to execute lifecycle functions. */
        while (retryUpdate)
        {
            long previousFrameUptime = lastFrameUptime;
            lastFrameUptime = SystemClock.uptimeMillis();

            if (previousFrameUptime == 0) break;

            float timeSeconds = (float)(lastFrameUptime - previousFrameUptime) / 1000;

            GameApplication.lifeCycle(timeSeconds);
            retryUpdate = !GameApplication.render();
            if (retryUpdate)
            {
                Log.i(TAG, "Additional lifecycle requested");
            }
        }
    }

    public void onStart()
    {
        paused = false;
    }

    public void onStop()
    {
        paused = true;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        Log.i(TAG, "onSurfaceChanged");

        nativeSurfaceChanged(width, height);

        GraphicsHardware.surfaceChanged(width, height);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        Log.i(TAG, "onSurfaceCreated");

        GraphicsHardware.surfaceCreated();
    }
}
