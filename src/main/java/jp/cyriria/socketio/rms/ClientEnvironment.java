/*
 * Holds the ids and the devel flag that a Client uses to qualify channel names and to pick the
 * sandbox API; in devel mode the application id reads with a dev. prefix.
 */
package jp.cyriria.socketio.rms;

public class ClientEnvironment {
	
	private final String applicationId;
	private final String providerId;
	private final boolean isDevel;
	
	public ClientEnvironment(String applicationId, String providerId) {
		this(applicationId, providerId, false);
	}
	
	public ClientEnvironment(String applicationId, String providerId, boolean isDevel) {
		this.applicationId = applicationId;
		this.providerId = providerId;
		this.isDevel = isDevel;
	}
	
	public String getApplicationId() {
		return isDevel ? "dev." + applicationId : applicationId;
	}
	
	public String getProviderId() {
		return providerId;
	}
	
	public boolean isDevel() {
		return isDevel;
	}
}
