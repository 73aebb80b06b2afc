/*
 * Exposes showing and hiding a loading indicator to page JavaScript and forwards both calls to the
 * injected IndicatorService.
 */
package jp.cyriria.sdk.js;

import android.content.Context;
import android.webkit.JavascriptInterface;

import jp.cyriria.sdk.services.IndicatorService;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean(scope=EBean.Scope.Singleton)
public class IndicatorJs extends ServiceJs{
	
	@Bean
	IndicatorService service;
	
	public IndicatorJs(Context context) {
		super(context);
	}
	
	
	@JavascriptInterface
	public void openLoadingIndicator(boolean cancelable) {
		// Requires setWebview to have run first; the indicator gets the web view's context, not
		// the stored application context.
		service.openLoadingIndicator(webView.getContext(), cancelable);
	}

	@JavascriptInterface
	public void closeLoadingIndicator() {
		service.closeLoadingIndicator();
	}
	
	
}
