package jp.cyriria.sdk.services.interfaces;

import java.util.List;

import jp.cyriria.sdk.models.AppProfile;
import jp.cyriria.sdk.models.appprofile.Param;
import jp.cyriria.sdk.web.ListHttpResponseHandler;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;

public interface IAppProfilesService {
    void get(String guid, String appId, ModelHttpResponseHandler<AppProfile> handler);

    /**
     * Takes an array of guids, so several profiles come back in one list response.
     */
    void getList(String[] guids, String appId, ListHttpResponseHandler<AppProfile> handler);

    /**
     * Updates the current user's profile in this app; a null field is left unchanged.
     */
    void update(String level, String nickname, String url, String avatarUrl, String birthday, List<Param> params, ModelHttpResponseHandler<AppProfile> handler);
}
