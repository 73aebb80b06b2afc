/*
 * Generated singleton holder for ActionLogService. The first getInstance_ call builds it on the
 * application context and wires coreService to the shared ActionLogCoreService_ instance. Later
 * calls return the same object and ignore the context passed in.
 */
package jp.cyriria.sdk.services;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ActionLogService_ extends ActionLogService {
	private Context context_;

	private static ActionLogService_ instance_;

	private ActionLogService_(Context context) {
		context_ = context;
	}

	public static ActionLogService_ getInstance_(Context context) {
		if (instance_ == null) {
			OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
			instance_ = new ActionLogService_(context.getApplicationContext());
			instance_.init_();
			OnViewChangedNotifier.replaceNotifier(previousNotifier);
		}
		return instance_;
	}

	private void init_() {
		context = context_;
		coreService = ActionLogCoreService_.getInstance_(context_);
	}

}
