/*
 * Builds the context menu for one selected radio and carries out the chosen action on it. add
 * picks the items from the radio's favorite and custom flags; onMenuItemSelected and launch map
 * the id back to an action. The class keeps only the context, so callers must pass the same Radio
 * again when an item is picked. Actions either change favorite or custom entries through
 * CursorTools or start an activity with the radio's fields as extras.
 */
package com.cylelia.androradio.menus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;

import com.cylelia.androradio.InputUrl;
import com.cylelia.androradio.R;
import com.cylelia.androradio.Shortcut;
import com.cylelia.androradio.model.Radio;
import com.cylelia.androradio.tools.CursorTools;
import com.cylelia.deskclock.SetAlarm;

public class RadioSelectedMenu {

	/**
	 * launch's range check uses ADD_FAVORITE and DELETE_CUSTOM_RADIO as bounds, so any new id must
	 * stay within 3001-3008; 3003 is unassigned.
	 */
	public static final int ADD_FAVORITE = 3001;
	public static final int DEL_FAVORITE = 3002;
	public static final int CREATE_ALARM = 3004;
	public static final int CREATE_SHORTCUT = 3005;
	public static final int LAUNCH_MOREINFO = 3006;
	public static final int LAUNCH_EDIT_RADIO=3007;
	public static final int DELETE_CUSTOM_RADIO=3008;
		
	private Context mContext;
	
	public RadioSelectedMenu(Context context){
		mContext = context;
	}
	
	public void add(Menu m, Radio selectedRadio){
		m.add(0, CREATE_SHORTCUT, 1, R.string.createShortcut);
		// Exactly one of the add or remove favorite items is shown, chosen by enabled being
		// FAVORITE; they sit in group 1, all others in group 0.
		if (selectedRadio.isFavorite()){
			m.add(1, DEL_FAVORITE, 1, R.string.removeFromFavorites);
		}
		else{
			m.add(1, ADD_FAVORITE, 1, R.string.addToFavorites);	
		}
		m.add(0, LAUNCH_MOREINFO, 1, R.string.info);
		m.add(0, CREATE_ALARM, 1, R.string.addAlarm);
		m.add(0, LAUNCH_EDIT_RADIO, 1, R.string.editRadio);
		// Delete is offered only when language is "custom".
		if (selectedRadio.isCustom()==true){
			// can only delete custom radio
			m.add(0, DELETE_CUSTOM_RADIO, 1, R.string.deleteRadio);
		}
	}
	
	public boolean onMenuItemSelected(MenuItem item, Radio selectedRadio) {
		int id = item.getItemId();
		return launch(id,selectedRadio);
	}
	
	public boolean launch(int id, Radio selectedRadio){
		boolean handled=false;
		// Ids outside 3001-3008, such as MainMenu's 4002, return false without entering the
		// switch; 3003 passes the check but reaches default and also returns false.
		if (id>=ADD_FAVORITE && id<=DELETE_CUSTOM_RADIO)
		{			
			handled=true;
			switch (id) {				
				case ADD_FAVORITE:{
					CursorTools.addToFavorites(mContext,selectedRadio);
					break;}

				case DEL_FAVORITE:{				
					CursorTools.delFromFavorites(mContext,selectedRadio);
					break;}
					
				case CREATE_ALARM:{
					Intent setAlarm = new Intent(mContext, SetAlarm.class);			
					setAlarm.putExtra("radioName", selectedRadio.name);		
					setAlarm.putExtra("radioURL", selectedRadio.url);
					setAlarm.putExtra("imgPath", selectedRadio.imgPath);
					mContext.startActivity(setAlarm);
					break;}
					
				case CREATE_SHORTCUT:{
					Shortcut.createShortCut(mContext,selectedRadio);
					break;}
					
				case LAUNCH_MOREINFO:{
					try {
						// The info field is parsed as a URI and opened by whatever activity
						// handles ACTION_VIEW for it.
						Intent InfoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(selectedRadio.info));
				    	mContext.startActivity(InfoIntent);
					}
					catch (Exception ex) {
					}				    
					break;}
					
				case LAUNCH_EDIT_RADIO:{
					Intent editRadio = new Intent(mContext, InputUrl.class);
					// The "id" extra is added only for custom radios; the other fields are always
					// sent to prefill the form.
					if (selectedRadio.isCustom()){
						editRadio.putExtra("id", selectedRadio.id);	
					}
					editRadio.putExtra("radioName", selectedRadio.name);		
					editRadio.putExtra("moreInfo", selectedRadio.info);
					editRadio.putExtra("radioURL", selectedRadio.url);
					editRadio.putExtra("imgPath", selectedRadio.imgPath);
					editRadio.putExtra("language", selectedRadio.language);
					mContext.startActivity(editRadio);
					break;}
					
				case DELETE_CUSTOM_RADIO:{
					CursorTools.deleteCustomRadio(mContext,selectedRadio);
					break;}
					
				default:
					// If we didn't handle it, let other handlers run.
					handled=false;
			}
		}		
		
		return handled;
	}
}
