package com.arellomobile.dragon;

import android.app.Application;

import com.arellomobile.gameengine.IGameApplication;

/**
 * The game's application: gives GameActivity its event sink and looks resources up by name.
 */
public class DragonApplication extends Application implements IGameApplication {
    /**
     * Set in onCreate; getInstance returns null until the application has been created.
     */
    private static DragonApplication instance = null;

    public static DragonApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * The id of this package's resource of the given name and type, 0 when there is none.
     */
    public int getResourceId(String name, String type) {
        // Resolved by name at run time, so a renamed or removed resource shows up as 0 instead of
        // failing the build.
        return getResources().getIdentifier(name, type, getPackageName());
    }

    @Override
    public GameActivityEventSink createGameActivityEventSink() {
        // A new sink on every call.
        return new GameActivityEventSink();
    }
}
