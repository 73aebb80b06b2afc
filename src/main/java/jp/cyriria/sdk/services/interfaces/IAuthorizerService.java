/*
 * Declares the ways a user obtains a Session: account, Twitter, Facebook, mail address, device,
 * reset by access token, and a code with a password. Each of these reports through
 * AuthorizeHandler. Account settings report through SettingHandler instead, which returns no
 * Session.
 */
package jp.cyriria.sdk.services.interfaces;

import android.app.Activity;

import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.models.Session;

public interface IAuthorizerService {

    void authorizeWithAccount(String lang, Activity activity, AuthorizeHandler handler);

    void loginByTwitter(String lang, Activity activity, AuthorizeHandler handler);

    void loginByFacebook(String lang, Activity activity, AuthorizeHandler handler);

    void loginByMailAddress(String lang, Activity activity, AuthorizeHandler handler);

    void authorizeWithDevice(String lang, Activity activity, AuthorizeHandler handler);

    void reset(String accessToken, Activity activity, AuthorizeHandler handler);

    /**
     * The parameter order differs from the other authorize methods here: the Activity comes first
     * and the language last.
     */
    void authorizeWithCode(Activity activity, String code, String password, String lang, AuthorizeHandler handler);

    void accountSetting(Activity activity, SettingHandler handler);

    /**
     * Overload of authorizeWithCode with an exclusive flag; the other overload lacks it.
     */
    void authorizeWithCode(Activity activity, String code, String password, boolean exclusive, String lang, AuthorizeHandler handler);

    /**
     * There are three outcomes: onAuthorized with the Session, onCancel, or onFailure with an
     * SYError.
     */
    interface AuthorizeHandler {
        void onAuthorized(Session session);

        void onCancel();

        void onFailure(SYError error);
    }

    interface SettingHandler {
        void onSuccess();

        void onCancel();

        void onFailure(SYError error);
    }
}
