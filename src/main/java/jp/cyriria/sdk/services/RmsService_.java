/*
 * Supplies the single RmsService instance on the application context. init_ sets platform before
 * calling init, which reads platform to build the Client, so that order must stay.
 */
package jp.cyriria.sdk.services;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RmsService_ extends RmsService {
	private Context context_;
	private static RmsService_ instance_;

	private RmsService_(Context context_) {
		this.context_ = context_;
	}

	public static RmsService_ getInstance_(Context context) {
		if (instance_ == null) {
			OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier
					.replaceNotifier(null);
			instance_ = new RmsService_(context.getApplicationContext());
			instance_.init_();
			OnViewChangedNotifier.replaceNotifier(previousNotifier_);
		}
		return instance_;
	}

	private void init_() {
		platform = Platform_.getInstance_(context_);
		init();
	}

}
