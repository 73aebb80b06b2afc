/*
 * Connects Unity to the sign-in flows of AuthorizerService_: device, account, code, Facebook,
 * Twitter, mail address, reset and account settings. Each method passes a ServiceCommand to
 * callInThread, looks up the service and hands it a handler. Every sign-in flow maps callbacks the
 * same way: failure goes to didFail, cancel is turned into ApplicationError.canceledError and also
 * sent through didFail, and success calls didAuthorize. accountSetting uses a different handler
 * type and reports cancel through didCancel. All replies go to the "AuthorizationHandler"
 * GameObject.
 */
package jp.cyriria.sdk.unity.services;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.models.Session;
import jp.cyriria.sdk.models.internal.ApplicationError;
import jp.cyriria.sdk.services.AuthorizerService_;
import jp.cyriria.sdk.services.Platform_;
import jp.cyriria.sdk.services.interfaces.IAuthorizerService;

import org.json.JSONObject;

public class AuthorizationService extends Service{
	/**
	 * Every sign-in reply, whether success, failure or cancel, goes to this one GameObject.
	 */
	private final static String HANDLER = "AuthorizationHandler";
	
	
	/**
	 * lang and the current activity are passed to the service. The activity is also the context
	 * used to look it up.
	 */
	public static void authorizeWithDevice(final String lang) {

		callInThread(new ServiceCommand() {			
			@Override
			public void execute() {
				Activity activity = UnityPlayer.currentActivity;  
				AuthorizerService_ service = AuthorizerService_.getInstance_(activity);
				service.authorizeWithDevice(lang,activity, new IAuthorizerService.AuthorizeHandler() {
					
					@Override
					public void onFailure(SYError error) {
						didFail(HANDLER, error);
					}
					
					@Override
					public void onCancel() {
						// Cancel is sent to Unity as a canceled error through didFail, not as its
						// own message. Unity therefore sees a user cancel as a failure with that
						// error.
						SYError error = ApplicationError.canceledError();
						didFail(HANDLER, error);
					}
					

					@Override
					public void onAuthorized(Session session) {
						didAuthorize();
					}
				});
			}
		});
		
	}
	
	/**
	 * Takes an access token instead of a language. The handler mapping is the same, so a
	 * successful reset also ends in "DidAuthorize".
	 */
	public static void reset(final String accessToken) {

		callInThread(new ServiceCommand() {			
			@Override
			public void execute() {
				Activity activity = UnityPlayer.currentActivity;  
				AuthorizerService_ service = AuthorizerService_.getInstance_(activity);
				service.reset(accessToken, activity, new IAuthorizerService.AuthorizeHandler() {
					
					@Override
					public void onFailure(SYError error) {
						didFail(HANDLER, error);
					}
					
					@Override
					public void onCancel() {
						SYError error = ApplicationError.canceledError();
						didFail(HANDLER, error);
					}
					

					@Override
					public void onAuthorized(Session session) {
						didAuthorize();
					}
				});
			}
		});		
	}
	
	
	public static void authorizeWithAccount(final String lang) {

		callInThread(new ServiceCommand() {			
			@Override
			public void execute() {
				Activity activity = UnityPlayer.currentActivity;  
				// The service is looked up with the activity's base context here (and in
				// authorizeWithCode), but the activity itself is still passed to the call.
				AuthorizerService_ service = AuthorizerService_.getInstance_(activity.getBaseContext());
				service.authorizeWithAccount(lang,activity, new IAuthorizerService.AuthorizeHandler() {
					
					@Override
					public void onFailure(SYError error) {
						didFail(HANDLER, error);
					}
					
					@Override
					public void onCancel() {
						SYError error = ApplicationError.canceledError();
						didFail(HANDLER, error);
					}

					@Override
					public void onAuthorized(Session session) {
						didAuthorize();
					}
				});
			}
		});		
	}
	
	
	/**
	 * isExclusive and lang are forwarded unchanged to the code-based login.
	 */
	public static void authorizeWithCode(final String code, final String password, final boolean isExclusive, final String lang) {

		callInThread(new ServiceCommand() {			
			@Override
			public void execute() {
				Activity activity = UnityPlayer.currentActivity;  
				AuthorizerService_ service = AuthorizerService_.getInstance_(activity.getBaseContext());
				// Here the activity is the first argument, unlike the other sign-in calls, which
				// take lang first.
				service.authorizeWithCode(activity, code, password, isExclusive, lang, new IAuthorizerService.AuthorizeHandler() {	
					@Override
					public void onFailure(SYError error) {
						didFail(HANDLER, error);
					}
					
					@Override
					public void onCancel() {
						SYError error = ApplicationError.canceledError();
						didFail(HANDLER, error);
					}
					

					@Override
					public void onAuthorized(Session session) {
						didAuthorize();
					}
				});
			}
		});		
	}
	
