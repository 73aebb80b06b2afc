/*
 * Declares Facebook and Twitter links: connect from an Activity with ConnectHandler, disconnect
 * returning a Delete model, fetch the linked UserSNS, and post. Each network has three post
 * overloads: every field as a separate string, the message or status alone, or a PostFacebook or
 * PostTwitter object. getConnectedProviders lists the linked accounts as UserSNS.
 */
package jp.cyriria.sdk.services.interfaces;

import android.app.Activity;

import jp.cyriria.sdk.models.Delete;
import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.models.UserSNS;
import jp.cyriria.sdk.sns.PostFacebook;
import jp.cyriria.sdk.sns.PostTwitter;
import jp.cyriria.sdk.web.ListHttpResponseHandler;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;

public interface ISNSService {
    void connectToFacebook(Activity activity, ConnectHandler handler);

    void disconnectFacebook(ModelHttpResponseHandler<Delete> handler);

    void getFacebookInfo(ModelHttpResponseHandler<UserSNS> handler);

    void postToFacebook(Activity activity, String message, String link, String picture, String name, String caption, String description, String actions, String place, String tags, String privacy, String objectAttachment, PostHandler handler);

    void postToFacebook(Activity activity, String message, PostHandler handler);

    void postToFacebook(Activity activity, PostFacebook post, PostHandler handler);

    void connectToTwitter(Activity activity, ConnectHandler handler);

    void disconnectTwitter(ModelHttpResponseHandler<Delete> handler);

    void getTwitterInfo(ModelHttpResponseHandler<UserSNS> handler);

    /**
     * lat, lng and flags such as possiblySensitive and trimUser are all passed as Strings, not as
     * numbers or booleans.
     */
    void postToTwitter(Activity activity, String status, String inReplyToStatusId, String possiblySensitive, String lat, String lng, String placeId, String displayCoordinates, String trimUser, String mediaIds, PostHandler handler);

    void postToTwitter(Activity activity, String status, PostHandler handler);

    void postToTwitter(Activity activity, PostTwitter post, PostHandler handler);

    void getConnectedProviders(ListHttpResponseHandler<UserSNS> handler);

    public interface PostHandler {
        void onPost();

        void onFailure(SYError error);
    }

    /**
     * onConnected carries no data; the linked account's UserSNS is read separately through
     * getFacebookInfo or getTwitterInfo.
     */
    public interface ConnectHandler {
        void onConnected();

        void onCancel();

        void onFailure(SYError error);
    }
}
