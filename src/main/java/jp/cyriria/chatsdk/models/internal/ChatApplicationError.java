/*
 * Builds the error returned when a chat message is rejected for NG words: code 30002, a fixed
 * message text and a payload whose "ng_word" array lists the offending words.
 */
package jp.cyriria.chatsdk.models.internal;

import java.util.ArrayList;

import jp.cyriria.sdk.models.SYError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChatApplicationError {
	public static final int NGWORD_DETECTED = 30002;

	public static final String NGWORD_DETECTED_MSG = "chat message includes ngword";

	/**
	 * A JSONException while filling the payload is only printed, so the error is still returned,
	 * possibly with an empty payload.
	 */
	public static SYError ngwordDetectedError(ArrayList<String> ngWords){
		JSONObject payload = new JSONObject();
		try {
			JSONArray ary = new JSONArray(ngWords);
			payload.put("ng_word", ary);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return new SYError(NGWORD_DETECTED, NGWORD_DETECTED_MSG, payload);
	}

	/**
	 * Returns a one-key object; if put fails, the object comes back empty instead of throwing.
	 */
	public static JSONObject generatePayload(String key,String value){
		JSONObject payload = new JSONObject();
		try {
			payload.put(key,value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return payload;
	}
}
