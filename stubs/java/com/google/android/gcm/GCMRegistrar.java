/*
 * Stand-in for Google's GCM client library (com.google.android.gcm, not served by any registry):
 * the called members only. Registration hands out an id and delivers it to the app's
 * GCMBaseIntentService the way the system's registration broadcast would; the id is kept in the
 * app's preferences, as the library keeps it.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;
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

    /** The manifest must name a service for the registration broadcast of this package. */
    public static void checkManifest(Context context) {
        if (serviceIntent(context, ACTION_REGISTRATION) == null) {
            throw new IllegalStateException("No service for " + ACTION_REGISTRATION + " in the manifest");
        }
    }

    /** The stored id, or "" when not registered. */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(PROPERTY_REG_ID, "");
    }

    /** Hands out a new id for the sender and delivers it to the app's intent service. */
    public static void register(Context context, String... senderIds) {
        String regId = "gcm-" + senderIds[0] + "-" + UUID.randomUUID();
        prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
        Intent intent = serviceIntent(context, ACTION_REGISTRATION);
        intent.putExtra(EXTRA_REGISTRATION_ID, regId);
        context.startService(intent);
    }

    public static boolean isRegisteredOnServer(Context context) {
        return prefs(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
    }

    /** An intent for the app's service that handles the action, or null when there is none. */
    static Intent serviceIntent(Context context, String action) {
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, PackageManager.GET_META_DATA);
        if (services == null || services.isEmpty()) {
            return null;
        }
        return intent.setClassName(context.getPackageName(), services.get(0).serviceInfo.name);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
