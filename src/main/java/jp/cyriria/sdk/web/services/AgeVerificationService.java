/*
 * Reads and registers a user's age verification record at /v1/users/{guid}/ageverification, using
 * GET to read and POST to register a birth month. Each operation has a raw overload that sends the
 * request with a CustomJsonHttpResponseHandler. Each also has a typed overload that wraps the
 * caller's ModelHttpResponseHandler, parses the JSON into AgeVerification and then calls the raw
 * overload. Parse failures come back as invalid-model errors, and transport failures come back as
 * SYError.
 */
package jp.cyriria.sdk.web.services;

import java.util.HashMap;
import java.util.Map;

import jp.cyriria.sdk.models.AgeVerification;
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
 * Age Verification API
 * 
 */
@EBean(scope = EBean.Scope.Singleton)
public class AgeVerificationService {

    @Bean(HttpClient.class)
    protected IHttpClient client;

    public void get(String guid, CustomJsonHttpResponseHandler responseHandler) {
        // The guid is concatenated into the path as is, so guid abc gives
        // /v1/users/abc/ageverification, and a null guid puts the text null into the path.
        String path = "/v1/users/" + guid + "/ageverification";
        client.get(null, path, null, null, responseHandler);
    }

    /**
     * Because internalHandler is declared as CustomJsonHttpResponseHandler, the get call at the
     * end resolves to the raw overload instead of recursing into this one.
     */
    public void get(String guid, final ModelHttpResponseHandler<AgeVerification> responseHandler) {
        CustomJsonHttpResponseHandler internalHandler = new CustomJsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    AgeVerification model = new AgeVerification(response);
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

    /**
     * register the user's birth month for age verification.
     * 
     * @param guid
     * @param birthmonth
     * @param responseHandler
     */
    public void create(String guid, String birthmonth, CustomJsonHttpResponseHandler responseHandler) {
        String path = "/v1/users/" + guid + "/ageverification";
        // birthmonth is the only form parameter, and it is put into the map even when null; no
        // check is made here.
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("birthmonth", birthmonth);
        client.post(null, path, parameters, null, responseHandler);
    }

    public void create(String guid, String birthmonth, final ModelHttpResponseHandler<AgeVerification> responseHandler) {
        CustomJsonHttpResponseHandler internalHandler = new CustomJsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                // An exception from the AgeVerification constructor or from the caller's onSuccess
                // is printed and turned into onFailure with the raw response, so the caller sees a
                // single failure callback.
                try {
                    AgeVerification model = new AgeVerification(response);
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
        create(guid, birthmonth, internalHandler);
    }

}
