/*
 * Supplies the one shared CyririaADMMessageHandler, built on the first call with the application
 * context. Later calls return that same instance.
 */
package jp.cyriria.sdk.services;

import android.annotation.SuppressLint;
import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressLint("NewApi")
public final class CyririaADMMessageHandler_ extends CyririaADMMessageHandler {
	private Context context_;

	private CyririaADMMessageHandler_(Context context) {
		context_ = context;
	}

	public static CyririaADMMessageHandler_ getInstance_(Context context) {
		if (instance_ == null) {
			OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
			instance_ = new CyririaADMMessageHandler_(context.getApplicationContext());
			instance_.init_();
			OnViewChangedNotifier.replaceNotifier(previousNotifier);
		}
		return instance_;
	}
	
	private static CyririaADMMessageHandler_ instance_;

	private void init_() {
		// Only the context field needs filling, because this handler has no other injected
		// dependencies.
		context = context_;
	}

}
