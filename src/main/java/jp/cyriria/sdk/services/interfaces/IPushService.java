/*
 * Declares push registration, which reports a PushToken or an SYError through RegisterHandler.
 */
package jp.cyriria.sdk.services.interfaces;

import jp.cyriria.sdk.models.PushToken;
import jp.cyriria.sdk.models.SYError;

public interface IPushService {
    void register(RegisterHandler handler);

    public interface RegisterHandler {
        void onRegister(PushToken pushToken);

        void onFailure(SYError error);
    }
}
