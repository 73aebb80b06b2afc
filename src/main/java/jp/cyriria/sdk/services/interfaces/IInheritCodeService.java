/*
 * Declares creating an InheritCode protected by a password and changing the password of an
 * existing code; each answers through a model handler.
 */
package jp.cyriria.sdk.services.interfaces;

import jp.cyriria.sdk.models.InheritCode;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;

public interface IInheritCodeService {
    void createWithPassword(String password, ModelHttpResponseHandler<InheritCode> handler);

    void updatePassword(String inheritCode, String password, ModelHttpResponseHandler<InheritCode> handler);
}
