/*
 * Declares access to four agreement documents: currency, use policy, trade law and privacy policy.
 * Each document has a show method that reports close or failure through AgreementHandler, and a
 * get method that returns the Agreement model through a response handler.
 */
package jp.cyriria.sdk.services.interfaces;

import jp.cyriria.sdk.models.Agreement;
import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;

public interface IAgreementService {
    void showCurrency(AgreementHandler handler);

    void showUsePolicy(AgreementHandler handler);

    void showTradeLaw(AgreementHandler handler);

    void showPrivacyPolicy(AgreementHandler handler);

    void getCurrency(ModelHttpResponseHandler<Agreement> handler);

    void getUsePolicy(ModelHttpResponseHandler<Agreement> handler);

    void getTradeLaw(ModelHttpResponseHandler<Agreement> handler);

    void getPrivacyPolicy(ModelHttpResponseHandler<Agreement> handler);

    interface AgreementHandler {
        void onClose();

        void onFailure(SYError error);
    }
}
