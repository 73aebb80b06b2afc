/*
 * Receives the first argument of each matching socket event as a JSON object.
 */
package jp.cyriria.socketio.rms;

import org.json.JSONObject;

public interface Callback {
	void onEvent(JSONObject json);
}
