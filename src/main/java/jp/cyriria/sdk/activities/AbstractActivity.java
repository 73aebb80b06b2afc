/*
 * Base activity that reports pause and resume to the application when it is an
 * AbstractApplication. It also records whether the most recently started intent targeted a
 * component in this same package. That flag is cleared on each reported resume.
 */
package jp.cyriria.sdk.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import jp.cyriria.sdk.application.AbstractApplication;

/**
 * SDKが管理するActivity
 * アプリのActivityはすべてこのクラスを継承してください。
 */
public class AbstractActivity extends Activity implements IAbstractActivity {

	/**
	 * False until the first onResume, which is the launch and is not reported.
	 */
	private boolean hasStarted = false;
	
	private boolean mAbstractActivityOpened = false;

	public void onPause() {
		super.onPause(); 
		// Activities that are finishing are not reported as paused.
		if(!isFinishing() && getApplication() instanceof AbstractApplication) {
			((AbstractApplication) getApplication()).onActivityPause(this);
		}
	}
	
	public void onResume() {
		super.onResume();
		// Example: the first onResume only sets hasStarted, while the second and later calls
		// report the resume and clear the flag.
		if(hasStarted && getApplication() instanceof AbstractApplication) {
			((AbstractApplication) getApplication()).onActivityResume(this);
			mAbstractActivityOpened = false;
		} else {
			hasStarted = true;
		}
	}
	
	@Override
	public void startActivity(Intent intent) {
		checkIfAbstractActivity(intent);
		super.startActivity(intent);
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		checkIfAbstractActivity(intent);
		super.startActivityForResult(intent, requestCode);
	}
	
	private void checkIfAbstractActivity(Intent intent) {
		ComponentName cn = intent.getComponent();
		// Reset on every launch, so implicit intents or other packages leave it false.
		mAbstractActivityOpened = false;
		if(cn != null && cn.getPackageName() != null && cn.getPackageName().equals(this.getPackageName())) {
			mAbstractActivityOpened = true;
		}
	}
	
	@Override
	public boolean isAbstractActivityOpened() {
		return mAbstractActivityOpened;
	}
	
	public boolean isApplicationInBackground() {
		// Requires an AbstractApplication; otherwise the cast throws.
		return ((AbstractApplication) getApplication()).isApplicationInBackground();
	}
}
