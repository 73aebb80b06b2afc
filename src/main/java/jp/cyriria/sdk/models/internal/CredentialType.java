package jp.cyriria.sdk.models.internal;

/** Credential モデルの属性名 */
public final class CredentialType {

    /** UIID */
    public static final String UIID = "uiid";

    /** AndroidId */
    public static final String ANDROID_ID = "udid-android_id";

    /** Sim シリアル番号 */
    public static final String SIM_SERIAL_NUMBER = "udid-sim_serial_number";

}
