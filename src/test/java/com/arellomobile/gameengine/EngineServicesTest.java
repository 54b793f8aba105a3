/*
 * Covers the engine's smaller services, each fetched by its numeric id from the launched game: the
 * edit line laid over the game view, file copy, move and delete, paths and device info, resources
 * read from assets or an expansion zip, music and sounds. Each test launches the game itself and
 * checks platform objects through Robolectric shadows along with the native calls the stub engine
 * records. playMusic and its list of created players are static and shared, so other tests can
 * start music and inspect the player that plays it.
 */
package com.arellomobile.gameengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsoluteLayout;
import android.widget.EditText;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class EngineServicesTest extends GameTest {
    private EditText editText() {
        // The edit line's EditText is a sibling of the game view in the same parent; the loop
        // returns the first EditText child, or null if there is none.
        ViewGroup root = (ViewGroup) activity.getGameView().getParent();
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof EditText) {
                return (EditText) root.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void editLineIsPlacedFromTheBottomAndStyled() {
        launch();
        EditLine line = service(6);
        EditText text = editText();
        int height = activity.getWindowManager().getDefaultDisplay().getHeight();

        line.setPosition(10, 100);
        line.setAutoTextSize(true);
        line.setSize(200, 50);
        AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) text.getLayoutParams();
        // The engine's y counts up from the bottom edge, so the position (10, 100) gives a layout
        // y of height - 100; x, width and height pass through unchanged.
        assertEquals(Arrays.asList(10, height - 100, 200, 50), Arrays.asList(params.x, params.y, params.width, params.height));
        // With auto sizing on, the text size follows the box height: a 50-pixel-high box gives a
        // size of 40.
        assertEquals(40f, text.getTextSize(), 0.01f);
        line.setTextSize(20f);
        // An explicit size is held back while auto sizing is on and is applied only once auto
        // sizing is turned off.
        assertEquals(40f, text.getTextSize(), 0.01f);
        line.setAutoTextSize(false);
        assertEquals(20f, text.getTextSize(), 0.01f);

        line.setTextColor(0xff00ff00);
        line.setBackgroundColor(0xff0000ff);
        assertEquals(0xff00ff00, text.getCurrentTextColor());
        assertEquals(0xff0000ff, ((ColorDrawable) text.getBackground()).getColor());

        // The line starts invisible; it shows only after setVisibility(true), and activate() then
        // moves focus to it.
        assertEquals(View.INVISIBLE, text.getVisibility());
        line.setVisibility(true);
        line.activate();
        assertEquals(View.VISIBLE, text.getVisibility());
        assertTrue(text.isFocused());
        line.deactivate();
        assertFalse(text.isFocused());
    }

    @Test
    public void editLineFiltersTypedTextAndEndsOnEnter() {
        launch();
        EditLine line = service(6);
        EditText text = editText();
        line.setVisibility(true);

        line.setMaxLength(3);
        text.getText().append("abcdef");
        // The length limit applies to appended text as well, keeping only the first three
        // characters.
        assertEquals("abc", line.getText());

        text.setText("");
        line.setMaxLength(10);
        line.setFilter("[a-z]");
        text.getText().append("a1b1");
        // The filter is a one-character regex: characters that don't match are dropped, and
        // nativeOnTextFiltered fires once for the edit that lost characters.
        assertEquals("ab", line.getText());
        assertEquals(1, calls("EditLine.nativeOnTextFiltered").size());
        text.getText().append("c");
        assertEquals("abc", line.getText());
        // An edit where nothing is dropped does not fire the filtered callback again.
        assertEquals(1, calls("EditLine.nativeOnTextFiltered").size());

        line.forceUpperCase(true);
        // Turning upper case on also converts text that is already there.
        assertEquals("ABC", line.getText());
        text.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(1, calls("EditLine.nativeOnEnter").size());
        assertEquals("", line.getText());
        // Done reports enter once, then clears the text and hides the line again.
        assertEquals(View.INVISIBLE, text.getVisibility());
    }

    @Test
    public void filesystemCopiesMovesAndDeletes() throws Exception {
        launch();
        FilesystemService files = service(3);
        File dir = activity.getFilesDir();
        File a = new File(dir, "a.txt");
        File b = new File(dir, "b.txt");
        File c = new File(dir, "c.txt");
        Files.write(a.toPath(), "one".getBytes());
        Files.write(b.toPath(), "two".getBytes());

        // With overwrite false, an existing target is refused and left unchanged.
        assertFalse(files.copyFile(a.getPath(), b.getPath(), false));
        assertEquals("two", new String(Files.readAllBytes(b.toPath())));
        assertTrue(files.copyFile(a.getPath(), b.getPath(), true));
        assertEquals("one", new String(Files.readAllBytes(b.toPath())));
        // A missing source fails the copy.
        assertFalse(files.copyFile(new File(dir, "none").getPath(), c.getPath(), false));

        // Moves follow the same overwrite rule as copies.
        assertFalse(files.moveFile(a.getPath(), b.getPath(), false));
        assertTrue(files.moveFile(a.getPath(), c.getPath(), false));
        assertFalse(a.exists());
        assertTrue(files.moveFile(c.getPath(), b.getPath(), true));
        // c was moved away in the previous step, so moving it again fails.
        assertFalse(files.moveFile(c.getPath(), b.getPath(), true));

        assertTrue(files.deleteFile(b.getPath()));
        assertFalse(b.exists());
        // Deleting a file that no longer exists returns false.
        assertFalse(files.deleteFile(b.getPath()));
    }

    @Test
    public void pathsAndDeviceInfo() {
        launch();
        PathService paths = service(1);
        assertEquals(activity.getPackageResourcePath(), paths.getApkPath());
        assertEquals(activity.getFilesDir().toString(), paths.getLocalAppdata());

        DeviceInfoService device = service(7);
        // The Android ID is written to secure settings before getUDID reads it; the UDID is
        // expected to be that ID unchanged.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        android.view.Display display = activity.getWindowManager().getDefaultDisplay();
        assertEquals(display.getWidth(), device.getScreenWidth());
        assertEquals(display.getHeight(), device.getScreenHeight());
        assertTrue(device.getScreenWidth() > 0 && device.getScreenHeight() > 0);
        assertEquals("0123456789abcdef", device.getUDID());
    }

    private static byte[] read(AssetFileDescriptor afd) throws Exception {
        InputStream in = afd.createInputStream();
        byte[] data = new byte[(int) afd.getLength()];
        // The whole descriptor is read in one read() call, and the assert checks that the call
        // filled the buffer.
        assertEquals(data.length, in.read(data));
        in.close();
        return data;
    }

    @Test
    public void resourcesComeFromAssetsThenFromTheExpansionFile() throws Exception {
        launch();
        ResourceService resources = service(2);
        // With no expansion file set, names are looked up in the app's assets, and a missing name
        // gives null.
        assertEquals("stand-in music", new String(read(resources.createFileDescriptor("music.ogg")), StandardCharsets.UTF_8));
        assertNull(resources.createFileDescriptor("missing.ogg"));

        resources.setObbFilePath(new File(activity.getFilesDir(), "none.obb").getPath());
        // A path to a file that doesn't exist isn't passed to native code, and assets keep being
        // used.
        assertTrue(calls("ResourceService.nativeSetObbFilePath").isEmpty());
        assertNotNull(resources.createFileDescriptor("music.ogg"));

        byte[] level = "level data".getBytes(StandardCharsets.UTF_8);
        File obb = storedZip(new File(activity.getFilesDir(), "main.obb"), "levels/1.dat", level);
        resources.setObbFilePath(obb.getPath());
        // Once an existing expansion file is set, native code is told its path exactly once.
        assertEquals(Arrays.asList(Arrays.<Object>asList(obb.getPath())), calls("ResourceService.nativeSetObbFilePath"));
        assertArrayEquals(level, read(resources.createFileDescriptor("levels/1.dat")));
        // From then on, lookups go to the zip only, so a name present only in the assets is no
        // longer found.
        assertNull(resources.createFileDescriptor("music.ogg"));
    }

    /** Plays music through the game's MusicService; the players Robolectric creates are kept. */
    protected static List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    protected static MusicService playMusic(String name) {
        players.clear();
        // The provider gives an empty media info for any source so the shadow player can prepare;
        // the create listener records each player in creation order, so index 0 is the first
        // player created.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        MusicService music = service(4);
        music.playMusic(name);
        return music;
    }

    @Test
    public void musicLoopsAndPausesInNestedPairs() {
        launch();
        MusicService music = playMusic("Music.ogg");
        MediaPlayer player = players.get(0);
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());

        // Pauses nest: two pauses need two resumes before the player plays again.
        music.pause();
        music.pause();
        assertFalse(player.isPlaying());
        music.resume();
        assertFalse(player.isPlaying());
        music.resume();
        assertTrue(player.isPlaying());

        music.setVolume(0.5f);
        assertEquals(0.5f, shadowOf(player).getLeftVolume(), 0.001f);

        // A short focus loss pauses the music, and regaining focus resumes it.
        music.afChangeListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(player.isPlaying());
        music.afChangeListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player.isPlaying());

        music.pause();
        music.playMusic("music.ogg");
        MediaPlayer second = players.get(1);
        // A track started while music is paused stays paused on its new player until the matching
        // resume.
        assertFalse(second.isPlaying());
        music.resume();
        assertTrue(second.isPlaying());
        music.stop();
        assertFalse(second.isPlaying());
    }

    @Test
    public void musicComesBackAfterALastingFocusLoss() throws Exception {
        launch();
        MusicService music = playMusic("music.ogg");
        // After a lasting focus loss, the player is expected to start again by itself within about
        // four seconds (40 waits of 100 ms), with no gain event sent.
        music.afChangeListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(players.get(0).isPlaying());
        for (int i = 0; i < 40 && !players.get(0).isPlaying(); i++) {
            Thread.sleep(100);
        }
        assertTrue(players.get(0).isPlaying());
    }

    @Test
    public void soundsRegisterAndPlay() {
        launch();
        SoundService sounds = service(5);
        int sound = sounds.registerSound("click.wav");
        // A registered sound gets a non-negative id, and playing it gives a positive stream id
        // that the volume and stop calls take.
        assertTrue(sound >= 0);
        int stream = sounds.playSound(sound, true);
        assertTrue(stream > 0);
        sounds.setVolume(stream, 0.5f);
        sounds.stopSound(stream);
        sounds.unregisterSound(sound);

        // A missing file gives -1, and playing the id -1 also returns -1.
        assertEquals(-1, sounds.registerSound("missing.wav"));
        assertEquals(-1, sounds.playSound(-1, false));
    }
}
