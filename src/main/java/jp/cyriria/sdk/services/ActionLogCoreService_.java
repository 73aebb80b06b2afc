/*
 * Generated singleton subclass that builds the one ActionLogCoreService. getInstance_ creates it
 * lazily on the application context and fills the injected fields in init_. It calls init last, so
 * the database and Kinesis setup run with context and platform already set. The
 * OnViewChangedNotifier is replaced during construction and restored afterward.
 */
package jp.cyriria.sdk.services;

import android.content.Context;

import jp.cyriria.sdk.services.actionlog.web.AWSCredentailWebService_;
import jp.cyriria.sdk.web.services.AWSIdentityService_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ActionLogCoreService_ extends ActionLogCoreService {
	private Context context_;

	private static ActionLogCoreService_ instance_;

	private ActionLogCoreService_(Context context) {
		context_ = context;
	}

	public static ActionLogCoreService_ getInstance_(Context context) {
		if (instance_ == null) {
			OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
			instance_ = new ActionLogCoreService_(context.getApplicationContext());
			instance_.init_();
			OnViewChangedNotifier.replaceNotifier(previousNotifier);
		}
		return instance_;
	}

	private void init_() {
		context = context_;
		awsCredentailWebService = AWSCredentailWebService_.getInstance_(context_);
		awsIdentityService = AWSIdentityService_.getInstance_(context_);
		platform = Platform_.getInstance_(context_);
		// Must follow the platform assignment, because init calls platform.useKinesis.
		init();
	}

}
