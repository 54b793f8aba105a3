package com.arellomobile.dragon;

/**
 * The game's native side, reached from the activity's event sink.
 */
public class DragonGame {
    /** Returns true when the game handled the back button itself. */
    public static native boolean onBackPressed();

    /**
     * Implemented in native code; its library must be loaded before the first call.
     */
    public static native void onFocusChanged(boolean hasFocus);
}
