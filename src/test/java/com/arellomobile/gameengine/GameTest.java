package com.arellomobile.gameengine;

import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import enginestub.Engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Launches the game as the launcher does and reads what reached the engine stand-in.
 */
public abstract class GameTest {
    protected ActivityController<GameActivity> controller;
    protected GameActivity activity;

    @Before
    public void resetEngine() {
        Engine.reset();
    }

    protected GameActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** The arguments of each engine call of that name ("Class.method"), in order. */
    protected static List<List<Object>> calls(String name) {
        List<List<Object>> found = new ArrayList<List<Object>>();
        synchronized (Engine.calls) {
            for (Object[] call : Engine.calls) {
                if (call[0].equals(name)) {
                    found.add(Arrays.asList(call).subList(1, call.length));
                }
            }
        }
        return found;
    }

    /** The names of all engine calls, in order. */
    protected static List<Object> callNames() {
        List<Object> names = new ArrayList<Object>();
        synchronized (Engine.calls) {
            for (Object[] call : Engine.calls) {
                names.add(call[0]);
            }
        }
        return names;
    }
}
