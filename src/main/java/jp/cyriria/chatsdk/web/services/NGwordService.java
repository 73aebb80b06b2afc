/*
 * Talks to the server's /v1/ngword endpoint. A GET fetches NG word data, and a POST with a message
 * asks the server to check that text. Each request has two overloads: a raw one that takes a JSON
 * handler and a typed one that wraps the caller's handler. The typed wrappers build NGword or
 * NGwordCheck from the reply and send model construction errors or request failures to the
 * caller's onFailure.
 */
package jp.cyriria.chatsdk.web.services;

import java.util.HashMap;
import java.util.Map;

import jp.cyriria.chatsdk.models.internal.NGword;
import jp.cyriria.chatsdk.models.internal.NGwordCheck;
import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.models.internal.ApplicationError;
import jp.cyriria.sdk.web.CustomJsonHttpResponseHandler;
import jp.cyriria.sdk.web.HttpClient;
import jp.cyriria.sdk.web.IHttpClient;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.json.JSONObject;

@EBean(scope = EBean.Scope.Singleton)
public class NGwordService {

    @Bean(HttpClient.class)
    protected IHttpClient client;

    public void get(CustomJsonHttpResponseHandler responseHandler) {
        String url = "/v1/ngword";
        // No query parameters or headers are sent, and the first client argument is null.
        Map<String, String> params = null;
        Map<String, String> headers = null;
        this.client.get(null, url, params, headers, responseHandler);
    }

    public void get(final ModelHttpResponseHandler<NGword> responseHandler) {
        CustomJsonHttpResponseHandler h = new CustomJsonHttpResponseHandler() {
            @Override public void onSuccess(JSONObject json) {
                try {
                    // If NGword cannot be built from the reply, the exception and the raw JSON go
                    // to onFailure through invalidModelError.
                    NGword model = new NGword(json);
                    responseHandler.onSuccess(model);
                } catch (Exception e) {
                    e.printStackTrace();
                    responseHandler.onFailure(ApplicationError.invalidModelError(e, json));
                }
            }
            @Override public void onFailure(Throwable e, JSONObject errorResponse) {
                responseHandler.onFailure(new SYError(e, errorResponse));
            }
        };
        get(h);
    }

    /**
     * Same path as get, but a POST of the text being checked, which the server judges.
     */
    public void isNg(String message, CustomJsonHttpResponseHandler responseHandler) {
        String url = "/v1/ngword";
        Map<String, String> params = new HashMap<String, String>();
        // The text is sent as the request parameter named message.
        params.put("message", message);
        Map<String, String> headers = null;
        this.client.post(null, url, params, headers, responseHandler);
    }

    public void isNg(String message, final ModelHttpResponseHandler<NGwordCheck> responseHandler) {
        CustomJsonHttpResponseHandler h = new CustomJsonHttpResponseHandler() {
            @Override public void onSuccess(JSONObject json) {
                try {
                    // Any exception from building NGwordCheck, or from the caller's onSuccess,
                    // ends in onFailure with the raw JSON attached.
                    NGwordCheck model = new NGwordCheck(json);
                    responseHandler.onSuccess(model);
                } catch (Exception e) {
                    e.printStackTrace();
                    responseHandler.onFailure(ApplicationError.invalidModelError(e, json));
                }
            }
            @Override public void onFailure(Throwable e, JSONObject errorResponse) {
                responseHandler.onFailure(new SYError(e, errorResponse));
            }
        };
        // Delegates to the raw overload, which performs the POST.
        isNg(message, h);
    }

}
