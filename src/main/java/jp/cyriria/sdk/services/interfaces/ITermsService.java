/*
 * Declares terms handling: read the agreement status, agree to everything, or agree per document
 * with four flags. Each returns Terms through a handler.
 */
package jp.cyriria.sdk.services.interfaces;

import jp.cyriria.sdk.models.Terms;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;

public interface ITermsService {
    void getStatus(ModelHttpResponseHandler<Terms> handler);

    void agree(ModelHttpResponseHandler<Terms> handler);

    @Deprecated
    void showTerms();

    void agree(boolean usepolicy, boolean tradelaw, boolean currency, boolean privacypolicy, ModelHttpResponseHandler<Terms> handler);

}
