/*
 * Stand-in for Google's GCM client library (com.google.android.gcm, not served by any registry):
 * the called members only. Registration hands out an id and delivers it as the system's
 * registration broadcast to the app's GCMBroadcastReceiver, which hands it to the app's
 * GCMIntentService; the id is kept in the app's preferences, as the library keeps it.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    /** Every device here has the push service. */
    public static void checkDevice(Context context) {
    }

    /** The manifest must name a receiver for the registration broadcast of this package. */
    public static void checkManifest(Context context) {
        Intent intent = new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName());
        if (context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty()) {
            throw new IllegalStateException("No receiver for " + ACTION_REGISTRATION + " in the manifest");
        }
    }

    /** The stored id, or "" when not registered. */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(PROPERTY_REG_ID, "");
    }

    /** Hands out a new id for the sender and delivers it to the app's intent service. */
    public static void register(Context context, String... senderIds) {
        // Only the first sender id counts here, and an empty list throws an index error; the real
        // registrar sends them all.
        String regId = "gcm-" + senderIds[0] + "-" + UUID.randomUUID();
        prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
        context.sendBroadcast(new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName())
                .addCategory(context.getPackageName()).putExtra(EXTRA_REGISTRATION_ID, regId));
    }

    public static boolean isRegisteredOnServer(Context context) {
        return prefs(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
