/*
 * Entry point for recording chat log events. init creates the database and Kinesis singletons
 * once. saveRecord purges expired rows, validates the event, stores it with a seconds timestamp
 * and triggers send when the database file grows past dbSizeLimit. send hands off to
 * ChatLogKinesis.submitAllRecords, which calls back into isNetworkOnline, platform, the web
 * services and chatdb held here.
 */
package jp.cyriria.chatsdk.chatlog;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import jp.cyriria.sdk.services.Platform;
import jp.cyriria.sdk.services.actionlog.web.AWSCredentailWebService;
import jp.cyriria.sdk.web.services.AWSIdentityService;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
@EBean(scope = EBean.Scope.Singleton)
public class ChatLogService {

	private static final String TAG = "ChatLogService";

	public final static long oneWeekSeconds = 60 * 60 * 24 * 7; // 有効期限は一週間
	/**
	 * maxRecordSize, 30720 bytes, bounds both one saved params object and each upload batch built
	 * by getListWithLimit.
	 */
	public final static long maxRecordSize = 30 * 1024; // 1レコードあたり30KB未満
	/**
	 * 5242880 bytes: saveRecord sends once the file is larger, and deleteToLimit trims back to
	 * this size.
	 */
	public final static long dbSizeLimit = 5 * 1024 * 1024;

	// Instance variables
	@RootContext
	public Context context;

	private ChatLogKinesis awsKinesis;

	@Bean(Platform.class)
	public Platform platform;

	@Bean(AWSIdentityService.class)
	public AWSIdentityService awsIdentityService;

	@Bean(AWSCredentailWebService.class)
	public AWSCredentailWebService awsCredentailWebService;

	public ChatLogDB chatdb;

	public boolean isSending;

	@AfterInject
	protected synchronized void init() {
		this.isSending = false;
		// The guard only blocks a second init while ChatLogDB's constructor runs, because that
		// constructor clears the flag; the getInstance calls return existing singletons anyway.
		if (!ChatLogDB.isInitializing) {
			ChatLogDB.isInitializing = true;
			this.chatdb = ChatLogDB.getInstance(this.context);

			ChatLogKinesis.isInitializing = true;
			this.awsKinesis = ChatLogKinesis.getInstance(this);
		}
	}

	public void saveRecord(final String eventName, JSONObject paramsJson) {
		if (this.chatdb != null) {
			// Expired rows are purged on every call, before the arguments are checked, so rejected
			// calls still purge; a null paramsJson throws NullPointerException at the size check.
			this.chatdb.deleteExpairedRecords(ChatLogService.oneWeekSeconds);
			if ((eventName == null) || (eventName.isEmpty())) {
				throw new IllegalArgumentException(
						"You must pass a non-null, non-empty stream name and non-empty data");
			}
			if (paramsJson.toString().getBytes().length >= ChatLogService.maxRecordSize) {
				throw new IllegalArgumentException(
						"You must pass a data its size of less than 50KB");
			}
			
			// Whole Unix seconds as text, the scale deleteExpairedRecords compares against.
			Long tsLong = System.currentTimeMillis() / 1000;
			String ts = tsLong.toString();
			long dbSize = this.chatdb.insertDB(eventName,
					paramsJson.toString(), ts);
			
			// AWSに送信
			if (dbSize > ChatLogService.dbSizeLimit) {
				this.send();
			}
	   }

	}

	public synchronized void send() {
		if (this.chatdb != null) {
			this.awsKinesis.submitAllRecords();
		}
	}

	/**
	 * Checks the mobile connection state, then Wi-Fi; any exception counts as offline.
	 */
	public boolean isNetworkOnline() {
		boolean result = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) this.context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (netInfo != null
					&& netInfo.getState() == NetworkInfo.State.CONNECTED) {
				result = true;
			} else if ((netInfo = cm
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI)) != null
					&& netInfo.getState() == NetworkInfo.State.CONNECTED) {
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

}
