/*
 * Gives Unity the device credential as a JSON string and lets Unity store a new uiid. The
 * credential is loaded on the UI thread while the calling thread blocks until it is ready. The
 * static credential field carries the loaded data from the UI thread back to the waiting caller.
 */
package jp.cyriria.sdkcore.unity.services;

import com.unity3d.player.UnityPlayer;

import jp.cyriria.sdkcore.models.Credential;

import org.json.JSONObject;

/**
 * CredentialService
 */

public class CredentialService {
    /**
     * Written by the UI-thread runnable and read by getCredential after the wait returns.
     */
    static Credential credential;
    public static String UDID_TYPE = "udid-sim_serial_number";

    /**
     * Method get credential information
     * @return credential information
     */
    public static String getCredential(){
        Runnable handler = new Runnable() {
            @Override
            public void run() {
                credential = Credential.loadCredential(UnityPlayer.currentActivity.getBaseContext());
                JSONObject ret = new JSONObject();
                try {
                    ret.put("additional_uiid", credential.additionalUiid);
                    ret.put("uiid", credential.uiid);

                    // The udid and uaid fields, with their type and enable flags, are added only
                    // when present. The udid is trimmed before it is stored.
                    if(credential.udid != null) {
                        ret.put("udid", credential.udid.trim());
                        ret.put("udid_type", UDID_TYPE);
                    }
                    if(credential.uaid != null) {
                        ret.put("uaid", credential.uaid);
                        ret.put("udid_enable", credential.uaidEnable);
                    }

                    ret.put("device_model", credential.deviceModel);
                    ret.put("device_version", credential.deviceVersion);
                    // Stores the built JSON on the credential so the waiting caller can return it.
                    credential.setData(ret);
                    // Here "this" is the runnable itself, the same object the caller waits on, so
                    // notify wakes that caller.
                    synchronized (this) {
                        this.notify();
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        };
        // wait until the UI thread has loaded the credential
        synchronized(handler) {
            // The runnable is posted while the caller holds its lock, and run must take that lock
            // before it can notify. So the notify cannot happen before wait starts, and wait
            // releases the lock to let run in.
            UnityPlayer.currentActivity.runOnUiThread(handler);
            try {
                handler.wait();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return credential.getData().toString();
    }

    /**
     * Update the stored uiid
     *
     * @param player_uiid
     */
    public static void updateUiid(String player_uiid){
        // Replaces the cached credential with a newly constructed one. The new uiid itself is
        // written through the static Credential.updateUiid using the activity's base context.
        credential = new Credential();
        Credential.updateUiid(UnityPlayer.currentActivity.getBaseContext(), player_uiid);
    }
}
