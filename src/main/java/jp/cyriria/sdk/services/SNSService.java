/*
 * Links the current user's Facebook or Twitter account and posts to it, with the HTTP requests
 * done by a lower SNS service. Each call to that lower service carries the GUID read from the
 * platform at call time. Connecting builds a URL from the platform's base URL, application ID and
 * session ID, opens it in the web view, and keeps the caller's handler in a field. Posting sends
 * the request. If the server answers that the account is not linked or its token is invalid, it
 * starts a connect whose success repeats the same post. The useWebView flag records which of the
 * two flows ran last.
 */
package jp.cyriria.sdk.services;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import jp.cyriria.sdk.models.Delete;
import jp.cyriria.sdk.models.SNSResult;
import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.models.UserSNS;
import jp.cyriria.sdk.models.internal.ApplicationError;
import jp.cyriria.sdk.models.internal.ServiceType;
import jp.cyriria.sdk.models.internal.WebViewIdentifier;
import jp.cyriria.sdk.services.interfaces.IPlatform;
import jp.cyriria.sdk.services.interfaces.ISNSService;
import jp.cyriria.sdk.sns.PostFacebook;
import jp.cyriria.sdk.sns.PostTwitter;
import jp.cyriria.sdk.web.ListHttpResponseHandler;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class SNSService implements ISNSService
{
	private static final String TAG = "SNSService";
	
	/**
	 * Provider names sent to the server. postMessage compares against the Facebook and Twitter
	 * values to choose which connect to start.
	 */
	public static final String SNS_TYPE_FACEBOOK = "facebook";
	public static final String SNS_TYPE_TWITTER = "twitter";
	public static final String SNS_TYPE_GOOGLE = "google";
	
	/**
	 * Values of SNSResult.status. Only SNS_STATUS_SUCCESS counts as a completed post, and any
	 * other status is reported through onFailure.
	 */
	public static final String SNS_STATUS_SUCCESS = "success";
	public static final String SNS_STATUS_FAIL = "fail";
	
	private static final String TWITTER_ACCOUNT_TYPE = "com.twitter.android.auth.login";
	private static final String TWITTER_AUTH_TOKEN_TYPE = "com.twitter.android.oauth.token";
	private static final String GOOGLE_ACCOUNT_TYPE = "com.google";
	private static final String GOOGLE_AUTH_TOKEN_TYPE = "oauth2:https://www.googleapis.com/auth/userinfo.email";
	
	/**
	 * Lower layer that performs the requests. This class only adds the GUID, the provider name and
	 * the connect-and-retry handling.
	 */
	@Bean
	jp.cyriria.sdk.web.services.SNSService snsService;
	
	@Bean
	WebViewService webViewService;
	
	/**
	 * Source of GUID, base URL, application ID and session ID. Each is read fresh on every call,
	 * so a changed session or user is picked up by the next request.
	 */
	@Bean(Platform.class)
	IPlatform platform;
	
	/**
	 * Set true by every connect call and false by every post call. During a retry it flips to true
	 * for the connect and back to false when the post is sent again.
	 */
	public boolean useWebView = false;
	
	/**
	 * Replaced by every connectToFacebook or connectToTwitter call. addWithWebView does not hand
	 * the handler to the web view, so this field is where it is held after the connect call
	 * returns.
	 */
	public ConnectHandler connectHandler;
	
	/**
	 * Holds the handler of the latest post call; the retry after linking answers the handler its
	 * own call captured.
	 */
	public PostHandler postHandler;
	
	/**
	 * ユーザに連携されたSNSの情報を取得
	 * 
	 * @param responseHandler
	 *            結果のコールバック{@link ListHttpResponseHandler}
	 */
	@Override
	public void getConnectedProviders(ListHttpResponseHandler<UserSNS> responseHandler)
	{
		// Lists every SNS linked to the current GUID, and the result arrives asynchronously
		// through responseHandler.
		String guid = this.platform.getGuid();
		this.snsService.search(guid, responseHandler);
	}
	
	/**
	 * Facebookの連携情報を取得する
	 * 
	 * @param responseHandler
	 *            結果のコールバック{@link ModelHttpResponseHandler}
	 */
	@Override
	public void getFacebookInfo(ModelHttpResponseHandler<UserSNS> responseHandler)
	{
		String guid = this.platform.getGuid();
		this.snsService.view(guid, SNS_TYPE_FACEBOOK, responseHandler);
	}
	
	/**
	 * Twitterの連携情報を取得する
	 * 
	 * @param responseHandler
	 *            結果のコールバック{@link ModelHttpResponseHandler}
	 */
	@Override
	public void getTwitterInfo(ModelHttpResponseHandler<UserSNS> responseHandler)
	{
		String guid = this.platform.getGuid();
		this.snsService.view(guid, SNS_TYPE_TWITTER, responseHandler);
	}

	/**
	 * 指定のUser（GUID）にFacebookを連携する
	 * <p>
	 * WebViewを利用して連携を行う<br>
	 * ログインURL: {BaseURL}/externals/connectto/facebook?app_id=xxxxx&platform=android&session_id=xxxxx&return_url=enishsdk://externalsconnecttoaction<br>
	 * 
	 * @param activity
	 *            WebViewのactivity
	 * @param handler
	 *            結果のコールバック{@link ConnectHandler}
	 */
	@Override
	public void connectToFacebook(Activity activity, ConnectHandler handler)
	{
		// Stored first, replacing the handler of any earlier connect that has not finished.
		this.connectHandler = handler;
		
		this.addWithWebView(activity, SNSService.SNS_TYPE_FACEBOOK, handler);
	}
	
	/**
	 * 指定のUser（GUID）にTwitterを連携する
	 * <p>
	 * WebViewを利用して連携を行う<br>
	 * ログインURL: {BaseURL}/externals/connectto/twitter?app_id=xxxxx&platform=android&session_id=xxxxx&return_url=enishsdk://externalsconnecttoaction<br>
	 * 
	 * @param activity
	 *            WebViewのactivity
	 * @param handler
	 *            結果のコールバック{@link ConnectHandler}
	 */
	@Override
	public void connectToTwitter(Activity activity, ConnectHandler handler)
	{
		this.connectHandler = handler;
		this.addWithWebView(activity, SNSService.SNS_TYPE_TWITTER, handler);
	}
	
	/**
	 * Shared by both connect calls. The handler argument is not used here because the caller has
	 * already stored it in connectHandler.
	 */
	private void addWithWebView(Activity activity, String provider, ConnectHandler handler)
	{
		this.useWebView = true;
		
		// Fixed custom-scheme address the login page returns to, the same for both providers.
		final String return_url = "enishsdk://externalsconnecttoaction";
		
		StringBuilder connect_url = new StringBuilder();
		connect_url.append(this.platform.getBaseUrl()).append("/externals/connectto/").append(provider);
		connect_url.append("?app_id=").append(this.platform.getApplicationId());
		connect_url.append("&platform=").append("android");
		connect_url.append("&session_id=").append(this.platform.getSessionId());
		connect_url.append("&return_url=").append(return_url);
		
		// Opened under SNS_CONNECTTO rather than the terms page's TERMS_AGREEMENT identifier, so
		// the two web view uses can be told apart.
		this.webViewService.open(WebViewIdentifier.SNS_CONNECTTO, connect_url.toString(), new int[]
		{ ServiceType.Sound, ServiceType.WebView });
	}
	
	private void addWithNative(final Activity activity, final String provider, final ConnectHandler handler)
	{
		AccountManager am = AccountManager.get(activity);
		
		String accountType;
		String authTokenType;
		
		if (provider.equals(SNSService.SNS_TYPE_GOOGLE))
		{
			accountType = SNSService.GOOGLE_ACCOUNT_TYPE;
			authTokenType = SNSService.GOOGLE_AUTH_TOKEN_TYPE;
		}
		else if (provider.equals(SNSService.SNS_TYPE_TWITTER))
		{
			accountType = SNSService.TWITTER_ACCOUNT_TYPE;
			authTokenType = SNSService.TWITTER_AUTH_TOKEN_TYPE;
		}
		else
		{
			this.addWithWebView(activity, provider, handler);
			return;
		}
		
		am.getAuthTokenByFeatures(accountType, authTokenType, null, activity, null, null, new AccountManagerCallback<Bundle>()
		{
			@Override
			public void run(AccountManagerFuture<Bundle> account_manager_future)
			{
				try
				{
					String authToken = account_manager_future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
					Log.i(TAG, "provider::" + provider + ", authToken received::" + (authToken != null));
					
					handler.onConnected();
				}
				catch (Exception e)
				{
					Log.e(SNSService.TAG, "AccountManager Exception::" + e);
					
					SNSService.this.addWithWebView(activity, provider, handler);
				}
			}
		}, null);
	}
	
	/**
	 * Facebookに投稿を行う
	 * <p>
	 * <strong>Required</strong><br>
	 * message: 投稿メッセージ<br>
	 * 
	 * @param activity
	 *            Facebookが連携されていない場合のActivity
	 * @param message
	 *            投稿メッセージ
	 * @param handler
	 *            結果のコールバック{@link PostHandler}
	 */
	@Override
	public void postToFacebook(Activity activity, String message, PostHandler handler)
	{
		this.postMessage(activity, message, SNSService.SNS_TYPE_FACEBOOK, handler);
	}
	
	/**
	 * Twitterに投稿を行う
	 * <p>
	 * <strong>Required</strong><br>
	 * status: 投稿ステータス<br>
	 * 
	 * @param activity
	 *            Twitterが連携されていない場合のActivity
	 * @param status
	 *            投稿ステータス
	 * @param handler
	 *            結果のコールバック{@link PostHandler}
	 */
	@Override
	public void postToTwitter(Activity activity, String status, PostHandler handler)
	{
		this.postMessage(activity, status, SNSService.SNS_TYPE_TWITTER, handler);
	}
	
	/**
	 * Shared by the plain-text Facebook and Twitter posts. provider is always one of those two
	 * constants, since only postToFacebook and postToTwitter call this and the retry passes the
	 * same value back in.
	 */
	private void postMessage(final Activity activity, final String message, final String provider,
			final PostHandler handler)
	{
		// Saved before the request is sent, so the field names the latest post's handler even
		// while its response is pending.
		this.postHandler = handler;
		this.useWebView = false;
		String guid = this.platform.getGuid();
		this.snsService.postMessage(guid, provider, message, new ModelHttpResponseHandler<SNSResult>()
		{
			@Override
			public void onSuccess(SNSResult model)
			{
				Log.i(SNSService.TAG, "post is successful");
				
				// Example: a response with status "fail" lands in the else branch and is reported
				// as an invalid-parameters error built from the result data.
				if (model.status.equals(SNSService.SNS_STATUS_SUCCESS))
				{
					handler.onPost();
				}
				else
				{
					// the server answered, but the post did not go through
					handler.onFailure(ApplicationError.invalidParametersError(model.getData()));
				}
			}
			
			@Override
			public void onFailure(SYError error)
			{
				Log.i(SNSService.TAG, "post is has failed");
				
				// 該当のSNSが連携されていない場合連携を促す
				if (error.getCode() != ApplicationError.NOT_AUTHORIZED && error.getCode() != ApplicationError.INVALID_SNS_ACCESS_TOKEN)
				{
					// Any error code other than NOT_AUTHORIZED or INVALID_SNS_ACCESS_TOKEN is
					// passed to the caller unchanged, and no connect is offered.
					handler.onFailure(error);
				}
				else
				{
					// Wrapper handler for the connect. Success re-runs the whole post with the
					// same activity, message, provider and handler, and cancel becomes a canceled
					// error. A retried post that again fails with an auth error starts another
					// connect round.
					ConnectHandler connecthandler = new ConnectHandler()
					{
						
						@Override
						public void onConnected()
						{
							// Re-entering postMessage resets postHandler and useWebView and reads
							// the GUID again before the new request.
							SNSService.this.postMessage(activity, message, provider, handler);
						}
						
						@Override
						public void onCancel()
						{
							handler.onFailure(ApplicationError.canceledError());
						}

						@Override
						public void onFailure(SYError error)
						{
							handler.onFailure(error);
						}
					};
					
					// Connecting overwrites connectHandler with this wrapper, so the caller's own
					// PostHandler sees only the outcome of the retried post, not the connect
					// result itself.
					if (provider.equals(SNSService.SNS_TYPE_FACEBOOK))
					{
						SNSService.this.connectToFacebook(activity, connecthandler);
					}
					else if (provider.equals(SNSService.SNS_TYPE_TWITTER))
					{
						SNSService.this.connectToTwitter(activity, connecthandler);
					}
				}
			}
		});
	}
	
	/**
	 * Facebookの連携を解除する
	 * 
	 * @param responseHandler
	 *            結果のコールバック{@link ModelHttpResponseHandler}
	 */
	@Override
	public void disconnectFacebook(ModelHttpResponseHandler<Delete> responseHandler)
	{
		String guid = this.platform.getGuid();
		this.snsService.delete(guid, SNSService.SNS_TYPE_FACEBOOK, responseHandler);
	}
	
	/**
	 * Twitterの連携を解除する
	 * 
	 * @param responseHandler
	 *            結果のコールバック{@link ModelHttpResponseHandler}
	 */
	@Override
	public void disconnectTwitter(ModelHttpResponseHandler<Delete> responseHandler)
	{
		String guid = this.platform.getGuid();
		this.snsService.delete(guid, SNSService.SNS_TYPE_TWITTER, responseHandler);
	}
	
	/**
	 * Facebookに投稿を行う
	 * 
	 * @param activity
	 *            Facebookが連携されていない場合のActivity
	 * @param post
	 *            投稿する情報群
	 * @param handler
	 *            結果のコールバック{@link PostHandler}
	 */
	@Override
	public void postToFacebook(final Activity activity, final PostFacebook post, final PostHandler handler)
	{
		// Same flow as postMessage, but the structured post goes through the lower service's
		// postToFacebook. On an auth error it always connects Facebook and retries with the same
		// post object.
		this.postHandler = handler;
		this.useWebView = false;
		String guid = this.platform.getGuid();
		this.snsService.postToFacebook(guid, post, new ModelHttpResponseHandler<SNSResult>()
		{
			@Override
			public void onSuccess(SNSResult model)
			{
				Log.i(SNSService.TAG, "post is successful");
				
				if (model.status.equals(SNSService.SNS_STATUS_SUCCESS))
				{
					handler.onPost();
				}
				else
				{
					// the server answered, but the post did not go through
					handler.onFailure(ApplicationError.invalidParametersError(model.getData()));
				}
			}
			
			@Override
			public void onFailure(SYError error)
			{
				Log.i(SNSService.TAG, "post is has failed");
				
				// 該当のFacebookが連携されていない場合連携を促す
				if (error.getCode() != ApplicationError.NOT_AUTHORIZED && error.getCode() != ApplicationError.INVALID_SNS_ACCESS_TOKEN)
				{
					handler.onFailure(error);
				}
				else
				{
					ConnectHandler connecthandler = new ConnectHandler()
					{
						
						@Override
						public void onConnected()
						{
							// Re-enters this structured overload, so the retry sends the identical
							// PostFacebook instance.
							SNSService.this.postToFacebook(activity, post, handler);
						}
						
						@Override
						public void onCancel()
						{
							handler.onFailure(ApplicationError.canceledError());
						}

						@Override
						public void onFailure(SYError error)
						{
							handler.onFailure(error);
						}
					};
					
					SNSService.this.connectToFacebook(activity, connecthandler);
				}
			}
		});
	}
	
	/**
	 * Twitterに投稿を行う
	 * 
	 * @param activity
	 *            Twitterが連携されていない場合のActivity
	 * @param post
	 *            投稿する情報群
	 * @param handler
	 *            結果のコールバック{@link PostHandler}
	 */
	@Override
	public void postToTwitter(final Activity activity, final PostTwitter post, final PostHandler handler)
	{
		// Same flow as the Facebook structured post, with Twitter as the only provider for both
		// the request and the connect.
		this.postHandler = handler;
		this.useWebView = false;
		String guid = this.platform.getGuid();
		this.snsService.postToTwitter(guid, post, new ModelHttpResponseHandler<SNSResult>()
		{
			@Override
			public void onSuccess(SNSResult model)
			{
				Log.i(SNSService.TAG, "post is successful");
				
				if (model.status.equals(SNSService.SNS_STATUS_SUCCESS))
				{
					handler.onPost();
				}
				else
				{
					// the server answered, but the post did not go through
					handler.onFailure(ApplicationError.invalidParametersError(model.getData()));
				}
			}
			
			@Override
			public void onFailure(SYError error)
			{
				Log.i(SNSService.TAG, "post is has failed");
				
				// 該当のTwitterが連携されていない場合連携を促す
				if (error.getCode() != ApplicationError.NOT_AUTHORIZED && error.getCode() != ApplicationError.INVALID_SNS_ACCESS_TOKEN)
				{
					handler.onFailure(error);
				}
				else
				{
					ConnectHandler connecthandler = new ConnectHandler()
					{
						
						@Override
						public void onConnected()
						{
							SNSService.this.postToTwitter(activity, post, handler);
						}
						
						@Override
						public void onCancel()
						{
							handler.onFailure(ApplicationError.canceledError());
						}

						@Override
						public void onFailure(SYError error)
						{
							handler.onFailure(error);
						}
					};
					
					SNSService.this.connectToTwitter(activity, connecthandler);
				}
			}
		});
	}
	
	/**
	 * Facebookに投稿を行う
	 * <p>
	 * <strong>Required</strong><br>
	 * message: 投稿メッセージ<br>
	 * 
	 * @param activity
	 *            Facebookが連携されていない場合のActivity
	 * @param message
	 *            投稿メッセージ
	 * @param link
	 *            リンク
	 * @param picture
	 *            投稿画像(URL)
	 * @param name
	 *            タイトル
	 * @param caption
	 *            キャプション
	 * @param description
	 *            説明
	 * @param actions
	 *            アクション
	 * @param place
	 *            場所
	 * @param tags
	 *            タグ
	 * @param privacy
	 *            プライバシー
	 * @param objectAttachment
	 *            添付ファイル(画像アップロード添付ファイル)
	 * @param handler
	 *            結果のコールバック{@link PostHandler}
	 */
	@Override
	public void postToFacebook(Activity activity, String message, String link, String picture, String name,
			String caption, String description, String actions, String place, String tags, String privacy,
			String objectAttachment, PostHandler handler)
	{
		// Packs the arguments into a PostFacebook in the constructor's parameter order and
		// delegates to the structured overload, so the connect-and-retry path is shared.
		this.postToFacebook(activity, new PostFacebook(message, link, picture, name, caption, description, actions,
				place, tags, privacy, objectAttachment), handler);
	}
	
	/**
	 * Twitterに投稿を行う
	 * <p>
	 * <strong>Required</strong><br>
	 * status: 投稿ステータス<br>
	 * 
	 * @param activity
	 *            Twitterが連携されていない場合のActivity
	 * @param status
	 *            投稿ステータス
	 * @param inReplyToStatusId
	 *            返信先のステータスID
	 * @param possiblySensitive
	 *            機微な情報か
	 * @param lat
	 *            緯度
	 * @param lng
	 *            経度
	 * @param placeId
	 *            場所ID
	 * @param displayCoordinates
	 *            座表を表示するか
	 * @param trimUser
	 *            ユーザ情報を含むか
	 * @param mediaIds
	 *            画像IDを複数指定する（カンマ区切り）
	 * @param handler
	 *            結果のコールバック{@link PostHandler}
	 */
	@Override
	public void postToTwitter(Activity activity, String status, String inReplyToStatusId, String possiblySensitive,
			String lat, String lng, String placeId, String displayCoordinates, String trimUser, String mediaIds,
			PostHandler handler)
	{
		// Packs the arguments into a PostTwitter and delegates, so this call gets the same
		// connect-and-retry behaviour as the structured overload.
		this.postToTwitter(activity, new PostTwitter(status, inReplyToStatusId, possiblySensitive, lat, lng, placeId,
				displayCoordinates, trimUser, mediaIds), handler);
	}
}
