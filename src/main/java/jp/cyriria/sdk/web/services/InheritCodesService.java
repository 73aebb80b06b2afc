/*
 * Issues and extends account inheritance codes for a user through the injected HTTP client. Each
 * operation has two overloads. One builds the path and parameters and sends the request with a raw
 * JSON handler. The other wraps a caller's typed handler in an adapter and then calls the raw
 * overload. The adapter turns a successful JSON response into an InheritCode, and reports both
 * parse errors and transport failures through the typed handler's onFailure.
 */
package jp.cyriria.sdk.web.services;

import java.util.HashMap;
import java.util.Map;

import jp.cyriria.sdk.models.InheritCode;
import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.models.internal.ApplicationError;
import jp.cyriria.sdk.web.CustomJsonHttpResponseHandler;
import jp.cyriria.sdk.web.HttpClient;
import jp.cyriria.sdk.web.IHttpClient;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.json.JSONObject;

@EBean(scope = EBean.Scope.Singleton)
public class InheritCodesService {

    // インジェクション
    @Bean(HttpClient.class)
    protected IHttpClient client;

	/**
	 * 引き継ぎコードを発行します. <API>
	 * @param guid
	 * @param password 登録するパスワード
	 * @param responseHandler
	 */
	public void create(
		String guid, 
		String password,
		CustomJsonHttpResponseHandler responseHandler)
	{
        // The guid is concatenated as is, so guid "abc" gives "/v1/users/abc/inheritcodes"; a null
        // guid would become the text "null" in the path.
        String path = "/v1/users/" + guid + "/inheritcodes";

		// A new map is built for each call, so requests share no parameter state.
		Map<String, String> parameters = new HashMap<String, String>();
		// The password key is only added when a password is given; with a null password the POST
		// carries an empty parameter map.
		if(password != null) {
			parameters.put("password", password);
		};

        // Issuing a code is a POST to the collection path; the responseHandler receives the raw
        // JSON result or failure.
        this.client.post(null, path, parameters, null, responseHandler);	
	}

	/**
	 * 引き継ぎコードを発行します. <API>
	 * @param guid
	 * @param password 登録するパスワード
	 * @param responseHandler
	 */
	public void create(
		String guid, 
		String password,
		final ModelHttpResponseHandler<InheritCode> responseHandler)
	{
		// The adapter converts the raw JSON callbacks into typed InheritCode callbacks, so callers
		// never handle JSONObject directly.
		CustomJsonHttpResponseHandler internalHandler = 
			new CustomJsonHttpResponseHandler() 
		{
            @Override
            public void onSuccess(JSONObject response) {
                // If building the model from the response throws, the exception is turned into an
                // invalid-model ApplicationError carrying the response, so a malformed body
                // reaches onFailure rather than onSuccess.
                try {
                    InheritCode model = new InheritCode(response);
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
                // Transport or server failures are wrapped in an SYError that keeps both the
                // throwable and any JSON body.
                responseHandler.onFailure(new SYError(throwable, response));
            }
        };

		// Delegating to the raw overload keeps path and parameter building in one place for both
		// handler styles.
		create(guid, password, internalHandler);
	}

	/**
	 * 入力された引き継ぎコードの有効期限を延長します. <API>
	 * @param guid
	 * @param inheritCode 延長する引き継ぎコード
	 * @param password 登録するパスワード
	 * @param responseHandler
	 */
	public void update(
		String guid, 
		String inheritCode, 
		String password,
		CustomJsonHttpResponseHandler responseHandler)
	{
        // The code to extend is appended to the collection path, for example guid "abc" and code
        // "X1" give "/v1/users/abc/inheritcodes/X1".
        String path = 
			"/v1/users/" + guid + "/inheritcodes/" + inheritCode;

		Map<String, String> parameters = new HashMap<String, String>();
		// Unlike create, the password is put unconditionally, so a null password is stored as a
		// null map value.
		parameters.put("password", password);

        // Extending an existing code uses PUT on the code's own path.
        this.client.put(null, path, parameters, null, responseHandler);	
	}

	/**
	 * 入力された引き継ぎコードの有効期限を延長します. <API>
	 * @param guid
	 * @param inheritCode 延長する引き継ぎコード
	 * @param password 登録するパスワード
	 * @param responseHandler
	 */
	public void update(
		String guid, 
		String inheritCode, 
		String password,
		final ModelHttpResponseHandler<InheritCode> responseHandler)
	{
		// Same adapter as in the typed create: InheritCode on success, invalid-model error on a
		// parse failure, SYError on a request failure.
		CustomJsonHttpResponseHandler internalHandler = 
			new CustomJsonHttpResponseHandler() 
		{
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    InheritCode model = new InheritCode(response);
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

		// Hands the adapter to the raw update overload, which performs the PUT.
		update(guid, inheritCode, password, internalHandler);
	}

}
