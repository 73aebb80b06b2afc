/*
 * Registers the device for Google Cloud Messaging push. register reads the sender id and API key
 * from the injected platform bean and verifies device and manifest support through GCMRegistrar.
 * It then either starts a GCM registration with the sender id when no id is stored, or forwards
 * the stored registration id to the PushService singleton's asyncRegister.
 */
package jp.cyriria.sdk.services.push;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;

import jp.cyriria.sdk.services.Platform;
import jp.cyriria.sdk.services.PushService;
import jp.cyriria.sdk.services.PushService_;
import jp.cyriria.sdk.services.interfaces.IPlatform;
import jp.cyriria.sdk.services.interfaces.IPushService;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean(scope = EBean.Scope.Singleton)
public class GCMService implements IPushService {

    /**
     * Log Tag
     */
    private static final String TAG = "GCM-PushService";

    @RootContext
    protected Context context;

    @Bean(Platform.class)
    IPlatform platform;

    /**
     * Static, so the sender id from the latest register call is shared at class level.
     */
    protected static String gcmSenderId;

    protected String gcmApiKey;

    public RegisterHandler registerHandler;

    @Override
    public void register(RegisterHandler handler) {
        gcmSenderId = this.platform.getGcmSenderId();
        gcmApiKey = this.platform.getGcmApiKey();
        this.registerHandler = handler;
        // checkDevice and checkManifest throw when the device or the manifest lacks GCM support,
        // so registration stops before any id is read.
        GCMRegistrar.checkDevice(this.context);
        GCMRegistrar.checkManifest(this.context);
        // GCMRegistrar reports a missing id as an empty string, hence the equals check below.
        String regId = GCMRegistrar.getRegistrationId(this.context);
        // Registers with GCM when no registration id is stored yet.
        if (regId.equals("")) {
            GCMRegistrar.register(this.context, gcmSenderId);
        } else {
            final PushService service = PushService_.getInstance_(this.context);
            service.asyncRegister(regId);
        }
    }

}
