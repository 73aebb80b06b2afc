package jp.cyriria.sdk.services.interfaces;

import jp.cyriria.sdk.models.Delete;
import jp.cyriria.sdk.models.UserFriend;
import jp.cyriria.sdk.web.ListHttpResponseHandler;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;

public interface IFriendService {
    void add(String userId, ModelHttpResponseHandler<UserFriend> handler);

    /**
     * Removal returns a Delete model rather than the friend.
     */
    void remove(String userId, ModelHttpResponseHandler<Delete> handler);

    void get(String userId, ModelHttpResponseHandler<UserFriend> handler);

    /**
     * Page-based listing; page, limit and sortBy are passed through as given.
     */
    void getList(String userId, int page, int limit, String sortBy, ListHttpResponseHandler<UserFriend> handler);
}
