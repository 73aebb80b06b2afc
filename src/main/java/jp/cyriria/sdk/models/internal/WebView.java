/*
 * Holds fixed strings for web-view flows: a callback scheme, action names and URL path segments.
 * The two externals paths end with "/", so a further segment joins them without adding a
 * separator.
 */
package jp.cyriria.sdk.models.internal;

/**
 * WebView 専用の文言管理 class
 */
public final class WebView {

    // Action
    public static final String CALLBACK_SCHEME = "enishsdk://";
    public static final String USER_LOGIN_ACTION = "usersloginaction";
    public static final String USER_LOGINBY_MAILADDRESS_ACTION = "userloginbymailaddressaction";
    public static final String USER_SETTING_ACTION = "usersettingsaction";
    public static final String EXTERNALS_LOGINBY_ACTION = "externalsloginbyaction";
    public static final String EXTERNALS_CONNECTTO_ACTION = "externalsconnecttoaction";


    // URL Segments
    public static final String USER_LOGIN_URL = "/users/login";
    public static final String USER_LOGINBY_MAILADDRESS_URL = "/users/enishlogin";
    public static final String USER_SETTING_URL = "/users/settings";
    public static final String EXTERNALS_LOGINBY_URL = "/externals/loginby/";
    public static final String EXTERNALS_CONNECTTO_URL = "/externals/connectto/";

    // AGREEMENT
    public static final String AGREEMENT_URL = "/agreement/usepolicy";

}
