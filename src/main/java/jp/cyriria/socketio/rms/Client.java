/*
 * Turns app-level channel names into Channel handles. Each name is prefixed with the application
 * and provider ids, and the API server is asked which socket server hosts it. One Worker per
 * server URL is shared by every channel on that server. Channels and workers are cached in maps,
 * so a name is looked up again only until its Channel is cached.
 */
package jp.cyriria.socketio.rms;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;

public class Client {
	
	private final Map<String, Channel> channels;
	private final Map<String, Worker> workers;
	private final ClientEnvironment environment;
	private final APIServer apiServer;
	
	public Client(ClientEnvironment clientEnvironment) {
		channels = new HashMap<String, Channel>();
		workers = new HashMap<String, Worker>();
		environment = clientEnvironment;
		apiServer = new APIServer(environment.isDevel());
	}

	public Channel getChannel(String channel) throws ConnectFailException {
		if (!channels.containsKey(channel)) {
			String fullChannel = fullChannel(channel);
			try {
				// If the lookup throws, nothing is stored, so the next call for the same name
				// tries again.
				channels.put(channel, new Channel(fullChannel, getWorker(fullChannel)));
			} catch (Exception e) {
				Log.e("Client", e.toString());
				throw new ConnectFailException(e);
			}
		}
		return channels.get(channel);
	}

	public void joinTo(String channel) throws ConnectFailException {
		getChannel(channel).join();
	}
	
	public void leaveFrom(String channel) throws ConnectFailException {
		getChannel(channel).leave();
	}

	public void registerEvent(String channel, String event, Callback callback) throws ConnectFailException {
		getChannel(channel).registerEvent(event, callback);
	}
	
	private Worker getWorker(String fullChannel) throws InterruptedException, ExecutionException, JSONException {
		String workerUrl = apiServer.getServerUrl(fullChannel);
		// Keyed by the URL the API returned, so channels mapped to the same server share one
		// connection and one task queue.
		if (!workers.containsKey(workerUrl)) {
			workers.put(workerUrl, new Worker(workerUrl));
		}
		return workers.get(workerUrl);
	}

	private String fullChannel(String rawChannel) {
		// Example: application app, provider p and channel room give app.p.room, or dev.app.p.room
		// in devel mode.
		return String.format("%s.%s.%s",
				environment.getApplicationId(),
				environment.getProviderId(),
				rawChannel);
	}

	public class ConnectFailException extends Exception {

		private static final long serialVersionUID = 1L;
		
		/**
		 * Held in its own field rather than given to the Exception superclass, which is why
		 * getCause is overridden to return it.
		 */
		private final Exception cause;

		private ConnectFailException(Exception e) {
			cause = e;
		}
		
		public Exception getCause() {
			return cause;
		}
	}
}
