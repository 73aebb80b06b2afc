/*
 * Fetches an agreement document by type through GET /v1/agreement/{type}, as raw JSON or as a
 * parsed Agreement. The typed overload builds the model inside a wrapping JSON handler and reuses
 * the raw request.
 */
package jp.cyriria.sdk.web.services;

import jp.cyriria.sdk.models.Agreement;
import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.models.internal.ApplicationError;
import jp.cyriria.sdk.web.CustomJsonHttpResponseHandler;
import jp.cyriria.sdk.web.HttpClient;
import jp.cyriria.sdk.web.IHttpClient;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.json.JSONObject;

/**
 * Agreement API
 * 
 *
 */
@EBean(scope = EBean.Scope.Singleton)
public class AgreementService {

    @Bean(HttpClient.class)
    protected IHttpClient client;

    public void get(String type, CustomJsonHttpResponseHandler responseHandler) {
        // type is appended without encoding, so type terms yields /v1/agreement/terms.
        String path = "/v1/agreement/" + type;
        client.get(null, path, null, null, responseHandler);
    }

    public void get(String type, final ModelHttpResponseHandler<Agreement> responseHandler) {
        CustomJsonHttpResponseHandler internalHandler = new CustomJsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                // Parse errors and exceptions from the caller's onSuccess are reported through
                // onFailure as an invalid-model error that keeps the raw response. Transport
                // errors arrive as SYError in the branch below.
                try {
                    Agreement model = new Agreement(response);
                    responseHandler.onSuccess(model);
                } catch (Exception e) {
                    e.printStackTrace();
                    responseHandler.onFailure(ApplicationError.invalidModelError(e, response));
                }
            }

            @Override
            public void onFailure(Throwable e, JSONObject response) {
                responseHandler.onFailure(new SYError(e, response));
            }
        };
        get(type, internalHandler);
    }

}
