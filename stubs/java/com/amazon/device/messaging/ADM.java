/*
 * Stand-in for Amazon Device Messaging (com.amazon.device.messaging, not served by any registry):
 * the called members only. startRegister hands out an id and delivers it to the handler that the
 * app's ADMMessageReceiver names, as the system's registration broadcast would.
 */
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;
import java.util.UUID;

public class ADM {

    static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    static final String ACTION_MESSAGE = "com.amazon.device.messaging.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    private static final String PREFERENCES = "com.amazon.device.messaging";

    private final Context context;

    public ADM(Context context) {
        this.context = context.getApplicationContext();
    }

    public boolean isSupported() {
        // Always true here; the real ADM returns false on devices without the messaging service.
        return true;
    }

    /** The stored id, or null when not registered. */
    public String getRegistrationId() {
        return prefs().getString(EXTRA_REGISTRATION_ID, null);
    }

    /** Hands out a new id and broadcasts it to the app's receiver. */
    public void startRegister() {
        String regId = "adm-" + UUID.randomUUID();
        prefs().edit().putString(EXTRA_REGISTRATION_ID, regId).commit();
        Intent intent = new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName());
        intent.putExtra(EXTRA_REGISTRATION_ID, regId);
        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, PackageManager.GET_META_DATA);
        for (ResolveInfo info : receivers) {
            ActivityInfo receiver = info.activityInfo;
            context.sendBroadcast(new Intent(intent).setClassName(receiver.packageName, receiver.name));
        }
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
