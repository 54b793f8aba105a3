package com.arellomobile.gameengine;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import java.io.IOException;

/**
 * Short effects through a SoundPool. Handles are the pool's sample ids, and -1 means none.
 */
public class SoundService 
{
	private final static String TAG = "SoundService";
	private SoundPool soundPool = createSoundPool();
	private final Context ctx;
	private ResourceService resourceService = null;
	private int loadedCount;
	
	public SoundService(Context ctx, ResourceService resourceService)
	{
		this.ctx = ctx;		
		this.resourceService = resourceService;
	}
	
	private static SoundPool createSoundPool()
	{
		//       int maxStreams, int streamType, int srcQuality
		return new SoundPool (12, AudioManager.STREAM_MUSIC, 0);
	}

	public void lifeCycle(float seconds) 
	{
	}
	
	private void rebuildPool()
	{
	} 	
	
	/**
	 * Playback a loaded sound sample.
	 */
	public int playSound (int soundHandle, boolean loop)
	{
		Log.d (TAG, "playSound(" + Integer.toString (soundHandle) +  ", " + (loop?"true":"false") + ")");
		
		// Negative handles, such as the -1 from a failed registerSound, are ignored.
		if (soundHandle >= 0)
		{
			// Retry playback while the sound is still being loaded, and give up
			// if it doesn't get loaded quickly
			int streamId;
			int i = 0;
			for(;;)
			{
				// Priority 1 and normal rate. A loop value of -1 repeats forever, 0 plays once.
				streamId = soundPool.play (soundHandle, 1.0f, 1.0f, 1, loop ? -1 : 0, 1.0f);
				// The pool returns 0 while the sample is still loading, since load is
				// asynchronous.
				if (streamId != 0)
				{
					// We have a streamId which means the sound has been loaded
					break;
				}
				
				// Sound wasn't loaded. Slow down sound processing for now and wait until load completes
				try
				{
					Thread.sleep (20);
					Log.d (TAG, "Throttling until sound doesn't get loaded. Loaded " + Integer.toString (loadedCount) + " sounds.");
					// Gives up after about 50 retries of 20 ms, roughly one second, blocking the
					// caller meanwhile.
					if (++i > 50)
					{
						// Stop doing this 
						Log.e (TAG, "Throttled too much. Skipping playback of sound " + Integer.toString(streamId));
						return -1;
					}
				}
				catch (InterruptedException e)
				{
					// If interrupted, the interrupt is kept and playback fails with -1.
					Thread.currentThread().interrupt();
					return -1;
				}				
			}

			Log.d (TAG, "Started playback for sound " + Integer.toString (soundHandle) + " streamId: " + Integer.toString(streamId));
			return streamId;
		}
		
		return -1;
	}
	
	/**
	 * Unloads a sample from memory.
	 */ 
	public void unregisterSound (int sampleId)
	{
		Log.d (TAG, "unregisterSound(" + Integer.toString (sampleId) + ")");
		soundPool.unload (sampleId);
	}
	
	public int registerSound (String filename)
	{
		Log.d (TAG, "registerSound(" + filename + ")");

		AssetFileDescriptor afd = resourceService.createFileDescriptor (filename);
		 
		int sampleId;
		if (afd == null)
		{
			Log.e (TAG, "Failed to load sound " + filename);
			sampleId = -1;
		}
		else
		{
			// Returns at once; the sample may not be playable yet, hence the retries in playSound.
			sampleId = soundPool.load (afd, 1);
			// The pool keeps its own copy of the descriptor.
			try
			{
				afd.close();
			}
			catch (IOException e)
			{
				Log.w (TAG, "Failed to close descriptor of sound " + filename, e);
			}
			Log.d (TAG, "Loaded sound " + filename + " as handle " + Integer.toString (sampleId));
			++loadedCount;
		}

		return sampleId;		
	}

	public void setVolume(int soundID, float volume) 
	{
		Log.d (TAG, "setVolume(" + Integer.toString (soundID) + ", " + Float.toString (volume) + ")");

		if (soundID >= 0)
		{
			// Takes a stream id from playSound, not the sample handle from registerSound.
			soundPool.setVolume (soundID, volume, volume);
		}
	}
	
	/**
	 * Stop a presently playing sample. Does nothing if called with sampleID
	 * -1.
	 */
	public void stopSound (int soundID)
	{
		if (soundID >=0 )
		{
			Log.d (TAG, "stopSound " + Integer.toString (soundID));
			soundPool.stop (soundID);
		}
	}
	
	private static final int LOAD_LIMIT = 250;
}
