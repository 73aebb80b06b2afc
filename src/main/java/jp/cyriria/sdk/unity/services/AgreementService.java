/*
 * Lets Unity fetch or display the use policy, trade law, currency and privacy policy documents.
 * Each public method passes a ServiceCommand to callInThread, looks up AgreementService_ for the
 * current activity and makes one call on it. The get methods return an Agreement model through
 * didSuccess. The show methods only report when the displayed view is closed. All replies go to
 * the "AgreementHandler" GameObject.
 */
package jp.cyriria.sdk.unity.services;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import jp.cyriria.sdk.models.Agreement;
import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.services.AgreementService_;
import jp.cyriria.sdk.services.interfaces.IAgreementService;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;

import org.json.JSONObject;

public class AgreementService extends Service {
	/**
	 * Every reply in this class goes to this one GameObject.
	 */
	private final static String HANDLER = "AgreementHandler";

	/**
	 * All four get methods reply with the same message name, "DidGet". If two requests are in
	 * flight at once, Unity can tell the results apart only by the content of each Agreement.
	 */
	public static void getUsePolicy(){
		callInThread(new ServiceCommand() {			
			@Override
			public void execute() {
				Activity activity = UnityPlayer.currentActivity;  
				AgreementService_ service = AgreementService_.getInstance_(activity);
				service.getUsePolicy(new ModelHttpResponseHandler<Agreement>() {
					@Override
					public void onSuccess(Agreement model) {
						// The model is handed to didSuccess from Service, which builds the payload
						// sent to Unity.
						didSuccess(HANDLER, "DidGet", model);
					}
					
					@Override
					public void onFailure(SYError error) {
						didFail(HANDLER, error);							
					}
				});		
			}
		});
	}		
	
	public static void getTradeLaw(){
		callInThread(new ServiceCommand() {			
			@Override
			public void execute() {
				Activity activity = UnityPlayer.currentActivity;  
				AgreementService_ service = AgreementService_.getInstance_(activity);
				service.getTradeLaw(new ModelHttpResponseHandler<Agreement>() {
					@Override
					public void onSuccess(Agreement model) {
						didSuccess(HANDLER, "DidGet", model);
					}
					
					@Override
					public void onFailure(SYError error) {
						didFail(HANDLER, error);							
					}
				});		
			}
		});
	}		
	
	/**
	 * Same pattern as getTradeLaw, but it asks the service for the currency document.
	 */
	public static void getCurrency(){
		callInThread(new ServiceCommand() {			
			@Override
			public void execute() {
				Activity activity = UnityPlayer.currentActivity;  
				AgreementService_ service = AgreementService_.getInstance_(activity);
				service.getCurrency(new ModelHttpResponseHandler<Agreement>() {
					@Override
					public void onSuccess(Agreement model) {
						didSuccess(HANDLER, "DidGet", model);
					}
					
					@Override
					public void onFailure(SYError error) {
						didFail(HANDLER, error);							
					}
				});		
			}
		});
	}
	
	public static void getPrivacyPolicy(){
		callInThread(new ServiceCommand() {			
			@Override
			public void execute() {
				Activity activity = UnityPlayer.currentActivity;  
				AgreementService_ service = AgreementService_.getInstance_(activity);
				// These calls log at warn level under the tag "getPrivacyPolicy" to trace the call
				// and which callback fired; the other get methods do not log.
				Log.w("getPrivacyPolicy", "call");
				service.getPrivacyPolicy(new ModelHttpResponseHandler<Agreement>() {
					@Override
					public void onSuccess(Agreement model) {
						Log.w("getPrivacyPolicy", "success");
						didSuccess(HANDLER, "DidGet", model);
					}
					
					@Override
					public void onFailure(SYError error) {
						Log.w("getPrivacyPolicy", "fail");
						didFail(HANDLER, error);							
					}
				});		
			}
		});
	}	
	
	/**
	 * The show methods return no document. Unity hears back only when the view is closed, or
	 * through didFail if showing it fails.
	 */
	public static void showUsePolicy(){
		callInThread(new ServiceCommand() {			
			@Override
			public void execute() {
				Activity activity = UnityPlayer.currentActivity;  
				AgreementService_ service = AgreementService_.getInstance_(activity);
				service.showUsePolicy(new IAgreementService.AgreementHandler() {
					@Override
					public void onClose() {
						// A new JSONObject with no fields serializes to "{}", so "DidClose" always
						// carries an empty JSON object rather than data.
						JSONObject obj = new JSONObject();
						UnityPlayer.UnitySendMessage(HANDLER,"DidClose",obj.toString());
					}
					
					@Override
					public void onFailure(SYError error) {
						didFail(HANDLER, error);							
					}
				});				
			}
		});
	}
	
	public static void showTradeLaw(){
		callInThread(new ServiceCommand() {			
			@Override
			public void execute() {
				Activity activity = UnityPlayer.currentActivity;  
				AgreementService_ service = AgreementService_.getInstance_(activity);
				service.showTradeLaw(new IAgreementService.AgreementHandler() {
					@Override
					public void onClose() {
						JSONObject obj = new JSONObject();
						UnityPlayer.UnitySendMessage(HANDLER,"DidClose",obj.toString());
					}
					
					@Override
					public void onFailure(SYError error) {
						didFail(HANDLER, error);							
					}
				});				
			}
		});
	}	
	
	/**
	 * Same close and failure handling as showUsePolicy; only the service method called differs.
	 */
	public static void showCurrency(){
		callInThread(new ServiceCommand() {			
			@Override
			public void execute() {
				Activity activity = UnityPlayer.currentActivity;  
				AgreementService_ service = AgreementService_.getInstance_(activity);
				service.showCurrency(new IAgreementService.AgreementHandler() {
					@Override
					public void onClose() {
						JSONObject obj = new JSONObject();
						UnityPlayer.UnitySendMessage(HANDLER,"DidClose",obj.toString());
					}
					
					@Override
					public void onFailure(SYError error) {
						didFail(HANDLER, error);							
					}
				});				
			}
		});
	}	
	
	/**
	 * Like the other show methods, all four send the same "DidClose" name, so overlapping views
	 * cannot be told apart by the message.
	 */
	public static void showPrivacyPolicy(){
		callInThread(new ServiceCommand() {			
			@Override
			public void execute() {
				Activity activity = UnityPlayer.currentActivity;  
				AgreementService_ service = AgreementService_.getInstance_(activity);
				service.showPrivacyPolicy(new IAgreementService.AgreementHandler() {
					@Override
					public void onClose() {
						JSONObject obj = new JSONObject();
						UnityPlayer.UnitySendMessage(HANDLER,"DidClose",obj.toString());
					}
					
					@Override
					public void onFailure(SYError error) {
						didFail(HANDLER, error);							
					}
				});				
			}
		});
	}	
}
