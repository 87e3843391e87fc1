package com.cylelia.androradio.tools;

/**
 * Receives download progress messages, and a null message means the indicator should be hidden.
 */
public interface UpdateListener {
	public void onUpdate(String message);
	public void onUpdate(int type);
}
