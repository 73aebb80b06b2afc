/*
 * Base class for JavaScript bridge beans. It holds the context and the WebView set through
 * setWebview, and lets subclasses answer a page by calling a named JavaScript function with a JSON
 * argument. Each callback becomes a javascript: URL that is loaded on the UI thread.
 */
package jp.cyriria.sdk.js;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

import org.androidannotations.annotations.EBean;
import org.json.JSONArray;
import org.json.JSONObject;

@EBean(scope = EBean.Scope.Singleton)
public class ServiceJs implements IServiceJs {

	protected Context context;
	protected WebView webView;

	public ServiceJs(Context context) {
		this.context = context;
	}

	@Override
	public void setWebview(WebView webView) {
		this.webView = webView;
	}

	/**
	 * Page calls arrive on the JavaBridge thread; the web view is used on the UI thread.
	 */
	private void loadUrl(final String js) {
		webView.post(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl(js);
			}
		});
	}

	protected void callback(String callbackName, JSONObject json) {
		// A null json gives empty data, so the page function is called with no argument.
		String data = "";
		if (json != null) {
			data = json.toString();
		}
		String js = buildCallbackUrl(callbackName, data);
		Log.i("BaseJs", js);
		loadUrl(js);
	}

	protected void callback(String callbackName, JSONArray json) {
		String data = "";
		if (json != null) {
			data = json.toString();
		}
		String js = buildCallbackUrl(callbackName, data);
		Log.i("BaseJs", js);
		loadUrl(js);
	}

	private static String buildCallbackUrl(String callbackName, String data) {
		// For example, the name "app.done" with data {"ok":true} walks window.app.done and runs
		// done.call(window.app,{"ok":true}). quote() escapes the name into a JS string literal,
		// and a null name becomes an empty string.
		String args = data.length() == 0 ? "" : "," + data;
		return "javascript:(function(n){var o=null,f=window,p=n.split('.');"
				+ "for(var i=0;i<p.length;i++){o=f;f=f[p[i]];}f.call(o" + args + ");})("
				+ JSONObject.quote(callbackName == null ? "" : callbackName) + ")";
	}
}
