package com.arellomobile.gameengine;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import enginestub.Engine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Launches the game as the launcher does and reads what reached the engine stand-in.
 */
public abstract class GameTest {
    /**
     * Set by launch; used by tests that pause, stop or restart the activity.
     */
    protected ActivityController<GameActivity> controller;
    protected GameActivity activity;

    @Before
    public void resetEngine() {
        // Engine keeps its record in static fields, so it is cleared before every test. Otherwise
        // one test's calls would show up in the next.
        Engine.reset();
        // Fresh shared storage for each test, where the expansion files live.
        ShadowEnvironment.reset();
        // A new directory name on each run keeps expansion files written by an earlier test out of
        // this one.
        ShadowEnvironment.addExternalDir("sdcard" + System.nanoTime());
    }

    protected GameActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() takes the activity through create, start, resume and visible, as a launch from
        // the home screen would.
        controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
        activity = controller.get();
        // Runs what those steps posted to the main looper before the test reads the engine's
        // calls.
        idle();
        return activity;
    }

    protected static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds (background tasks answer meanwhile). */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Tries at most 100 times, 50 ms apart, so about five seconds pass before the assertion
        // fails.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The service the engine was handed under that code. */
    @SuppressWarnings("unchecked")
    protected static <T> T service(int code) {
        // The cast is unchecked, so a wrong T fails only where the caller assigns the result.
        return (T) Engine.services.get(code);
    }

    /** Writes a zip with one stored (uncompressed) entry, as expansion files hold them. */
    protected static File storedZip(File file, String name, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        ZipEntry entry = new ZipEntry(name);
        CRC32 crc = new CRC32();
        crc.update(data);
        // A stored entry must have its size and CRC set before putNextEntry, or ZipOutputStream
        // throws.
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(data.length);
        entry.setCrc(crc.getValue());
        zip.putNextEntry(entry);
        zip.write(data);
        zip.close();
        return file;
    }

    /** The arguments of each engine call of that name ("Class.method"), in order. */
    protected static List<List<Object>> calls(String name) {
        List<List<Object>> found = new ArrayList<List<Object>>();
        // Read under the list's own lock so that a call recorded meanwhile does not break the
        // iteration.
        synchronized (Engine.calls) {
            for (Object[] call : Engine.calls) {
                if (call[0].equals(name)) {
                    // Drops the name at index 0. The result is a view over the recorded array.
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
