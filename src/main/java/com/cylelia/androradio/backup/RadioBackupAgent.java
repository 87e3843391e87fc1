/*
 * Registers two backup helpers: one copies the settings preferences file, the other serializes
 * every custom radio into a single entity and on restore writes them back through CursorTools.
 * doBackup only signals the BackupManager; the system later creates this agent, calls onCreate and
 * then the helpers. The entity is a count followed by each radio as written by
 * Radio.writeToOutputStream, and the Radio stream constructor must read the same layout.
 */
package com.cylelia.androradio.backup;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInputStream;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupHelper;
import android.app.backup.BackupManager;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.cylelia.androradio.R;
import com.cylelia.androradio.model.Radio;
import com.cylelia.androradio.tools.CursorTools;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Backs up the settings file and the custom radios; a restore adds each custom radio whose name
 * is not there yet.
 */
public class RadioBackupAgent extends BackupAgentHelper {
	private static final String TAG = "RadioBackupAgent";
	private static final String CUSTOM_RADIOS = "customRadios";

	/**
	 * Tells Android that data changed: customRadios for the custom radios, false for settings
	 * alone. Both are backed up together.
	 */
	public static void doBackup(Context context, boolean customRadios) {
		// The flag is only logged; either way one dataChanged call schedules both helpers.
		Log.i(TAG, "data changed, custom radios: " + customRadios);
		new BackupManager(context).dataChanged();
	}

	@Override
	public void onCreate() {
		// The keys "settings" and "radios" name the stored data, so a restore only finds data
		// saved under the same keys.
		addHelper("settings", new SharedPreferencesBackupHelper(this, getString(R.string.sharedPreferenceFile)));
		addHelper("radios", new CustomRadiosHelper());
	}

	private class CustomRadiosHelper implements BackupHelper {

		@Override
		public void performBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) {
			try {
				List<Radio> radios = CursorTools.getCustomRadios(RadioBackupAgent.this);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				out.writeInt(radios.size());
				for (Radio radio : radios) {
					radio.writeToOutputStream(out);
				}
				byte[] buffer = bytes.toByteArray();
				data.writeEntityHeader(CUSTOM_RADIOS, buffer.length);
				data.writeEntityData(buffer, buffer.length);
			} catch (IOException e) {
				Log.e(TAG, "custom radios not backed up", e);
			}
		}

		@Override
		public void restoreEntity(BackupDataInputStream data) {
			try {
				DataInputStream in = new DataInputStream(data);
				// The loop runs count times; a count of 0 restores nothing, and an IOException
				// midway keeps the radios added before it.
				for (int count = in.readInt(); count > 0; count--) {
					Radio radio = new Radio(in);
					// A radio whose name already exists is skipped, so restoring twice adds no
					// duplicates.
					if (!CursorTools.nameExist(RadioBackupAgent.this, radio.name)) {
						CursorTools.createCustomRadio(RadioBackupAgent.this, radio);
					}
				}
			} catch (IOException e) {
				Log.e(TAG, "custom radios not restored", e);
			}
		}

		@Override
		public void writeNewStateDescription(ParcelFileDescriptor newState) {
		}
	}
}
