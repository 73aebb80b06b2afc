/*
 * Reads user profiles from /v1/profiles, singly by guid or several at once by a comma-joined guid
 * list, and sends a request to /v1/debugs/removeuser with no user argument. Raw overloads send
 * with a CustomJsonHttpResponseHandler; typed overloads wrap a model or list handler, building
 * User, ModelList<User> or Status from the reply. Parse errors go to
 * ApplicationError.invalidModelError and request failures to SYError. client is assigned by
 * UserService_.init_.
 */
package jp.cyriria.sdk.web.services;

import java.util.HashMap;
import java.util.Map;

import jp.cyriria.sdk.models.ModelList;
import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.models.Status;
import jp.cyriria.sdk.models.User;
import jp.cyriria.sdk.models.internal.ApplicationError;
import jp.cyriria.sdk.web.CustomJsonHttpResponseHandler;
import jp.cyriria.sdk.web.HttpClient;
import jp.cyriria.sdk.web.IHttpClient;
import jp.cyriria.sdk.web.ListHttpResponseHandler;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.json.JSONObject;

@EBean(scope = EBean.Scope.Singleton)
public class UserService {
	@Bean(HttpClient.class)
	protected IHttpClient client;

	public void get(String guid, CustomJsonHttpResponseHandler responseHandler) {
		String path = "/v1/profiles/" + guid;

		client.get(null, path, null, null, responseHandler);
	}

	public void get(String guid, final ModelHttpResponseHandler<User> responseHandler) {

		CustomJsonHttpResponseHandler internalHandler = new CustomJsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				try {
					User model = new User(response);
					responseHandler.onSuccess(model);
				} catch (Exception e) {
					e.printStackTrace();
					responseHandler.onFailure(ApplicationError.invalidModelError(e, response));
				}
			}

			@Override
			public void onFailure(Throwable e, JSONObject response) {
				responseHandler.onFailure(new SYError(e, response));
			}
		};

		this.get(guid, internalHandler);
	}

	public void getList(String[] guids, CustomJsonHttpResponseHandler responseHandler) {
		String path = "/v1/profiles/";

		Map<String, String> parameters = new HashMap<String, String>();
		String uids_str = "";
		// Appends each guid followed by a comma, e.g. {"a","b"} gives "a,b," before the trim
		// below; a null guids array throws NullPointerException here.
		for (int i = 0; i < guids.length; i++) {
			uids_str += guids[i] + ",";
		}
		// drop the trailing comma
		if (uids_str.length() > 0) {
			// Only reached when at least one guid was appended, so with an empty array the string
			// stays "" and guids="" is sent.
			uids_str = uids_str.substring(0, uids_str.length() - 1);
		}
		parameters.put("guids", uids_str);

		client.get(null, path, parameters, null, responseHandler);
	}

	public void getList(String[] guids,
			final ListHttpResponseHandler<User> responseHandler) {
		CustomJsonHttpResponseHandler internalHandler = new CustomJsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				try {
					ModelList<User> list = new ModelList<User>(User.class,
							response);
					responseHandler.onSuccess(list);

				} catch (Exception e) {
					e.printStackTrace();
					responseHandler.onFailure(ApplicationError
							.invalidModelError(e, response));
				}
			}

			@Override
			public void onFailure(Throwable e, JSONObject response) {
				responseHandler.onFailure(new SYError(e, response));
			}
		};

		this.getList(guids, internalHandler);
	}

	/**
	 * Sent as a GET with no parameters and no guid in the path.
	 */
	public void delete(CustomJsonHttpResponseHandler responseHandler) {
		String path = "/v1/debugs/removeuser";

		client.get(null, path, null, null, responseHandler);
	}

	public void delete(final ModelHttpResponseHandler<Status> responseHandler) {
		CustomJsonHttpResponseHandler internalHandler = new CustomJsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				try {
					// Status is built from the whole reply; an exception from the caller's
					// onSuccess also ends up in onFailure, since that call sits inside the try.
					Status model = new Status(response);
					responseHandler.onSuccess(model);
				} catch (Exception e) {
					e.printStackTrace();
					responseHandler.onFailure(ApplicationError
							.invalidModelError(e, response));
				}
			}

			@Override
			public void onFailure(Throwable e, JSONObject response) {
				responseHandler.onFailure(new SYError(e, response));
			}
		};

		this.delete(internalHandler);
	}
}
