/*
 * Wraps a channel messaging Client so callers can join or leave channels and attach event
 * callbacks, turning a connect failure into a false return. init builds the Client once platform
 * is set and chooses sandbox mode from the bridge mode. Every other method uses that Client, so
 * init must run before any of them.
 */
package jp.cyriria.sdk.services;

import android.util.Log;

import jp.cyriria.sdk.services.interfaces.IPlatform;
import jp.cyriria.sdk.services.interfaces.IRmsService;
import jp.cyriria.socketio.rms.Callback;
import jp.cyriria.socketio.rms.Client;
import jp.cyriria.socketio.rms.ClientEnvironment;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class RmsService implements IRmsService {

	private final static String TAG = "RmsService";
	
	@Bean(Platform.class)
	IPlatform platform;

	protected Client client;
	
	@AfterInject
	protected void init(){
		Log.i(TAG,"init");
		// Sandbox is on for every bridge mode except MODE_PRODUCTION.
		boolean sandboxMode = !platform.getBridgeMode().equals(Platform.MODE_PRODUCTION);
			ClientEnvironment env = new ClientEnvironment(platform.getApplicationId(),
					platform.getProviderId(),sandboxMode);
			client = new Client(env);
	}

	/* (non-Javadoc)
	 * @see jp.cyriria.sdk.services.interfaces.IRmsService#joinTo(java.lang.String)
	 */
	@Override
	public boolean joinTo(String channelName) {
		Log.i(TAG,"joinTo");
		// Only ConnectFailException is caught; it is printed and turned into false, while true
		// means the client call returned without it.
		try {
			client.joinTo(channelName);
		
			return true;
		} catch (Client.ConnectFailException e) {
			e.printStackTrace();
			return false;
		}	
	}

	/* (non-Javadoc)
	 * @see jp.cyriria.sdk.services.interfaces.IRmsService#leaveFrom(java.lang.String)
	 */
	@Override
	public boolean leaveFrom(String channelName) {
		Log.i(TAG,"leaveFrom");
		try {
			client.leaveFrom(channelName);
		
			return true;
		} catch (Client.ConnectFailException e) {
			e.printStackTrace();
			return false;
		}	
	}

	/* (non-Javadoc)
	 * @see jp.cyriria.sdk.services.interfaces.IRmsService#registerEvent(java.lang.String, java.lang.String, jp.cyriria.socketio.rms.Callback)
	 */
	@Override
	public boolean registerEvent(String channelName,String eventName, Callback callback) {
		Log.i(TAG,"registerEvent");
		try {
			client.registerEvent(channelName,eventName, callback);
		    return true;
		} catch (Client.ConnectFailException e) {
			e.printStackTrace();
			return false;
		}	
	}
	
}
