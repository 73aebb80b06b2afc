/*
 * Manages a user's linked external social accounts and posts to them through the injected client.
 * Listing, viewing, deleting and posting a generic message come in two overloads. In each pair,
 * the typed overload wraps the caller's handler in an adapter and calls the raw-JSON overload that
 * builds the path. The Facebook and Twitter posts only have a typed form; they fill the parameters
 * from a post model and send the POST directly. The adapters parse the response into UserSNS, a
 * ModelList of UserSNS, Delete or SNSResult, and route errors to onFailure.
 */
package jp.cyriria.sdk.web.services;

import java.util.HashMap;
import java.util.Map;

import jp.cyriria.sdk.models.Delete;
import jp.cyriria.sdk.models.ModelList;
import jp.cyriria.sdk.models.SNSResult;
import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.models.UserSNS;
import jp.cyriria.sdk.models.internal.ApplicationError;
import jp.cyriria.sdk.sns.PostFacebook;
import jp.cyriria.sdk.sns.PostTwitter;
import jp.cyriria.sdk.web.CustomJsonHttpResponseHandler;
import jp.cyriria.sdk.web.HttpClient;
import jp.cyriria.sdk.web.IHttpClient;
import jp.cyriria.sdk.web.ListHttpResponseHandler;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.json.JSONObject;

/**
 * SNS
 * ユーザーの外部SNS情報を管理します。
 */
@EBean(scope = EBean.Scope.Singleton)
public class SNSService {

    // インジェクション
    @Bean(HttpClient.class)
	protected IHttpClient client;

	/**
	 * 登録されている外部SNSの一覧を取得します。
	 * @param guid
	 * 
	 * @param responseHandler
	 */
	public void search(
		String guid,
		CustomJsonHttpResponseHandler responseHandler)
	{
        // For example, guid "abc" gives "/v1/users/abc/externals"; a GET with no parameters lists
        // every linked account.
        String path = "/v1/users/" + guid + "/externals";

        this.client.get(null, path, null, null, responseHandler);
	}
	
	/**
	 * 登録されている外部SNSの一覧を取得します。
	 * @param guid
	 * 
	 * @param responseHandler
	 */
	public void search(
		String guid,
		final ListHttpResponseHandler<UserSNS> responseHandler)
	{
		// The adapter builds a ModelList<UserSNS> from the whole response; a parse failure becomes
		// an invalid-model ApplicationError.
		CustomJsonHttpResponseHandler internalHandler = 
			new CustomJsonHttpResponseHandler()
		{
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    ModelList<UserSNS> list = 
						new ModelList<UserSNS>(UserSNS.class, response);
					
                    responseHandler.onSuccess(list);
                } 
                catch (Exception e) {
                    e.printStackTrace();
                    responseHandler.onFailure(
						ApplicationError.invalidModelError(e, response));
                }
            }

