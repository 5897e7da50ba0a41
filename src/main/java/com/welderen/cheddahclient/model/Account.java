/*
 * Travels between Session, APIManager and the fragments: its id and password sign every request,
 * the other fields are what the server reports. Accounts read from the server keep the password
 * that they were fetched with.
 */
package com.welderen.cheddahclient.model;

import org.json.JSONObject;

/**
 * The user's account: anonymous with a random id at first, then the phone number once signed up.
 */
public class Account {

	private String id;
	private String email;
	private String password;
	private String birthDate;
	private String gender;
	private int schoolId;
	private boolean verified;
	private boolean administrator;
	private boolean active;

	/**
	 * Used for an account made on the device and filled by setters, as the tests' signedUp does.
	 */
	public Account() {
	}

	/**
	 * Reads an account that the server sent. The server sends no password, so the one that the
	 * request was made with is kept.
	 */
	public Account(JSONObject json, String password) {
		// A missing field stays null rather than becoming an empty string.
		id = json.optString("id", null);
		email = json.optString("email", null);
		birthDate = json.optString("birthDate", null);
		gender = json.optString("gender", null);
		// Missing numbers read as 0 and missing flags as false.
		schoolId = json.optInt("schoolId");
		verified = json.optBoolean("verified");
		administrator = json.optBoolean("administrator");
		active = json.optBoolean("active");
		this.password = password;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getBirthDate() {
		return birthDate;
	}

	public void setBirthDate(String birthDate) {
		this.birthDate = birthDate;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public int getSchoolId() {
		return schoolId;
	}

	public void setSchoolId(int schoolId) {
		this.schoolId = schoolId;
	}

	public boolean isVerified() {
		return verified;
	}

	public void setVerified(boolean verified) {
		this.verified = verified;
	}

	public boolean isAdministrator() {
		return administrator;
	}

	public void setAdministrator(boolean administrator) {
		this.administrator = administrator;
	}

	/**
	 * active has no setter; it is set only from the server's JSON.
	 */
	public boolean isActive() {
		return active;
	}
}
