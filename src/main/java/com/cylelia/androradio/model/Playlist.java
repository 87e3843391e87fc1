package com.cylelia.androradio.model;

import android.content.Context;
import android.util.Log;

import com.cylelia.androradio.downloader.FileDownloader;
import com.cylelia.androradio.tools.FileTools;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Turns a remote playlist into parallel arrays of titles and stream urls.
 */
public class Playlist {
    
   private static String TAG = "Playlist";
   private static boolean log=false;
   
   /**
    * Returns res[0] as titles and res[1] as urls of equal length. It returns null when the
    * download fails, no entry is found, or formatting throws. The downloaded file is deleted once
    * read, so calls run one at a time: the player and the add-radio screen may resolve the same
    * playlist at once.
    */
   public static synchronized String[][] extractUrl(
		   Context context,
		   String url){
	   Map<String, String> file = new HashMap<String, String>();	
	   Map<String, String> title = new HashMap<String, String>();	
	   
	   FileDownloader mDownLoader = new FileDownloader(context, null);
	   String destIn=mDownLoader.downloadFromUrl(url);
	   if (destIn!=null){
		   // The format is chosen only by the ".pls" suffix. Anything else is read as one url per
		   // line, skipping blank lines and "#" lines.
		   boolean isPLS = (destIn.endsWith(".pls"));
		   	//Open the playlist and extract the url in the Stringvar
			BufferedReader br = null;
			try{
			   FileInputStream fis = FileTools.openRead(context, destIn);
			   InputStreamReader isr = new InputStreamReader (fis);
			   br = new BufferedReader(isr);
			   String strLine;
			   int nbTrack = 1;
			   while ((strLine = br.readLine()) != null){
				   strLine=strLine.trim();
				   if (isPLS == true){
					   if (strLine.startsWith("Title")==true){
						   int i=strLine.indexOf("=");
						   // For "Title3=Jazz" the key is "3" and the value "Jazz". File lines map
						   // the same way, keyed by the number after "File".
						   String index=strLine.substring(5,i);
						   String tmp =strLine.substring(strLine.indexOf("=")+1);
						   title.put(index, tmp);
					   }	
					   if (strLine.startsWith("File")==true){
						   int i=strLine.indexOf("=");
						   String index=strLine.substring(4,i);
						   String tmp =strLine.substring(strLine.indexOf("=")+1);
						   file.put(index, tmp);
					   }	  					       
				   }
				   else{
					   if (strLine.startsWith("#")==false && strLine.length()>0){
						   file.put(""+(nbTrack), strLine);
						   nbTrack++;
					   }
				   }
			   }
			}
			catch (IOException e){
			    e.printStackTrace();
			}
			finally{
			   // Closing the reader closes its wrappers and the file.
			   try{
			      if (br!=null) br.close();
			   }
			   catch (IOException e){
			      e.printStackTrace();
			   }
			}
			
			// delete the file
			FileTools.delete(context, destIn);
			// format to String[][]			
			if (file.size()>0){
				String[][] res=null;
				try{
					res= new String[2][file.size()]; 
					// Entries are looked up as keys "1" to size. PLS numbering that skips a number
					// leaves a null url: File1 and File3 give size 2 and a null res[1][1].
					for (int i=0;i<file.size();i++){
						if (isPLS==true)
						{
							res[0][i]=title.get(""+(i+1));
							// replace null title by "no title"
							if (res[0][i]==null)
								res[0][i]="No title";
						}
						else
							res[0][i]="track_"+(i+1);
						res[1][i]=file.get(""+(i+1));
					}
					
					if (log==true){
						for (int i=0;i<res[0].length;i++){
							Log.i(TAG,res[0][i]+"->"+res[1][i]);
						}
					}
					
					return res;
				}
				catch(Exception e){
					Log.e("Playlist","error "+e.getMessage());
					title.clear();
					file.clear();
					return null;
				}
			}else{
				return null;
			}
	   }	   
	   else{
		   return null;
	   }
   }
}
