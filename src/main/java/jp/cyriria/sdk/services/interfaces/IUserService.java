package jp.cyriria.sdk.services.interfaces;

import jp.cyriria.sdk.models.User;
import jp.cyriria.sdk.web.ListHttpResponseHandler;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;

public interface IUserService {
    void get(String guid, ModelHttpResponseHandler<User> handler);

    /**
     * Fetches several users in one request by passing an array of guids.
     */
    void getList(String[] guids, ListHttpResponseHandler<User> handler);
}
