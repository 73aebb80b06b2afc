/*
 * Holds one integer identifier; the no-argument constructor leaves it at 0.
 */
package jp.cyriria.sdk.events;

public class WebViewCloseEvent {

	public int identifier;

	public WebViewCloseEvent()
	{

	}
	public WebViewCloseEvent(int identifier) {
        this.identifier = identifier;
    }

}
