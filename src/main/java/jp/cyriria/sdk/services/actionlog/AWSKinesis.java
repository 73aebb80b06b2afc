/*
 * Uploads locally stored action logs to Amazon Kinesis. Creating the shared instance runs
 * initialize, which blocks while an identity id and token are fetched and then asks asynchronously
 * for session credentials; kinesisClient is set only when those arrive. submitAllRecords is the
 * entry point. It trims the database when offline and re-runs initialize when the session is
 * missing or near expiry. Otherwise it reads batches from the database on a background thread,
 * puts them on the current stream, deletes the rows that were accepted, and moves to the next
 * stream name on throughput or missing-stream errors.
 */
package jp.cyriria.sdk.services.actionlog;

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
import jp.cyriria.sdk.services.ActionLogCoreService;
import jp.cyriria.sdk.services.Platform;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.kinesis.AmazonKinesisClient;
import com.amazonaws.services.kinesis.model.PutRecordsRequest;
import com.amazonaws.services.kinesis.model.PutRecordsRequestEntry;
import com.amazonaws.services.kinesis.model.PutRecordsResult;
import com.amazonaws.services.kinesis.model.PutRecordsResultEntry;
import jp.cyriria.sdk.services.actionlog.aws.util.DateUtils;
import jp.cyriria.sdk.services.actionlog.web.AWSHttpClient;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AWSKinesis
{
  private static final String TAG = "ActionLogService#AWSKinesis";
  private static AWSKinesis instance = null;
  public Context context;
  AmazonKinesisClient kinesisClient;
  private Thread sendThread;
  /**
   * Set true when initialize starts and false when the credential request reports success or
   * failure.
   */
  public static boolean isInitializing = false;
  private final ActionLogCoreService actionLogCoreService;
  /**
   * Index into platform.getKinesisStreamNameList(). It advances on stream errors and resets to 0
   * after the last name or whenever initialize runs.
   */
  private int currentStream = 0;
  private String webIdentityId;
  private String webIdentityToken;
  private Date sessionCredentialsExpiration;
  AWSCredential credential = null;
  /**
   * Maximum number of groups, and so of Kinesis records, sent in one putRecords call. Further
   * groups stay in the database for a later call.
   */
  private final int sendRecordLimit = 90;
  
  /**
   * Creates the instance on the first call. Later calls ignore their argument and return the same
   * instance.
   */
  public static AWSKinesis getInstance(ActionLogCoreService actionLogCoreService)
  {
    if (instance == null) {
      instance = new AWSKinesis(actionLogCoreService);
    }
    return instance;
  }
  
  private AWSKinesis(ActionLogCoreService actionLogCoreService)
  {
    this.actionLogCoreService = actionLogCoreService;
    
    initialize();
  }
  
  private void initialize()
  {
    // The client is cleared first, so until the credential callback succeeds, submitAllRecords
    // keeps returning early or re-running initialize.
    this.currentStream = 0;
    this.sessionCredentialsExpiration = null;
    this.kinesisClient = null;
    
    isInitializing = true;
    Pair<String, String> openIDConnectToken = getOpenIDConnectToken();
    // If the identity request failed or was interrupted, stop here with kinesisClient still null.
    // The next submitAllRecords then sees needsNewSession true and tries again.
    if ((openIDConnectToken.first == null) || (openIDConnectToken.second == null)) {
      return;
    }
    this.webIdentityId = openIDConnectToken.first;
    this.webIdentityToken = openIDConnectToken.second;
    // The credential request runs asynchronously, so initialize returns before kinesisClient is
    // set, and neither the constructor nor submitAllRecords waits for it.
    this.actionLogCoreService.awsCredentailWebService.getCredentail(
      this.webIdentityId, this.webIdentityToken, 
      this.actionLogCoreService.platform.getCognitoAuthArn(), new ModelHttpResponseHandler<AWSCredential>()
      {
        public void onSuccess(AWSCredential model)
        {
          Log.v(TAG, model.toString());
          credential = model;
          BasicSessionCredentials basicSessionCredentials = new BasicSessionCredentials(credential.accessKey, 
            credential.secretKey, credential.sessionToken);
          
          // Expiry is set before the client, so whenever kinesisClient is non-null,
          // needsNewSession can read it.
          sessionCredentialsExpiration = DateUtils.parse("yyyy-MM-dd'T'HH:mm:ss'Z'", model.keyExpire);
          
          kinesisClient = new AmazonKinesisClient(basicSessionCredentials);
          // Overrides the client's default endpoint with the Kinesis domain passed through
          // platform.withServerUrl.
          kinesisClient.setEndpoint(actionLogCoreService.platform.withServerUrl(AWSHttpClient.awsProtocol + AWSHttpClient.kinesisDomain));
          AWSKinesis.isInitializing = false;
        }
        
        public void onFailure(SYError error)
        {
          Log.v(TAG, error.toString());
          AWSKinesis.isInitializing = false;
        }
      });
  }
  
  /**
   * Blocks the caller until the identity request finishes. The request runs on its own Looper
   * thread so its callbacks have a looper to be delivered on; either callback ends that looper.
   */
  private synchronized Pair<String, String> getOpenIDConnectToken()
  {
    Log.i(TAG, "getOpenIDConnectToken start!!!!");
    
    final CountDownLatch latch = new CountDownLatch(1);
    // Result slots written by the worker's callback and read after the latch opens. The latch's
    // countDown and await make those writes visible to this thread.
    final String[] value = new String[2];
    Thread thread = new Thread(new Runnable()
    {
      public void run()
      {
        Looper.prepare();
        AWSKinesis.this.actionLogCoreService.awsIdentityService.create(new ModelHttpResponseHandler<AWSIdentity>()
        {
          public void onSuccess(AWSIdentity model)
          {
            Log.i(TAG, "AWSIdentityService#create  onSuccess!!!!");
            value[0] = model.identityId;
            value[1] = model.identityToken;
            
            // Stores the token and its duration in platform, where needsNewSession later checks
            // them.
            AWSKinesis.this.actionLogCoreService.platform.setIdentityToken(model.identityToken);
            AWSKinesis.this.actionLogCoreService.platform.setIdentityTokenDuration(model.identityTokenDuration);
            
            latch.countDown();
            Looper.myLooper().quit();
          }
          
          public void onFailure(SYError error)
          {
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
    try
    {
      // If this thread is interrupted, the wait ends early and the pair may still hold nulls,
      // which initialize treats as failure.
      latch.await();
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }
    Log.i(TAG, "getOpenIDConnectToken end!!!!");
    
    return Pair.create(value[0], value[1]);
  }
  
  /**
   * Synchronized so the checks and the start of sendThread happen for one caller at a time. The
   * upload itself runs after this method returns.
   */
  public synchronized void submitAllRecords()
  {
    if (!this.actionLogCoreService.isNetworkOnline())
    {
      // When offline, logs are kept but the database file is trimmed to dbSizeLimit.
      this.actionLogCoreService.aldb.deleteToLimit(ActionLogCoreService.dbSizeLimit);
      return;
    }
    // Without a user id there is no partition key or uid for the payload, so nothing is sent.
    if (this.actionLogCoreService.getUserId() == null) {
      return;
    }
    // A fresh session is only requested here. Records go out on a later call, once the credential
    // callback has created the client.
    if (needsNewSession())
    {
      initialize();
      return;
    }
    // Still null while the credential request is pending or after it failed.
    if (this.kinesisClient == null) {
      return;
    }
    // rows a send still holds are not read again by another
    if (sendThread != null && sendThread.isAlive() && sendThread != Thread.currentThread()) {
      return;
    }
    // The upload runs off the caller's thread. Its outcome shows only in which rows get deleted or
    // trimmed.
    sendThread = new Thread(new Runnable()
    {
      public void run()
      {
        Looper.prepare();
        
        Pair<LinkedList<PutRecordsRequestEntry>, LinkedList<ArrayList<String>>> paramPair = AWSKinesis.this.getPutRecordRequestEntryList();
        if (paramPair != null)
        {
          LinkedList<PutRecordsRequestEntry> paramList = paramPair.first;
          LinkedList<ArrayList<String>> uidArrayLinkedList = paramPair.second;
          
          // All records go to the stream at currentStream. For example, with names [a, b, c] and
          // currentStream 1, the put targets b.
          PutRecordsRequest putRecordsRequest = new PutRecordsRequest().withStreamName(AWSKinesis.this.actionLogCoreService.platform.getKinesisStreamNameList()[AWSKinesis.this.currentStream]).withRecords(paramList);
          try
          {
            // putRecords can accept some records and reject others without throwing, so each
            // result entry is checked on its own below.
            PutRecordsResult putRecordsResult = AWSKinesis.this.kinesisClient.putRecords(putRecordsRequest);
            Log.v(TAG, "putrecords result:" + putRecordsResult.toString());
            for (int i = 0; i < putRecordsResult.getRecords().size(); i++)
            {
              PutRecordsResultEntry resultEntry = putRecordsResult.getRecords().get(i);
              // Result entries come in request order, so index i matches group i of
              // uidArrayLinkedList. A rejected record's rows are not deleted by uid; the database
              // is only trimmed to dbSizeLimit.
              if ((resultEntry.getErrorCode() != null) && (!resultEntry.getErrorCode().isEmpty()))
              {
                AWSKinesis.this.actionLogCoreService.aldb.deleteToLimit(ActionLogCoreService.dbSizeLimit);
              }
              else
              {
                ArrayList<String> uidArray = uidArrayLinkedList.get(i);
                for (String uid : uidArray) {
                  // Each accepted group's rows are deleted by uid so they are not sent again.
                  AWSKinesis.this.actionLogCoreService.aldb.deleteDB(Integer.parseInt(uid));
                }
              }
            }
          }
          catch (Exception ex)
          {
            ex.printStackTrace();
            // Only these three service error codes switch streams. Other service errors leave
            // every row for a later call, while exceptions that are not service errors trim the
            // database.
            if ((ex instanceof AmazonServiceException))
            {
              String errorCode = ((AmazonServiceException)ex).getErrorCode();
              Log.w(TAG, errorCode);
              if ((errorCode.equals("ResourceNotFoundException")) || (errorCode.equals("LimitExceededException")) || (errorCode.equals("ProvisionedThroughputExceededException")))
              {
                // Example with three stream names: failures at index 0 and 1 move on and resend,
                // while a failure at index 2 wraps back to 0 and trims the database instead of
                // resending.
                if (AWSKinesis.this.currentStream == AWSKinesis.this.actionLogCoreService.platform.getKinesisStreamNameList().length - 1)
                {
                  AWSKinesis.this.currentStream = 0;
                  AWSKinesis.this.actionLogCoreService.aldb.deleteToLimit(ActionLogCoreService.dbSizeLimit);
                }
                else
                {
                  Log.w(TAG, "resend");
                  AWSKinesis.this.currentStream += 1;
                  // This call comes from sendThread itself, which the running-thread guard lets
                  // through. The new call re-reads the same rows, since the failed put deleted
                  // none.
                  AWSKinesis.this.submitAllRecords();
                }
              }
            }
            else
            {
              AWSKinesis.this.actionLogCoreService.aldb.deleteToLimit(ActionLogCoreService.dbSizeLimit);
            }
          }
        }
        // nothing is posted to this thread: its looper ends at once
        Looper.myLooper().quit();
        Looper.loop();
      }
    });
    sendThread.start();
  }
  
  /**
   * Returns null when the table is empty; getListWithLimit gives one empty group then. Each group
   * of under maxRecordSize becomes one record, up to sendRecordLimit groups.
   */
  private Pair<LinkedList<PutRecordsRequestEntry>, LinkedList<ArrayList<String>>> getPutRecordRequestEntryList()
  {
    ArrayList<ArrayList<HashMap<String, String>>> results = this.actionLogCoreService.aldb.getListWithLimit(ActionLogCoreService.maxRecordSize);
    LinkedList<PutRecordsRequestEntry> paramLinkedList;
    LinkedList<ArrayList<String>> uidArrayLinkedList;
    if ((results.size() == 1) && (results.get(0).size() == 0))
    {
      return null;
    }
    paramLinkedList = new LinkedList<PutRecordsRequestEntry>();
    uidArrayLinkedList = new LinkedList<ArrayList<String>>();
    
    int size = 0;
    // Example: with 120 groups and a limit of 90, groups 0 to 89 are sent, and the remaining 30
    // are read again on the next call.
    if (this.sendRecordLimit < results.size()) {
      size = this.sendRecordLimit;
    } else {
      size = results.size();
    }
    for (int i = 0; i < size; i++)
    {
      ArrayList<String> uidArray = new ArrayList<String>();
      ArrayList<JSONObject> logArrayList = new ArrayList<JSONObject>();
      for (HashMap<String, String> actionLog : results.get(i))
      {
        // The uid is listed before the JSON is built. A row whose request_body fails to parse is
        // therefore left out of the record but is still deleted when the record is accepted.
        uidArray.add(actionLog.get("uid"));
        
        JSONObject object = new JSONObject();
        try
        {
          object.put("ts", actionLog.get("ts"));
          object.put("type", actionLog.get("type_name"));
          JSONObject paramsJson = new JSONObject(actionLog.get("request_body"));
          object.put("params", paramsJson);
          
          logArrayList.add(object);
        }
        catch (JSONException e)
        {
          e.printStackTrace();
        }
      }
      uidArrayLinkedList.add(uidArray);
      
      JSONArray jsonArray = new JSONArray(logArrayList);
      // The user id is the partition key, so every record of one user goes to the same shard.
      paramLinkedList.add(new PutRecordsRequestEntry().withData(setData(jsonArray)).withPartitionKey(this.actionLogCoreService.getUserId()));
    }
    return Pair.create(paramLinkedList, uidArrayLinkedList);
  }
  
  private ByteBuffer setData(JSONArray logArray)
  {
    // Wraps each group's log array in an envelope of app, user, country, store, device and
    // platform fields. A JSONException is only logged, leaving whatever fields were added before
    // it.
    JSONObject data = new JSONObject();
    try
    {
      data.put("app_id", this.actionLogCoreService.platform.getApplicationId());
      data.put("uid", this.actionLogCoreService.getUserId());
      data.put("country", this.actionLogCoreService.platform.getCountry());
      data.put("store", this.actionLogCoreService.platform.getStore());
      data.put("device_model", Build.MODEL);
      data.put("device_os", "android");
      data.put("device_version", Build.VERSION.RELEASE);
      data.put("pf", ActionLogCoreService.PLATFORM);
      data.put("log", logArray);
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
    Log.i(TAG, data.toString());
    // getBytes uses the platform default charset, which is UTF-8 on Android.
    return ByteBuffer.wrap(data.toString().getBytes());
  }
  
  private boolean needsNewSession()
  {
    // A missing client means there is no session yet. This check also keeps
    // sessionCredentialsExpiration from being read while it is null.
    if (this.kinesisClient == null) {
      return true;
    }
    // Adds a 600-second margin: credentials expiring at T count as expired once now passes T -
    // 600. For example, at T - 500, nowTs is T + 100, which is past T.
    long nowTs = (System.currentTimeMillis() / 1000L + 600L);
    long tokenExpiredTs = this.sessionCredentialsExpiration.getTime() / 1000L;
    if (tokenExpiredTs < nowTs) {
      return true;
    }
    SharedPreferences openIDSharedPreferences = this.actionLogCoreService.context.getSharedPreferences(Platform.PREFERENCESKEY, Context.MODE_PRIVATE);
    // A missing stored time reads as 0, which leaves the check to the duration alone.
    long identityTokenTs = openIDSharedPreferences.getLong(Platform.PREFERENCES_IDENTITYTOKENTS, 0L);
    // Stored time plus duration, minus the margin-adjusted now. The identity token counts as valid
    // while this is zero or more and platform holds a token.
    long identityTokenExpiredTs = identityTokenTs + 
      this.actionLogCoreService.platform.getIdentityTokenDuration() - nowTs;
    boolean isTokenValid = (this.actionLogCoreService.platform.getIdentityToken() != null) && (0L <= identityTokenExpiredTs);
    
    return !isTokenValid;
  }
}
