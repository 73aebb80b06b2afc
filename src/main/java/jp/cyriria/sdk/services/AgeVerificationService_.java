/*
 * Generated singleton holder for AgeVerificationService. The first getInstance_ call builds it on
 * the application context and injects the shared Platform_ and the web AgeVerificationService_
 * instances. Later calls return that same object.
 */
package jp.cyriria.sdk.services;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AgeVerificationService_ extends AgeVerificationService {

	private Context context_;

	private static AgeVerificationService_ instance_;

	private AgeVerificationService_(Context context) {
		context_ = context;
	}

	public static AgeVerificationService_ getInstance_(Context context) {
		if (instance_ == null) {
			OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
			instance_ = new AgeVerificationService_(context.getApplicationContext());
			instance_.init_();
			OnViewChangedNotifier.replaceNotifier(previousNotifier);
		}
		return instance_;
	}

	private void init_() {
		platform = Platform_.getInstance_(context_);
		ageVerificationService = jp.cyriria.sdk.web.services.AgeVerificationService_.getInstance_(context_);
	}

}
