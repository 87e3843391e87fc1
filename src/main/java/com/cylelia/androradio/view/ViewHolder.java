/*
 * Caches a tile's image views and the bound row's values, stored as the view's tag.
 */
package com.cylelia.androradio.view;

import android.widget.ImageView;

public class ViewHolder {
	public ImageView playingIcon;
    public ImageView radioIcon;
	public String name;
    public String url;
    public String info;
    public String path;
    public int enabled;
    public ImageView favoriteIcon;
}
