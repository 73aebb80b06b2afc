package jp.cyriria.sdk.models.internal;

/** サービスを一意に識別するためのタイプ */
public final class ServiceType {

    /** クレデンシャル管理 */
    public static final int Credential = 0;

    /** セッション管理 */
    public static final int Session = Credential + 1;

    /** サウンド管理 */
    public static final int Sound = Credential + 2;

    /** ユーザ管理 */
    public static final int User = Credential + 3;

    /** フレンド管理 */
    public static final int UserFriend = Credential + 4;

    /** WebView */
    public static final int WebView = Credential + 5;

    /** インジケータ */
    public static final int Indicator = Credential + 6;

}
