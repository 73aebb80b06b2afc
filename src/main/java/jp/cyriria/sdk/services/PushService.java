/*
 * Registers the device for push messages through one of two back ends and sends the resulting
 * registration id to the server. register saves the handler and uses adm only when the store is
 * STORE_AMAZON and the ADM class can be loaded, and gcm otherwise. asyncRegister posts the id with
 * the platform's guid and credential on a worker thread and reports the outcome to the saved
 * handler.
 */
package jp.cyriria.sdk.services;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import jp.cyriria.sdk.models.PushToken;
import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.models.internal.PlatformConfig;
import jp.cyriria.sdk.services.interfaces.IPushService;
import jp.cyriria.sdk.services.push.ADMService;
import jp.cyriria.sdk.services.push.GCMService;
import jp.cyriria.sdk.web.HttpClient;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;
import jp.cyriria.sdk.web.services.PushTokensService;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean(scope = EBean.Scope.Singleton)
public class PushService implements IPushService {

	private final static String TAG = "PushService";

	/**
	 * Static: set by Platform whenever the store is known (and by register()), true for the
	 * "amazon" store.
	 */
	static boolean isADM = false;

	/**
	 * Set by register and read by asyncRegister's callbacks; if asyncRegister runs before any
	 * register call, the outcome is only logged.
	 */
	public RegisterHandler registerHandler;

	@RootContext
	protected Context context;

	@Bean(Platform.class)
	Platform platform;

	@Bean
	PushTokensService pushTokensService;

	@Bean(GCMService.class)
	IPushService gcm;
	
	@Bean(ADMService.class)
	IPushService adm;
	
	@Bean(HttpClient.class)
	HttpClient client;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * jp.cyriria.sdk.services.interfaces.IPushService#register(jp.cyriria.sdk.services
	 * .interfaces.IPushService.RegisterHandler)
	 */
	@Override
	public void register(RegisterHandler handler) {
		registerHandler = handler;
		isADM = platform.getStore().equals(PlatformConfig.STORE_AMAZON);
		// isADMAvailable reads the isADM value assigned just above, so that assignment must come
		// first.
		if (isADM && isADMAvailable()){
			adm.register(handler);
		}
		else{
			gcm.register(handler);
		}
	}

	public static boolean isADMAvailable() {
		boolean isAvailable = false;
		// Skips the class lookup when the store is not STORE_AMAZON.
		if(!isADM){
			return false;
		}
		try {
			// The class is looked up by name, so this runs on devices without the ADM library;
			// when it is absent, the method logs and returns false.
			Class.forName("com.amazon.device.messaging.ADM");
			isAvailable = true;
		} catch (ClassNotFoundException e) {
			Log.v(TAG, "This is a normal Android Device NOT Kindle.");
		}
		return isAvailable;
	}
	
	public void asyncRegister(final String registrationId) {
		/*
		 * send the registration id to the server on a worker thread with its own looper
		 */
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// A Looper is needed on this thread for the HTTP handler callbacks; either callback
				// ends it.
				Looper.prepare();
				// The guid and credential are read from platform when this thread runs, not when
				// asyncRegister was called.
				pushTokensService.create(platform.getGuid(),
						platform.getCredential(), registrationId,
						new ModelHttpResponseHandler<PushToken>() {
							@Override
							public void onSuccess(PushToken model) {
								Log.i(TAG, "init is successful");
								if (registerHandler != null){
									registerHandler.onRegister(model);
								}
								Looper.myLooper().quit();
							}

							@Override
							public void onFailure(SYError error) {
								Log.i(TAG, "init is failure");
								if (registerHandler != null){
									registerHandler.onFailure(error);
								}
								Looper.myLooper().quit();
							}
						});
				Looper.loop();
			}
		});
		thread.start();
	}
}
