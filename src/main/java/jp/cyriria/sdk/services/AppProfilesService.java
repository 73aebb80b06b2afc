/*
 * Logs each call and forwards app profile reads and updates to the web-layer AppProfilesService,
 * with results going to the caller's handler. Reads pass the given guid and app id through, while
 * update takes the guid and application id from the platform, so callers supply only the profile
 * fields.
 */
package jp.cyriria.sdk.services;

import android.util.Log;

import java.util.List;

import jp.cyriria.sdk.models.AppProfile;
import jp.cyriria.sdk.models.appprofile.Param;
import jp.cyriria.sdk.services.interfaces.IAppProfilesService;
import jp.cyriria.sdk.services.interfaces.IPlatform;
import jp.cyriria.sdk.web.ListHttpResponseHandler;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class AppProfilesService implements IAppProfilesService {
	private static final String TAG = "AppProfilesService";
	@Bean jp.cyriria.sdk.web.services.AppProfilesService appProfilesService;
	@Bean(Platform.class) IPlatform platform;

	@Override
	public void get(
			final String guid,
			String appId,
			ModelHttpResponseHandler<AppProfile> responseHandler) {
		Log.i(TAG, "getAppProfile");
		appProfilesService.get(guid, appId, responseHandler);
	}

	@Override
	public void getList(final String[] guids, String appId, ListHttpResponseHandler<AppProfile> responseHandler) {
		Log.i(TAG, "getAppProfile List");
		appProfilesService.getList(guids, appId, responseHandler);
	}

	@Override
	public void update(final String level,
					   final String nickname,
					   final String url,
					   final String avatarUrl,
					   final String birthday,
					   final List<Param> params,
					   ModelHttpResponseHandler<AppProfile> responseHandler) {
		Log.i(TAG, "updateAppProfile");
		// The profile updated is always the one for the platform's current guid and application
		// id.
		appProfilesService.update(platform.getGuid(), platform.getApplicationId(), level, nickname, url, avatarUrl, birthday, params, responseHandler);
	}
}
