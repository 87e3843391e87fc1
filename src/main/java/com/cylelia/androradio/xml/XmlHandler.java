package com.cylelia.androradio.xml;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.cylelia.androradio.Provider;
import com.cylelia.androradio.Provider2;
import com.cylelia.androradio.R;
import com.cylelia.androradio.downloader.DownloadQueue;
import com.cylelia.androradio.downloader.UpdateStatus;
import com.cylelia.androradio.model.Radio;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that merges radio elements into Provider and radiolist elements into Provider2,
 * keyed by name. It counts inserted rows in added and rewritten rows in updated.
 */
public class XmlHandler extends DefaultHandler {

	Context context;
	ContentValues values;
	public int updated;
	public int added;
	private DownloadQueue mDownloader;

	public XmlHandler(Context c,DownloadQueue downloader) {
		context=c;
		values = new ContentValues();
		updated=0;
		added=0;
		mDownloader=downloader;
	}

	public void startDocument() throws SAXException {
	}

	public void endDocument() throws SAXException {
	}

	// Called when tag starts ( ex:- <car name="HCL"> - <car> )
	public void startElement(String namespaceURI,  String localName, String qName, 
			Attributes atts) throws SAXException {
		if (localName.equals("radio") || localName.equals("radiolist") ) {
			// Attributes are kept here because the row is written on the closing tag. values holds
			// one element at a time, and a missing attribute is stored as null.
			values.clear();
			values.put("name",atts.getValue("name"));
			values.put("streamUrl",atts.getValue("streamUrl"));
			values.put("moreinfo", atts.getValue("moreinfo"));
			values.put("image", atts.getValue("image"));
			values.put("version", atts.getValue("version"));
			values.put("language", atts.getValue("language"));
		}

	}

	// Called when tag closing ( ex:- <car name="HCL"> - </car> )
	public void endElement(String namespaceURI, String localName, String qName) 
			throws SAXException {
		Uri uri=null;
		if(localName.equals("radiolist")) {
			uri=Provider2.CONTENT_URI;
			// radiolist rows default to UPDATE_AVAILABLE; the existing row's enabled flag may set
			// PENDING_UPDATE below.
			values.put("updateStatus", UpdateStatus.UPDATE_AVAILABLE);
		}
		if(localName.equals("radio")) {
			uri=Provider.CONTENT_URI;
		}
		if(uri!=null) {
			ContentResolver cr=context.getContentResolver();
			//check if the radio already exist
			String radioname=values.getAsString("name");
			// escape quotes for the SQL selection
			String where = "name='" + (radioname == null ? null : radioname.replace("'", "''")) + "'";
			// Stays 0 when the attribute is absent or not a number, because the null unboxing is
			// caught.
			int version=0;
				try {
					version = values.getAsInteger("version");
				} catch (Exception e) {
					Log.e("XmlHandler", "version is not specified for radio "+radioname);
				}
				// A version of -1 deletes every row with this name instead of writing one.
				if (version==-1) { // case where we have to delete the radio
					cr.delete(uri, where, null);
				} else {
					Cursor cursor=cr.query(uri, new String[]{"name","version","enabled"} ,
							where, null, null);
					// The cursor is closed even when an insert or update throws.
					try {
						if (cursor.moveToFirst()) {
							if(localName.equals("radiolist")) {
								// if radio is selected, define it as updated
								if (cursor.getInt(cursor.getColumnIndex("enabled")) > 0)
									values.put("updateStatus", UpdateStatus.PENDING_UPDATE);
								else
									values.put("updateStatus", UpdateStatus.UPDATE_AVAILABLE);
							}
							// check if the version is up to date
							if (cursor.getInt(cursor.getColumnIndex("version"))<version) {
								// update the icon
								queueImage();
								// update the radio in the DB
								cr.update(uri,values, where, null);
								// Only rows whose stored version is lower are rewritten, so an equal
								// or older version changes nothing.
								updated++;
							}
						} else {
							// add the icon to the queue
							queueImage();
							// add the radio into the DB
							if(localName.equals("radiolist"))
								values.put("enabled", Radio.DISABLED);
							else
								values.put("enabled", Radio.ENABLED);
							// New radiolist entries are inserted disabled, new radio entries enabled.
							cr.insert(uri, values);
							added++;
						}
					} finally {
						cursor.close();
					}
				}
			}
		}

	/**
	 * Queues the element's image for download and stores the address the queue returns. A leading
	 * "/" marks a relative path: each base URL in R.array.urls is tried in order until the queue
	 * returns non-null; if none does, the image is stored as null. An element with no image keeps
	 * none.
	 */
	private void queueImage() {
		String imgUrl = values.getAsString("image");
		if (imgUrl != null && imgUrl.startsWith("/")) {
			String[] baseUrls = context.getResources().getStringArray(R.array.urls);
			for (int i=0; i<baseUrls.length; i++) {
				imgUrl = baseUrls[i]+values.getAsString("image");
				imgUrl = mDownloader.addToQueue(imgUrl);
				if (imgUrl!=null) break;
			}
		} else {
			imgUrl = mDownloader.addToQueue(imgUrl);
		}
		values.put("image", imgUrl);
	}
}
