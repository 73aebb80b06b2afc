/*
 * Fetches user profiles by passing caller-supplied GUIDs straight to the lower user service and
 * logging each call. Unlike the other services here, it does not read the GUID from the platform.
 */
package jp.cyriria.sdk.services;

import android.util.Log;

import jp.cyriria.sdk.models.User;
import jp.cyriria.sdk.services.interfaces.IUserService;
import jp.cyriria.sdk.web.ListHttpResponseHandler;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class UserService implements IUserService
{

	private static final String TAG = "UserService";
	
	@Bean
	jp.cyriria.sdk.web.services.UserService userService;
	
	@Override
	public void get(String guid, ModelHttpResponseHandler<User> responseHandler)
	{
		Log.i(TAG, "getProfile");
		this.userService.get(guid, responseHandler);
	}
	
	@Override
	public void getList(String[] guids, ListHttpResponseHandler<User> responseHandler)
	{
		Log.i(TAG, "getProfileList");
		// The whole array goes out in one call, and the users come back as a list through the
		// handler.
		this.userService.getList(guids, responseHandler);
	}
}
