/*
 * A single method hands an implementation the WebView it should use.
 */
package jp.cyriria.sdk.js;

import android.webkit.WebView;

public interface IServiceJs {
	public void setWebview(WebView webView);
}
