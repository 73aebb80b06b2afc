/*
 * Binds a fully qualified channel name to the Worker that serves it. join, leave and event
 * registration are handed to that worker, which queues them.
 */
package jp.cyriria.socketio.rms;

public class Channel {
	
	private final String channel;
	private final Worker worker;
	
	Channel(String channel, Worker worker) {
		this.channel = channel;
		this.worker = worker;
	}
	
	public void join() {
		worker.joinTo(channel);
	}
	
	public void leave() {
		worker.leaveFrom(channel);
	}
	
	public void registerEvent(String eventName, Callback callback) {
		worker.registerEvent(channel, eventName, callback);
	}
	
	public String toString() {
		return channel + " in " + worker.toString();
	}
}
