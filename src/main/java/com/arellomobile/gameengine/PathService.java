/*
 * Reports the APK path and the app's private files directory. Asking for a temporary file throws
 * UnsupportedOperationException.
 */
package com.arellomobile.gameengine;

import android.content.Context;

public class PathService {
	private final Context ctx;
	public PathService(Context ctx) {
		this.ctx = ctx;
	}

	public String getApkPath() {
		return ctx.getPackageResourcePath();
	}

	public String getLocalAppdata() {
		return ctx.getFilesDir().toString();
	}

	public String getTempFile() {
		// No temporary file location is provided on Android.
		throw new UnsupportedOperationException();
	}
}
