package com.arellomobile.gameengine;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Looping background music with nested pause/resume counting, also driven by audio focus changes.
 */
public class MusicService {
    private final static String TAG = "MusicService";
    private MediaPlayer mp = null;
    private float volume = 1f;
    private final Context ctx;
    private ResourceService resourceService = null;
    private AudioManager audioManager;

    /** If not 0, then music has been paused this many times, and needs to be
     * resumed this many times before it will be played. */
    private int pauseCounter = 0;

    public MusicService (Context ctx, ResourceService resourceService)
    {
        // Request audio focus and listen to focus changes.
        this.ctx = ctx;
        this.resourceService = resourceService;
        audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        // Focus is requested once, at construction. The listener below gives it up and requests it
        // again.
        audioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    /** Returns the file path for the given file name; currently unchanged.
     *
     * @param filename a file name without path
     * @return file path that's valid for current apk style
     */
    private String completeFilename (String filename)
    {
        return filename;
    }

    /**
     * Pauses sound. Note that it's not simply Stop() because pause once and
     * play twice will still result in sound not being on. Doing stop() would
     * result in quick IO interrupt of music while playing second sound, which
     * is lame.
     */
    public synchronized void pause()
    {
        // Only the first of nested pauses actually pauses the player; later ones just count.
        if (pauseCounter <= 0 && mp != null && mp.isPlaying())
        {
            mp.pause();
        }
        ++pauseCounter;
    }

    /**
     * Starts playback of new music file.
     * @param filename
     *            file name of a resource
     */
    public synchronized void playMusic (String filename)
    {
        // Music files are looked up by their lowercase name
        String lowCaseFname = filename.toLowerCase(Locale.US);
        // The lowercase name is used for the lookup either way; this only warns.
        if (!filename.equals(lowCaseFname))
        {
            Log.w(TAG, "Asked to play music from file " + filename + " which isn't" +
                    " lowercase. We will convert it to lowercase, but other" +
                    " platforms may not be so kind.");
        }
        String fileName = completeFilename (lowCaseFname);

        AssetFileDescriptor afd = null;
        try
        {
            afd = resourceService.createFileDescriptor(fileName);
        }
        catch (Exception err)
        {
            Log.e (TAG, "Failed to open file " + fileName);
            err.printStackTrace();
            return;
        }
        if (afd == null)
        {
            Log.e(TAG, "Failed to open file " + fileName);
            return;
        }

        // We had music. Close it down first.
        if (mp != null)
        {
            mp.stop();
            mp.release();
            mp = null;
        }

        if (afd != null)
        {
            mp = new MediaPlayer();
            try
            {
                mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                mp.prepare();

                mp.setLooping(true);

                mp.setVolume(volume, volume);
                // A track started while paused is prepared but not started; the final resume
                // starts it.
                if (pauseCounter <= 0)
                {
                    mp.start();
                }
            }
            catch (IOException ex)
            {
                Log.e(TAG, "Failed to play music " + fileName);
                ex.printStackTrace();
                // An unprepared player cannot be started by a later resume.
                mp.release();
                mp = null;
            }
            finally
            {
                // The player keeps its own copy of the descriptor.
                try
                {
                    afd.close();
                }
                catch (IOException ex)
                {
                    Log.w(TAG, "Failed to close descriptor of " + fileName, ex);
                }
            }
        }
    }

    /**
     * Continuing after a pause. Calls can be nested, and if so, then music will
     * still not be resumed until it's been resumed as many times as pause()
     * calls. remember this to do that.
     */
    public synchronized void resume()
    {
        // Starts only on the resume that balances the last pause, and not while other music is
        // playing.
        if (pauseCounter == 1 && mp != null && !audioManager.isMusicActive())
        {
            mp.start();
        }
        --pauseCounter;
    }

    public void setVolume(float volume)
    {
        if (this.volume != volume)
        {
            this.volume = volume;
            if (mp != null)
            {
                mp.setVolume(this.volume, this.volume);
            }
        }
    }

    public void stop()
    {
        if (mp != null && mp.isPlaying())
        {
            mp.stop();
        }
    }

    /**
     * Transient loss and gain form a pause/resume pair. Permanent loss pauses and polls every
     * second for a chance to request focus again and resume.
     */
    AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                    pause();
                } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                    resume();
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    // Focus lost for an unknown time: give it up and pause the music
                    audioManager.abandonAudioFocus(afChangeListener);

                    pause();

                    // Poll until no other music is active. When that happens,
                    // request the focus and start the music again.
                    final Timer   musicPollTimer = new Timer();
                    musicPollTimer.schedule (new TimerTask()
                    {
                        @Override
                        public void run()
                        {
                            if (!audioManager.isMusicActive())
                            {
                              // The timer is cancelled before resuming, so the poll fires at most
                              // one resume.
                              musicPollTimer.cancel();
                              audioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                              resume();
                            }
                        }
                    }, 1000, 1000);
                }
            }
      };
}
