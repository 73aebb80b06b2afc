/*
 * Builds the device identifiers sent as credentials: an advertising ID with its tracking flag, an
 * installation ID kept in private SharedPreferences, a hashed SIM serial, and device model and OS
 * release. loadCredential fills a new instance synchronously, blocking until the advertising ID
 * lookup finishes, then reads or creates the stored uiid through updateUiid. Fields it never sets,
 * such as country, stay null.
 */
package jp.cyriria.sdkcore.models;

import jp.cyriria.sdk.models.Model;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Credential extends Model {
    private final static String PREFERENCESKEY = "CYRIRIA_BRIDGE_PREFERENCE";
    private final static String PREFERENCES_UIIDKEY = "uiid";
    private final static String PREFERENCES_ADDITIONAL = "additional_uiid";

    // ほぼuiidと同じ
    public String additionalUiid;
    public String uaid; // Advertising ID
    /**
     * Null when the lookup fails; otherwise true unless the user limited ad tracking.
     */
    public Boolean uaidEnable; // Advertising IDの有効化
    /**
     * Lowercase hex SHA-1 of the SIM serial (40 characters), or null when unavailable.
     */
    public String udid; // SIM UDID
    // uiid
    public String uiid; // Installation ID
    public String deviceModel;
    public  String deviceVersion;
    public String country;

    public Credential() {
    }

    public Credential(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    // uiid に変更があった場合にローカルに保存する
    public static void updateUiid(Context context, String uiid) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCESKEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREFERENCES_UIIDKEY, uiid);
        // commit writes synchronously, so the ID is saved when this returns.
        editor.commit();
    }

    /**
     * 認証情報を読み込む
     */
    public static Credential loadCredential(final Context context) {
        final Credential credential = new Credential();

        // Advertising ID
        Thread uaidthread = new Thread(new Runnable() {

            @Override
            public void run() {
                // the task is awaited here, so the join below waits for the id
                try {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                // Get Advertising ID.
                                AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                                credential.uaid = info.getId();
                                credential.uaidEnable = !info.isLimitAdTrackingEnabled();
                            } catch (Exception e) {
                                // A failed lookup only logs; uaid and uaidEnable stay null and
                                // loading continues.
                                e.printStackTrace();
                            }
                            return null;
                        }
                    }.execute().get();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        try {
            uaidthread.start();
            // Because of join, loadCredential blocks its caller for the whole Advertising ID
            // lookup.
            uaidthread.join();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Build.DEVICE is the industrial design name, not Build.MODEL.
        credential.deviceModel = Build.DEVICE;
        credential.deviceVersion = Build.VERSION.RELEASE;

        // UIID
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCESKEY, Context.MODE_PRIVATE);
        // Null when no uiid was ever saved, which is the first-launch case below.
        credential.uiid = preferences.getString(PREFERENCES_UIIDKEY, null);

        // UIIDが未発行の場合はuuidを取得して保存
        if (credential.uiid == null) {
            Log.d("Credential", "new uiid");
            credential.uiid = UUID.randomUUID().toString();

            // 追加を完全に新しいIDとして発行する
            credential.additionalUiid = UUID.randomUUID().toString();

            // Only uiid is persisted; the fresh additionalUiid is not stored, so a later load sets
            // it equal to uiid.
            updateUiid(context, credential.uiid);
        } else {
            // On later runs additionalUiid equals the stored uiid, so the two differ only on the
            // run that created it.
            credential.additionalUiid = credential.uiid;
        }
        Log.d("Credential", "add : " + credential.additionalUiid);

        // SIM UDID
        credential.udid = null;
        // The SIM serial is read only on ARM ABIs with READ_PHONE_STATE granted; otherwise udid
        // stays null.
        if (Build.CPU_ABI.toLowerCase().contains("arm")
                && ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            credential.udid = tm.getSimSerialNumber();

            try {
                final MessageDigest md = MessageDigest.getInstance("SHA-1");
                final StringBuilder sb = new StringBuilder();
                // An absent or empty serial becomes null instead of being hashed.
                if (credential.udid == null || credential.udid.length() == 0) {
                    credential.udid = null;
                } else {
                    byte[] digest = md.digest(credential.udid.getBytes());
                    for (final byte b : digest) {
                        // %02x zero-pads each byte, e.g. 0x0a becomes "0a" and -1 becomes "ff",
                        // giving 40 hex characters for SHA-1's 20 bytes.
                        final String s = String.format("%02x", b);
                        sb.append(s);
                    }
                    credential.udid = sb.toString();
                }
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                credential.udid = null;
            } catch (Exception e) {
                e.printStackTrace();
                credential.udid = null;
            }
        }

        return credential;
    }
}
