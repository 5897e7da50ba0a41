/*
 * Filled by setters and sent by completeQuestions, which writes each field under its own name.
 */
package com.welderen.cheddahclient.model;

/**
 * The answer to one survey question: a choice number or a text.
 */
public class QuestionResponse {

	private int blockId;
	private int questionNumber;
	/**
	 * Integer rather than int, so that a text answer can leave it null; body then leaves
	 * answerChoice out of the request.
	 */
	private Integer answerChoice;
	/**
	 * Null for a choice answer, and likewise left out of the request.
	 */
	private String answerText;

	public int getBlockId() {
		return blockId;
	}

	public void setBlockId(int blockId) {
		this.blockId = blockId;
	}

	public int getQuestionNumber() {
		return questionNumber;
	}

	public void setQuestionNumber(int questionNumber) {
		this.questionNumber = questionNumber;
	}

	public Integer getAnswerChoice() {
		return answerChoice;
	}

	public void setAnswerChoice(Integer answerChoice) {
		this.answerChoice = answerChoice;
	}

	public String getAnswerText() {
		return answerText;
	}

	public void setAnswerText(String answerText) {
		this.answerText = answerText;
	}
}
