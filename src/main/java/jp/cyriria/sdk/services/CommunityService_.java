/*
 * Supplies the one shared CommunityService. It is built on the first call with the application
 * context, and its platform and web-view fields are filled from their own shared instances.
 */
package jp.cyriria.sdk.services;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CommunityService_ extends CommunityService {
	private Context context_;

	private CommunityService_(Context context) {
		context_ = context;
	}

	public static CommunityService_ getInstance_(Context context) {
		if (instance_ == null) {
			OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
			instance_ = new CommunityService_(context.getApplicationContext());
			// The fields are filled before the notifier is restored and before the instance is
			// returned.
			instance_.init_();
			OnViewChangedNotifier.replaceNotifier(previousNotifier);
		}
		return instance_;
	}
	
	private static CommunityService_ instance_;

	private void init_() {
		platform = Platform_.getInstance_(context_);
		webViewService = WebViewService_.getInstance_(context_);
	}

}
