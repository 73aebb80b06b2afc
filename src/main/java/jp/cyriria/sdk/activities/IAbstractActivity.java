/*
 * Lets callers ask whether an activity last launched an own-package activity.
 */
package jp.cyriria.sdk.activities;

/**
 * Platform内部でActivityごとに動作を変えるためのインタフェース
 * Platform利用者は直接使用しない
 *
 */
public interface IAbstractActivity {
	public boolean isAbstractActivityOpened();
}
