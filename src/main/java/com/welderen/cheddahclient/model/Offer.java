/*
 * Holds the amount of the current offer.
 */
package com.welderen.cheddahclient.model;

import org.json.JSONObject;

import java.math.BigDecimal;

/**
 * The current offer: the credit that a survey earns before a restaurant's modifier.
 */
public class Offer {

	private BigDecimal credit;

	public Offer(JSONObject json) {
		// Read as text so that decimals stay exact; a missing amount becomes 0.
		credit = new BigDecimal(json.optString("credit", "0"));
	}

	public BigDecimal getCredit() {
		return credit;
	}
}
