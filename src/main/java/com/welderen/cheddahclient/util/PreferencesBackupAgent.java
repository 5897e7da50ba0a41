/*
 * Hooks the Session preferences file into Android backup through one
 * SharedPreferencesBackupHelper, registered in onCreate under a fixed key.
 */
package com.welderen.cheddahclient.util;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

import com.welderen.cheddahclient.session.Session;

// Backup what it saved in Preferences so if app gets deleted and reloaded all data is not lost
public class PreferencesBackupAgent extends BackupAgentHelper {

	// A key to uniquely identify the set of backup data
	static final String MY_PREFS_BACKUP_KEY = "preferences";

	// Allocate a helper and add it to the backup agent
	@Override
	public void onCreate() {
		// Backs up every key that Session.saveAccount writes, since it names the same
		// Session.PREFS file.
		SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, Session.PREFS);
		addHelper(MY_PREFS_BACKUP_KEY, helper);
	}
}
