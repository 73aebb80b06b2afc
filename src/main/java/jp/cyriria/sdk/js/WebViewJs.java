/*
 * Lets page JavaScript open and close web views by integer identifier, forwarding each call, with
 * its url and service types, to WebViewService.
 */
package jp.cyriria.sdk.js;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

import jp.cyriria.sdk.services.WebViewService;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class WebViewJs extends ServiceJs {
	@Bean
	WebViewService service;

	public WebViewJs(Context context) {
		super(context);
	}

	@JavascriptInterface
	public void open(int identifier, String url, int[] serviceTypes) {
		Log.d("WebViewJs", "open "+identifier+" with url " +url);
		// Only logs and forwards the call; no argument checks happen here.
		service.open(identifier, url, serviceTypes);
	}
	
	@JavascriptInterface
	public void close(int identifier) {
		Log.d("WebViewJs", "close " +identifier);
		service.close(identifier);
	}

}
