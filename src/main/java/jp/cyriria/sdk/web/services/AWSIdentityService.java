/*
 * Sends a single POST to /v1/users/identitytoken and returns the identity info either as raw JSON
 * or as a parsed AWSIdentity. The typed overload wraps the caller's handler in a JSON handler that
 * builds the model, then hands that wrapper to the raw overload, so both overloads share one
 * request path.
 */
package jp.cyriria.sdk.web.services;

import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.models.internal.AWSIdentity;
import jp.cyriria.sdk.models.internal.ApplicationError;
import jp.cyriria.sdk.web.CustomJsonHttpResponseHandler;
import jp.cyriria.sdk.web.HttpClient;
import jp.cyriria.sdk.web.IHttpClient;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.json.JSONObject;

/**
 * AWS Identity API
 * 
 * <p>Generate your CognitoIdentity info(identity id, token).</p>
 *
 */
@EBean(scope = EBean.Scope.Singleton)
public class AWSIdentityService {

    /**
     * Starts out null and is assigned by AWSIdentityService_.init_ when the singleton is first
     * built.
     */
    @Bean(HttpClient.class)
    protected IHttpClient client;

    /**
     * Generate CognitoIdentity info(identityId, identityToken).
     * 
     * @param responseHandler responseHandler
     */
    public void create(CustomJsonHttpResponseHandler responseHandler) {
        String path = "/v1/users/identitytoken";
        client.post(null, path, null, null, responseHandler);
    }

    /**
     * Model parse errors, and any exception thrown by the caller's own onSuccess, are caught and
     * reported through onFailure as an invalid-model error that keeps the raw response.
     */
    public void create(final ModelHttpResponseHandler<AWSIdentity> responseHandler) {
        CustomJsonHttpResponseHandler internalHandler = new CustomJsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    AWSIdentity model = new AWSIdentity(response);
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
        create(internalHandler);
    }
}