            @Override
            public void onFailure(Throwable throwable, JSONObject response) {
                responseHandler.onFailure(new SYError(throwable, response));
            }			
		};
		
		// Delegates to the raw search overload that performs the GET.
		search(guid, internalHandler);
	}	

	/**
	 * 特定の外部SNSのみ取得します。
	 * @param guid
	 * @param externalType 外部SNS種類
	 * 
	 * @param responseHandler
	 */
	public void view(
		String guid,
		String externalType,
		CustomJsonHttpResponseHandler responseHandler)
	{
        // The external type is appended as is, for example "twitter" gives
        // "/v1/users/abc/externals/twitter".
        String path = 
			"/v1/users/" + guid + "/externals/" + externalType;
		
        this.client.get(null, path, null, null, responseHandler);
	}			

	/**
	 * 特定の外部SNSのみ取得します。
	 * @param guid
	 * @param externalType 外部SNS種類
	 * 
	 * @param responseHandler
	 */
	public void view(
		String guid,
		String externalType,
		final ModelHttpResponseHandler<UserSNS> responseHandler)
	{
		// The adapter parses a single UserSNS from the response, mapping a parse failure to an
		// invalid-model ApplicationError.
		CustomJsonHttpResponseHandler internalHandler = 
			new CustomJsonHttpResponseHandler()
		{
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    UserSNS model = new UserSNS(response);
                    responseHandler.onSuccess(model);
                } 
                catch (Exception e) {
                    e.printStackTrace();
                    responseHandler.onFailure(
						ApplicationError.invalidModelError(e, response));
                }
            }

            @Override
            public void onFailure(Throwable throwable, JSONObject response) {
                responseHandler.onFailure(new SYError(throwable, response));
            }			
		};
		
		// Delegates to the raw view overload for the GET.
		view(guid, externalType, internalHandler);
	}			

	/**
	 * 特定の外部SNSのみ削除します。
	 * @param guid
	 * @param externalType 外部SNS種類
	 * 
	 * @param responseHandler
	 */
	public void delete(
		String guid,
		String externalType,
		CustomJsonHttpResponseHandler responseHandler)
	{
        // Deletion targets the same per-type path that view reads.
        String path = 
			"/v1/users/" + guid + "/externals/" + externalType;

        this.client.delete(null, path, null, null, responseHandler);
	}

    /**
	 * 特定の外部SNSのみ削除します。
	 * @param guid
	 * @param externalType 外部SNS種類
	 * 
	 * @param responseHandler
	 */
	public void delete(
		String guid,
		String externalType,
		final ModelHttpResponseHandler<Delete> responseHandler)
	{
		// Here a parse failure of the Delete model is reported as an SYError built from the
		// exception and response, not as an invalid-model ApplicationError.
		CustomJsonHttpResponseHandler internalHandler = 
			new CustomJsonHttpResponseHandler()
		{
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    Delete model = new Delete(response);
                    responseHandler.onSuccess(model);
                } 
                catch (Exception e) {
                    e.printStackTrace();
                    responseHandler.onFailure(new SYError(e, response));
                }
            }

            @Override
            public void onFailure(Throwable throwable, JSONObject response) {
                responseHandler.onFailure(new SYError(throwable, response));
            }			
		};
		
		// Delegates to the raw delete overload, which issues the DELETE request.
		delete(guid, externalType, internalHandler);		
	}	
	
	
    /**
	 * facebook.com(以下facebook)に対して投稿を行います。
	 * パラメータの入力値を追加します。
	 * @param guid 投稿するユーザーのID
	 * @param post 投稿データモデル
	 * 
	 * @param responseHandler
	 */
	public void postToFacebook(
		String guid, 
		PostFacebook post,
		final ModelHttpResponseHandler<SNSResult> responseHandler)
	{
		// For example, guid "abc" gives "/v1/users/abc/externals/facebook/feed".
		String path = 
			"/v1/users/" + guid + "/externals/facebook/feed";
		
		Map<String, String> parameters = new HashMap<String, String>();
		
		// The adapter yields an SNSResult on success; both parse and request failures reach
		// onFailure as SYError.
		CustomJsonHttpResponseHandler internalHandler = 
			new CustomJsonHttpResponseHandler() 
		{
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    SNSResult model = new SNSResult(response);
                    responseHandler.onSuccess(model);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    responseHandler.onFailure(new SYError(e, response));
                }
            }

            @Override
            public void onFailure(Throwable throwable, JSONObject response) {
                responseHandler.onFailure(new SYError(throwable, response));
            }
		};
		
		// The parameters are filled after the adapter is built, but before the POST is sent. Every
		// field of post is copied whether null or not, so post itself must be non-null.
		parameters.put("message", post.message);
		parameters.put("link", post.link);
		parameters.put("picture", post.picture);
		parameters.put("name", post.name);
		parameters.put("caption", post.caption);
		parameters.put("description", post.description);
		parameters.put("actions", post.actions);
		parameters.put("place", post.place);
		parameters.put("tags", post.tags);
		parameters.put("privacy", post.privacy);
		parameters.put("objectAttachment", post.objectAttachment);
		
        // There is no raw-handler overload for this call, so the request is sent here directly
        // with the adapter.
        this.client.post(null, path, parameters, null, internalHandler);
	}
	
	/**
	 * twitter.com(以下twitter)に対して投稿を行います。
	 * @param guid 投稿するユーザーのID
	 * @param post 投稿データモデル
	 *
	 * @param responseHandler
	 */
	public void postToTwitter(
		String guid, 
		PostTwitter post,
		final ModelHttpResponseHandler<SNSResult> responseHandler)
	{
		// For example, guid "abc" gives "/v1/users/abc/externals/twitter/tweet".
		String path = 
			"/v1/users/" + guid + "/externals/twitter/tweet";

        Map<String, String> parameters = new HashMap<String, String>();

		// Same SNSResult adapter as the Facebook post: both parse and request failures are
		// reported as SYError.
		CustomJsonHttpResponseHandler internalHandler =
			new CustomJsonHttpResponseHandler()
		{	
		    @Override
		    public void onSuccess(JSONObject response) {
				try {
					SNSResult model = new SNSResult(response);
					responseHandler.onSuccess(model);
				}
				catch (Exception e) {
					e.printStackTrace();
					responseHandler.onFailure(new SYError(e, response));
				}
		    }

		    @Override
		    public void onFailure(Throwable throwable, JSONObject response) {
				responseHandler.onFailure(new SYError(throwable, response));
		    }
		};

		// All nine tweet fields are copied from post as given, including null ones; post must be
		// non-null.
		parameters.put("status", post.status);
		parameters.put("inReplyId", post.inReplyId);
		parameters.put("possiblySensitive", post.possiblySensitive);
		parameters.put("lat", post.lat);
		parameters.put("lng", post.lng);
		parameters.put("placeId", post.placeId);
		parameters.put("displayCoordinates", post.displayCoordinates);
		parameters.put("trimUser", post.trimUser);
		parameters.put("mediaIds", post.mediaIds);

        // Sent directly with the adapter, since no raw overload exists for this call.
        this.client.post(null, path, parameters, null, internalHandler);
	}

	/**
	 * 登録されたユーザーの情報を使用して、任意の外部SNSに対して
	 * 書き込みを行います。<API>
	 * @param guid
	 * @param provider
	 * @param message
	 * @param responseHandler
	 */
	public void postMessage(
		String guid, 
		String provider,
		String message,
		CustomJsonHttpResponseHandler responseHandler)
	{
        // The provider is inserted into the path, for example provider "twitter" with guid "abc"
        // gives "/v1/users/abc/externals/twitter/postMessage".
        String path = 
			"/v1/users/" + guid + "/externals/" + provider + "/postMessage";

		Map<String, String> parameters = new HashMap<String, String>();

		// The message is the only parameter, and it is stored even when null.
		parameters.put("message", message);

        this.client.post(null, path, parameters, null, responseHandler);
	}

	/**
	 * 登録されたユーザーの情報を使用して、任意の外部SNSに対して
	 * 書き込みを行います。<API>
	 * @param guid
	 * @param provider
	 * @param message
	 * @param responseHandler
	 */
	public void postMessage(
		String guid, 
		String provider,
		String message,
		final ModelHttpResponseHandler<SNSResult> responseHandler)
	{
		// The adapter parses an SNSResult; parse errors and request failures both become SYError.
		CustomJsonHttpResponseHandler internalHandler =
			new CustomJsonHttpResponseHandler()
		{	
		    @Override
		    public void onSuccess(JSONObject response) {
				try {
					SNSResult model = new SNSResult(response);
					responseHandler.onSuccess(model);
				}
				catch (Exception e) {
					e.printStackTrace();
					responseHandler.onFailure(new SYError(e, response));
				}
		    }

		    @Override
		    public void onFailure(Throwable throwable, JSONObject response) {
				responseHandler.onFailure(new SYError(throwable, response));
		    }
		};

		// Delegates to the raw postMessage overload, which builds the path and sends the POST.
		this.postMessage(guid, provider, message, internalHandler);
	}
}
