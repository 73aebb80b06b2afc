/*
 * Base Application that asks ActionLogCoreService to send action logs on a repeating one-minute
 * timer while the app is in the foreground, and tracks foreground and background state. Activities
 * report pause and resume through onActivityPause and onActivityResume. Unless another
 * IAbstractActivity is opening, these calls set the background flag and notify each registered
 * ApplicationLifecycleCallbacks. onCreate registers its own callback, which stops the timer on
 * pause and, on resume, sends logs at once and starts a fresh timer. onCreate also stores the
 * application context in a static field for getAppContext, so subclasses must call
 * super.onCreate() first.
 */
package jp.cyriria.sdk.application;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import jp.cyriria.sdk.activities.IAbstractActivity;
import jp.cyriria.sdk.services.ActionLogCoreService;
import jp.cyriria.sdk.services.ActionLogCoreService_;

/**
 * SDKのための抽象Application.
 * <p>
 * SDKの利用には、下記の実装が必須です。
 * </p>
 * <pre>
 * {@code
 * public class SampleApplication extends AbstractApplication {
 * 
 *     @Override
 *     public void onCreate() {
 *         super.onCreate();
 *         // original app start
 *     }
 * }
 * }
 * </pre>
 */
public class AbstractApplication extends Application {

	private static String TAG = AbstractApplication.class.getSimpleName();
	/**
	 * Set to true on pause before the listeners run, and cleared on resume only after they run; it
	 * is left unchanged while no listener list exists.
	 */
	private boolean mInBackground = false;
	private ArrayList<ApplicationLifecycleCallbacks> mListeners;
	private Timer actionLogTimer;
	/**
	 * Serves as both the first delay and the repeat interval of 60 000 ms, so the first timed send
	 * comes one minute after launch or resume.
	 */
	private static int TIMER_PERIOD = 60 * 1000;

	public interface ApplicationLifecycleCallbacks {

		void onApplicationPause();

		void onApplicationResume();
	}

	/**
	 * Lifecycleの登録を行う。
	 */
	public void addApplicationLifecycleCallbacks(ApplicationLifecycleCallbacks callback) {

		if (mListeners == null)
			mListeners = new ArrayList<ApplicationLifecycleCallbacks>();

		mListeners.add(callback);
	}

	/**
	 * Lifecycleの登録を削除する。
	 */
	public void removeApplicationLifecycleCallbacks(ApplicationLifecycleCallbacks callback) {

		if (mListeners != null)
			mListeners.remove(callback);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Held statically so getAppContext can reach it without a reference to this instance; it
		// stays null until this line runs.
		context = this.getApplicationContext();
		// preload the AsyncTask class
		try {
			// Forces the AsyncTask class to load during onCreate; a ClassNotFoundException is
			// swallowed.
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException ignore) {
			// ignored
		}

		// launch timer
		launchTimer();

		ApplicationLifecycleCallbacks callback = new ApplicationLifecycleCallbacks() {
			@Override
			public void onApplicationPause() {
				Log.v(TAG, "You just went into the background");
				stopTimer();
			}

			@Override
			public void onApplicationResume() {
				Log.v(TAG, " You just came from the background");
				// send current actionLog
				ActionLogCoreService actionLog = ActionLogCoreService_.getInstance_(AbstractApplication.this);
				// Clears the service's isSending flag before the immediate send.
				actionLog.isSending = false;
				actionLog.sendLumpActionLog();
				// A cancelled Timer cannot be reused, so a new one is created here.
				launchTimer();
			}
		};
		addApplicationLifecycleCallbacks(callback);
		Log.v(TAG, "onCreate ::: add Application Lifecycle Callbacks");
	}

	/**
	 * Replaces actionLogTimer, cancelling the old one first.
	 */
	private void launchTimer() {
		stopTimer();
		actionLogTimer = new Timer();
		// The task runs on the Timer's own background thread, not the UI thread: first after
		// TIMER_PERIOD, then every TIMER_PERIOD ms.
		actionLogTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// action log
				Log.v(TAG, "Timer schedule fire!!!");
				ActionLogCoreService actionLog = ActionLogCoreService_.getInstance_(AbstractApplication.this);
				actionLog.sendLumpActionLog();
			}
		}, TIMER_PERIOD, TIMER_PERIOD);
	}

	/**
	 * Does nothing when no timer exists; nulling the field records that no timer is running.
	 */
	private void stopTimer() {
		if (actionLogTimer != null) {
			actionLogTimer.cancel();
			actionLogTimer = null;
		}
	}

	/**
	 * A pause caused by switching to another IAbstractActivity is ignored, so moving between these
	 * screens does not count as going to the background.
	 */
	public void onActivityPause(IAbstractActivity activity) {

		/* 別のAbstractActivityへ遷移中の場合は処理しない */
		if (activity.isAbstractActivityOpened())
			return;

		if (mListeners == null)
			return;

		mInBackground = true;

		/*
		 * 登録されているLifecycle Listener全てにバックグラウンドに切り替わったことを通知
		 */
		for (ApplicationLifecycleCallbacks listener : mListeners) {
			listener.onApplicationPause();
		}
	}

	/**
	 * Listeners run while isApplicationInBackground still returns true; the flag clears only after
	 * all of them have been called.
	 */
	public void onActivityResume(IAbstractActivity activity) {
		/* 別のAbstractActivityへ遷移中の場合は処理しない */
		if (activity.isAbstractActivityOpened())
			return;

		if (mListeners == null)
			return;

		/*
		 * 登録されているLifecycle Listener全てにバックグラウンドから戻ってきたことを通知
		 */
		for (ApplicationLifecycleCallbacks listener : mListeners) {
			listener.onApplicationResume();
		}

		mInBackground = false;
	}

	public boolean isApplicationInBackground() {
		return mInBackground;
	}

	public static Context context;

	public static Context getAppContext() {
		return AbstractApplication.context;
	}
}