	/**
	 * Facebook sign-in follows the same pattern as the device flow. Only the service method
	 * differs.
	 */
	public static void loginByFacebook(final String lang) {

		callInThread(new ServiceCommand() {			
			@Override
			public void execute() {
				Activity activity = UnityPlayer.currentActivity;  
				AuthorizerService_ service = AuthorizerService_.getInstance_(activity);
				service.loginByFacebook(lang, activity, new IAuthorizerService.AuthorizeHandler() {
					
					@Override
					public void onFailure(SYError error) {
						didFail(HANDLER, error);
					}
					
					@Override
					public void onCancel() {
						SYError error = ApplicationError.canceledError();
						didFail(HANDLER, error);
					}
					

					@Override
					public void onAuthorized(Session session) {
						didAuthorize();
					}
				});
			}
		});		
	}
	
	/**
	 * Twitter sign-in follows the same pattern as the device flow. Only the service method
	 * differs.
	 */
	public static void loginByTwitter(final String lang) {

		callInThread(new ServiceCommand() {			
			@Override
			public void execute() {
				Activity activity = UnityPlayer.currentActivity;  
				AuthorizerService_ service = AuthorizerService_.getInstance_(activity);
				service.loginByTwitter(lang,activity, new IAuthorizerService.AuthorizeHandler() {
					
					@Override
					public void onFailure(SYError error) {
						didFail(HANDLER, error);
					}
					
					@Override
					public void onCancel() {
						SYError error = ApplicationError.canceledError();
						didFail(HANDLER, error);
					}
					

					@Override
					public void onAuthorized(Session session) {
						didAuthorize();
					}
				});
			}
		});		
	}
	
	/**
	 * Mail-address sign-in follows the same pattern as the device flow. Only the service method
	 * differs.
	 */
	public static void loginByMailAddress(final String lang) {

		callInThread(new ServiceCommand() {			
			@Override
			public void execute() {
				Activity activity = UnityPlayer.currentActivity;  
				AuthorizerService_ service = AuthorizerService_.getInstance_(activity);
				service.loginByMailAddress(lang, activity, new IAuthorizerService.AuthorizeHandler() {
					
					@Override
					public void onFailure(SYError error) {
						didFail(HANDLER, error);
					}
					
					@Override
					public void onCancel() {
						SYError error = ApplicationError.canceledError();
						didFail(HANDLER, error);
					}

					@Override
					public void onAuthorized(Session session) {
						didAuthorize();
					}
				});
			}
		});		
	}
	
	
	/**
	 * Unlike the sign-in flows, success sends "DidAccountSetting" with an empty JSON object
	 * ("{}"), and cancel goes to didCancel rather than being turned into an error.
	 */
	public static void accountSetting() { 

		callInThread(new ServiceCommand() {			
			@Override
			public void execute() {
				Activity activity = UnityPlayer.currentActivity;  
				AuthorizerService_ service = AuthorizerService_.getInstance_(activity);
				service.accountSetting(activity, new IAuthorizerService.SettingHandler() {
					
					@Override
					public void onSuccess() {
						JSONObject dataJSONObj = new JSONObject();
						UnityPlayer.UnitySendMessage(HANDLER, "DidAccountSetting",dataJSONObj.toString());
						
					}
					
					@Override
					public void onFailure(SYError error) {
						didFail(HANDLER, error);						
					}
					
					@Override
					public void onCancel() {
						didCancel(HANDLER);
					}
				});
			}
		});	
	
	}	
	
	/**
	 * The session sent to Unity is read from the Platform_ instance, not taken from the Session
	 * argument of onAuthorized. Its toString output is the whole "DidAuthorize" payload.
	 */
	private static void didAuthorize(){
		Activity activity = UnityPlayer.currentActivity;  
		Platform_ platform = Platform_.getInstance_(activity);
		UnityPlayer.UnitySendMessage(HANDLER, "DidAuthorize",platform.getSession().toString());

	}
}
