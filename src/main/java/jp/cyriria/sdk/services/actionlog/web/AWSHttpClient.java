/*
 * Shared HTTP gateway over Volley: each of the four verb methods builds a StringRequest for a full
 * URL and hands it to sendRequest, which applies one retry policy and queues it. Responses and
 * errors go straight to the caller's listeners, with bodies as strings. Two static helpers serve
 * callers: parseVolleyError lifts a server reply body into the error message, and mapToQueryString
 * turns a map into a URL query.
 */
package jp.cyriria.sdk.services.actionlog.web;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.Map;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean(scope = EBean.Scope.Singleton)
public class AWSHttpClient {
    private static final String TAG = "AWSHttpClient";

    /**
     * Protocol and host pieces that callers join into request URLs, as in awsProtocol + stsDomain.
     */
    public static final String awsProtocol = "https://";
    public static final String kinesisDomain = "kinesis.ap-northeast-1.amazonaws.com";
    public static final String kinesisRegion = "ap-northeast-1";
    public static final String kinesisServiceName = "kinesis";
    public static final String stsDomain = "sts.amazonaws.com";

    /**
     * Injected root context, used to create the request queue and read by AWSCredentailWebService
     * when it builds URLs.
     */
    @RootContext
    protected Context context;

    /**
     * Created lazily on the first sendRequest, then reused for every later request.
     */
    private RequestQueue mQueue;

    public enum ResponseFormat {
        JSON,
        XML
    }

    public void getXml(String baseUrl, final Map<String, String> parameters,
                       Response.Listener<String> responseListener,
                       Response.ErrorListener errorListener) {

        StringRequest request = new StringRequest(Request.Method.GET, baseUrl,
                responseListener, errorListener);
        sendRequest(request);
    }

    public void postXml(String baseUrl, final Map<String, String> parameters,
                        Response.Listener<String> responseListener,
                        Response.ErrorListener errorListener) {


        StringRequest request = new StringRequest(Request.Method.POST, baseUrl,
                responseListener, errorListener);
        sendRequest(request);
    }

    public void putXml(String baseUrl, final Map<String, String> parameters,
                       Response.Listener<String> responseListener,
                       Response.ErrorListener errorListener) {

        StringRequest request = new StringRequest(Request.Method.PUT, baseUrl,
                responseListener, errorListener);
        sendRequest(request);
    }

    public void deleteXml(String baseUrl, final Map<String, String> parameters,
                          Response.Listener<String> responseListener,
                          Response.ErrorListener errorListener) {

        StringRequest request = new StringRequest(Request.Method.DELETE, baseUrl,
                responseListener, errorListener);
        sendRequest(request);
    }


    private void sendRequest(Request<?> request) {
        if (request != null) {
            // set retry policy
            int custom_timeout_ms = 20 * 1000;
            DefaultRetryPolicy policy = new DefaultRetryPolicy(
                    custom_timeout_ms,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            );
            request.setRetryPolicy(policy);

            // add request to queue
            if (mQueue == null) {
                // The queue needs context, so context must already be set by AWSHttpClient_.init_
                // before the first request.
                mQueue = Volley.newRequestQueue(context);
            }
            mQueue.add(request);
        }
    }

    public static VolleyError parseVolleyError(VolleyError volleyError) {
        if (volleyError.networkResponse != null
                && volleyError.networkResponse.data != null) {
            // new String(byte[]) decodes the body with the platform default charset.
            volleyError = new VolleyError(new String(
                    volleyError.networkResponse.data));
        }
        return volleyError;
    }

    public static String mapToQueryString(Map<String, String> map) {
        StringBuilder string = new StringBuilder();

        // An empty map yields an empty string. Otherwise {A=1, B=2} gives ?A=1&B=2& in the map's
        // iteration order, with keys and values appended as they are.
        if (map.size() > 0) {
            string.append("?");
        }

        for (Map.Entry<String, String> entry : map.entrySet()) {
            string.append(entry.getKey());
            string.append("=");
            string.append(entry.getValue());
            string.append("&");
        }

        return string.toString();
    }
}
