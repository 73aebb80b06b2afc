/*
 * Generated singleton holder for AdminService. The first getInstance_ call builds it on the
 * application context and injects the shared UserService_ and Platform_ instances. Later calls
 * return that same object whatever context they pass.
 */
package jp.cyriria.sdk.services;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AdminService_ extends AdminService {
	private Context context_;

	private static AdminService_ instance_;

	private AdminService_(Context context) {
		context_ = context;
	}

	public static AdminService_ getInstance_(Context context) {
		if (instance_ == null) {
			OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
			instance_ = new AdminService_(context.getApplicationContext());
			instance_.init_();
			OnViewChangedNotifier.replaceNotifier(previousNotifier);
		}
		return instance_;
	}

	private void init_() {
		userService = jp.cyriria.sdk.web.services.UserService_.getInstance_(context_);
		platform = Platform_.getInstance_(context_);
	}

}
