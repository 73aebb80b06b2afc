/*
 * Connects Unity to age verification. verify and register each pass a ServiceCommand to
 * callInThread, look up AgeVerificationService_ for the current activity, and turn its callbacks
 * into Unity messages for "AgeVerificationHandler". verify can end three ways (verified, not
 * verified, failure), and register can end two ways.
 */
package jp.cyriria.sdk.unity.services;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import jp.cyriria.sdk.models.AgeVerification;
import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.services.AgeVerificationService_;
import jp.cyriria.sdk.services.interfaces.IAgeVerificationService;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;

public class AgeVerificationService extends Service{
	private final static String HANDLER = "AgeVerificationHandler";
	/**
	 * Android log tag for the callback traces below.
	 */
	private final static String TAG = "UnityAgeVerificationService";
	
	public static void verify(){
		callInThread(new ServiceCommand() {
			@Override
			public void execute() {
				Activity activity = UnityPlayer.currentActivity;
				AgeVerificationService_ service = AgeVerificationService_.getInstance_(activity);
				service.verify(new IAgeVerificationService.AgeVerificationHandler() {
					
					@Override
					public void onVerified(AgeVerification model) {
						Log.i(TAG, "onVerified");
						didSuccess(HANDLER, "OnVerified", model);
					}
					
					@Override
					public void onFailure(SYError error) {
						// Unlike the success path, failure uses the didFail overload that takes no
						// message name.
						didFail(HANDLER, error);
					}
					
					@Override
					public void onNotVerified() {
						Log.i(TAG, "onNotVerified");
						// The not-verified outcome has no model, so it is sent straight to Unity
						// with an empty string as its payload rather than through didSuccess.
						UnityPlayer.UnitySendMessage(HANDLER, "OnNotVerified", "");
					}
				});
			}
		});
	}
	
	/**
	 * birthmonth is passed to the service unchanged; any format check happens there, and its
	 * failures arrive through onFailure.
	 */
	public static void register(final String birthmonth){
		callInThread(new ServiceCommand() {
			@Override
			public void execute() {
				Activity activity = UnityPlayer.currentActivity;
				AgeVerificationService_ service = AgeVerificationService_.getInstance_(activity);
				service.register(birthmonth, new ModelHttpResponseHandler<AgeVerification>() {
					
					@Override
					public void onSuccess(AgeVerification model) {
						Log.i(TAG, "register onSuccess");
						didSuccess(HANDLER, "DidRegister", model);
					}
					
					@Override
					public void onFailure(SYError error) {
						Log.i(TAG, "register onFailure");
						didFail(HANDLER, error);							
					}
				});
			}
		});
	}
	
	
}
