/*
 * Carries one SDK error as a code, a message and a JSON payload, built directly, from an error
 * response, or from a thrown exception. The response constructor tries looser and looser response
 * shapes. toString serializes either the stored response or a JSON object assembled from code,
 * message and payload, and it caches that object in jsonObject.
 */
package jp.cyriria.sdk.models;

import jp.cyriria.sdk.models.internal.ApplicationError;
import jp.cyriria.sdk.utilities.Tools;

import org.json.JSONException;
import org.json.JSONObject;

public class SYError {
	private int code = 0;
	private String message = "";
	private JSONObject payload = new JSONObject();
	private Throwable error;
	private JSONObject jsonObject;

	/**
	 * A null message or payload keeps its default, an empty string or an empty JSON object, so
	 * this constructor never leaves either of them null.
	 */
	public SYError(int code, String message, JSONObject payload) {
		this.code = code;

		if (message != null) {
			this.message = message;
		}

		if(payload != null) {
			this.payload = payload;
		}
	}

	/**
	 * Tries three response shapes in order: a full error object, an error object without payload,
	 * then a plain error string, with code METHOD_NOT_FOUND used for the last.
	 */
	public SYError(Throwable error, JSONObject response) {
		// The error is stored even when a response is given, but it sets code and message only
		// when response is null. If both are null, code stays 0 and message stays empty.
		this.error = error;

		if (response != null) {
			jsonObject = response;
			try {
				JSONObject itemobject = response.getJSONObject("error");
				code = itemobject.getInt("code");
				message = itemobject.getString("message");
				payload = itemobject.getJSONObject("payload");
			} catch (JSONException e) {
				// This path is reached when payload is missing. Code and message may already be
				// set by the first attempt, and they are read again here.
				try {
					JSONObject itemobject = response.getJSONObject("error");
					code = itemobject.getInt("code");
					message = itemobject.getString("message");
				}catch (JSONException e1) {
					try {
						// Code is set before the lookup. When response has no error key at all,
						// the result is METHOD_NOT_FOUND with an empty message.
						code = ApplicationError.METHOD_NOT_FOUND;
						message = response.getString("error");
					} catch (JSONException e2) {
						e2.printStackTrace();
					}
				}
			}
		} else {
			// With no response, a non-null error gives NETWORK_ERROR and records its stack trace in
			// payload.
			if (this.error != null) {
				code = ApplicationError.NETWORK_ERROR;
				try {
					payload.put("exception", Tools.storeExceptionToString(this.error));
					payload.put("response", "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (this.error.getMessage() != null) {
					message = this.error.getMessage();
				} else {
					message = "An unknown error occured";
				}
			}
		}
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public JSONObject getPayload() {
		return payload;
	}

	public Throwable getError() {
		return error;
	}

	public JSONObject getJsonObject() {
		return jsonObject;
	}

	@Override
	public String toString() {
		// Only the first call builds and stores this object, so after any toString call
		// getJsonObject no longer returns null.
		if(jsonObject == null) {
			jsonObject = new JSONObject();
			try {
				jsonObject.put("code", this.getCode());
				jsonObject.put("message", this.getMessage());
				jsonObject.put("payload", this.getPayload());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonObject.toString();
	}
}
