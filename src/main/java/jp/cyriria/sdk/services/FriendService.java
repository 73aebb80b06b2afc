/*
 * Exposes friend operations by forwarding each request unchanged to UserFriendService, with
 * results delivered only through the caller's callback. get, add and remove fill in the current
 * user's guid from Platform. getList takes the guid from its caller, so the caller chooses whose
 * list is requested. Each method logs its name before forwarding.
 */
package jp.cyriria.sdk.services;

import android.util.Log;

import jp.cyriria.sdk.models.Delete;
import jp.cyriria.sdk.models.UserFriend;
import jp.cyriria.sdk.services.interfaces.IFriendService;
import jp.cyriria.sdk.services.interfaces.IPlatform;
import jp.cyriria.sdk.web.ListHttpResponseHandler;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;
import jp.cyriria.sdk.web.services.UserFriendService;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class FriendService implements IFriendService
{
    private static final String TAG = "FriendService";

    /**
     * Source of the current user's guid; it is set when FriendService_ first builds the singleton.
     */
    @Bean(Platform.class)
    IPlatform platform;

    @Bean
    UserFriendService userfriendService;

    @Override
    public void getList(String guid, int limit, int offset, String filter, ListHttpResponseHandler<UserFriend> callback)
    {
        Log.i(TAG, "getFriends");
        // limit, offset and filter pass through unchecked.
        userfriendService.getList(guid, limit, offset, filter, callback);
    }

    @Override
    public void get(String friendId, ModelHttpResponseHandler<UserFriend> callback)
    {
        Log.i(TAG, "getFriend");
        userfriendService.get(platform.getGuid(), friendId, callback);
    }

    @Override
    public void add(String friendId, ModelHttpResponseHandler<UserFriend> callback)
    {
        Log.i(TAG, "addFriend");
        userfriendService.create( platform.getGuid(), friendId, callback);
    }

    @Override
    public void remove(String friendId, ModelHttpResponseHandler<Delete> callback)
    {
        Log.i(TAG, "deleteFriend");
        userfriendService.delete(platform.getGuid(), friendId, callback);
    }
}
