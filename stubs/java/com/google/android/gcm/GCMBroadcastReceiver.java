/*
 * Stand-in for Google's GCM client library (com.google.android.gcm, not served by any registry):
 * the receiver of the system's GCM broadcasts, which starts the app's "<package>.GCMIntentService".
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(intent).setClassName(context.getPackageName(),
                context.getPackageName() + ".GCMIntentService"));
    }
}
