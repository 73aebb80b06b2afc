/*
 * Runs the SDK's sign-in flows and keeps the state they share. Device sign-in and code sign-in go
 * straight to AuthService. Account, mail-address, external and settings flows instead open a page
 * through WebViewService. Each page flow first stores its handler in a field of its own and sets
 * currentAuthType, and onSuccess, onCancel or onFailure later use currentAuthType to choose which
 * handler to notify. So one of the opening methods must run before those callbacks. A successful
 * sign-in page then runs authorizeWithDevice with that flow's handler, which loads the session and
 * reports it.
 */
package jp.cyriria.sdk.services;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.models.Session;
import jp.cyriria.sdk.models.internal.ApplicationError;
import jp.cyriria.sdk.models.internal.ServiceType;
import jp.cyriria.sdk.models.internal.WebViewIdentifier;
import jp.cyriria.sdk.services.interfaces.IAuthorizerService;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;
import jp.cyriria.sdk.web.services.AuthService;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.json.JSONObject;

/**
 * A single shared instance lets the handlers, language and currentAuthType set when a page opens
 * still be there when the outcome callback arrives later.
 */
@EBean(scope = EBean.Scope.Singleton)
public class AuthorizerService implements IAuthorizerService
{
    public AuthorizerService()
    {
    }

    private static final String TAG = "Authorizer";

    @Bean(Platform.class)
    Platform platform;
    @RootContext
    protected Context context;
    @Bean
    WebViewService webViewService;
    @Bean
    protected AuthService authService;
    @Bean
    protected jp.cyriria.sdk.web.services.TermsService termsService;

    /**
     * Set to true by each method that opens a sign-in or settings page, and set back to false at
     * the start of each of the three outcome callbacks.
     */
    public boolean authorizingByWebView = false;

    /**
     * One handler per flow, kept until the same flow runs again. The outcome callbacks pick one by
     * currentAuthType, so starting a flow only replaces the handler of that flow.
     */
    public AuthorizeHandler authorizeWithDeviceHandler;
    public AuthorizeHandler authorizeWithAccountHandler;
    public SettingHandler settingHandler;
    public AuthorizeHandler loginByFacebookHandler;
    public AuthorizeHandler loginByMailAddressHandler;
    public AuthorizeHandler loginByTwitterHandler;
    // 0: device, 1: account, 2: setting, 3: mail address, 4: Facebook, 5: Twitter
    public int currentAuthType;
    /**
     * Set by the external and mail-address logins and passed on as the activity argument when
     * onSuccess runs authorizeWithDevice.
     */
    public Activity currentActivity;

    // IAuthorizerService

    @Override
    public void authorizeWithDevice(final String lang, final Activity activity, final AuthorizeHandler handler)
    {
        Log.i(TAG, "authorizeWithDevice");
        // Kept in a field so that onSuccess can pass the same language to authorizeWithDevice
        // after a page flow ends.
        language = lang;
        platform.setLanguage(lang);
        // The anonymous handlers below declare their own onSuccess(Session), which hides the outer
        // no-argument onSuccess by name. The outer one is therefore reached through this captured
        // reference.
        final AuthorizerService service = this;
        this.authService.get(platform.getCredential(), lang, platform.getStore(), platform.getCountry(),
                new ModelHttpResponseHandler<Session>() {
                    @Override
                    public void onSuccess(Session model)
                    {
                        Log.i(TAG, "authorizeWithDevice is successful");
                        // The session is stored before the handler is saved and onSuccess runs.
                        // The AUTH_DEVICE case then reads it back through platform.getSession()
                        // and passes it to onAuthorized.
                        platform.setSession(model);
                        authorizeWithDeviceHandler = handler;
                        currentAuthType = WebViewIdentifier.AUTH_DEVICE;
                        service.onSuccess();
                    }

                    @Override
                    public void onFailure(SYError error)
                    {
                        Log.i(TAG, "authorizeWithDevice has failed");
                        Log.i(TAG, "Do authorizeWithNewDevice");
                        // Only a NOT_FOUND error, meaning no user is known for this credential,
                        // leads to creating one with the same parameters. Any other error goes
                        // straight to the caller.
                        if(error.getCode() == ApplicationError.NOT_FOUND) {
                            authService.create(platform.getCredential(), lang, platform.getStore(), platform.getCountry(),
                                    new ModelHttpResponseHandler<Session>() {
                                        @Override
                                        public void onSuccess(Session model)
                                        {
                                            Log.i(TAG, "authorizeWithNewDevice is successful");
                                            platform.setSession(model);
                                            authorizeWithDeviceHandler = handler;
                                            currentAuthType = WebViewIdentifier.AUTH_DEVICE;
                                            service.onSuccess();
                                        }

                                        @Override
                                        public void onFailure(SYError error)
                                        {
                                            Log.i(TAG, "authorizeWithNewDevice has failed");
                                            handler.onFailure(error);
                                        }
                                    });
                        } else {
                            // On failure the handler is called directly and is not stored, so the
                            // stored device handler and currentAuthType are left as they were.
                            handler.onFailure(error);
                        }
                    }
                }
        );
    }

