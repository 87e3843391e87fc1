package com.cylelia.androradio.mediaplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.cylelia.androradio.MediaService;
import com.cylelia.androradio.R;
import com.cylelia.androradio.mediaplayer.bufferedplayer.BufferedPlayer;
import com.cylelia.androradio.mediaplayer.nativeplayer.NativePlayer;
import com.cylelia.androradio.model.Playlist;

public class PlayerSwitcher implements HybridPlayer {

	/**
	 * These are static, so the active player and both implementations are shared by all instances.
	 * Playlist and index state are per instance.
	 */
	private static HybridPlayer player;
	private static NativePlayer nativePlayer = new NativePlayer();
	private static BufferedPlayer bufferedPlayer = new BufferedPlayer();
	private int currentIndex;
	private String previousUrl;
	private String previousPlaylistUrl;
	private String [][] previousPlaylist;
	private boolean paused = false;
	@Override
	public boolean play(Context context, String url, final Handler handler) {
		// A new stream plays unpaused.
		paused = false;
		if(url != null) {

			String[] allUrl = null;

			// check to see if it's same playlist
			if(url.equals(previousPlaylistUrl) && previousPlaylist != null){
				allUrl = previousPlaylist[1];
			}
			//playlist file, extract its urls
			if(allUrl == null && (url.endsWith(".pls") || url.endsWith(".m3u"))){
				// The "BP:" prefix is stripped before extraction, but url keeps it, so the
				// buffered branch below is still chosen.
				if(url.startsWith("BP:")){
					previousPlaylist = Playlist.extractUrl(context, url.substring(3));
				}else{
					previousPlaylist = Playlist.extractUrl(context, url);
				}
				if(previousPlaylist!= null){
					allUrl = previousPlaylist[1];
				}
			}
			//urls separated by space
			if(allUrl == null){
				// Otherwise url is a single stream or a space-separated list of alternatives.
				allUrl = url.split(" ");
			}

			// Calling play again with the same url advances to the next stream and wraps. Example:
			// with 3 URLs, successive calls start at 0, 1, 2, 0.
			if(url.equalsIgnoreCase(previousUrl)){
				//next
				currentIndex++;
				//wrap around
				if(currentIndex>=allUrl.length){
					currentIndex=0;
				}
			}else{
				currentIndex=0;
			}
			previousUrl = url;
			

			// Tries streams from currentIndex to the end only, without wrapping. Returns false if
			// every one fails.
			for (int i=currentIndex;i<allUrl.length;i++) {
				String playUrl = allUrl[i];
				Log.i("SWITCH","trying to play " + playUrl);
				if(player != null) {
					// The previous player is stopped and destroyed before each attempt, even when
					// the same instance is reused.
					player.stop();
					player.destroy();
				}
				if(!playUrl.startsWith("BP:") && !url.startsWith("BP:")) {
					Log.i("SWITCH","trying NATIVE player");
					player = nativePlayer;
				} else {
					// Only an entry that carries the prefix loses it; the others are real addresses.
					if(playUrl.startsWith("BP:"))
						playUrl = playUrl.substring(3);


					if(useBufferredReader(context)) {
						Log.i("SWITCH","trying BUFFERED player");
						player = bufferedPlayer;
						// BUFFERING goes to the handler before the buffered player starts.
						handler.sendMessage(handler.obtainMessage(MediaService.BUFFERING));
					} else {
						Log.i("SWITCH","trying NATIVE player froyo");
						player = nativePlayer;
					}
				}
				if(player.play(context, playUrl, handler)) {
					return true;
				}
			}
		}

		return false;
	}


	private boolean useBufferredReader(Context context) {
		// Buffering stays off unless "useBuffer" is set to true.
		SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.sharedPreferenceFile), Context.MODE_PRIVATE);
		return settings.getBoolean("useBuffer", false);
	}

	@Override
	public void unpause() {
		paused = false;
		if(player != null) {
			player.unpause();
		}
	}

	@Override
	public void pause() {
		paused = true;
		if(player != null) {
			player.pause();
		}
	}

	@Override
	public void stop() {
		// Stops both implementations, whichever one is current. A stopped player is no longer paused.
		paused = false;
		nativePlayer.stop();
		bufferedPlayer.stop();

	}

	@Override
	public void destroy() {
		if(player != null) {
			player.destroy();
		}
	}

	@Override
	public boolean isPlaying() {
		// While paused, this and isPreparing report true, so a paused stream counts as still
		// active.
		if(paused) {
			return true;
		}
		if(player != null) {
			return player.isPlaying();
		}
		return false;
	}

	@Override
	public boolean isPreparing() {
		if(paused) {
			return true;
		}
		if(player != null) {
			return player.isPreparing();
		}
		return false;
	}

}
