/*
 * One credit as the server sends it, from the credits list or from a survey's reply.
 */
package com.welderen.cheddahclient.model;

import org.json.JSONObject;

import java.math.BigDecimal;

/**
 * A credit earned at a restaurant, redeemed by showing the QR code of its code.
 */
public class Credit {

	private String code;
	private BigDecimal credit;
	private int restaurantId;
	private String restaurantName;

	public Credit(JSONObject json) {
		code = json.optString("code", null);
		// The amount is read as text into BigDecimal, so "2.50" keeps its exact digits; a missing
		// amount reads as 0.
		credit = new BigDecimal(json.optString("credit", "0"));
		// A missing restaurant id reads as 0.
		restaurantId = json.optInt("restaurantId");
		restaurantName = json.optString("restaurantName", null);
	}

	public String getCode() {
		return code;
	}

	public BigDecimal getCredit() {
		return credit;
	}

	public int getRestaurantId() {
		return restaurantId;
	}

	public String getRestaurantName() {
		return restaurantName;
	}
}
