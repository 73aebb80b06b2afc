/*
 * Supplies the single Platform instance: getInstance_ creates it lazily from the application
 * context, fills each injected field from the matching singletons or system service, runs
 * Platform.init, and returns that same object on later calls.
 */
package jp.cyriria.sdk.services;

import android.content.Context;
import android.telephony.TelephonyManager;

import jp.cyriria.sdk.js.IndicatorJs_;
import jp.cyriria.sdk.js.SoundJs_;
import jp.cyriria.sdk.js.WebViewJs_;
import jp.cyriria.sdk.web.HttpClient_;
import jp.cyriria.sdk.web.services.AuthService_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class Platform_
    extends Platform
{

    private static Platform_ instance_;
    private Context context_;

    public static Platform_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new Platform_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private Platform_(Context context) {
        context_ = context;
    }

    /**
     * Fields are assigned before init() because init and the load methods it calls use the
     * context, the services and the client.
     */
    private void init_() {
        telephonyManager = ((TelephonyManager) context_.getSystemService(Context.TELEPHONY_SERVICE));
        context = context_;
        soundService = SoundService_.getInstance_(context_);
        authService = AuthService_.getInstance_(context_);
        indicatorJs = IndicatorJs_.getInstance_(context_);
        client = HttpClient_.getInstance_(context_);
        webViewJs = WebViewJs_.getInstance_(context_);
        indicatorService = IndicatorService_.getInstance_(context_);
        soundJs = SoundJs_.getInstance_(context_);
        webViewService = WebViewService_.getInstance_(context_);
        init();
    }

}
