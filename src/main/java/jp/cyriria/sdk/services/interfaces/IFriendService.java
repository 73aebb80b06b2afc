package jp.cyriria.sdk.services.interfaces;

import jp.cyriria.sdk.models.Delete;
import jp.cyriria.sdk.models.UserFriend;
import jp.cyriria.sdk.web.ListHttpResponseHandler;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;

public interface IFriendService {
    void add(String friendId, ModelHttpResponseHandler<UserFriend> handler);

    /**
     * Removal returns a Delete model rather than the friend.
     */
    void remove(String friendId, ModelHttpResponseHandler<Delete> handler);

    void get(String friendId, ModelHttpResponseHandler<UserFriend> handler);

    /**
     * Listing by limit and offset; limit, offset and filter are passed through as given.
     */
    void getList(String guid, int limit, int offset, String filter, ListHttpResponseHandler<UserFriend> handler);
}
