/*
 * Fetches user records from UserService_ for Unity, either one by guid or several at once, with
 * each call on its own callInThread worker. Results go to the UserHandler GameObject as DidGet or
 * DidGetList with the model text, and errors go to DidFail.
 */
package jp.cyriria.sdk.unity.services;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import jp.cyriria.sdk.models.ModelList;
import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.models.User;
import jp.cyriria.sdk.services.UserService_;
import jp.cyriria.sdk.web.ListHttpResponseHandler;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;

public class UserService extends Service {
    private static final String HANDLER = "UserHandler";

    /**
     * One user per call; the reply carries that User's text, or {} if the model is null.
     */
    public static void get(final String guid) {
        callInThread(new ServiceCommand() {
            @Override
            public void execute() {
                Activity activity = UnityPlayer.currentActivity;
                UserService_ service = UserService_.getInstance_(activity);
                service.get(guid, new ModelHttpResponseHandler<User>() {

                    @Override
                    public void onSuccess(User model) {
                        didSuccess(HANDLER, "DidGet", model);
                    }

                    @Override
                    public void onFailure(SYError error) {
                        // Both lookups report errors to the same DidFail method, so overlapping
                        // get and getList failures cannot be told apart by method name.
                        didFail(HANDLER, error);
                    }
                });
            }
        });
    }

    /**
     * The guids array is handed to UserService_.getList as is; the whole list comes back in one
     * DidGetList message, or {} when the list is null.
     */
    public static void getList(final String[] guids) {
        callInThread(new ServiceCommand() {
            @Override
            public void execute() {
                Activity activity = UnityPlayer.currentActivity;
                UserService_ service = UserService_.getInstance_(activity);
                service.getList(guids, new ListHttpResponseHandler<User>() {

                    @Override
                    public void onSuccess(ModelList<User> result) {
                        didSuccess(HANDLER, "DidGetList", result);
                    }

                    @Override
                    public void onFailure(SYError error) {
                        didFail(HANDLER, error);
                    }
                });
            }
        });
    }
}
