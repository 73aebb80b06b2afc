/*
 * Supplies the one shared AuthorizerService. getInstance_ builds it on its first call from the
 * application context, and init_ then fills the injected fields from the getInstance_ of each
 * dependency. Later calls return the same object whatever context is passed.
 */
package jp.cyriria.sdk.services;

import android.content.Context;

import jp.cyriria.sdk.web.services.AuthService_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AuthorizerService_ extends AuthorizerService {


	private Context context_;

	private AuthorizerService_(Context context) {
		context_ = context;
	}

	public static AuthorizerService_ getInstance_(Context context) {
		if (instance_ == null) {
			// The view-change notifier is cleared while the instance is built and restored
			// afterwards.
			OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
			// The application context is used, so the shared instance does not keep a reference to
			// a short-lived activity.
			instance_ = new AuthorizerService_(context.getApplicationContext());
			instance_.init_();
			OnViewChangedNotifier.replaceNotifier(previousNotifier);
		}
		return instance_;
	}

	private static AuthorizerService_ instance_;

	private void init_() {
		context = context_;
		webViewService = WebViewService_.getInstance_(context_);
		termsService = jp.cyriria.sdk.web.services.TermsService_.getInstance_(context_);
		authService = AuthService_.getInstance_(context_);
		platform = Platform_.getInstance_(context_);
	}

}
