/*
 * Turns a remote playlist into two parallel arrays, titles and stream URLs. The file is fetched
 * through UpdateTools.instance and read line by line. For .pls files, Title and File entries are
 * keyed by their number. For anything else, each non-empty line not starting with # becomes the
 * next URL, numbered from 1. The downloaded file is deleted before the arrays are built.
 */
package com.cylelia.androradio.tools;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Map;

public class Playlist {

	public static String[][] extractUrl(Context context, String fileUrl) {

		Map<String, String> title = new HashMap<String, String>();
		Map<String, String> files = new HashMap<String, String>();
		String[][] result = null;
		boolean plsFile = false;

		String downloadedFile = UpdateTools.instance.downloadFromUrl(context,
				fileUrl, null, false);
		UpdateTools.instance.hideIndicator();
		if (downloadedFile != null) {
			// The format is chosen only by the downloaded file's extension; any other extension is
			// read as a plain URL list.
			if (downloadedFile.endsWith(".pls")) {
				plsFile = true;
			} else {
				plsFile = false;
			}
			DataInputStream in = null;
			try {
				// si fichier .pls
				FileInputStream fstream = FileTools.openRead(context,
						downloadedFile);
				// Get the object of DataInputStream
				BufferedInputStream bufINS = new BufferedInputStream(fstream);

				in = new DataInputStream(bufINS);
				String strLine;

				int number = 1;
				while ((strLine = in.readLine()) != null) {
					strLine = strLine.trim();
					if (plsFile) {
						if (strLine.startsWith("Title")) {
							// For "Title3=Jazz" the key is the text between "Title" and "=",
							// giving "3", and the entry is "Jazz".
							String number2 = strLine.substring(5,
									strLine.indexOf("="));
							String entry = strLine
									.substring(strLine.indexOf("=") + 1);
							title.put(number2, entry);
						}
						if (strLine.startsWith("File")) {
							String number2 = strLine.substring(4,
									strLine.indexOf("="));
							String entry = strLine
									.substring(strLine.indexOf("=") + 1);

							files.put(number2, entry);
						}

					} else {
						// si fichier .m3u, ou pas reconnu.
						if (!strLine.startsWith("#") && (strLine.length() > 0)) {
							files.put("" + number, strLine);
							number += 1;
						}
					}
				}

			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Closing the outer stream closes its wrappers and the file.
				try {
					if (in != null)
						in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			FileTools.delete(context, downloadedFile);

			if (files.size() > 0) {
				try {
					// Row 0 holds titles and row 1 holds URLs, each with as many slots as there
					// are File entries.
					result = (String[][]) Array.newInstance(String.class,
							new int[] { 2, files.size() });

					for (int i = 0; i < files.size(); i++) {
						if (plsFile) {
							// Entries are looked up by keys 1 to n. A key outside that range is
							// not returned, and a missing key leaves a null title (replaced below)
							// or a null URL.
							result[0][i] = title.get("" + (i + 1));
							if (result[0][i] == null)
								result[0][i] = "No title";
						} else {
							result[0][i] = "track_" + (i + 1);
						}
						result[1][i] = files.get("" + (i + 1));
					}
				} catch (Exception e) {
					Log.e("Playlist", "error " + e.getMessage());
					// format not recognized
					files.clear();
					title.clear();
					return null;
				}
			}
		}
		// Null when the download failed or no entries were found.
		return result;
	}
}
