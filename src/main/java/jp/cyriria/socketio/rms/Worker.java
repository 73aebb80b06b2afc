/*
 * Owns one Socket.IO connection to a single server URL and runs all work on it through a private
 * thread. The constructor starts a TaskRunner and queues the connect task first. Join, leave and
 * event registration tasks queue behind it, so they run in order on that thread after connect
 * returns. The runner takes at most one task per pass and sleeps between passes, which spaces
 * queued tasks apart.
 */
package jp.cyriria.socketio.rms;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.socketio.Acknowledge;
import com.koushikdutta.async.http.socketio.ConnectCallback;
import com.koushikdutta.async.http.socketio.EventCallback;
import com.koushikdutta.async.http.socketio.SocketIOClient;
import com.koushikdutta.async.http.socketio.SocketIORequest;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Worker {
	private final String url;
	private final TaskRunner runner;
	/**
	 * Written by connect on the runner thread and read only by later tasks on that same thread.
	 */
	private SocketIOClient socket;
	
	public Worker(String url) {
		this.url = url;
		runner = new TaskRunner(1);
		runner.start();
		runner.push(new Task() {
			@Override
			public void execute() {
				connect();
			}
		});
	}
	
	private void connect() {
		connect(1);
	}

	// Retries until connected, doubling the wait after each failure.
	private void connect(int retryDuration) {
		// Waits between attempts run 1, 2, 4, 8 seconds and so on; while this recursion lasts, the
		// runner thread runs no other task.
		SocketIORequest request = new SocketIORequest(url);
		System.out.println("Connecting to " + url);
		try {
			socket = SocketIOClient.connect(
			    AsyncHttpClient.getDefaultInstance(),
			    request,
			    new ConnectCallback() {
			    	@Override public void onConnectCompleted(Exception ex, SocketIOClient client) {}
			    }).get();
		} catch (Exception e) {
			System.out.printf("Reconnecting after %d sec\n", retryDuration * 2);
			try {
				Thread.sleep(retryDuration * 1000);
			} catch (InterruptedException e1) {}
			connect(retryDuration * 2);
		}
	}
	
	void joinTo(String channel) {
		emitChannelEvent(channel, "join");
	}
	
	void leaveFrom(String channel) {
		emitChannelEvent(channel, "leave");
	}
	
	private void emitChannelEvent(final String channel, final String eventName) {
		runner.push(new Task() {
			@Override
			public void execute() {
				try {
					// Sends the event with a single argument, an object of the form {"channel":
					// name}.
					socket.emit(eventName, new JSONArray().put(new JSONObject().put("channel", channel)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	void registerEvent(final String channel, final String eventName, final Callback callback) {
		runner.push(new Task() {
			@Override
			public void execute() {
				// Listens for the event named channel.event, e.g. app.p.room.message for channel
				// app.p.room and event message.
				socket.on(channel + "." + eventName, new EventCallback() {
					@Override
					public void onEvent(JSONArray arguments, Acknowledge acknowledge) {
						try {
							// Only the first argument is passed on, reparsed from its string form;
							// a non-object argument raises JSONException, which is printed and
							// dropped.
							callback.onEvent(new JSONObject(arguments.get(0).toString()));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
		});
	}
	
	public String toString() {
		return url;
	}
	
	private interface Task {
		void execute();
	}
	
	private class TaskRunner extends Thread {
		/**
		 * Used as seconds of sleep between passes, so the constructor's 1 allows at most one task
		 * per second.
		 */
		private final int runPerSeconds;
		private final Queue<Task> taskQueue;
		
		TaskRunner(int runPerSec) {
			this.runPerSeconds = runPerSec;
			// A concurrent queue, since push is called from caller threads while run polls it.
			this.taskQueue = new ConcurrentLinkedQueue<Task>();
		}
		
		void push(Task task) {
			this.taskQueue.offer(task);
		}
		
		private void executeHeadProcess() {
			Task task = taskQueue.poll();
			if (task != null) {
				task.execute();
			}
		}

		@Override
		public void run() {
			// Loops for the life of the process; an empty queue still costs one sleep per pass.
			while (true) {
				this.executeHeadProcess();
				try {
					System.out.printf("TasksNum: %d\n", taskQueue.size());
					sleep(this.runPerSeconds * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