    @Override
    public void authorizeWithAccount(final String lang, final Activity activity, final AuthorizeHandler handler)
    {
        Log.i(TAG, "authorizeWithAccount");
        language = lang;
        platform.setLanguage(lang);
        // Handler and type are stored before the page opens, because the result comes back later
        // through onSuccess, onCancel or onFailure.
        this.authorizeWithAccountHandler = handler;
        this.currentAuthType = WebViewIdentifier.AUTH_ACCOUNT;
        authorizingByWebView = true;

        // The page sends the user to this custom-scheme URL when it is done. The external logins
        // use a return URL of their own, and the settings page builds its scheme from the
        // platform.
        String return_url = "enishsdk://" + "usersloginaction";
        String login_url = platform.getBaseUrl() + "/users/login";

        // パラメータセット
        login_url = setUrl(login_url);

        login_url = login_url + "&return_url=" + return_url;
        this.webViewService.open(currentAuthType, login_url, new int[]{ServiceType.Sound, ServiceType.WebView});
    }

    @Override
    public void authorizeWithCode(final Activity activity, final String code, final String password, final String lang, final AuthorizeHandler handler)
    {
        Log.i(TAG, "authorizeWithCode");
        language = lang;
        platform.setLanguage(lang);
        // This overload sends exclusive as false. The result goes straight to the caller's
        // handler, and currentAuthType and the stored handlers are left alone.
        authService.post(platform.getCredential(), code, password, false, lang , platform.getStore(), platform.getCountry(),
                new ModelHttpResponseHandler<Session>()
                {
                    @Override
                    public void onSuccess(Session session)
                    {
                        Log.i(TAG, "authorizeWithCode is successful");
                        platform.setSession(session);
                        handler.onAuthorized(session);
                    }

                    @Override
                    public void onFailure(SYError error)
                    {
                        Log.i(TAG, "authorizeWithCode has failed");
                        handler.onFailure(error);
                    }
                });
    }

    @Override
    public void authorizeWithCode(final Activity activity, final String code, final String password, final boolean exclusive, final String lang, final AuthorizeHandler handler)
    {
        Log.i(TAG, "authorizeWithCode");
        language = lang;
        platform.setLanguage(lang);
        // Same as the overload above, but the caller chooses the exclusive flag.
        authService.post(platform.getCredential(), code, password, exclusive, lang, platform.getStore(), platform.getCountry(),
                new ModelHttpResponseHandler<Session>()
                {
                    @Override
                    public void onSuccess(Session session)
                    {
                        Log.i(TAG, "authorizeWithCode is successful");
                        platform.setSession(session);
                        handler.onAuthorized(session);
                    }

                    @Override
                    public void onFailure(SYError error)
                    {
                        Log.i(TAG, "authorizeWithCode has failed");
                        handler.onFailure(error);
                    }
                });
    }

    /**
     * Empty until one of the sign-in methods sets it. accountSetting and reset do not change it.
     */
    private String language = "";
    @Override
    public void reset(String accessToken, final Activity activity, final AuthorizeHandler handler)
    {
        Log.i(TAG, "reset");

        // A null or empty token is turned down at once with an invalid-parameters error, and no
        // request is sent.
        if (accessToken == null || accessToken.isEmpty())
        {
            final JSONObject payload = ApplicationError.generatePayload("accessToken", "accessToken should not be null OR empty.");
            handler.onFailure(ApplicationError.invalidParametersError(payload));
            return;
        }
        this.authService.closeAndCreateNewUser(platform.getCredential(), accessToken,
                new ModelHttpResponseHandler<Session>()
                {
                    @Override
                    public void onSuccess(Session model)
                    {
                        Log.i(TAG, "authorizeWithDevice is successful");
                        // The additional uiid is saved before the new session is stored, and the
                        // handler is told only after both steps.
                        platform.saveAdditionalUiid();
                        platform.setSession(model);
                        handler.onAuthorized(model);
                    }

                    @Override
                    public void onFailure(SYError error)
                    {
                        Log.i(TAG, "reset has failed");
                        handler.onFailure(error);
                    }
                }
        );
    }

