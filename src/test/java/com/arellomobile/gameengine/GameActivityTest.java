/*
 * Checks how the game activity ties lifecycle and window events to the music, the native calls,
 * the expansion file download, back presses and the GL thread. Tests drive the activity through
 * the Robolectric controller and read the call log that the stub engine keeps. Music is started
 * through EngineServicesTest.playMusic, so the player it records can be checked.
 */
package com.arellomobile.gameengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;

import com.arellomobile.dragon.DownloadableResources;
import com.arellomobile.dragon.DownloaderActivity;

import enginestub.Engine;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest extends GameTest {
    @Test
    public void stopsAndFocusLossPauseTheMusicInBalance() {
        launch();
        EngineServicesTest.playMusic("music.ogg");
        MediaPlayer player = EngineServicesTest.players.get(0);
        assertTrue(player.isPlaying());

        // Stopping the activity pauses the music, and the matching restart and resume bring it
        // back.
        controller.pause().stop();
        assertFalse(player.isPlaying());
        controller.restart().resume();
        assertTrue(player.isPlaying());

        // Losing window focus pauses the music, and gaining focus again resumes it.
        activity.onWindowFocusChanged(false);
        assertFalse(player.isPlaying());
        activity.onWindowFocusChanged(true);
        assertTrue(player.isPlaying());
    }

    @Test
    public void pauseTellsTheGameAndTheEngine() {
        launch();
        // Clearing the log first leaves only what pause produces: the game is told it lost focus,
        // then the native pause runs.
        Engine.reset();
        controller.pause();
        assertEquals(Arrays.asList("DragonGame.onFocusChanged", "GameActivity.nativeOnPause"), callNames());
        assertEquals(Arrays.<Object>asList(false), calls("DragonGame.onFocusChanged").get(0));
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void startupWaitsForTheExpansionFileAndRetriesOnResume() throws Exception {
        launch();
        // Under this configuration, startup makes no native calls and opens the downloader
        // activity instead.
        assertTrue(callNames().isEmpty());
        assertEquals(DownloaderActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        controller.pause();
        assertTrue(callNames().isEmpty());

        // Putting a zip at the path DownloadableResources gives lets the next resume finish
        // startup and pass that path to native code.
        File obb = storedZip(new File(DownloadableResources.getObbPath(activity)), "music.ogg", new byte[] { 1 });
        controller.resume();
        assertTrue(callNames().contains("GameActivity.nativeOnCreate"));
        assertEquals(Arrays.asList(Arrays.<Object>asList(obb.getPath())), calls("ResourceService.nativeSetObbFilePath"));
    }

    @Test
    public void backPressFinishesOnlyWhenTheGameLeavesIt() {
        launch();
        // The game's answer to back decides the outcome: true keeps the activity open, false
        // finishes it; both presses reach the game.
        Engine.backPressedAnswer = true;
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        Engine.backPressedAnswer = false;
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(2, calls("DragonGame.onBackPressed").size());
    }

    @Test
    @Config(application = Application.class)
    public void runsWithoutAnEventSink() {
        // From 24 on, the platform refuses world-writable preferences.
        RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion = 24;
        // With a plain Application, the activity still creates the engine and handles intents,
        // saved state, results and back without error, and back finishes it.
        launch();
        assertTrue(callNames().contains("GameActivity.nativeOnCreate"));
        controller.newIntent(new Intent());
        Bundle state = new Bundle();
        controller.pause().saveInstanceState(state).stop();
        activity.onRestoreInstanceState(state);
        activity.onActivityResult(1, Activity.RESULT_OK, null);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void scheduledTaskRunsOnTheGlThread() throws Exception {
        launch();
        final CountDownLatch ran = new CountDownLatch(1);
        final Thread[] thread = new Thread[1];
        // schedule() runs the runnable on the GL thread; the latch lets the test wait up to five
        // seconds for it and record which thread ran it.
        activity.schedule(new Runnable() {
            @Override
            public void run() {
                thread[0] = Thread.currentThread();
                ran.countDown();
            }
        });
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        assertTrue(thread[0].getName().startsWith("GLThread"));
    }
}
