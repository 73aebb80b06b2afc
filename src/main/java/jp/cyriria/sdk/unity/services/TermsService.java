/*
 * Lets Unity read and accept the terms of use and show the terms screen through TermsService_,
 * with each call on its own callInThread worker. Status and agreement results reach the
 * TermsHandler GameObject as DidGetStatus or DidAgree, carrying the Terms model's text. Failures
 * arrive as DidFail with error JSON.
 */
package jp.cyriria.sdk.unity.services;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.models.Terms;
import jp.cyriria.sdk.services.TermsService_;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;

public class TermsService extends Service {
    private static final String HANDLER = "TermsHandler";

    /**
     * Reads the current terms status; a null Terms is sent as {}.
     */
    public static void getStatus() {
        callInThread(new ServiceCommand() {
            @Override
            public void execute() {
                // The Activity is read when the worker runs the command, not when getStatus is
                // called.
                Activity activity = UnityPlayer.currentActivity;
                TermsService_ service = TermsService_.getInstance_(activity);
                service.getStatus(new ModelHttpResponseHandler<Terms>() {
                    @Override
                    public void onSuccess(Terms model) {
                        didSuccess(HANDLER, "DidGetStatus", model);
                    }

                    @Override
                    public void onFailure(SYError error) {
                        didFail(HANDLER, error);
                    }
                });
            }
        });
    }

    /**
     * Both agree overloads reply under DidAgree, so the reply does not show which form was used.
     */
    public static void agree() {
        callInThread(new ServiceCommand() {
            @Override
            public void execute() {
                Activity activity = UnityPlayer.currentActivity;
                TermsService_ service = TermsService_.getInstance_(activity);
                service.agree(new ModelHttpResponseHandler<Terms>() {
                    @Override
                    public void onSuccess(Terms model) {
                        didSuccess(HANDLER, "DidAgree", model);
                    }

                    @Override
                    public void onFailure(SYError error) {
                        didFail(HANDLER, error);
                    }
                });
            }
        });
    }

    /**
     * The four flags are passed to TermsService_.agree unchanged and in this order, ahead of the
     * response handler.
     */
    public static void agree(final boolean usepolicy, final boolean tradelaw, final boolean currency, final boolean privacypolicy) {
        callInThread(new ServiceCommand() {
            @Override
            public void execute() {
                Activity activity = UnityPlayer.currentActivity;
                TermsService_ service = TermsService_.getInstance_(activity);
                service.agree(usepolicy, tradelaw, currency, privacypolicy, new ModelHttpResponseHandler<Terms>() {
                    @Override
                    public void onSuccess(Terms model) {
                        didSuccess(HANDLER, "DidAgree", model);
                    }

                    @Override
                    public void onFailure(SYError error) {
                        didFail(HANDLER, error);
                    }
                });
            }
        });
    }

    /**
     * showTerms registers no handler and sends nothing back to TermsHandler itself; it only asks
     * TermsService_ to show the terms.
     */
    public static void showTerms() {
        callInThread(new ServiceCommand() {
            @Override
            public void execute() {
                Activity activity = UnityPlayer.currentActivity;
                TermsService_ service = TermsService_.getInstance_(activity);
                service.showTerms();
            }
        });
    }
}
