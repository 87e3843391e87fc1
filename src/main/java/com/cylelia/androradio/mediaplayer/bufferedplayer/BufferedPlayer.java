/*
 * Plays a stream as a sequence of cached file segments by alternating two PlayerHolder instances.
 * play creates a FileBuffer fed by a BufferDownloader and starts the download, then starts two
 * threads. One thread keeps preparing the idle holder on the next segment. The other starts that
 * holder once the current one is idle or in its last moments, then swaps the two references. Both
 * loops share the playing flag, which stop clears to end them, and pause and unpause act on
 * whichever holder is current.
 */
package com.cylelia.androradio.mediaplayer.bufferedplayer;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.cylelia.androradio.MediaService;
import com.cylelia.androradio.mediaplayer.HybridPlayer;

public class BufferedPlayer implements HybridPlayer {
	private boolean playing = false;
	private PlayerHolder mediaPlayer;
	private PlayerHolder nextMediaPlayer;
	private FileBuffer buffer;
	private Context context;

	@Override
	public boolean play(Context context, String url, Handler handler) {
		boolean result = true;
		this.context = context;
		buffer = new FileBuffer(new BufferDownloader(url));
		mediaPlayer = new PlayerHolder(context, buffer, handler);
		nextMediaPlayer = new PlayerHolder(context, buffer, handler);
		// If the download cannot start, no threads run and play returns false without sending the
		// started message.
		if (buffer.start(context)) {

			playing = true;

			Runnable runnable = new Runnable() {
				public void run() {
					try {
						prepareLoop();
					} catch (Exception e) {
						Log.e(getClass().getName(), "Prepare Loop died", e);
					}
				}
			};
			new Thread(runnable).start();

			runnable = new Runnable() {
				public void run() {
					try {
						playLoop();
					} catch (Exception e) {
						Log.e(getClass().getName(), "Play Loop died", e);
					}
				}
			};
			new Thread(runnable).start();
			// notify that playback has started
			handler.sendMessage(handler.obtainMessage(MediaService.STARTED_PLAYING));
		} else
			result = false;
		return result;
	}

	@Override
	public void stop() {
		// context is set only by play and cleared by destroy, so stop does nothing before play or
		// after destroy.
		if (context != null) {
			playing = false;
			buffer.stop(context);
			mediaPlayer.stop();
			nextMediaPlayer.stop();
		}
	}

	@Override
	public void destroy() {
		mediaPlayer.destroy();
		nextMediaPlayer.destroy();
		buffer.clearFiles(context);
		context = null;
	}

	@Override
	public boolean isPlaying() {
		return mediaPlayer.isPlaying();
	}

	@Override
	public boolean isPreparing() {
		return buffer.isBuffering();
	}

	@Override
	public void pause() {
		mediaPlayer.pause();
	}

	@Override
	public void unpause() {
		mediaPlayer.unpause();
	}

	/**
	 * prepare returns false when the holder still owns a player or no segment could be opened, and
	 * either way the loop waits 300 ms before retrying.
	 */
	private void prepareLoop() {
		while (playing) {
			if (!nextMediaPlayer.prepare(mediaPlayer))
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		}
	}

	/**
	 * Polling every 10 ms keeps the switch to the next segment close to the end of the current
	 * one.
	 */
	private void playLoop() {
		while (playing) {
			if (!startMediaPlayer())
				try {
					Thread.sleep(10);

				} catch (InterruptedException e) {
				}
		}

	}

	private boolean startMediaPlayer() {
		boolean result = false;
		// Switches only when the current holder is neither paused nor playing with more than 200
		// ms left, and the next holder has a player that is not yet playing.
		if (!mediaPlayer.isPlayingOrPaused() && nextMediaPlayer.isPrepared() && playing) {
			nextMediaPlayer.start();
			// After the swap, the finished holder becomes nextMediaPlayer, and prepareLoop reloads
			// it once completion has released its player.
			PlayerHolder tmp = mediaPlayer;
			mediaPlayer = nextMediaPlayer;
			nextMediaPlayer = tmp;
			result = true;

		}
		return result;
	}
}
