/*
 * Wraps one MediaPlayer that plays one cache file taken from the FileBuffer. prepare blocks until
 * the buffer hands out the next file, then builds and prepares a player on its file descriptor. On
 * Jelly Bean and later it chains that player after the previous holder's player for a gapless
 * handover. On completion the holder releases its player, closes its stream and deletes its file,
 * which leaves it free for the next prepare. The sync lock guards the player reference across the
 * prepare, play and callback threads, and the paused flag makes the holder count as busy, so the
 * play loop does not switch away.
 */
package com.cylelia.androradio.mediaplayer.bufferedplayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class PlayerHolder implements MediaPlayer.OnCompletionListener {
	/**
	 * Milliseconds before the end of a file at which the holder stops counting as busy, so the
	 * next holder can start.
	 */
	private static final int TIME = 200;
	private MediaPlayer player;
	private FileInputStream inputstream;
	private FileBuffer fileBuffer;
	private String filename;
	private Byte sync = 0;
	private boolean paused = false;
	private Context context;

	public PlayerHolder(Context context, FileBuffer buffer, Handler handler) {
		this.context = context;
		fileBuffer = buffer;
		player = null;
	}

	/**
	 * Returns false at once if a player already exists. The check holds the lock, but the wait for
	 * a file happens outside it, so other calls on this holder are not blocked while the buffer
	 * fills.
	 */
	public boolean prepare(PlayerHolder previousPlayer) {
		boolean result = false;
		synchronized (sync) {
			if (player != null)
				return result;
		}
		// Taken before getInputBuffer advances the read index, so it names the file that is opened
		// and that destroy later deletes.
		filename = fileBuffer.getInputFileName();
		inputstream = fileBuffer.getInputBuffer(context);
		if (inputstream != null) {
			synchronized (sync) {
				// A player that fails to take its file is released, so the holder can prepare again.
				player = new MediaPlayer();
				player.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				player.setOnCompletionListener(this);
				try {
					player.setDataSource(inputstream.getFD());
					player.prepare();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					destroy();
					return result;
				} catch (IllegalStateException e) {
					e.printStackTrace();
					destroy();
					return result;
				} catch (IOException e) {
					e.printStackTrace();
					destroy();
					return result;
				}
			}

			// previousPlayer is the holder currently playing, so this player follows it directly.
			if (previousPlayer != null)
				setNext(previousPlayer, this);
			result = true;
		}

		return result;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		destroy();
	}

	public void start() {
		synchronized (sync) {
			if (player != null)
				try {
					player.start();
				} catch (IllegalStateException e) {
				}
		}
	}

	public void stop() {
		synchronized (sync) {
			if (player != null && isPlaying()) {
				try {
					player.stop();
				} catch (IllegalStateException e) {
				}
			}
		}
	}

	public void pause() {
		paused = true;
		synchronized (sync) {
			if (player != null)
				try {
					player.pause();
				} catch (IllegalStateException e) {
				}
		}
	}

	public void unpause() {
		paused = false;
		synchronized (sync) {
			if (player != null)
				try {
					player.start();
				} catch (IllegalStateException e) {
				}
		}
	}

	/**
	 * True when paused, or when playing with more than 200 ms left. For example, duration 10000
	 * and position 9850 leave 150 ms, which gives false and lets the play loop start the next
	 * holder.
	 */
	public boolean isPlayingOrPaused() {
		boolean result = true;
		synchronized (sync) {
			if (player == null)
				result = false;
			else if (paused)
				return result;
			else
				return isPlaying() && (player.getDuration() - player.getCurrentPosition() > TIME);
		}
		return result;
	}

	public boolean isPlaying() {
		if (player != null)
			try {
				return player.isPlaying();
			} catch (IllegalStateException e) {
			}

		return false;
	}

	public boolean isPrepared() {
		synchronized (sync) {
			// Also true for a paused or stopped player, because only the playing state is checked.
			return (player != null && !isPlaying());
		}
	}

	/**
	 * Can run more than once: a released player is skipped, the stream is closed again, and any
	 * error deleting the file, including a null name, is ignored.
	 */
	public void destroy() {
		synchronized (sync) {
			if (player != null) {
				player.release();
				player = null;
			}

			try {
				if (inputstream != null)
					inputstream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				File f = context.getFileStreamPath(filename);
				if (f != null && f.exists())
					f.delete();
			} catch (Exception e) {
			}
		}
	}

	@SuppressLint("NewApi")
	private void setNext(PlayerHolder previous, PlayerHolder current) {
		// setNextMediaPlayer exists only from API 16, and on older versions the handover relies on
		// the play loop alone.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && previous.player != null && current.player != null)
			previous.player.setNextMediaPlayer(current.player);
	}
}
