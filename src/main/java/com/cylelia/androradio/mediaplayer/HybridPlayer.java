/*
 * Playback contract shared by stream players; PlayerSwitcher tries the next URL until play returns
 * true.
 */
package com.cylelia.androradio.mediaplayer;

import android.content.Context;
import android.os.Handler;

public interface HybridPlayer {

	public boolean play(Context context, String url, final Handler handler);
	
	public void unpause();

	public void pause();

	public void stop();

	public void destroy();
	
	public boolean isPlaying();
	
	public boolean isPreparing();
}
