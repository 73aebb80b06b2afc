/*
 * Manages a user's friendships over HTTP. create posts target_guid to
 * /v1/users/{guid}/friendships, delete and get address /friendships/{friendId}, and getList reads
 * the collection with paging and a filter. Each raw overload takes a
 * CustomJsonHttpResponseHandler, and each typed overload wraps a model or list handler, building
 * UserFriend, Delete or ModelList<UserFriend> from the reply. Parse errors are reported as
 * ApplicationError.invalidModelError and request failures as SYError; client is assigned by
 * UserFriendService_.init_.
 */
package jp.cyriria.sdk.web.services;

import java.util.HashMap;
import java.util.Map;

import jp.cyriria.sdk.models.Delete;
import jp.cyriria.sdk.models.ModelList;
import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.models.UserFriend;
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
public class UserFriendService {
	@Bean(HttpClient.class)
	protected IHttpClient client;

	public void create(String guid, String friendId,
			CustomJsonHttpResponseHandler responseHandler) {
		String path = "/v1/users/" + guid + "/friendships";

		Map<String, String> parameters = new HashMap<String, String>();
		// friendId is sent in the body as target_guid, whereas delete and get place it in the
		// path.
		parameters.put("target_guid", friendId);

		client.post(null, path, parameters, null, responseHandler);
	}

	public void create(String guid, String friendId,
			final ModelHttpResponseHandler<UserFriend> responseHandler) {
		CustomJsonHttpResponseHandler internalHandler = new CustomJsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				try {
					UserFriend model = new UserFriend(response);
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

		this.create(guid, friendId, internalHandler);
	}

	public void delete(String guid, String friendId,
			CustomJsonHttpResponseHandler responseHandler) {
		String path = "/v1/users/" + guid + "/friendships/" + friendId;

		// An empty map is passed here, while get below passes null for its parameters.
		Map<String,String> parameters = new HashMap<String, String>();

		client.delete(null, path, parameters, null, responseHandler);
	}

	public void delete(String guid, String friendId,
			final ModelHttpResponseHandler<Delete> responseHandler) {
		CustomJsonHttpResponseHandler internalHandler = new CustomJsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				try {
					Delete model = new Delete(response);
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

		this.delete(guid, friendId, internalHandler);
	}

	public void getList(String guid, int limit, int offset,
			String filter,
			CustomJsonHttpResponseHandler responseHandler) {
		String path = "/v1/users/" + guid + "/friendships";

		Map<String, String> parameters = new HashMap<String, String>();
		// Paging values go out as decimal strings, e.g. limit 20 and offset 40 send limit=20 and
		// offset=40; no range check is made here, so negative values pass through.
		parameters.put("offset", Integer.toString(offset));
		parameters.put("limit", Integer.toString(limit));
		// filter is put even when null, so a null filter reaches the client as a null value
		// instead of being left out.
		parameters.put("filter", filter);

		client.get(null, path, parameters, null, responseHandler);
	}

	public void getList(String guid, int limit, int offset,
			String filter,
			final ListHttpResponseHandler<UserFriend> responseHandler) {
		CustomJsonHttpResponseHandler internalHandler = new CustomJsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				try {
					// The element class is passed along with the whole reply. Any exception from
					// building the list, or from the caller's onSuccess, is reported through
					// onFailure.
					ModelList<UserFriend> list = new ModelList<UserFriend>(
							UserFriend.class, response);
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

		// The raw overload is chosen by internalHandler's static type, so the typed and raw
		// getList share one request path.
		this.getList(guid, limit, offset, filter, internalHandler);
	}

	public void get(String guid, String friendId,
			CustomJsonHttpResponseHandler responseHandler) {
		String path = "/v1/users/" + guid + "/friendships/" + friendId;

		client.get(null, path, null, null, responseHandler);
	}

	public void get(String guid, String friendId,
			final ModelHttpResponseHandler<UserFriend> responseHandler) {
		CustomJsonHttpResponseHandler internalHandler = new CustomJsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				try {
					UserFriend model = new UserFriend(response);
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

		this.get(guid, friendId, internalHandler);
	}
}
