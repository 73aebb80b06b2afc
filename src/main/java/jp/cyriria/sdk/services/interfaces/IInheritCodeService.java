package jp.cyriria.sdk.services.interfaces;

import jp.cyriria.sdk.models.InheritCode;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;

public interface IInheritCodeService {
    /**
     * Creates an inherit code protected by the given password.
     */
    void createWithPassword(String otherPassword, ModelHttpResponseHandler<InheritCode> handler);

    void updatePassword(String newPassword, String inheritCode, ModelHttpResponseHandler<InheritCode> handler);
}
