/*
 * Built from one element of the server's restaurants array. Optional fields stay null when absent,
 * and the logo and image URLs are formed on demand from the current APIManager.serverUrl.
 */
package com.welderen.cheddahclient.model;

import android.location.Location;

import com.welderen.cheddahclient.api.APIManager;

import org.json.JSONObject;

/**
 * A restaurant that offers credits; its logo and image are file names on the server.
 */
public class Restaurant {

	private int id;
	private String name;
	private String locationName;
	private String address1;
	private String address2;
	private String logo;
	private String image;
	/**
	 * A Double so that null can mean the server sent no modifier.
	 */
	private Double creditModifier;
	/**
	 * Null unless both latitude and longitude were sent.
	 */
	private Location location;
	/**
	 * Never read from the JSON; set later by setCredit.
	 */
	private Credit credit;

	public Restaurant(JSONObject json) {
		id = json.optInt("id");
		name = json.optString("name", null);
		locationName = json.optString("locationName", null);
		address1 = json.optString("address1", null);
		address2 = json.optString("address2", null);
		logo = json.optString("logo", null);
		image = json.optString("image", null);
		if (json.has("creditModifier")) {
			creditModifier = json.optDouble("creditModifier");
		}
		if (json.has("latitude") && json.has("longitude")) {
			// "server" is only the provider name stored on the Location.
			location = new Location("server");
			location.setLatitude(json.optDouble("latitude"));
			location.setLongitude(json.optDouble("longitude"));
		}
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getLocationName() {
		return locationName;
	}

	public String getAddress1() {
		return address1;
	}

	public String getAddress2() {
		return address2;
	}

	public String getLogo() {
		return logo;
	}

	public String getLogoUrl() {
		return APIManager.serverUrl + "/images/" + logo;
	}

	public String getImage() {
		return image;
	}

	public String getImageUrl() {
		return APIManager.serverUrl + "/images/" + image;
	}

	public Double getCreditModifier() {
		return creditModifier;
	}

	public Location getLocation() {
		return location;
	}

	/**
	 * The ready credit at this restaurant, or null.
	 */
	public Credit getCredit() {
		return credit;
	}

	public void setCredit(Credit credit) {
		this.credit = credit;
	}
}
