/*
 * Static bridge that passes surface creation and size changes from the renderer to native code.
 */
package com.arellomobile.gameengine;

public class GraphicsHardware {
	public static void surfaceChanged(int width, int height) {
		nativeSurfaceChanged(width, height);
	}

	public static void surfaceCreated()
	{
		nativeSurfaceCreated();
	}
	
	private static native void nativeSurfaceChanged(int width, int height);
	private static native void nativeSurfaceCreated();
}
