/*
 * Deletes the current user through the web UserService unless the platform's bridge mode is
 * production. On a successful delete it clears the stored credential and session on the platform,
 * then passes the result to the caller's handler. Failures from the web call reach that handler
 * unchanged.
 */
package jp.cyriria.sdk.services;

import android.util.Log;

import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.models.Status;
import jp.cyriria.sdk.models.internal.ApplicationError;
import jp.cyriria.sdk.services.interfaces.IAdminService;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class AdminService implements IAdminService {
	private static final String TAG = "AdminService";

	@Bean(Platform.class)
	Platform platform;

	@Bean
	jp.cyriria.sdk.web.services.UserService userService;

	@Override
	public void deleteUser(final ModelHttpResponseHandler<Status> handler) {
		// In production the user is not deleted, and the handler hears why.
		if (platform.getBridgeMode().equals(Platform.MODE_PRODUCTION)) {
			Log.d(TAG, "Can not delete the user in production");
			// The failure is reported synchronously, before deleteUser returns, while the other
			// path reports through the web callback.
			handler.onFailure(ApplicationError.platformConfigError("bridgeMode", "Can not delete the user in production"));
		} else {
			userService.delete(new ModelHttpResponseHandler<Status>() {
				@Override
				public void onSuccess(Status model) {
					// Both are cleared before the caller's handler runs, so code in its onSuccess
					// already finds them destroyed.
					platform.destroyCredential();
					platform.destroySession();
					handler.onSuccess(model);
				}

				@Override
				public void onFailure(SYError error) {
					handler.onFailure(error);
				}
			});
		}
	}
}
