package com.arellomobile.gameengine;

import android.content.Intent;
import android.os.Bundle;

/**
 * Game Activity event sink. All events are delivered to application. Default
 * implementation of those events is done in activity, so if any of the
 * delegated function returns false, activity will then do it's default
 * implementation. Please note that it does not make any but for onResumed(),
 * onPausing(), checkStartupAvailable(), onNewIntent() since by default
 * activity doesn't do anything about them (just passed new intent to
 * application, but for other events doesn't actually do anything, but returns
 * false)
 */
public interface IGameActivityEventSink {
	/**
	 * Checks all pending conditions that are needed to start up game activity
	 * (like internet connection, active GL context presence, etc)
	 * 
	 * @remarks Called on creation and then on each resume until it returns
	 *          true.
	 * 
	 * @param activity
	 *            Current activity
	 * @param firstCall
	 *            true if this is the the first call of this method for current
	 *            activity
	 */
	boolean checkStartupAvailable(GameActivity activity, boolean firstCall);

	/**
	 * Called when back button is pressed
	 */
	boolean onBackPressed();

	/**
	 * Called when a started activity returns a result
	 */
	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	/**
	 * Called when intent object is passed to this activity again, as when the
	 * activity instance is reused.
	 */
	void onNewIntent(Intent intent);

	/**
	 * Called when !the activity loses priority immediately before super method
	 * to onPause()_!
	 */
	void onPausing();

	/**
	 * Called when it is time to register all application (not engine) services
	 * in AndroidService locator
	 */
	void onRegisterServices(GameActivity activity);

	/**
	 * Called when !the activity returns to foreground after super method call
	 * to onResume()_!
	 */
	void onResumed();

	/**
	 * Called when there is an application specific data should be read from
	 * passed bundle
	 */
	void onRestoreInstanceState(Bundle savedInstanceState);

	/**
	 * Called when there is an application specific data should be saved in
	 * passed bundle
	 */
	void onSaveInstanceState(Bundle savedInstanceState);

	/**
	 * Called when this activity goes to background due to destroying
	 */
	void onDestroy();

	/**
	 * Called from the activity's onStart and onStop before the renderer and music are updated. No
	 * return value, so no default handling can be suppressed.
	 */
	void onStart();
	void onStop();
}
