/*
 * Built from one element of a question's choices array.
 */
package com.welderen.cheddahclient.model;

import org.json.JSONObject;

/**
 * One answer of a choice question, with text, an image name or both.
 */
public class SurveyChoice {

	private int choiceNumber;
	private String text;
	private String image;

	public SurveyChoice(JSONObject json) {
		// A missing number reads as 0; missing text or image stays null.
		choiceNumber = json.optInt("choiceNumber");
		text = json.optString("text", null);
		image = json.optString("image", null);
	}

	public int getChoiceNumber() {
		return choiceNumber;
	}

	public String getText() {
		return text;
	}

	public String getImage() {
		return image;
	}
}
