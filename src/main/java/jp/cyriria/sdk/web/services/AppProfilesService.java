/*
 * Reads and updates a user's per-app profile under /v1/apps/{appId}/profiles. It can read one
 * profile by guid, read several at once through a comma-joined guids query parameter, or send a
 * PUT that carries only the fields passed as non-null. Each operation has a raw overload taking a
 * CustomJsonHttpResponseHandler and a typed overload that wraps the caller's handler. The wrapper
 * builds an AppProfile or a ModelList of AppProfile from the JSON and then calls the raw overload.
 * Model-building exceptions become invalid-model errors with the raw response, and request
 * failures become SYError.
 */
package jp.cyriria.sdk.web.services;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.cyriria.sdk.models.AppProfile;
import jp.cyriria.sdk.models.ModelList;
import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.models.appprofile.Param;
import jp.cyriria.sdk.models.internal.ApplicationError;
import jp.cyriria.sdk.web.CustomJsonHttpResponseHandler;
import jp.cyriria.sdk.web.HttpClient;
import jp.cyriria.sdk.web.IHttpClient;
import jp.cyriria.sdk.web.ListHttpResponseHandler;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.json.JSONObject;

/**
 * AppProfile API
 *
 */
@EBean(scope = EBean.Scope.Singleton)
public class AppProfilesService {

    @Bean(HttpClient.class)
    protected IHttpClient client;

    /**
     * get user app profile data
     * 
     * @param guid
     * @param appId
     * @param responseHandler
     */
    public void get(String guid, String appId, CustomJsonHttpResponseHandler responseHandler) {
        // appId comes first in the path even though guid is the first parameter; guid u1 with
        // appId a9 gives /v1/apps/a9/profiles/u1.
        String path = "/v1/apps/" + appId + "/profiles/" + guid;
        client.get(null, path, null, null, responseHandler);
    }

    public void get(String guid, String appId, final ModelHttpResponseHandler<AppProfile> responseHandler) {
        CustomJsonHttpResponseHandler internalHandler = new CustomJsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    AppProfile model = new AppProfile(response);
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
        get(guid, appId, internalHandler);
    }

    /**
     * A null array throws NullPointerException at guids.length before any request is sent.
     */
    public void getList(String[] guids, String appId, CustomJsonHttpResponseHandler responseHandler) {
        String path = "/v1/apps/" + appId + "/profiles";
        Map<String, String> parameters = new HashMap<String, String>();
        String uids_str = "";
        // Each guid is followed by a comma, so ["u1", "u2"] builds u1,u2, before the trim below.
        for (int i = 0; i < guids.length; i++) {
            uids_str = uids_str + guids[i] + ",";
        }
        // drop the trailing comma
        if (uids_str.length() > 0) {
            // This is skipped for an empty array, so guids is then sent as an empty string; for
            // u1,u2, it leaves u1,u2.
            uids_str = uids_str.substring(0, uids_str.length() - 1);
        }
        parameters.put("guids", uids_str);
        client.get(null, path, parameters, null, responseHandler);
    }

    public void getList(String[] guids, String appId, final ListHttpResponseHandler<AppProfile> responseHandler) {
        CustomJsonHttpResponseHandler internalHandler = new CustomJsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // ModelList parses the list response using AppProfile.class as the element
                    // type, and any exception here goes to onFailure.
                    ModelList<AppProfile> list = new ModelList<AppProfile>(AppProfile.class, response);
                    responseHandler.onSuccess(list);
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
        getList(guids, appId, internalHandler);
    }

    public void update(String guid, String appId, String level, String nickname, String url, String avatarUrl, String birthday,
            List<Param> params, CustomJsonHttpResponseHandler responseHandler) {
        String path = "/v1/apps/" + appId + "/profiles/" + guid;
        // Only fields passed as non-null are added, so a null argument leaves its key out of the
        // request, while an empty string is still sent.
        Map<String, String> parameters = new HashMap<String, String>();
        if (level != null) {
            parameters.put("level", level);
        }
        if (nickname != null) {
            parameters.put("nickname", nickname);
        }
        if (url != null) {
            parameters.put("url", url);
        }
        if (avatarUrl != null) {
            // The form parameter name is avatar_url, not the Java parameter name.
            parameters.put("avatar_url", avatarUrl);
        }
        if (birthday != null) {
            parameters.put("birthday", birthday);
        }
        if (params != null) {
            // Gson serializes the whole Param list into one JSON array string under params, and an
            // empty list is sent as [].
            Gson gson = new Gson();
            String json = gson.toJson(params);
            parameters.put("params", json);
        }
        // Updates go out as PUT, unlike the GET reads above.
        client.put(null, path, parameters, null, responseHandler);
    }

    public void update(String guid, String appId, String level, String nickname, String url, String avatarUrl, String birthday,
            List<Param> params, final ModelHttpResponseHandler<AppProfile> responseHandler) {
        CustomJsonHttpResponseHandler internalHandler = new CustomJsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // The update response is parsed as a single AppProfile, the same as for get.
                    AppProfile model = new AppProfile(response);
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
        update(guid, appId, level, nickname, url, avatarUrl, birthday, params, internalHandler);
    }
}
