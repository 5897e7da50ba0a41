/*
 * Each public method builds an optional JSON body, sends it through request and turns the JSON
 * reply into model objects: one object, or a list read from an array under a named key. request
 * signs every call with HTTP Basic credentials from the Account, sends the body as UTF-8 JSON and
 * reads the whole reply. Every failure, be it an error status, a network error or a reply that is
 * not a JSON object, leaves as a ServerException, which is why callers need only one catch. The
 * methods block, so callers run them off the main thread.
 */
package com.welderen.cheddahclient.api;

import android.util.Base64;

import com.welderen.cheddahclient.exception.ServerException;
import com.welderen.cheddahclient.model.Account;
import com.welderen.cheddahclient.model.Credit;
import com.welderen.cheddahclient.model.Offer;
import com.welderen.cheddahclient.model.QuestionResponse;
import com.welderen.cheddahclient.model.Restaurant;
import com.welderen.cheddahclient.model.SurveyQuestion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of the app's server. Every call is one HTTP request, signed with the account's id and
 * password, that the server answers with a JSON object, or with an error status and a message.
 */
public class APIManager {

	/**
	 * The server's address, on this machine unless it is set otherwise.
	 */
	public static String serverUrl = "http://localhost:8080";

	public Account createAccountAnonymous(Account account) throws ServerException {
		// The returned Account is built from the server's answer; the caller's password is carried
		// into it.
		return new Account(request("POST", "/accounts/anonymous", body("id", account.getId()), account), account.getPassword());
	}

	public Account getAccount(Account account) throws ServerException {
		return new Account(request("GET", "/account", null, account), account.getPassword());
	}

	/**
	 * Asks the server to send a code by SMS to the account's phone number, its id.
	 */
	public Account sendValidationSMS(Account account) throws ServerException {
		return new Account(request("POST", "/sms", body("id", account.getId(), "email", account.getEmail()), account), account.getPassword());
	}

	/**
	 * Creates the account of a phone number with the code that the SMS brought.
	 */
	public Account createAccount(Account account, String code) throws ServerException {
		JSONObject body = body("id", account.getId(), "email", account.getEmail(), "code", code);
		return new Account(request("POST", "/accounts", body, account), account.getPassword());
	}

	public Offer getOffer(Account account) throws ServerException {
		return new Offer(request("GET", "/offer", null, account));
	}

	/**
	 * The account's credits that are not redeemed yet.
	 */
	public List<Credit> creditsReady(Account account) throws ServerException {
		// The list methods share one pattern: fetch, take the array under a key, wrap each element
		// in its model, keeping the server's order.
		JSONArray json = request("GET", "/credits", null, account).optJSONArray("credits");
		List<Credit> credits = new ArrayList<>();
		for (int i = 0; i < json.length(); i++) {
			credits.add(new Credit(json.optJSONObject(i)));
		}
		return credits;
	}

	public List<Restaurant> getRestaurants(Account account) throws ServerException {
		JSONArray json = request("GET", "/restaurants", null, account).optJSONArray("restaurants");
		List<Restaurant> restaurants = new ArrayList<>();
		for (int i = 0; i < json.length(); i++) {
			restaurants.add(new Restaurant(json.optJSONObject(i)));
		}
		return restaurants;
	}

	public List<SurveyQuestion> getQuestions(Long restaurantId, Account account) throws ServerException {
		JSONArray json = request("GET", "/restaurants/" + restaurantId + "/questions", null, account).optJSONArray("questions");
		List<SurveyQuestion> questions = new ArrayList<>();
		for (int i = 0; i < json.length(); i++) {
			questions.add(new SurveyQuestion(json.optJSONObject(i)));
		}
		return questions;
	}

	/**
	 * Sends the answers of a restaurant's survey, where they were given, and the credit that they
	 * earn; the server answers with the new credit.
	 */
	public Credit completeQuestions(String latitude, String longitude, Long restaurantId, String credit, List<QuestionResponse> responses, Account account) throws ServerException {
		JSONArray answers = new JSONArray();
		for (QuestionResponse response : responses) {
			// Each answer becomes one JSON object; a null choice or text is left out of it by
			// body.
			answers.put(body("blockId", response.getBlockId(), "questionNumber", response.getQuestionNumber(),
					"answerChoice", response.getAnswerChoice(), "answerText", response.getAnswerText()));
		}
		JSONObject body = body("latitude", latitude, "longitude", longitude, "credit", credit, "responses", answers);
		return new Credit(request("POST", "/restaurants/" + restaurantId + "/credits", body, account));
	}

	/**
	 * A JSON object of names and values; a null value leaves its name out.
	 */
	private static JSONObject body(Object... namesAndValues) {
		JSONObject body = new JSONObject();
		try {
			for (int i = 0; i < namesAndValues.length; i += 2) {
				// Arguments come in name, value pairs, names as Strings, so the count must be
				// even. For example, body("id", "a", "email", null) gives {"id":"a"}, since
				// org.json's put with a null value removes the name.
				body.put((String) namesAndValues[i], namesAndValues[i + 1]);
			}
		} catch (JSONException e) {
			// put fails only on a bad value such as NaN or an infinite number; this is wrapped
			// unchecked because it comes from the caller's arguments, not from the server.
			throw new IllegalArgumentException(e);
		}
		return body;
	}

	private JSONObject request(String method, String path, JSONObject body, Account account) throws ServerException {
		try {
			// serverUrl is read on every call, so a change to it, as the tests make, holds from
			// the next request on.
			HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + path).openConnection();
			connection.setRequestMethod(method);
			String credentials = account.getId() + ":" + account.getPassword();
			// NO_WRAP keeps the Base64 text on one line, because a line break inside it would
			// break the header.
			connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
			// GET calls pass null and send no body.
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json");
				OutputStream output = connection.getOutputStream();
				output.write(body.toString().getBytes("UTF-8"));
				output.close();
			}
			// For statuses of 400 and up getInputStream throws, so the reply is read from the
			// error stream instead.
			boolean failed = connection.getResponseCode() >= 400;
			InputStream input = failed ? connection.getErrorStream() : connection.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int read; (read = input.read(buffer)) != -1; ) {
				reply.write(buffer, 0, read);
			}
			input.close();
			if (failed) {
				// The whole reply body becomes the message, e.g. "Wrong password" as the test
				// expects, and the app shows it as is.
				throw new ServerException(reply.toString("UTF-8"));
			}
			// A success reply must be a JSON object; an array or empty text raises JSONException
			// and ends as "Unreadable reply".
			return new JSONObject(reply.toString("UTF-8"));
		} catch (IOException e) {
			// Covers refused connections and I/O failures, e.g. port 1 in the test gives a message
			// starting "Could not reach the server".
			throw new ServerException("Could not reach the server: " + e.getMessage());
		} catch (JSONException e) {
			throw new ServerException("Unreadable reply from the server: " + e.getMessage());
		}
	}
}
