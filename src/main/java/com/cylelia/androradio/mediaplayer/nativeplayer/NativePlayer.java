/*
 * Wraps one MediaPlayer at a time behind HybridPlayer, and every call but isPreparing locks on the
 * instance. play creates a player and starts preparing it; onPrepared or onError later reports to
 * the handler given to play. mPreparing is true between prepareAsync and either callback. pause,
 * unpause and stop check it and the player's state, so none of them acts on a player that is not
 * ready.
 */
package com.cylelia.androradio.mediaplayer.nativeplayer;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

import com.cylelia.androradio.MediaService;
import com.cylelia.androradio.mediaplayer.HybridPlayer;

/**
 * Streams a URL through Android's own MediaPlayer. Preparing runs asynchronously: the handler gets
 * STARTED_PLAYING once playback starts, or PLAY_FAILED on an error.
 */
public class NativePlayer implements HybridPlayer, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

	private MediaPlayer mPlayer;
	private Handler mHandler;
	/**
	 * Volatile so isPreparing can read it without taking the lock.
	 */
	private volatile boolean mPreparing = false;

	@Override
	public synchronized boolean play(Context context, String url, Handler handler) {
		mHandler = handler;
		mPlayer = new MediaPlayer();
		mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mPlayer.setOnPreparedListener(this);
		mPlayer.setOnErrorListener(this);
		try {
			mPlayer.setDataSource(url);
			mPreparing = true;
			mPlayer.prepareAsync();
		} catch (Exception e) {
			// A failure in setDataSource or prepareAsync releases the player and returns false,
			// and the handler gets no message.
			Log.e("NativePlayer", "Unable to play " + url + ": " + e);
			destroy();
			return false;
		}
		return true;
	}

	@Override
	public synchronized void onPrepared(MediaPlayer mp) {
		mPreparing = false;
		// Only the current player counts; a callback from a player replaced by a later play is
		// ignored.
		if (mp == mPlayer) {
			mp.start();
			mHandler.sendEmptyMessage(MediaService.STARTED_PLAYING);
		}
	}

	@Override
	public synchronized boolean onError(MediaPlayer mp, int what, int extra) {
		mPreparing = false;
		if (mp == mPlayer) {
			mHandler.sendEmptyMessage(MediaService.PLAY_FAILED);
		}
		// True marks the error as handled.
		return true;
	}

	@Override
	public synchronized void unpause() {
		if (mPlayer != null && !mPreparing)
			mPlayer.start();
	}

	@Override
	public synchronized void pause() {
		if (isPlaying())
			mPlayer.pause();
	}

	@Override
	public synchronized void stop() {
		// A player still preparing is released, so its preparation never starts playback.
		if (isPlaying())
			mPlayer.stop();
		else if (mPreparing)
			destroy();
	}

	@Override
	public synchronized void destroy() {
		mPreparing = false;
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}

	@Override
	public synchronized boolean isPlaying() {
		return mPlayer != null && mPlayer.isPlaying();
	}

	@Override
	public boolean isPreparing() {
		return mPreparing;
	}
}
