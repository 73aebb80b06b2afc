package jp.cyriria.sdk.services.interfaces;

import jp.cyriria.sdk.models.User;
import jp.cyriria.sdk.web.ListHttpResponseHandler;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;

public interface IUserService {
    void get(String userId, ModelHttpResponseHandler<User> handler);

    /**
     * Fetches several users in one request by passing an array of ids.
     */
    void getList(String[] userIds, ListHttpResponseHandler<User> handler);
}
