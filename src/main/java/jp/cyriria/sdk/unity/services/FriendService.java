/*
 * Exposes friend operations to Unity as static entry points. Each one queues a Service command
 * that gets the FriendService_ for the current Unity activity, issues the request and reports the
 * result to the Unity object FriendHandler. Success sends the returned model under DidAdd, DidGet,
 * DidRemove or DidGetList. Every failure goes through Service.didFail, so Unity has one error path
 * for all four operations. Calls return at once, and results arrive later as messages.
 */
package jp.cyriria.sdk.unity.services;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import jp.cyriria.sdk.models.Delete;
import jp.cyriria.sdk.models.ModelList;
import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.models.UserFriend;
import jp.cyriria.sdk.services.FriendService_;
import jp.cyriria.sdk.web.ListHttpResponseHandler;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;

public class FriendService extends Service {
    private static final String HANDLER = "FriendHandler";

    public static void add(final String friendId)
    {
        callInThread(new ServiceCommand() {
            @Override
            public void execute() {
                // The activity is read when the command runs, not when the call is made, so the
                // request uses whichever Unity activity is current at that moment.
                Activity activity = UnityPlayer.currentActivity;
                FriendService_ service = FriendService_.getInstance_(activity);

                service.add(friendId, new ModelHttpResponseHandler<UserFriend>() {
                    @Override
                    public void onSuccess(final UserFriend model) {
                        Service.didSuccess(HANDLER, "DidAdd", model);
                    }

                    @Override
                    public void onFailure(SYError error) {
                        Service.didFail(HANDLER, error);
                    }
                });
            }
        });
    }

    public static void get(final String friendId)
    {
        callInThread(new ServiceCommand() {
            @Override
            public void execute() {
                Activity activity = UnityPlayer.currentActivity;
                FriendService_ service = FriendService_.getInstance_(activity);

                service.get(friendId, new ModelHttpResponseHandler<UserFriend>() {
                    @Override
                    public void onSuccess(final UserFriend model) {
                        Service.didSuccess(HANDLER, "DidGet", model);
                    }

                    @Override
                    public void onFailure(SYError error) {
                        Service.didFail(HANDLER, error);
                    }
                });
            }
        });
    }

    public static void remove(final String friendId)
    {
        callInThread(new ServiceCommand() {
            @Override
            public void execute() {
                Activity activity = UnityPlayer.currentActivity;
                FriendService_ service = FriendService_.getInstance_(activity);

                // Removal returns a Delete model rather than the friend, and that Delete is what
                // Unity receives as DidRemove.
                service.remove(friendId, new ModelHttpResponseHandler<Delete>() {
                    @Override
                    public void onSuccess(final Delete model) {
                        Service.didSuccess(HANDLER, "DidRemove", model);
                    }

                    @Override
                    public void onFailure(SYError error) {
                        Service.didFail(HANDLER, error);
                    }
                });
            }
        });
    }

    /**
     * Passes guid, limit, offset and conditions through unchanged, so paging and filtering are
     * left to FriendService_. The whole ModelList is sent as DidGetList.
     */
    public static void getList(final String guid, final int limit, final int offset, final String conditions)
    {
        callInThread(new ServiceCommand() {
            @Override
            public void execute() {
                Activity activity = UnityPlayer.currentActivity;
                FriendService_ service = FriendService_.getInstance_(activity);

                service.getList(guid, limit, offset, conditions, new ListHttpResponseHandler<UserFriend>() {
                    @Override
                    public void onSuccess(ModelList<UserFriend> list) {
                        Service.didSuccess(HANDLER, "DidGetList",list);
                    }

                    @Override
                    public void onFailure(SYError cyririaError) {
                        Service.didFail(HANDLER, cyririaError);
                    }
                });
            }
        });
    }
}
