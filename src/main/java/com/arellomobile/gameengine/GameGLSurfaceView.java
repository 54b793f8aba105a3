/*
 * GL view that requests an OpenGL ES 2.0 context, takes focus, and forwards each touch to native
 * code as pointer id, action and coordinates.
 */
package com.arellomobile.gameengine;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

public class GameGLSurfaceView extends GLSurfaceView {
    private static final String TAG = "GameGLSurfaceView";

    public GameGLSurfaceView(Context context)
    {
        super(context);

        /* Tell the surface view we want to create an OpenGL ES 2.0-compatible context. */
        setEGLContextClientVersion(2);

        setFocusableInTouchMode(true);
        requestFocus();
    }

    private static native void nativeOnTouchEvent(int pointerId, int eventAction, float x, float y);

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // A move event carries every pointer, so each one is reported with ACTION_MOVE. Other
        // actions concern a single pointer, found by the action index and reported with the masked
        // action code, such as ACTION_POINTER_DOWN for a second finger.
        if (event.getAction() == MotionEvent.ACTION_MOVE)
        {
            for(int i=0; i<event.getPointerCount(); i++)
            {
                // PointerID,eventAction,X,Y
                nativeOnTouchEvent(event.getPointerId(i), MotionEvent.ACTION_MOVE, event.getX(i), event.getY(i));
            }
        }
        else
        {
            // PointerID,eventAction,X,Y
            final int pointerIndex = event.getActionIndex();
            nativeOnTouchEvent(event.getPointerId(pointerIndex), event.getActionMasked(), event.getX(pointerIndex), event.getY(pointerIndex));
        }

        // Consumes every event so the rest of the gesture keeps arriving.
        return true;
    }
}
