/*
 * Fetches the chat filter list from the server. The protected get issues the raw GET through the
 * injected client. The public get wraps a typed handler so the JSON reply becomes a ModelList of
 * ChatFilter, and both parse errors and request failures reach the caller's onFailure.
 */
package jp.cyriria.chatsdk.web.services;

import java.util.HashMap;
import java.util.Map;

import jp.cyriria.chatsdk.models.internal.ChatFilter;
import jp.cyriria.sdk.models.ModelList;
import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.models.internal.ApplicationError;
import jp.cyriria.sdk.web.CustomJsonHttpResponseHandler;
import jp.cyriria.sdk.web.HttpClient;
import jp.cyriria.sdk.web.IHttpClient;
import jp.cyriria.sdk.web.ListHttpResponseHandler;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.json.JSONObject;

@EBean(scope = EBean.Scope.Singleton)
public class ChatFilterService {

    @Bean(HttpClient.class)
    protected IHttpClient client;

    protected void get(CustomJsonHttpResponseHandler responseHandler) {
        String url = "/v1/chatfilters";
        Map<String, String> params = new HashMap<String, String>();
        // type=all is the only query parameter, headers stay null and the first client argument is
        // null.
        params.put("type", "all");
        Map<String, String> headers = null;
        this.client.get(null, url, params, headers, responseHandler);
    }

    public void get(final ListHttpResponseHandler<ChatFilter> responseHandler) {
        CustomJsonHttpResponseHandler h = new CustomJsonHttpResponseHandler() {
            @Override public void onSuccess(JSONObject json) {
                try {
                    ModelList<ChatFilter> modellist = new ModelList<ChatFilter>(ChatFilter.class, json);
                    responseHandler.onSuccess(modellist);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception in the try block, including one thrown from the caller's
                    // onSuccess, is reported as an invalid-model failure that carries the raw
                    // JSON.
                    responseHandler.onFailure(ApplicationError.invalidModelError(e, json));
                }
            }
            @Override public void onFailure(Throwable e, JSONObject errorResponse) {
                responseHandler.onFailure(new SYError(e, errorResponse));
            }
        };
        get(h);
    }

}
