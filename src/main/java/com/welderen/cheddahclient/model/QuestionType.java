/*
 * Lists the two kinds of question: choice and short.
 */
package com.welderen.cheddahclient.model;

public enum QuestionType {
	CHOICE,
	SHORT
}
