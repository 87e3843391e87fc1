/*
 * Holds one station's data, together with the list-row views that show it, and writes or reads the
 * data fields as binary. writeToOutputStream writes a version int, the enabled state and five UTF
 * strings; the stream constructor reads them back in the same order. The view fields are not
 * written.
 */
package com.cylelia.androradio.model;

import android.widget.ImageView;
import android.widget.TextView;

import com.cylelia.androradio.tools.Misc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Radio {

	public String id;
	
	public String name;
	public String info;
	/**
	 * Holds DISABLED, ENABLED or FAVORITE; isFavorite checks for FAVORITE.
	 */
	public int enabled;
	public String imgPath;
	public String url;
	
	public String language;
	
	// ui components
	public TextView radioNameTextView;
	public ImageView radioIcon;
	public ImageView favoriteIcon;
	public ImageView playingIcon;

	// possible values for enabled
	public static final int DISABLED = 0;
	public static final int ENABLED = 1;
	public static final int FAVORITE = 2;
	
	/**
	 * Written first on every record; the reading constructor parses the fields only when it reads
	 * 0, and for any other value all fields keep their defaults.
	 */
	private static final int VERSION=0;

	public Radio(){}
	
	/**
	 * Reads the radio attributes from the stream, in the order
	 * written by writeToOutputStream.
	 */
	public Radio(DataInputStream inReader) {
		try {
			int version = inReader.readInt();
			if (version==0){
				enabled = inReader.readInt();
				url = inReader.readUTF();
				name = inReader.readUTF();
				info = inReader.readUTF();
				imgPath = inReader.readUTF();
				language = inReader.readUTF();
			}
		} catch (IOException e) {
			// On an IOException, fields read before the failure keep their values and the rest
			// stay null or 0.
			e.printStackTrace();
		}
	}
	
	public String toString(){
		 
		return name+"|"+url+"|"+info+"|"+imgPath;
	}
	
	public boolean isCustom(){
		return language.equals("custom");
	}
	
	public boolean isFavorite(){
		return enabled==FAVORITE;
	}
	
	/**
	 * write the radio attributes to the output stream
	 * @param outWriter
	 * @throws IOException
	 */
	public void writeToOutputStream(DataOutputStream outWriter) throws IOException {	
		outWriter.writeInt(VERSION);
    	outWriter.writeInt(enabled);
    	// The field order must match the reading constructor: url, name, info, imgPath, language.
    	outWriter.writeUTF(Misc.checkNull(url));
    	outWriter.writeUTF(Misc.checkNull(name));
    	outWriter.writeUTF(Misc.checkNull(info));
    	outWriter.writeUTF(Misc.checkNull(imgPath));   	
    	outWriter.writeUTF(Misc.checkNull(language));
	}
}
