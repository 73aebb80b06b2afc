/*
 * Uploads stored chat log rows to an Amazon Kinesis stream using temporary credentials.
 * Construction runs initialize, which blocks on getOpenIDConnectToken for a web identity. It then
 * requests session credentials asynchronously, and the success callback builds kinesisClient and
 * records its expiry. submitAllRecords picks one of three paths. Offline, it trims the database.
 * When needsNewSession finds the client missing or expiring, it re-initializes. Otherwise it
 * starts one background thread. That thread reads batches through getPutRecordRequestEntryList,
 * sends them in one PutRecords call, deletes the rows of accepted entries and trims the table on
 * errors. The client, the expiry and the static isInitializing flag are shared between these paths
 * and the callbacks.
 */
package jp.cyriria.chatsdk.chatlog;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;

import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.models.internal.AWSCredential;
import jp.cyriria.sdk.models.internal.AWSIdentity;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.kinesis.AmazonKinesisClient;
import com.amazonaws.services.kinesis.model.PutRecordsRequest;
import com.amazonaws.services.kinesis.model.PutRecordsRequestEntry;
import com.amazonaws.services.kinesis.model.PutRecordsResult;
import com.amazonaws.services.kinesis.model.PutRecordsResultEntry;
import jp.cyriria.sdk.services.Platform;
import jp.cyriria.sdk.services.actionlog.aws.util.DateUtils;
import jp.cyriria.sdk.services.actionlog.web.AWSHttpClient;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class ChatLogKinesis {

	private static final String TAG = "ChatLogKinesis";

	/**
	 * Set while a session is being set up and cleared by either credential callback;
	 * ChatLogService also sets it before getInstance.
	 */
	public static boolean isInitializing = false;

	// Instance variables
	public Context context;
	private final ChatLogService logService;

	AmazonKinesisClient kinesisClient;
	private Thread sendThread;
	AWSCredential credential = null;

	private Date sessionCredentialsExpiration; // kinesis:サーバから取得した認証情報の期限
	private String webIdentityId;
	private String webIdentityToken;

	private static ChatLogKinesis instance;

	/**
	 * Caps the batches, each one PutRecords entry, in a single request; any further batches wait
	 * for a later submitAllRecords.
	 */
	private final int sendRecordLimit = 90;

	/**
	 * Not synchronized; the first call runs initialize, which blocks the caller until the identity
	 * request answers.
	 */
	public static ChatLogKinesis getInstance(ChatLogService logService) {
		if (instance == null) {
			instance = new ChatLogKinesis(logService);
		}
		return instance;
	}

	private ChatLogKinesis(ChatLogService logService) {
		this.logService = logService;
		this.initialize();
	}

	private void initialize() {

		// Clearing the client makes needsNewSession return true until the credential callback
		// builds a new one. If either identity value is null, no credential request is made, the
		// client stays null, and the next submitAllRecords tries again.
		sessionCredentialsExpiration = null;
		kinesisClient = null;

		isInitializing = true;

		Pair<String, String> identityTokens = this
				.getOpenIDConnectToken();
		if (identityTokens.first != null && identityTokens.second != null) {
			webIdentityId = identityTokens.first;
			webIdentityToken = identityTokens.second;

			this.logService.awsCredentailWebService.getCredentail(
					webIdentityId,
					webIdentityToken,
					this.logService.platform.getCognitoAuthArn(),
					new ModelHttpResponseHandler<AWSCredential>() {

						@Override
						public void onSuccess(AWSCredential response) {
							Log.v(TAG, response.toString());

							ChatLogKinesis.this.credential = response;
							BasicSessionCredentials sessionCredentials = new BasicSessionCredentials(
									ChatLogKinesis.this.credential.accessKey,
									ChatLogKinesis.this.credential.secretKey,
									ChatLogKinesis.this.credential.sessionToken);
							// keyExpire is parsed as a UTC timestamp, and needsNewSession compares
							// it against now plus ten minutes.
							ChatLogKinesis.this.sessionCredentialsExpiration = DateUtils
									.parse("yyyy-MM-dd'T'HH:mm:ss'Z'",
											response.keyExpire);
							// The client signs with the temporary access key, secret key and
							// session token issued for the web identity.
							kinesisClient = new AmazonKinesisClient(
									sessionCredentials);
							// The endpoint is the ap-northeast-1 region's (or the config's serverUrl).
							kinesisClient
									.setEndpoint(logService.platform.withServerUrl(AWSHttpClient.awsProtocol + AWSHttpClient.kinesisDomain));
							isInitializing = false;
						}

						@Override
						public void onFailure(SYError error) {
							Log.v(TAG, error.toString());
							isInitializing = false;
						}

					});
		}
	}

	/**
	 * Runs the identity request on its own Looper thread and waits on the latch, so it must not be
	 * called on a thread the handler needs; either callback ends that Looper.
	 */
	private synchronized Pair<String, String> getOpenIDConnectToken() {

		Log.i(TAG, "getOpenIDConnectToken start!!!!");
		// The latch holds the caller until a callback has written value, so the array is read only
		// after it is filled. If the wait is interrupted, whatever value holds is returned,
		// possibly nulls.
		final CountDownLatch latch = new CountDownLatch(1);
		final String[] value = new String[2];

		final Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The new thread gets its own Looper so the callbacks can be delivered there; quit
				// in each callback lets loop() return so the thread can end.
				Looper.prepare();
				ChatLogKinesis.this.logService.awsIdentityService
						.create(new ModelHttpResponseHandler<AWSIdentity>() {

							@Override
							public void onSuccess(AWSIdentity response) {
								Log.i(TAG,
										"AWSIdentityService#create  onSuccess!!!!");
								value[0] = response.identityId;
								value[1] = response.identityToken;
								// Token and duration are kept on platform, where needsNewSession
								// reads them.
								ChatLogKinesis.this.logService.platform
										.setIdentityToken(response.identityToken);
								ChatLogKinesis.this.logService.platform
										.setIdentityTokenDuration(response.identityTokenDuration);
								latch.countDown();
								Looper.myLooper().quit();
							}

							@Override
							public void onFailure(SYError error) {
								value[0] = null;
								value[1] = null;
								latch.countDown();
								Looper.myLooper().quit();
							}

						});
				Looper.loop();
			}
		});
		thread.start();
		try {
			latch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Log.i(TAG, "getOpenIDConnectToken end!!!!");
		return Pair.create(value[0], value[1]);
	}

	// *****************
	// Submit ActionLog
	// *****************

	public synchronized void submitAllRecords() {

		// Nothing is sent while offline; the file is cut back to dbSizeLimit, oldest rows first.
		if (!this.logService.isNetworkOnline()) {

			// ネットワークがオフライン時の処理
			this.logService.chatdb.deleteToLimit(ChatLogService.dbSizeLimit);
		} else {
			// Upload waits until platform has a guid, which is also used as the partition key.
			if (this.logService.platform.getGuid() != null) {

				// This call only starts a new session; records are sent on a later call once the
				// client exists.
				if (this.needsNewSession()) {

					initialize();
				} else {
					// rows a send still holds are not read again by another
					if (kinesisClient != null && (sendThread == null || !sendThread.isAlive())) {
						sendThread = new Thread(new Runnable() {

							@Override
							public void run() {
								Pair<LinkedList<PutRecordsRequestEntry>, LinkedList<ArrayList<String>>> pair = ChatLogKinesis.this
										.getPutRecordRequestEntryList();
								if (pair != null) {
									LinkedList<PutRecordsRequestEntry> paramList = pair.first;
									LinkedList<ArrayList<String>> uidArrayLinkedList = pair.second;

									PutRecordsRequest putRecordsRequest = new PutRecordsRequest()
											.withStreamName(
													ChatLogKinesis.this.logService.platform
															.getChatlogStreamName())
											.withRecords(paramList);

									try {
										PutRecordsResult putRecordsResult = ChatLogKinesis.this.kinesisClient
												.putRecords(putRecordsRequest);

										// Result entries come back in request order, so entry i
										// matches the i-th uid list built with it.
										for (int i = 0; i < putRecordsResult
												.getRecords().size(); i++) {
											PutRecordsResultEntry resultEntry = putRecordsResult
													.getRecords().get(i);
											// A rejected entry keeps its rows for a later send,
											// but the trim may drop the oldest rows, including
											// those.
											if ((resultEntry
													.getErrorCode() != null)
													&& (!resultEntry
															.getErrorCode()
															.isEmpty())) {
												// Amazon Kinesisの送信でエラーがあった場合の処理
												// DBを上限サイズまで削る
												ChatLogKinesis.this.logService.chatdb
														.deleteToLimit(ChatLogService.dbSizeLimit);
											} else {
												// Integer.valueOf is unboxed and widened to call
												// deleteDB(long).
												ArrayList<String> uidArray = uidArrayLinkedList
														.get(i);
												for (String uid : uidArray) {
													ChatLogKinesis.this.logService.chatdb
															.deleteDB(Integer
																	.valueOf(uid));
												}
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
										// Only these three service error codes and non-service
										// exceptions trim the table; other service errors leave
										// every row for the next send.
										if (e instanceof AmazonServiceException) {
											AmazonServiceException ase = (AmazonServiceException) e;
											String errorCode = ase
													.getErrorCode();
											if (errorCode
													.equals("ResourceNotFoundException")
													|| errorCode
															.equals("LimitExceededException")
													|| errorCode
															.equals("ProvisionedThroughputExceededException")) {
												ChatLogKinesis.this.logService.chatdb
														.deleteToLimit(ChatLogService.dbSizeLimit);
											}
										} else {
											ChatLogKinesis.this.logService.chatdb
													.deleteToLimit(ChatLogService.dbSizeLimit);
										}

									}

								}
							}
						});
						sendThread.start();
					}
				}
			}
		}
	}

	/**
	 * Builds one entry per batch from getListWithLimit, up to sendRecordLimit, plus the matching
	 * uid lists in the same order; returns null when the table is empty.
	 */
	private Pair<LinkedList<PutRecordsRequestEntry>, LinkedList<ArrayList<String>>> getPutRecordRequestEntryList() {
		ArrayList<ArrayList<HashMap<String, String>>> result = this.logService.chatdb
				.getListWithLimit(ChatLogService.maxRecordSize);
		if ((result.size() == 1) && (result.get(0).size() == 0)) {
			return null;
		} else {
			LinkedList<PutRecordsRequestEntry> paramLinkedList = new LinkedList<PutRecordsRequestEntry>();
			LinkedList<ArrayList<String>> uidArrayLinkedList = new LinkedList<ArrayList<String>>();

			int size;
			if (sendRecordLimit < result.size()) {
				size = sendRecordLimit;
			} else {
				size = result.size();
			}

			for (int i = 0; i < size; i++) {

				ArrayList<String> uidArray = new ArrayList<String>();
				ArrayList<JSONObject> logArrayList = new ArrayList<JSONObject>();
				for (HashMap<String, String> actionLog : result.get(i)) {
					// The uid is added before request_body is parsed, so a row whose body is not a
					// JSON object is left out of the payload, yet its uid is still listed and
					// deleted once the entry succeeds.
					uidArray.add(actionLog.get("uid"));
					JSONObject object = new JSONObject();
					try {
						object.put("ts", actionLog.get("ts"));
						object.put("type", actionLog.get("type_name"));

						final JSONObject paramsJson = new JSONObject(
								actionLog.get("request_body"));
						object.put("params", paramsJson);

						logArrayList.add(object);
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
				uidArrayLinkedList.add(uidArray);
				JSONArray jsonArray = new JSONArray(logArrayList);
				// Every entry uses the guid as partition key, so all of them go to the same shard.
				paramLinkedList.add(new PutRecordsRequestEntry().withData(
						setData(jsonArray)).withPartitionKey(
						this.logService.platform.getGuid()));

			}
			return Pair.create(paramLinkedList, uidArrayLinkedList);
		}
	}

	/**
	 * Wraps a batch as {app_id, platform: "android", log: [...]} in the platform default charset;
	 * a JSONException leaves out the fields not yet put.
	 */
	private ByteBuffer setData(JSONArray logArray) {
		JSONObject data = new JSONObject();
		try {
			data.put("app_id", this.logService.platform.getApplicationId());
			data.put("platform", "android");
			data.put("log", logArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ByteBuffer.wrap(data.toString().getBytes());
	}

	private boolean needsNewSession() {
		boolean flag;
		if (this.kinesisClient == null) {
			flag = true;
		} else {
			int tenMinutes = 600;
			// now is moved ten minutes ahead so the session renews before the credentials or the
			// identity token actually run out.
			long now = (System.currentTimeMillis() / 1000) + tenMinutes;
			long expire = this.sessionCredentialsExpiration.getTime() / 1000;

			if (expire < now) {
				flag = true;
			} else {
				SharedPreferences settings = this.logService.context
						.getSharedPreferences(Platform.PREFERENCESKEY, Context.MODE_PRIVATE);
				// ts is 0 when the preference is absent. Example: ts 1000, duration 3600 and clock
				// 3500 give now 4100, and 3600+1000-4100 = 500 keeps the session. At clock 3800,
				// now is 4400 and the result is -200, so a new session is needed.
				long ts = settings.getLong(Platform.PREFERENCES_IDENTITYTOKENTS, 0);
				long duration = (this.logService.platform.getIdentityTokenDuration()
						+ ts - now);
				flag = (this.logService.platform.getIdentityToken() == null)
						|| (duration < 0L);
			}
		}
		return flag;
	}
}
