/*
 * Static bridge to native code for the per-frame update, given elapsed seconds, and for rendering.
 */
package com.arellomobile.gameengine;

public class GameApplication {
	public static void lifeCycle(float seconds)
	{
		nativeLifeCycle(seconds);
	}
	
	public static boolean render()
	{
		return nativeRender();
	}
	
	private static native void nativeLifeCycle(float seconds);
	private static native boolean nativeRender();
}
