/*
 * Persists the signed-in Account to one private SharedPreferences file and rebuilds it from there.
 * saveAccount writes each field under a fixed key, and getAccount reads the same keys back. Both
 * methods must therefore agree on every key and value type.
 */
package com.welderen.cheddahclient.session;

import android.content.Context;
import android.content.SharedPreferences;

import com.welderen.cheddahclient.model.Account;

/**
 * Session manager to retrieve or save authenticated account
 * 
 */
public class Session {

	/**
	 * Preferences file name shared by both methods and by PreferencesBackupAgent; renaming it
	 * orphans saved data and drops it from backup.
	 */
	public static final String PREFS = "cheddah_preferences";
	public static final String PASSWORD = "password";

	public static final String EMAIL = "email";
	public static final String PHONE = "phone";
	public static final String BIRTH_DATE = "birthDate";
	public static final String SCHOOL_ID = "schoolId";
	public static final String GENDER = "gender";
	public static final String ADMINISTRATOR = "administrator";
	public static final String VERIFIED = "verified";

	private Session() {
		// no instantiation of this class with private constructor
	}

	public static void saveAccount(Account account, Context context) {

		SharedPreferences settings = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = settings.edit();
		// The account id is stored under the PHONE key, and getAccount reads it back from the same
		// key into setId.
		prefsEditor.putString(PHONE, account.getId());
		prefsEditor.putString(EMAIL, account.getEmail());
		prefsEditor.putBoolean(VERIFIED, account.isVerified());
		prefsEditor.putString(PASSWORD, account.getPassword());
		prefsEditor.putString(BIRTH_DATE, account.getBirthDate());
		// Stored as an int, so it must be read with getInt; reading this key as another type
		// throws ClassCastException.
		prefsEditor.putInt(SCHOOL_ID, account.getSchoolId());
		prefsEditor.putString(GENDER, account.getGender());
		prefsEditor.putBoolean(ADMINISTRATOR, account.isAdministrator());
		// commit writes synchronously on the calling thread, so a later getAccount sees these
		// values.
		prefsEditor.commit();
	}

	/**
	 * Returns the account stored in the preferences, filled with defaults
	 * for missing values, or null if the context is null
	 */
	public static Account getAccount(Context context) {

		Account account = new Account();
		// A null context yields null; otherwise any missing key falls back to the defaults below,
		// such as verified true and schoolId 0.
		if (context == null) {
			account = null;
		} else {
			SharedPreferences settings = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
			account.setId(settings.getString(PHONE, null));
			account.setEmail(settings.getString(EMAIL, null));
			account.setVerified(settings.getBoolean(VERIFIED, true));
			account.setPassword(settings.getString(PASSWORD, "default"));
			account.setSchoolId(settings.getInt(SCHOOL_ID, 0));
			account.setBirthDate(settings.getString(BIRTH_DATE, null));
			account.setGender(settings.getString(GENDER, null));
			account.setAdministrator(settings.getBoolean(ADMINISTRATOR, false));
		}
		return account;
	}

}
