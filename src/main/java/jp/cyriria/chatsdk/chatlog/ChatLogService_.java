/*
 * Supplies the process-wide ChatLogService, built once from the application context so it holds no
 * Activity. getInstance_ creates it and fills context and the Platform, identity and credential
 * beans from their own getInstance_ calls. It then runs init, so init sees every field set. The
 * view-change notifier is nulled during construction and restored afterwards.
 */
package jp.cyriria.chatsdk.chatlog;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import jp.cyriria.sdk.services.Platform_;
import jp.cyriria.sdk.services.actionlog.web.AWSCredentailWebService_;
import jp.cyriria.sdk.web.services.AWSIdentityService_;

import org.androidannotations.api.view.OnViewChangedNotifier;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public final class ChatLogService_ extends ChatLogService {

	private Context context_;

	private static ChatLogService_ instance_;

	private ChatLogService_(Context context) {
		context_ = context;
	}

	public static ChatLogService_ getInstance_(Context context) {
		if (instance_ == null) {
			OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
			instance_ = new ChatLogService_(context.getApplicationContext());
			instance_.init_();
			OnViewChangedNotifier.replaceNotifier(previousNotifier);
		}
		return instance_;
	}

	private void init_() {
		context = context_;
		awsIdentityService = AWSIdentityService_.getInstance_(context_);
		awsCredentailWebService = AWSCredentailWebService_.getInstance_(context_);
		platform = Platform_.getInstance_(context_);
		init();
	}

}
