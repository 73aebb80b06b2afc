/*
 * Registers the device for Amazon Device Messaging push. register keeps the caller's handler and
 * creates the ADM client on first use. If ADM has no registration id yet, it starts a new ADM
 * registration. Otherwise it passes the stored id straight to the PushService singleton's
 * asyncRegister.
 */
package jp.cyriria.sdk.services.push;

import android.content.Context;

import com.amazon.device.messaging.ADM;

import jp.cyriria.sdk.services.PushService;
import jp.cyriria.sdk.services.PushService_;
import jp.cyriria.sdk.services.interfaces.IPushService;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean(scope = EBean.Scope.Singleton)
public class ADMService implements IPushService {

    /**
     * Log Tag
     */
    private static final String TAG = "ADM-PushService";

    @RootContext
    protected Context context;

    public RegisterHandler registerHandler;

    private ADM adm;

    @Override
    public void register(RegisterHandler handler) {
        this.registerHandler = handler;
        // The ADM client is built only once, and later register calls on this singleton reuse it.
        if (this.adm == null) {
            this.adm = new ADM(this.context);
        }
        if (this.adm.getRegistrationId() == null) {
            this.adm.startRegister();
        } else {
            final PushService service = PushService_.getInstance_(this.context);
            final String registerId = this.adm.getRegistrationId();
            service.asyncRegister(registerId);
        }
    }

}
