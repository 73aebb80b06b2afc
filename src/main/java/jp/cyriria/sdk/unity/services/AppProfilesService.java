/*
 * Lets Unity read and update application profiles through AppProfilesService_. get and getList
 * look up profiles by guid and appId, and update sends new profile fields. Each public method runs
 * its work inside a ServiceCommand passed to callInThread. Replies go to the "AppProfilesHandler"
 * GameObject as "DidGet", "DidGetList" or "DidUpdate", or through didFail.
 */
package jp.cyriria.sdk.unity.services;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import jp.cyriria.sdk.models.AppProfile;
import jp.cyriria.sdk.models.ModelList;
import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.models.appprofile.Param;
import jp.cyriria.sdk.models.internal.ApplicationError;
import jp.cyriria.sdk.services.AppProfilesService_;
import jp.cyriria.sdk.utilities.Tools;
import jp.cyriria.sdk.web.ListHttpResponseHandler;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppProfilesService extends Service {
	private final static String HANDLER = "AppProfilesHandler";
	/**
	 * Android log tag used by update to trace the raw param JSON.
	 */
	private final static String TAG = "UnityAppProfilesService";

	public static void get(final String guid, final String appId){
		callInThread(new ServiceCommand() {			
			@Override
			public void execute() {
				Activity activity = UnityPlayer.currentActivity;  
				AppProfilesService_ service = AppProfilesService_.getInstance_(activity);
				service.get(guid, appId, new ModelHttpResponseHandler<AppProfile>() {
					@Override
					public void onSuccess(AppProfile model) {
						// The single profile is passed to didSuccess, which builds the payload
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

	/**
	 * All guids are fetched in one request; the reply is a list sent as "DidGetList".
	 */
	public static void getList(final String[] guids, final String appId){
		callInThread(new ServiceCommand() {			
			@Override
			public void execute() {
				Activity activity = UnityPlayer.currentActivity;  
				AppProfilesService_ service = AppProfilesService_.getInstance_(activity);
				// The guids array is passed as is, so a null or empty array is handled by the
				// service, not here.
				service.getList(guids, appId, new ListHttpResponseHandler<AppProfile>() {
					
					@Override
					public void onSuccess(ModelList<AppProfile> list) {
						didSuccess(HANDLER, "DidGetList", list);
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
	 * The plain profile fields are passed through untouched; only paramListJson is parsed before
	 * the request.
	 */
	public static void update(final String level,
			final String nickname, final String url, final String avatarUrl, final String birthday,
			final String paramListJson){
		callInThread(new ServiceCommand() {			
			@Override
			public void execute() {
				Log.i(TAG,"update->params:"+paramListJson);
				Activity activity = UnityPlayer.currentActivity;  
				AppProfilesService_ service = AppProfilesService_.getInstance_(activity);
				
				// The parsed list starts empty, so "[]" still leads to an update call with no
				// params.
				List<Param> params = new ArrayList<Param>();
				try {
					// paramListJson must be a JSON array of objects. For example, "[{...},{...}]"
					// gives two Param entries, while an element that is not an object makes
					// getJSONObject throw, and the loop stops there.
					JSONArray jsonArray = new JSONArray(paramListJson);
					if(jsonArray != null && jsonArray.length() > 0){
						for(int i=0;i<jsonArray.length();i++){
							JSONObject jsonObj = jsonArray.getJSONObject(i);
							Param param = (new Param(jsonObj));
							// The data of each parsed Param is replaced with an empty JSONObject,
							// so any data given in the element is not sent.
							param.setData(new JSONObject());
							params.add(param);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// Bad JSON is reported as an invalid-parameters error whose payload names
					// "paramList" and carries the exception text. The return after it means the
					// service is never called with a partly built list.
					didFail(
							HANDLER, 
							ApplicationError.invalidParametersError(ApplicationError.generatePayload("paramList", Tools.storeExceptionToString(e)))
							);
					return;
				}
				
				service.update(level, nickname, url, avatarUrl, birthday, params, new ModelHttpResponseHandler<AppProfile>() {
					
					@Override
					public void onSuccess(AppProfile model) {
						didSuccess(HANDLER, "DidUpdate", model);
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
