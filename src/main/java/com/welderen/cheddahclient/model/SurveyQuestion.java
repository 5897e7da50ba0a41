/*
 * Built from one element of the questions array. The type must be sent, and choices are read only
 * when the question has them.
 */
package com.welderen.cheddahclient.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One question of a restaurant's survey.
 */
public class SurveyQuestion {

	private int blockId;
	private int questionNumber;
	private QuestionType type;
	private String text;
	private String image;
	private List<SurveyChoice> choices;

	public SurveyQuestion(JSONObject json) {
		blockId = json.optInt("blockId");
		questionNumber = json.optInt("questionNumber");
		// The type text must match a QuestionType constant's name exactly; valueOf throws
		// IllegalArgumentException otherwise, also when the field is missing and optString gives
		// "".
		type = QuestionType.valueOf(json.optString("type"));
		text = json.optString("text", null);
		image = json.optString("image", null);
		JSONArray array = json.optJSONArray("choices");
		// Without a choices array the list stays null, not empty, so callers check for null.
		if (array != null) {
			choices = new ArrayList<>();
			for (int i = 0; i < array.length(); i++) {
				choices.add(new SurveyChoice(array.optJSONObject(i)));
			}
		}
	}

	public int getBlockId() {
		return blockId;
	}

	public int getQuestionNumber() {
		return questionNumber;
	}

	public QuestionType getType() {
		return type;
	}

	public String getText() {
		return text;
	}

	public String getImage() {
		return image;
	}

	public List<SurveyChoice> getChoices() {
		return choices;
	}
}
