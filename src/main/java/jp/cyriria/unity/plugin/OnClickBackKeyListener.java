/*
 * Callback with a single method that is called to report a back-key press.
 */
package jp.cyriria.unity.plugin;

public interface OnClickBackKeyListener {

	public void OnClickBackKey();
}
