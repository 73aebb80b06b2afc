/*
 * Numbers web-view kinds as int offsets from AUTH_DEVICE = 0, giving 0 through 8 in declaration
 * order; AGREEMENT is TERMS_AGREEMENT + 3 = 6 + 3 = 9, one above COMMUNITY_OPEN, so changing
 * TERMS_AGREEMENT moves it too.
 */
package jp.cyriria.sdk.models.internal;

/** WebView を一意に識別するためのタイプ */
public final class WebViewIdentifier {

    // *Login
    public static final int AUTH_DEVICE = 0;
    public static final int AUTH_ACCOUNT = AUTH_DEVICE + 1;
    public static final int AUTH_SETTING = AUTH_DEVICE + 2;
    public static final int AUTH_LOGINBYMAILADDRESS = AUTH_DEVICE + 3;
    public static final int AUTH_LOGINBYFACEBOOK = AUTH_DEVICE + 4;
    public static final int AUTH_LOGINBYTWITTER = AUTH_DEVICE + 5;
    public static final int TERMS_AGREEMENT = AUTH_DEVICE + 6;

    public static final int SNS_CONNECTTO = AUTH_DEVICE + 7;
    public static final int COMMUNITY_OPEN = AUTH_DEVICE + 8;


    // Agreement
    public static final int AGREEMENT = TERMS_AGREEMENT + 3;

}
