/*
 * Registers a device push token for a user with a POST to the user's pushtokens path. The typed
 * create overload wraps a ModelHttpResponseHandler<PushToken> in an adapter and calls the raw
 * overload. The raw overload builds the parameters from the token, the credential's uiid and, when
 * ADM is available, the protocol name.
 */
package jp.cyriria.sdk.web.services;

import java.util.HashMap;
import java.util.Map;

import jp.cyriria.sdk.models.PushToken;
import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.models.internal.ApplicationError;
import jp.cyriria.sdk.models.internal.Credential;
import jp.cyriria.sdk.services.PushService;
import jp.cyriria.sdk.web.CustomJsonHttpResponseHandler;
import jp.cyriria.sdk.web.HttpClient;
import jp.cyriria.sdk.web.IHttpClient;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.json.JSONObject;

/**
 * プッシュトークン
 */
@EBean(scope = EBean.Scope.Singleton)
public class PushTokensService {

	/**
	 * Sent as the protocol parameter only when PushService reports ADM as available.
	 */
	public static final String PUSH_PROTOCOL_ADM = "ADM";
	

    // インジェクション
    @Bean(HttpClient.class)
	protected IHttpClient client;

	/**
	 * プッシュトークンを登録します。
	 * 
	 * ステータスコード 200 (OK) が返ってきたらトークンの登録完了です。
	 * 200以外が返ってきた場合はエラーです。リトライしてください。
	 * @param guid
	 * @param cr
	 * 
	 * @param regID
	 */
	public void create(
		String guid, 
		Credential cr,
		String regID,
		final ModelHttpResponseHandler<PushToken> responseHandler)
	{
		// The adapter parses the response into a PushToken; a parse failure becomes an
		// invalid-model ApplicationError, and a request failure becomes an SYError.
		CustomJsonHttpResponseHandler internalHandler = 
			new CustomJsonHttpResponseHandler()
		{
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    PushToken pushToken = new PushToken(response);
                    responseHandler.onSuccess(pushToken);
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
		
		// Delegates to the raw overload, which builds the parameters and performs the POST.
		create(guid, cr, regID, internalHandler);
	}	
		
		
	/**
	 * プッシュトークンを登録します。
	 * 
	 * ステータスコード 200 (OK) が返ってきたらトークンの登録完了です。
	 * 200以外が返ってきた場合はエラーです。リトライしてください。
	 * @param guid
	 * @param cr
	 * 
	 * @param regID
	 */
	public void create(
		String guid, 
		Credential cr,
		String regID,
		CustomJsonHttpResponseHandler responseHandler)
	{
        // For example, guid "abc" gives "/v1/users/abc/pushtokens".
        String path = "/v1/users/" + guid + "/pushtokens";

		Map<String, String> parameters = new HashMap<String, String>();
		
		// The token is stored even if null; cr must be non-null because its uiid field is read
		// directly.
		parameters.put("token", regID);
		parameters.put("uiid", cr.uiid);
		// Without ADM the protocol key is omitted entirely rather than sent empty.
		if(PushService.isADMAvailable()) {
			parameters.put("protocol", PUSH_PROTOCOL_ADM);
		}

        // POST carries token, uiid and the optional protocol; the outcome goes to responseHandler.
        this.client.post(null, path, parameters, null, responseHandler);
	}	
}