    @Override
    public void loginByFacebook(String lang, Activity activity, AuthorizeHandler handler) {
        Log.i(TAG, "loginByFacebook");
        language = lang;
        platform.setLanguage(lang);
        currentActivity = activity;
        loginByFacebookHandler = handler;
        authorizingByWebView = true;
        currentAuthType = WebViewIdentifier.AUTH_LOGINBYFACEBOOK;

        // The Facebook and Twitter logins share one return URL and differ only in the provider
        // path segment.
        String return_url = "enishsdk://" + "externalsloginbyaction";
        String openUrl = platform.getBaseUrl() + "/externals/loginby/facebook";

        // パラメータセット
        openUrl = setUrl(openUrl);
        openUrl = openUrl + "&return_url=" + return_url;

        this.webViewService.open(currentAuthType, openUrl, new int[]{ServiceType.Sound, ServiceType.WebView});
    }

    public void loginByTwitter(String lang, Activity activity, AuthorizeHandler handler) {
        Log.i(TAG, "loginByTwitter");
        language = lang;
        platform.setLanguage(lang);
        currentActivity = activity;
        loginByTwitterHandler = handler;
        authorizingByWebView = true;
        currentAuthType = WebViewIdentifier.AUTH_LOGINBYTWITTER;

        String return_url = "enishsdk://" + "externalsloginbyaction";
        String openUrl = platform.getBaseUrl() + "/externals/loginby/twitter";

        // パラメータセット
        openUrl = setUrl(openUrl);
        openUrl = openUrl + "&return_url=" + return_url;

        this.webViewService.open(currentAuthType, openUrl, new int[]{ServiceType.Sound, ServiceType.WebView});
    }

    public void loginByMailAddress(String lang, Activity activity, AuthorizeHandler handler) {
        Log.i(TAG, "loginByMailAddress");
        language = lang;
        platform.setLanguage(lang);
        currentActivity = activity;
        loginByMailAddressHandler = handler;
        authorizingByWebView = true;
        currentAuthType = WebViewIdentifier.AUTH_LOGINBYMAILADDRESS;

        // Mail-address login has a return URL of its own and uses the /users/enishlogin page.
        String return_url = "enishsdk://" + "userloginbymailaddressaction";
        String openUrl = platform.getBaseUrl() + "/users/enishlogin";

        // パラメータセット
        openUrl = setUrl(openUrl);
        openUrl = openUrl + "&return_url=" + return_url;

        this.webViewService.open(currentAuthType, openUrl, new int[]{ServiceType.Sound, ServiceType.WebView});
    }

    /**
     * Builds the query string that all page flows share. It starts with "?" and adds each field as
     * "&name=value". Values are appended as they are, with no encoding. Because it reads
     * platform.getLanguage(), callers set the language before calling it.
     */
    private String setUrl(String url) {
        // パラメータセット
        url = url + "?app_id=" + platform.getApplicationId();
        url = url + "&uiid=" + platform.getCredential().uiid;
        // UDID
        if(platform.getCredential().simSerialNumber != null) {
            url = url + "&udid=" + platform.getCredential().simSerialNumber.trim();
            url = url + "&udid_type=" + "udid-sim_serial_number".trim();
        }
        url = url + "&device_model=" + Build.MODEL;
        url = url + "&device_version=" + Build.VERSION.RELEASE;
        url = url + "&platform=android";
        url = url + "&store=" + platform.getStore();
        url = url + "&lang=" + platform.getLanguage();
        url = url + "&country=" + platform.getCountry();

        return url;
    }

    @Override
    public void accountSetting(Activity activity, SettingHandler handler) {
        Log.i(TAG, "setting");
        settingHandler = handler;
        currentAuthType = WebViewIdentifier.AUTH_SETTING;
        authorizingByWebView = true;

        // Unlike the sign-in pages, this one adds the current session id, so a session must
        // already exist. The return scheme comes from platform.getCustomUrlScheme() and not from a
        // fixed prefix.
        String return_url = platform.getCustomUrlScheme() + "usersettingsaction";
        String login_url = platform.getBaseUrl() + "/users/settings";

        // パラメータセット
        login_url = setUrl(login_url);

        login_url = login_url + "&return_url=" + return_url + "&session_id=" + platform.getSessionId();
        this.webViewService.open(currentAuthType, login_url, new int[]{ServiceType.Sound, ServiceType.WebView});
    }

