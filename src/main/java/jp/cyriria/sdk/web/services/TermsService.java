/*
 * Reads and updates a user's terms-of-use agreement state for one application and platform. The
 * read is a GET and the update a PUT, both on the same user terms path. Each sends app_id and
 * platform as parameters, and the update adds the agreement entries as well. Typed overloads wrap
 * a ModelHttpResponseHandler<Terms> in an adapter that parses a Terms model, then call the
 * raw-JSON overload.
 */
package jp.cyriria.sdk.web.services;

import java.util.HashMap;
import java.util.Map;

import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.models.Terms;
import jp.cyriria.sdk.models.internal.ApplicationError;
import jp.cyriria.sdk.web.CustomJsonHttpResponseHandler;
import jp.cyriria.sdk.web.HttpClient;
import jp.cyriria.sdk.web.IHttpClient;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.json.JSONObject;

@EBean(scope = EBean.Scope.Singleton)
public class TermsService {

    // インジェクション
    @Bean(HttpClient.class)
    protected IHttpClient client;

	/**
	 * 指定されたユーザーにおける規約への同意状況を取得します. <API>
	 * @param guid
	 * @param app_id 確認するアプリケーションのID
	 * @param platform 確認するプラットフォーム名
	 * @param responseHandler
	 */
	public void get(
		String guid, 
		String app_id,
		String platform,
		CustomJsonHttpResponseHandler responseHandler)
	{
        // For example, guid "abc" gives "/v1/users/abc/terms", the same path that update writes
        // to.
        String path = "/v1/users/" + guid + "/terms";

		Map<String, String> parameters = new HashMap<String, String>();
		// app_id and platform are sent as request parameters on the GET, and either is stored even
		// when null.
		parameters.put("app_id", app_id);
		parameters.put("platform", platform);

        this.client.get(null, path, parameters, null, responseHandler);
	}

	/**
	 * 指定されたユーザーにおける規約への同意状況を取得します. <API>
	 * @param guid
	 * @param app_id 確認するアプリケーションのID
	 * @param platform 確認するプラットフォーム名
	 * @param responseHandler
	 */
	public void get(
		String guid, 
		String app_id,
		String platform,
		final ModelHttpResponseHandler<Terms> responseHandler)
	{
		// The adapter parses Terms from the response; a parse failure becomes an invalid-model
		// ApplicationError, and a request failure becomes an SYError.
		CustomJsonHttpResponseHandler internalHandler = 
			new CustomJsonHttpResponseHandler()
		{
			@Override
			public void onSuccess(JSONObject response) {
				try {
					Terms model = new Terms(response);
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

		get(guid, app_id, platform, internalHandler);
	}	

	/**
	 * ユーザーの各利用規約への同意状況を更新します。<API>
	 * @param guid
	 * @param app_id 確認するアプリケーションのID
	 * @param platform 確認するプラットフォーム名
	 * @param agreements モデル名と同意状況のkey-valueのリスト
	 * @param responseHandler
	 */
	public void update(
		String guid, 
		String app_id,
		String platform,
		Map<String, String> agreements,
		CustomJsonHttpResponseHandler responseHandler)
	{
        // Uses the same path as get; only the method (PUT) and the parameters differ.
        String path = "/v1/users/" + guid + "/terms";

		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("app_id", app_id);
		parameters.put("platform", platform);
		// The agreements are added after app_id and platform, so an agreements key named app_id or
		// platform overwrites the value given by the argument. A null agreements map makes putAll
		// throw.
		parameters.putAll(agreements);

        // The PUT carries app_id, platform and one entry per agreement, for example a model name
        // mapped to its agreement value.
        this.client.put(null, path, parameters, null, responseHandler);
	}

	/**
	 * ユーザーの各利用規約への同意状況を更新します。<API>
	 * @param guid
	 * @param app_id 確認するアプリケーションのID
	 * @param platform 確認するプラットフォーム名
	 * @param agreements モデル名と同意状況のkey-valueのリスト
	 * @param responseHandler
	 */
	public void update(
		String guid, 
		String app_id,
		String platform,
		Map<String, String> agreements,
		final ModelHttpResponseHandler<Terms> responseHandler)
	{
		// In this adapter a Terms parse failure is reported as an SYError rather than as an
		// invalid-model ApplicationError.
		CustomJsonHttpResponseHandler internalHandler = 
			new CustomJsonHttpResponseHandler()
		{
			@Override
			public void onSuccess(JSONObject response) {
				try {
					Terms model = new Terms(response);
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

		// Delegates to the raw update overload, which merges the parameters and sends the PUT.
		update(guid, app_id, platform, agreements, internalHandler);
	}	
}
