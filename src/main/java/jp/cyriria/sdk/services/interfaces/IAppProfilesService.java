package jp.cyriria.sdk.services.interfaces;

import java.util.List;

import jp.cyriria.sdk.models.AppProfile;
import jp.cyriria.sdk.models.appprofile.Param;
import jp.cyriria.sdk.web.ListHttpResponseHandler;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;

public interface IAppProfilesService {
    void get(String applicationId, String appProfileId, ModelHttpResponseHandler<AppProfile> handler);

    /**
     * Takes an array of application ids, so several profiles come back in one list response.
     */
    void getList(String[] applicationIds, String language, ListHttpResponseHandler<AppProfile> handler);

    /**
     * Update takes both language and languageCode alongside params; callers must supply each.
     */
    void update(String applicationId, String appProfileId, String language, String imageUrl, String languageCode, List<Param> params, ModelHttpResponseHandler<AppProfile> handler);
}
