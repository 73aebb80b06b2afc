/*
 * Lets Unity delete the current user: the request goes through callInThread to AdminService_, and
 * the outcome comes back as a Unity message.
 */
package jp.cyriria.sdk.unity.services;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.models.Status;
import jp.cyriria.sdk.services.AdminService_;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;

public class AdminService extends Service{
	/**
	 * Name of the Unity GameObject that gets this class's replies through didSuccess and didFail.
	 */
	private final static String HANDLER = "AdminHandler";
	
	public static void deleteUser(){
		callInThread(new ServiceCommand() {			
			@Override
			public void execute() {
				Activity activity = UnityPlayer.currentActivity;  
				AdminService_ service = AdminService_.getInstance_(activity);
				service.deleteUser(new ModelHttpResponseHandler<Status>() {
					@Override
					public void onSuccess(Status model) {
						// Success and failure both use the message name "DidDeleteUser", so Unity
						// tells them apart by which helper sent the reply, not by the name.
						didSuccess(HANDLER, "DidDeleteUser", model);
					}
					
					@Override
					public void onFailure(SYError error) {
						didFail(HANDLER, "DidDeleteUser", error);							
					}
				});
			}
		});
	}

}
