/*
 * Lets Unity create inherit codes and change their passwords. Each static method queues a Service
 * command that gets the InheritCodeService_ for the current Unity activity and makes the request.
 * The InheritCode or the error is then reported to the Unity object InheritCodeHandler.
 */
package jp.cyriria.sdk.unity.services;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import jp.cyriria.sdk.models.InheritCode;
import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.services.InheritCodeService_;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;

public class InheritCodeService extends Service {
    private static final String HANDLER = "InheritCodeHandler";

    /**
     * Creates a new code protected by password; the result comes back to Unity as
     * DidCreateWithPassword.
     */
    public static void createWithPassword(final String password)
    {
        callInThread(new ServiceCommand() {
            @Override
            public void execute() {

                Activity activity = UnityPlayer.currentActivity;
                InheritCodeService_ service = InheritCodeService_.getInstance_(activity);

                service.createWithPassword(password, new ModelHttpResponseHandler<InheritCode>() {
                    @Override
                    public void onFailure(SYError error) {
                        Service.didFail(HANDLER, error);
                    }

                    @Override
                    public void onSuccess(final InheritCode model) {
                        Service.didSuccess(HANDLER, "DidCreateWithPassword", model);
                    }
                });
            }
        });
    }

    /**
     * Sets a new password on an existing code. Success is reported as DidResetPassword, not under
     * a name matching this method, so the Unity side must listen for that name.
     */
    public static void updatePassword(final String inheritCode, final String password)
    {
        callInThread(new ServiceCommand() {
            @Override
            public void execute() {

                Activity activity = UnityPlayer.currentActivity;
                InheritCodeService_ service = InheritCodeService_.getInstance_(activity);

                service.updatePassword(inheritCode, password, new ModelHttpResponseHandler<InheritCode>() {
                    @Override
                    public void onFailure(SYError error) {
                        Service.didFail(HANDLER, error);
                    }

                    @Override
                    public void onSuccess(final InheritCode model) {
                        Service.didSuccess(HANDLER, "DidResetPassword", model);
                    }
                });
            }
        });
    }
}
