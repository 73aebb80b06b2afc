/*
 * Asks an HTTP API which socket server serves a given channel. The constructor fixes the base URI
 * once. getServerUrl puts the channel in a query, and request builds the GET URI under that base.
 * It then blocks on the async client's future until the JSON body arrives, and Response wraps that
 * body for key lookups.
 */
package jp.cyriria.socketio.rms;

import android.net.Uri;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import jp.cyriria.sdk.application.AbstractApplication;
import jp.cyriria.sdk.services.Platform_;

import org.json.JSONException;
import org.json.JSONObject;

class APIServer {
	
	private static final String SERVER_URL = "http://api.example/";
	private static final String SANDBOX_URL = "http://api-sandbox.example/";
	private final URI baseApiServerUri;

	APIServer(boolean isDevel) {
		// the config's serverUrl, when set, stands in for the API's host
		String serverUrl = Platform_.getInstance_(AbstractApplication.getAppContext()).withServerUrl(isDevel ? SANDBOX_URL : SERVER_URL);
		URI uri = null;
		try {
			uri = new URI(serverUrl);
		} catch (URISyntaxException e) {}
		baseApiServerUri = uri;
	}
	
	/**
	 * Blocks until the lookup answers, and throws JSONException when the body has no server_url
	 * key.
	 */
	String getServerUrl(String channel) throws InterruptedException, ExecutionException, JSONException {
		Map<String, String> query = new HashMap<String, String>();
		query.put("channel", channel);
		return request("/channel/serverurl", query).getStringValue("server_url");
	}
	
	private Response request(String path, Map<String, String> query) throws InterruptedException, ExecutionException {
		return request(path, query, 0);
	}
	
	private Response request(String path, Map<String, String> query, int retryCount) throws InterruptedException, ExecutionException {
		String uri = createURI(path, query);
		// get() waits on the calling thread, so this blocks until the response arrives; a failed
		// request comes out as ExecutionException.
		JSONObject res = AsyncHttpClient.getDefaultInstance().executeJSONObject(new AsyncHttpGet(uri), null).get();
		return new Response(res);
	}

	private String createURI(String path, Map<String, String> query) {
		Uri.Builder uriBuilder = new Uri.Builder();
		uriBuilder.scheme(baseApiServerUri.getScheme())
			      .encodedAuthority(baseApiServerUri.getRawAuthority())
			      .path(path);
		for (Map.Entry<String, String> e : query.entrySet()) {
			// appendQueryParameter percent-encodes each key and value; parameter order follows
			// HashMap iteration.
			uriBuilder.appendQueryParameter(e.getKey(), e.getValue());
		}
		return uriBuilder.toString();
	}
	
	private class Response {

		private final JSONObject responseBody;

		Response(JSONObject responseBody) {
			this.responseBody = responseBody;
		}

		String getStringValue(String key) throws JSONException {
			return responseBody.getString(key);
		}
		
	}
}
