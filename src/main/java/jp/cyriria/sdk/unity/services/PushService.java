/*
 * Starts push registration for Unity and picks the transport: ADM on the Amazon store when ADM is
 * available, GCM otherwise. When an id is already cached, asyncRegister uploads it directly.
 * Otherwise registration is started, and the id is uploaded later by the matching intent service
 * or message handler. Either way Unity receives DidRegister or a failure on PushHandler.
 */
package jp.cyriria.sdk.unity.services;

import android.app.Activity;
import android.util.Log;

import com.amazon.device.messaging.ADM;
import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayer;

import jp.cyriria.sdk.models.PushToken;
import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.models.internal.PlatformConfig;
import jp.cyriria.sdk.services.Platform_;
import jp.cyriria.sdk.services.interfaces.IPlatform;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;
import jp.cyriria.sdk.web.services.PushTokensService;
import jp.cyriria.sdk.web.services.PushTokensService_;

public class PushService extends Service {

    private static final String HANDLER = "PushHandler";
    private static final String TAG = "PushService";

    public static void register(int notificationTypes) {
        callInThread(new ServiceCommand() {
            @Override
            public void execute() {
                Activity activity = UnityPlayer.currentActivity;

                IPlatform platform = Platform_.getInstance_(activity);
                if (platform.getStore().equals(PlatformConfig.STORE_AMAZON) && jp.cyriria.sdk.services.PushService.isADMAvailable()) {

                    ADM adm = new ADM(activity);

                    // With no cached id, registration completes later in
                    // CyririaUnityADMMessageHandler.onRegistered, which does the upload.
                    if (adm.getRegistrationId() == null) {
                        adm.startRegister();
                    } else {
                        asyncRegister(adm.getRegistrationId());
                    }
                } else {
                    // GCMRegistrar throws if the device or manifest cannot use GCM, which ends the
                    // command before any register call.
                    GCMRegistrar.checkDevice(activity);
                    GCMRegistrar.checkManifest(activity);
                    String regId = GCMRegistrar.getRegistrationId(activity);
                    // GCMRegistrar returns an empty string, not null, when no id is stored.
                    if (regId.equals("")) {
                        // The id then arrives in the GCM service's onRegistered, and
                        // CyririaUnityGCMIntentService does the upload there.
                        GCMRegistrar.register(activity, platform.getGcmSenderId());
                    } else {
                        asyncRegister(regId);
                    }
                }
            }
        });
    }

    /**
     * Runs on the calling thread, which is the command's thread from register. It makes the same
     * upload as the handlers' onRegistered, so Unity sees one DidRegister whether the id was
     * cached or newly issued.
     */
    private static void asyncRegister(String registerId) {
        Activity activity = UnityPlayer.currentActivity;
        PushTokensService pushTokensService = PushTokensService_.getInstance_(activity);
        IPlatform platform = Platform_.getInstance_(activity);

        pushTokensService.create(platform.getGuid(), platform.getCredential(), registerId,
                new ModelHttpResponseHandler<PushToken>() {
                    @Override
                    public void onSuccess(PushToken model) {
                        Log.i(TAG, "register is successful");
                        Service.didSuccess(HANDLER, "DidRegister", model);
                    }

                    @Override
                    public void onFailure(SYError error) {
                        Log.i(TAG, "register is failure");
                        Service.didFail(HANDLER, error);
                    }
                });
    }
}
