/*
 * Declares age verification in two styles: register sends a birth month and answers through a
 * generic model handler, while verify reports through AgeVerificationHandler.
 */
package jp.cyriria.sdk.services.interfaces;

import jp.cyriria.sdk.models.AgeVerification;
import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;

public interface IAgeVerificationService {
    /**
     * Registers the birth month; the result comes back through the handler.
     */
    void register(String birthmonth, ModelHttpResponseHandler<AgeVerification> handler);

    void verify(AgeVerificationHandler handler);

    /**
     * Keeps a negative result (onNotVerified, with no data) apart from a failed request (onFailure
     * with an SYError).
     */
    public interface AgeVerificationHandler {
        void onVerified(AgeVerification ageVerification);

        void onNotVerified();

        void onFailure(SYError error);
    }
}
