/*
 * Stores app usage events in a local ActionLogDataBase and sends them in batches. Each log call
 * builds a record from a seconds timestamp, a type and string parameters. It purges week-old rows
 * and then stores the record. A boot, or stored data passing the size limit, triggers a flush. A
 * flush goes either through AWSKinesis or, when the platform does not use Kinesis, through Volley
 * POSTs of up to 1000 rows each, Base64-wrapped in a PutRecord-style body. Sent rows are deleted
 * when their batch succeeds or times out. The isSending flag keeps a new flush from rereading rows
 * while a request is out.
 */
package jp.cyriria.sdk.services;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.cyriria.sdk.services.actionlog.AWSKinesis;
import jp.cyriria.sdk.services.actionlog.ActionLogDataBase;
import jp.cyriria.sdk.services.actionlog.web.AWSCredentailWebService;
import jp.cyriria.sdk.services.interfaces.IActionLogCoreService;
import jp.cyriria.sdk.web.services.AWSIdentityService;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance per app, built by the generated ActionLogCoreService_, which injects context,
 * platform and the web services before calling init.
 */
@EBean(scope = EBean.Scope.Singleton)
@SuppressWarnings("unused")
public class ActionLogCoreService implements IActionLogCoreService {
	private final static String TAG = "ActionLogService";
	public static String LOGTYPE_BOOT = "app::boot";
	public static String LOGTYPE_STARTSESSION = "bridge::session::start";
	public static String LOGTYPE_ENDSESSION = "bridge::session::end";
	public static String PLATFORM = "cyriria";
	private static String LOGTYPE_TAP = "tap";
	/**
	 * Rows per HTTP request on the non-Kinesis path; larger stores are split by devide.
	 */
	private static int LUMPACTIONLOG_SIZE = 1000;

	// アクションログ一括送信サイズ上限(5MB)
	public static final long dbSizeLimit = 1024L * 1024L * 5L;
	// 1レコード上限(30KB)
	public static final long maxRecordSize = 1024L * 30L;
	// 1週間～のレコードは削除する
	public static final long oneWeekSeconds = 60L * 60L * 24L * 7L;

	/**
	 * Sent as both PartitionKey and the payload uid; while null or empty, batches are logged as
	 * errors and their rows stay stored.
	 */
	private String userId;
	/**
	 * Epoch seconds set by startSession; it stays 0 until then, so endSession without a start
	 * reports the whole current epoch as session_time.
	 */
	private long sessionStart;
	@RootContext
	public Context context;
	public ActionLogDataBase aldb;
	@Bean(Platform.class)
	public Platform platform;
	@Bean(AWSCredentailWebService.class)
	public AWSCredentailWebService awsCredentailWebService;
	@Bean(AWSIdentityService.class)
	public AWSIdentityService awsIdentityService;
	private AWSKinesis awsKinesis;

	/**
	 * Set true when a batch request is queued and cleared by its response, timeout or error
	 * handling; while true, sendLumpActionLogToDM reads nothing.
	 */
	public boolean isSending;

	private RequestQueue mQueue;
	
	@AfterInject
	protected synchronized void init() {
		this.isSending = false;

		if(!ActionLogDataBase.isInitializing) {
			ActionLogDataBase.isInitializing = true;
			this.aldb = ActionLogDataBase.getInstance(context);

			if (platform.useKinesis() && !AWSKinesis.isInitializing) {
				AWSKinesis.isInitializing = true;
				this.awsKinesis = AWSKinesis.getInstance(this);
			}
		}
	}

	@Override
	public void setUserId(String userId) {
		this.userId = userId;
	}

	@Override
	public void startSession() {
		sessionStart = System.currentTimeMillis() / 1000;
		saveRecord(LOGTYPE_STARTSESSION, new HashMap<String, String>());
	}

