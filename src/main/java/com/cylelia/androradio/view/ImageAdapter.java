/*
 * Binds radio rows from the provider to square logo tiles for a Gallery or, when gridMode is set,
 * a grid. The constructor resolves column indexes once and converts the dp sizes to pixels.
 * newView inflates a tile and attaches a ViewHolder as its tag. bindView fills that holder from
 * the current row, toggles the favourite and playing markers, and asks AsyncLoader for a bitmap at
 * the current mode's size.
 */
package com.cylelia.androradio.view;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.cylelia.androradio.R;
import com.cylelia.androradio.tools.FileTools;

//Cursor Adapter
public class ImageAdapter extends CursorAdapter {
    private ViewHolder holder;

    /**
     * Indexes come from the cursor given to the constructor, so any later cursor must keep the
     * same column positions.
     */
    private int nameColumnId;
    private int streamUrlColumnId;
    private int infoUrlColumnId;
    private int imageColumnId;
    private int enabledColumnId;

    private LayoutInflater layoutInflater;
    private int iconSize;
    /**
     * Set by callers; the row whose name matches shows the playing icon, and null shows it on no
     * row.
     */
    public String playingRadioName;
    private static final int RADIO_LOGO_SIZE = 200;

	private int iconSizeGrid;
    public boolean gridMode = false;

    public ImageAdapter(Context context, Cursor cur) {
        super(context, cur);
        nameColumnId = cur.getColumnIndex("name");
        streamUrlColumnId = cur.getColumnIndex("streamUrl");
        infoUrlColumnId = cur.getColumnIndex("moreinfo");
        imageColumnId = cur.getColumnIndex("image");
        enabledColumnId = cur.getColumnIndex("enabled");

        layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        final float scale = context.getResources().getDisplayMetrics().density;
        // Converts dp to pixels with rounding: at density 1.5, 200 * 1.5 + 0.5 = 300.5, giving 300
        // px, and 77 * 1.5 + 0.5 = 116 px.
        iconSize = (int) (RADIO_LOGO_SIZE * scale + 0.5f);
        iconSizeGrid = (int) (77 * scale + 0.5f);

    }

    @Override
    public void bindView(View v, Context context, Cursor c) {

        // The per-view holder travels as the tag; a view without one is left untouched.
        holder = (ViewHolder) v.getTag();
        if (holder != null) {
            holder.name = c.getString(nameColumnId);
            holder.url = c.getString(streamUrlColumnId);
            holder.info = c.getString(infoUrlColumnId);
            holder.enabled = c.getInt(enabledColumnId);
                //relative path
            holder.path = FileTools.getAbsolutePath(context, c.getString(imageColumnId));
            // Only the value 2 shows the favourite icon; every other value hides it.
            if (holder.enabled == 2) {
                holder.favoriteIcon.setVisibility(View.VISIBLE);
            } else {
                holder.favoriteIcon.setVisibility(View.INVISIBLE);
            }
            if ( playingRadioName != null && playingRadioName.equals(holder.name) )
            {
                holder.playingIcon.setVisibility(View.VISIBLE);
            } else {
            holder.playingIcon.setVisibility(View.INVISIBLE);
            }
            Bitmap bm = null;
            try {
            	int size;
            	if ( gridMode )
            		size = iconSizeGrid;
            	else
            	    size = iconSize;
                // With no image path, or while AsyncLoader returns no bitmap, the loading drawable
                // is shown instead.
                if (holder.path != null)
                    bm = AsyncLoader.loadDrawable(holder.path, size, holder);

                if (bm != null) {
                    holder.radioIcon.setImageBitmap(bm);
                } else {
                    holder.radioIcon.setImageResource(R.drawable.loading);
                }

            } catch (Exception e) {
                // A failure here is only logged, and the tile keeps its previous image.
                Log.w("EXCEPTION!", "ERROR " + e.getMessage());
            }

        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        // Inflated without a parent, so the layout params are set explicitly below.
        View v = layoutInflater.inflate(R.layout.radio_item, null);
        holder = new ViewHolder();
        holder.playingIcon = (ImageView) v.findViewById(R.id.playing);
        holder.radioIcon = (ImageView) v.findViewById(R.id.radioLogo);
        holder.favoriteIcon = (ImageView) v.findViewById(R.id.favoriteIcon);
        v.setTag(holder);

        // Params are fixed when the view is created. Recycled views keep the mode they were made
        // in even after gridMode changes, while bindView picks the bitmap size anew on each bind.
        if ( gridMode )
        {
        	v.setLayoutParams(new AbsListView.LayoutParams(iconSizeGrid, iconSizeGrid));
        	holder.radioIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else
            v.setLayoutParams(new Gallery.LayoutParams(iconSize, iconSize));


        return v;
    }
}
