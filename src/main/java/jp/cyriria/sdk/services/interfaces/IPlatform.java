/*
 * Declares the shared context: the credential, the session and its id, the guid, the EventBus,
 * locale, store, application and version identifiers, push keys, URLs, bridge mode, and a lookup
 * of JS services by integer type.
 */
package jp.cyriria.sdk.services.interfaces;

import de.greenrobot.event.EventBus;

import jp.cyriria.sdk.js.IServiceJs;
import jp.cyriria.sdk.models.Session;
import jp.cyriria.sdk.models.internal.Credential;

public interface IPlatform {
    Credential getCredential();

    Session getSession();

    EventBus getEventBus();

    String getSessionId();

    String getGuid();

    String getProviderId();

    String getLanguage();

    String getCountry();

    String getStore();

    String getApplicationId();

    String getAppVersion();

    String getGcmApiKey();

    String getGcmSenderId();

    String getCustomUrlScheme();

    String getCommunityUrl();

    String getBaseUrl();

    String getBridgeMode();

    /**
     * Looks up a JS service by its ServiceType.
     */
    IServiceJs getServiceJs(int type);
}
