/*
 * Reads a user's wallet balance through GET /v1/users/{guid}/wallet, either as raw JSON or as a
 * parsed model. For the parsed form, a wrapping JSON handler builds a Balance and then calls the
 * raw overload.
 */
package jp.cyriria.sdk.web.services;

import jp.cyriria.sdk.models.Balance;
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
 * Balance API
 *
 */
@EBean(scope = EBean.Scope.Singleton)
public class BalanceService{

    @Bean(HttpClient.class)
    protected IHttpClient client;

    public void get(String guid, CustomJsonHttpResponseHandler responseHandler) {
        // guid is inserted without encoding, so guid u1 gives /v1/users/u1/wallet.
        String path = "/v1/users/" + guid + "/wallet";
        client.get(null, path, null, null, responseHandler);
    }

    public void get(String guid, final ModelHttpResponseHandler<Balance> responseHandler){
        CustomJsonHttpResponseHandler internalHandler = new CustomJsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                // Exceptions from the Balance constructor or from the caller's onSuccess become
                // onFailure with an invalid-model error holding the raw response. Network failures
                // arrive through the SYError branch below.
                try {
                    Balance model = new Balance(response);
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
        get(guid, internalHandler);
    }
}
