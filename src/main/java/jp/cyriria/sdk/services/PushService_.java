/*
 * Supplies the single PushService instance. The first getInstance_ call builds it on the
 * application context with OnViewChangedNotifier cleared, sets context to that application
 * context, and fills the token service, HTTP client, both push back ends and platform from their
 * own getInstance_ calls. Later calls return the same object.
 */
package jp.cyriria.sdk.services;

import android.content.Context;

import jp.cyriria.sdk.services.push.ADMService_;
import jp.cyriria.sdk.services.push.GCMService_;
import jp.cyriria.sdk.web.HttpClient_;
import jp.cyriria.sdk.web.services.PushTokensService_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PushService_ extends PushService {
	private Context context_;
	private static PushService_ instance_;

	private PushService_(Context context_) {
		this.context_ = context_;
	}

	public static PushService_ getInstance_(Context context) {
		if (instance_ == null) {
			OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier
					.replaceNotifier(null);
			instance_ = new PushService_(context.getApplicationContext());
			instance_.init_();
			OnViewChangedNotifier.replaceNotifier(previousNotifier_);
		}
		return instance_;
	}

	private void init_() {
		context = context_;
		pushTokensService = PushTokensService_
				.getInstance_(context_);
		client = HttpClient_.getInstance_(context_);
		gcm = GCMService_.getInstance_(context_);
		platform = Platform_.getInstance_(context_);
		adm = ADMService_.getInstance_(context_);
	}

}
