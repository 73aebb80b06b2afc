/*
 * Declares a request to delete the user, with its Status result delivered through a typed response
 * handler.
 */
package jp.cyriria.sdk.services.interfaces;

import jp.cyriria.sdk.models.Status;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;

public interface IAdminService {
    void deleteUser(ModelHttpResponseHandler<Status> handler);
}