    // IAuthorizerService(ここまで)

    public boolean isLogined() {
        // True only when the platform holds a session id that is not null and not empty.
        if (platform.getSessionId() == null || platform.getSessionId().length() <= 0) {
            return false;
        } else {
            return true;
        }
    }

    public boolean isUpgraded() {
        // Always returns true, whatever the state.
        return true;
    }

    public void onSuccess() {
        authorizingByWebView = false;
        // Runs the next step for whichever flow was last started. The settings flow tells its
        // handler directly. The sign-in page flows go on to authorizeWithDevice. A value outside
        // these six cases only clears the flag.
        switch (currentAuthType) {
            case WebViewIdentifier.AUTH_DEVICE:
                //TODO: ... WebViewが閉じる処理を待つべきか。
                authorizeWithDeviceHandler.onAuthorized(platform.getSession());
                break;
            case WebViewIdentifier.AUTH_ACCOUNT:
                // アカウント認証はデバイス認証ではなく、アカウント連携
                authorizeWithDevice(language, currentActivity, authorizeWithAccountHandler);
                break;
            case WebViewIdentifier.AUTH_SETTING:
                settingHandler.onSuccess();
                break;
            case WebViewIdentifier.AUTH_LOGINBYMAILADDRESS:
                authorizeWithDevice(language, currentActivity, loginByMailAddressHandler);
                break;
            case WebViewIdentifier.AUTH_LOGINBYFACEBOOK:
                authorizeWithDevice(language, currentActivity, loginByFacebookHandler);
                break;
            case WebViewIdentifier.AUTH_LOGINBYTWITTER:
                authorizeWithDevice(language, currentActivity, loginByTwitterHandler);
                break;
        }
    }

    /**
     * Tells the handler of the flow still open that it was cancelled: a canceled error, or the
     * setting handler's onCancel.
     */
    public void onCancel() {
        // The flag is cleared first, so it is false even when currentAuthType matches no case and
        // no handler is called.
        authorizingByWebView = false;
        switch (currentAuthType) {
            case WebViewIdentifier.AUTH_DEVICE:
                authorizeWithDeviceHandler.onFailure(ApplicationError.canceledError());
                break;
            case WebViewIdentifier.AUTH_ACCOUNT:
                authorizeWithAccountHandler.onFailure(ApplicationError.canceledError());
                break;
            case WebViewIdentifier.AUTH_SETTING:
                settingHandler.onCancel();
                break;
            case WebViewIdentifier.AUTH_LOGINBYMAILADDRESS:
                loginByMailAddressHandler.onFailure(ApplicationError.canceledError());
                break;
            case WebViewIdentifier.AUTH_LOGINBYFACEBOOK:
                loginByFacebookHandler.onFailure(ApplicationError.canceledError());
                break;
            case WebViewIdentifier.AUTH_LOGINBYTWITTER:
                loginByTwitterHandler.onFailure(ApplicationError.canceledError());
                break;
        }
    }

    /**
     * The error is passed on unchanged to the handler of the flow named by currentAuthType. The
     * settings flow uses SettingHandler.onFailure, and the others use AuthorizeHandler.onFailure.
     */
    public void onFailure(SYError error) {
        authorizingByWebView = false;
        switch (currentAuthType) {
            case WebViewIdentifier.AUTH_DEVICE:
                authorizeWithDeviceHandler.onFailure(error);
                break;
            case WebViewIdentifier.AUTH_ACCOUNT:
                authorizeWithAccountHandler.onFailure(error);
                break;
            case WebViewIdentifier.AUTH_SETTING:
                settingHandler.onFailure(error);
                break;
            case WebViewIdentifier.AUTH_LOGINBYMAILADDRESS:
                loginByMailAddressHandler.onFailure(error);
                break;
            case WebViewIdentifier.AUTH_LOGINBYFACEBOOK:
                loginByFacebookHandler.onFailure(error);
                break;
            case WebViewIdentifier.AUTH_LOGINBYTWITTER:
                loginByTwitterHandler.onFailure(error);
                break;
        }
    }
}