	@Override
	public void endSession() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("session_start_ts", String.valueOf(sessionStart));
		// Example: session started at 1000 and ended at 1300 gives session_time "300".
		params.put("session_time", String.valueOf(System.currentTimeMillis() / 1000 - sessionStart));
		saveRecord(LOGTYPE_ENDSESSION, params);
	}

	public String getUserId() {
		return userId;
	}

	@Override
	public void logBoot() {
		saveRecord(LOGTYPE_BOOT, new HashMap<String, String>());
		// Flushes everything stored, including the boot record just saved.
		sendLumpActionLog();
	}

	@Override
	public void logTap(String src, String dst) {
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("src", src);
		parameters.put("dst", dst);
		saveRecord(LOGTYPE_TAP, parameters);
	}

	@Override
	public void logEvent(String typeName, HashMap<String, String> parameters) {
		saveRecord(typeName, parameters);
	}

	private void saveRecord(String typeName, HashMap<String, String> parameters) {

		// ActionLogDataBaseの初期化が正常に終わっているか否かでnullをはじく
		if(this.aldb != null) {
			// The purge runs before validation, so it happens even when this call then throws.
			this.aldb.deleteExpairedRecords(this.oneWeekSeconds);

			if (typeName == null || typeName.isEmpty()) {
				throw new IllegalArgumentException("You must pass a non-null, non-empty stream name and non-empty data");
			}

			Long tsLong = System.currentTimeMillis() / 1000;
			String ts = tsLong.toString();

			JSONObject object = new JSONObject();
			JSONObject paramsJson = new JSONObject(parameters);
			try {
				object.put("ts", ts);
				object.put("type", typeName);
				object.put("params", paramsJson);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// The limit is 30 × 1024 = 30720 bytes of the serialized record in the default
			// charset; a record of exactly 30720 bytes is rejected.
			if (object.toString().getBytes().length >= maxRecordSize) {
				throw new IllegalArgumentException("You must pass a data its size of less than 50KB");
			}

			// When the value insertDB returns exceeds 5 × 1024 × 1024 = 5242880, the stored logs
			// are flushed at once rather than waiting for the next boot.
			if (this.aldb.insertDB(typeName, paramsJson.toString(), ts) > dbSizeLimit) {
				sendLumpActionLog();
			}
		}
	}
	
	// 溜まったログを一括送信
	public synchronized void sendLumpActionLog() {
		if(this.aldb != null) {
			Log.v(TAG, "sendLumpActionLog");
			if (platform.useKinesis()) {
				awsKinesis.submitAllRecords();
			} else {
				sendLumpActionLogToDM();
			}
		}
	}

	public void sendLumpActionLogToDM() {
		// rows still on their way are not read again until their answer comes
		if(this.aldb != null && !isSending) {
			ArrayList<HashMap<String, String>> lumpActionLog = this.aldb.getAll();
			Log.v(TAG, "lumpActionLog.size() = " +lumpActionLog.size());

			// Each chunk becomes its own request; with 2500 rows, three requests go out in a row.
			if(lumpActionLog.size() != 0) {
				ArrayList<ArrayList<HashMap<String, String>>> devidedLumpActionLogList = devide(
						lumpActionLog, LUMPACTIONLOG_SIZE);

				for (ArrayList<HashMap<String, String>> object : devidedLumpActionLogList) {
					sendDevidedLumpActionLog(object);
				}
			}
		}
	}

	private void sendDevidedLumpActionLog(ArrayList<HashMap<String, String>> lumpActionLog) {

		// Without a user id nothing is sent and the rows stay in the database for a later flush.
		if(userId != null && userId.length() != 0) {
			final ArrayList<String> uidArray = new ArrayList<String>();
			ArrayList<JSONObject> logArrayList = new ArrayList<JSONObject>();

			for (HashMap<String, String> actionLog : lumpActionLog) {
				// The uid is kept before parsing, so a row whose stored params fail to parse is
				// left out of the payload but is still deleted with its batch.
				uidArray.add(actionLog.get("uid"));

				JSONObject object = new JSONObject();
				try {
					object.put("ts", actionLog.get("ts"));
					object.put("type", actionLog.get("type_name"));
					JSONObject paramsJson = new JSONObject(actionLog.get("request_body"));
					object.put("params", paramsJson);
					logArrayList.add(object);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			JSONArray jsonArray = new JSONArray(logArrayList);

			Map<String, String> reqParams = prepareParameters(jsonArray);

			// When offline nothing is queued and isSending stays unchanged, so the rows are read
			// again on the next flush.
			if (isNetworkOnline()) {
				isSending = true;
				Log.v(TAG, "sendLumpActionLog start");
				JsonObjectRequest req = new JsonObjectRequest(platform.getActionLogUrl(), new JSONObject(reqParams),
						new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Log.i(TAG, response.toString());

						// Deletes exactly the rows read for this chunk, by their numeric uid, so
						// rows stored after the read survive.
						for (String uid : uidArray) {
							aldb.deleteDB(Integer.valueOf(uid));
						}
						isSending = false;
						Log.v(TAG, "sendLumpActionLog end");

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// タイムアウトの場合は、当該のログだけ送らずに全件DBから消去する
						//（次回の一括送信処理で再送させないようにする）
						if (error instanceof TimeoutError) {
							for (String uid : uidArray) {
								aldb.deleteDB(Integer.valueOf(uid));
							}
							isSending = false;
						}
						parseVolleyError(error);
					}
				}
				){
					@Override
					public Map<String, String> getHeaders() throws AuthFailureError {
						Map<String, String> headers = super.getHeaders();
						Map<String, String> newHeaders = prepareHeaders();
						// Headers from super are applied last, so on a duplicate key they override
						// the two prepared ones.
						newHeaders.putAll(headers);

						return newHeaders;
					}
				};

				req.setRetryPolicy(getRetryPolicy());
				// One queue serves every batch.
				if (mQueue == null) {
					mQueue = Volley.newRequestQueue(context);
				}
				mQueue.add(req);

			}
		} else {
			Log.e(TAG, "UserId cannot be NULL");
		}
	}

	private RetryPolicy getRetryPolicy() {
		// A 20-second timeout with zero retries and a backoff multiplier of 1, so a slow server
		// produces a single TimeoutError.
		int socketTimeout = 20 * 1000;
		RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1f);

		return policy;
	}

	private Map<String, String> prepareParameters(JSONArray jsonArray) {
		Map<String, String> reqParams = new HashMap<String, String>();

		// The stream is named after the application id, e.g. id "abc" gives "abc_actionlog".
		reqParams.put("StreamName", platform.getApplicationId() + "_actionlog");
		reqParams.put("PartitionKey", userId);
		reqParams.put("Data", setData(jsonArray));

		for (Map.Entry<String, String> e : reqParams.entrySet()) {
			Log.i(TAG, e.getKey() + " : " + e.getValue());
		}

		return reqParams;
	}

	private Map<String, String> prepareHeaders() {
		Map<String, String> headers = new HashMap<String, String>();

		headers.put("Content-Type", "application/x-amz-json-1.1");
		headers.put("X-Amz-Target", "Kinesis_20131202.PutRecord");

		return headers;
	}

	private void parseVolleyError(VolleyError error) {
		// When the server sent a body, its text replaces the error message for the log below.
		if (error.networkResponse != null && error.networkResponse.data != null) {
			VolleyError volley_error = new VolleyError(new String(error.networkResponse.data));
			error = volley_error;
		}

		// Clears the flag for every error type, including the timeout path that already cleared
		// it.
		isSending = false;

		Log.e(TAG, String.valueOf(error.getMessage()));
	}

	private String setData(JSONArray logArray) {
		JSONObject data = new JSONObject();
		try {
			data.put("app_id", platform.getApplicationId());
			data.put("uid", userId);
			data.put("country", platform.getCountry());
			data.put("store", platform.getStore());
			data.put("device_model", Build.MODEL);
			data.put("device_os", "android");
			data.put("device_version", Build.VERSION.RELEASE);
			data.put("pf", PLATFORM);
			data.put("log", logArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Log.i(TAG, data.toString());

		String result = "";
		String s = data.toString();

		try {
			// Base64.DEFAULT wraps lines, so the encoded Data contains newlines; on an encoding
			// failure an empty string is sent.
			result = Base64.encodeToString(s.getBytes("UTF-8"), Base64.DEFAULT);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return result;
	}

	public boolean isNetworkOnline() {
		boolean status = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Mobile and then Wi-Fi are checked; any other type is treated as offline, and
			// exceptions also count as offline.
			NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (netInfo != null
					&& netInfo.getState() == NetworkInfo.State.CONNECTED) {
				status = true;
			} else {
				netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (netInfo != null
						&& netInfo.getState() == NetworkInfo.State.CONNECTED) {
					status = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return status;
	}

	public static <T> ArrayList<ArrayList<T>> devide(ArrayList<T> origin, int size) {
		// An empty or null list, or a non-positive size, gives an empty result rather than an
		// exception.
		if(origin == null || origin.isEmpty() || size <= 0) {
			return new ArrayList<ArrayList<T>>();
		}

		// Ceiling division: 2500 items with size 1000 give 2 + 1 = 3 blocks, sliced as [0,1000),
		// [1000,2000) and [2000,2500).
		int block = origin.size() / size + (origin.size() % size > 0 ? 1 : 0);
		ArrayList<ArrayList<T>> devidedList = new ArrayList<ArrayList<T>>(block);

		for(int i = 0; i < block; i++) {
			int start = i * size;
			int end = Math.min(start + size, origin.size());
			devidedList.add(new ArrayList<T>(origin.subList(start, end)));
		}

		return devidedList;


	}
}
