/*
 * Bridges Unity to the SNS features of SNSService_: listing linked providers, reading and linking
 * Facebook and Twitter accounts, posting, and unlinking. Each method runs on its own worker thread
 * through callInThread, resolves SNSService_ for the current Unity Activity, and hands it a
 * callback. Successes go to the SnsHandler GameObject under a Did* method name. Failures, and also
 * cancelled connects, go to DidFail with error JSON. Connect and post results carry no server
 * model, so a synthetic SNSResult with status success is built and sent instead.
 */
package jp.cyriria.sdk.unity.services;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import jp.cyriria.sdk.models.Delete;
import jp.cyriria.sdk.models.ModelList;
import jp.cyriria.sdk.models.SNSResult;
import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.models.UserSNS;
import jp.cyriria.sdk.models.internal.ApplicationError;
import jp.cyriria.sdk.services.SNSService_;
import jp.cyriria.sdk.services.interfaces.ISNSService;
import jp.cyriria.sdk.sns.PostFacebook;
import jp.cyriria.sdk.sns.PostTwitter;
import jp.cyriria.sdk.web.ListHttpResponseHandler;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class SnsService extends Service {
    private static final String HANDLER = "SnsHandler";

    /**
     * Sends the provider list as DidConnectedProviders; a null list arrives as {}.
     */
    public static void getConnectedProviders() {
        callInThread(new ServiceCommand() {
            @Override
            public void execute() {
                // Read when the worker thread runs the command, not when getConnectedProviders is
                // called.
                Activity activity = UnityPlayer.currentActivity;
                SNSService_ service = SNSService_.getInstance_(activity);
                // The handler delivers a ModelList, so the reply is built by the ModelList
                // overload of didSuccess and carries the whole list in one message.
                service.getConnectedProviders(new ListHttpResponseHandler<UserSNS>() {
                    @Override
                    public void onFailure(SYError error) {
                        didFail(HANDLER, error);
                    }

                    @Override
                    public void onSuccess(ModelList<UserSNS> list) {
                        didSuccess(HANDLER, "DidConnectedProviders", list);
                    }
                });
            }
        });
    }

    /**
     * On success the UserSNS model's text goes to DidGetFacebookInfo; errors go to DidFail, not
     * DidGetFacebookInfoFail.
     */
    public static void getFacebookInfo() {
        callInThread(new ServiceCommand() {
            @Override
            public void execute() {
                Activity activity = UnityPlayer.currentActivity;
                SNSService_ service = SNSService_.getInstance_(activity);
                service.getFacebookInfo(new ModelHttpResponseHandler<UserSNS>() {
                    @Override
                    public void onFailure(SYError error) {
                        didFail(HANDLER, error);
                    }

                    @Override
                    public void onSuccess(UserSNS model) {
                        didSuccess(HANDLER, "DidGetFacebookInfo", model);
                    }
                });
            }
        });
    }

    /**
     * Mirrors getFacebookInfo, replying DidGetTwitterInfo on success.
     */
    public static void getTwitterInfo() {
        callInThread(new ServiceCommand() {
            @Override
            public void execute() {
                Activity activity = UnityPlayer.currentActivity;
                SNSService_ service = SNSService_.getInstance_(activity);
                service.getTwitterInfo(new ModelHttpResponseHandler<UserSNS>() {
                    @Override
                    public void onFailure(SYError error) {
                        didFail(HANDLER, error);
                    }

                    @Override
                    public void onSuccess(UserSNS model) {
                        didSuccess(HANDLER, "DidGetTwitterInfo", model);
                    }
                });

            }
        });
    }

    /**
     * Links a Facebook account; the current Activity is used both to find the service and as an
     * argument to connectToFacebook, which answers through the three ConnectHandler callbacks.
     */
    public static void connectToFacebook() {
        callInThread(new ServiceCommand() {
            @Override
            public void execute() {
                Activity activity = UnityPlayer.currentActivity;
                SNSService_ service = SNSService_.getInstance_(activity);
                service.connectToFacebook(activity, new ISNSService.ConnectHandler() {
                    @Override
                    public void onConnected() {
                        // Starts as an empty SNSResult so that something is still sent if the JSON
                        // step throws; normally the reply is built from {"status":"success"}.
                        SNSResult model = new SNSResult();
                        JSONObject data = new JSONObject();
                        try {
                            data.put("status", "success");
                            model = new SNSResult(data);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        didSuccess(HANDLER, "DidConnectToFacebook", model);
                    }

                    @Override
                    public void onCancel() {
                        didFail(HANDLER, ApplicationError.canceledError());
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
     * Same flow as connectToFacebook, replying DidConnectToTwitter on success and DidFail on
     * cancel or error.
     */
    public static void connectToTwitter() {
        callInThread(new ServiceCommand() {
            @Override
            public void execute() {
                Activity activity = UnityPlayer.currentActivity;
                SNSService_ service = SNSService_.getInstance_(activity);
                service.connectToTwitter(activity, new ISNSService.ConnectHandler() {
                    @Override
                    public void onConnected() {
                        SNSResult model = new SNSResult();
                        JSONObject data = new JSONObject();
                        try {
                            data.put("status", "success");
                            model = new SNSResult(data);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        didSuccess(HANDLER, "DidConnectToTwitter", model);
                    }

                    @Override
                    public void onCancel() {
                        didFail(HANDLER, ApplicationError.canceledError());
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
     * This text-only post and the overload with separate Facebook fields both reply
     * DidPostToFacebook, so the reply alone does not show which one was called.
     */
    public static void postToFacebook(final String message) {
        callInThread(new ServiceCommand() {
            @Override
            public void execute() {
                Activity activity = UnityPlayer.currentActivity;
                SNSService_ service = SNSService_.getInstance_(activity);
                service.postToFacebook(activity, message, new ISNSService.PostHandler() {
                    @Override
                    public void onPost() {
                        Log.d(HANDLER, "Message has been posted to facebook ");
                        SNSResult model = new SNSResult();
                        JSONObject data = new JSONObject();
                        try {
                            data.put("status", "success");
                            model = new SNSResult(data);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Unity receives the toString() text of the SNSResult built from
                        // {"status":"success"}, the same shape as the connect replies.
                        didSuccess(HANDLER, "DidPostToFacebook", model);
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
     * Text-only Twitter post; it shares DidPostToTwitter with the nine-argument overload.
     */
    public static void postToTwitter(final String message) {
        callInThread(new ServiceCommand() {
            @Override
            public void execute() {
                Activity activity = UnityPlayer.currentActivity;
                SNSService_ service = SNSService_.getInstance_(activity);
                // Passes the raw message string, whereas the other overload passes a PostTwitter
                // built from separate fields.
                service.postToTwitter(activity, message, new ISNSService.PostHandler() {
                    @Override
                    public void onPost() {
                        Log.d(HANDLER, "Message has been posted to twitter ");
                        SNSResult model = new SNSResult();
                        JSONObject data = new JSONObject();
                        try {
                            data.put("status", "success");
                            model = new SNSResult(data);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        didSuccess(HANDLER, "DidPostToTwitter", model);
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
     * Unlinks Facebook and sends the Delete model the service returns as DidDisconnectFacebook.
     */
    public static void disconnectFacebook() {
        callInThread(new ServiceCommand() {
            @Override
            public void execute() {
                Activity activity = UnityPlayer.currentActivity;
                SNSService_ service = SNSService_.getInstance_(activity);
                service.disconnectFacebook(new ModelHttpResponseHandler<Delete>() {
                    @Override
                    public void onFailure(SYError error) {
                        didFail(HANDLER, error);
                    }

                    @Override
                    public void onSuccess(Delete model) {
                        didSuccess(HANDLER, "DidDisconnectFacebook", model);
                    }
                });
            }
        });
    }

    /**
     * Same as disconnectFacebook for Twitter, replying DidDisconnectTwitter.
     */
    public static void disconnectTwitter() {
        callInThread(new ServiceCommand() {
            @Override
            public void execute() {
                Activity activity = UnityPlayer.currentActivity;
                SNSService_ service = SNSService_.getInstance_(activity);
                service.disconnectTwitter(new ModelHttpResponseHandler<Delete>() {
                    @Override
                    public void onFailure(SYError error) {
                        didFail(HANDLER, error);
                    }

                    @Override
                    public void onSuccess(Delete model) {
                        didSuccess(HANDLER, "DidDisconnectTwitter", model);
                    }
                });
            }
        });
    }

    /**
     * All nine fields arrive from Unity as strings, including the coordinates and flags. They are
     * passed unchanged and in this order to the PostTwitter constructor, and no conversion happens
     * here.
     */
    public static void postToTwitter(final String status,
                                     final String inReplyId,
                                     final String possiblySensitive,
                                     final String lat,
                                     final String lng,
                                     final String placeId,
                                     final String displayCoordinates,
                                     final String trimUser,
                                     final String mediaIds) {
        callInThread(new ServiceCommand() {
            @Override
            public void execute() {
                Activity activity = UnityPlayer.currentActivity;
                SNSService_ service = SNSService_.getInstance_(activity);
                // Reply handling matches the text-only postToTwitter: a synthetic success
                // SNSResult on post, DidFail on error.
                service.postToTwitter(activity, new PostTwitter(status, inReplyId, possiblySensitive, lat, lng, placeId, displayCoordinates, trimUser, mediaIds), new ISNSService.PostHandler() {
                    @Override
                    public void onPost() {
                        Log.d(HANDLER, "Message has been posted to twitter ");
                        SNSResult model = new SNSResult();
                        JSONObject data = new JSONObject();
                        try {
                            data.put("status", "success");
                            model = new SNSResult(data);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        didSuccess(HANDLER, "DidPostToTwitter", model);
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
     * The eleven Facebook fields are all strings and are forwarded unchanged, in this order, to
     * the PostFacebook constructor, so a caller that swaps two arguments gets no error at this
     * point.
     */
    public static void postToFacebook(final String message,
                                      final String link,
                                      final String picture,
                                      final String name,
                                      final String caption,
                                      final String description,
                                      final String actions,
                                      final String place,
                                      final String tags,
                                      final String privacy,
                                      final String objectAttachment) {
        callInThread(new ServiceCommand() {
            @Override
            public void execute() {
                Activity activity = UnityPlayer.currentActivity;
                SNSService_ service = SNSService_.getInstance_(activity);
                // Reply handling matches the text-only postToFacebook: DidPostToFacebook with a
                // synthetic success SNSResult, or DidFail.
                service.postToFacebook(activity, new PostFacebook(message, link, picture, name, caption, description, actions, place, tags, privacy, objectAttachment), new ISNSService.PostHandler() {
                    @Override
                    public void onPost() {
                        Log.d(HANDLER, "Message has been posted to facebook ");
                        SNSResult model = new SNSResult();
                        JSONObject data = new JSONObject();
                        try {
                            data.put("status", "success");
                            model = new SNSResult(data);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        didSuccess(HANDLER, "DidPostToFacebook", model);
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
