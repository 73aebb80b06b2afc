/*
 * Keeps a request's method, URL parts, parameters, headers and response handler together, and can
 * build the URL-encoded query string from the parameters.
 */
package jp.cyriria.sdk.web;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * HTTPリクエストの内容を保持するクラス. 401でセッションを再取得した後、同じ内容で送り直すために使う.
 */
public class HttpRequest {

    protected HttpClient.HttpMethod method;
    protected String baseUrl;
    protected String path;
    protected Map<String, String> parameters;
    protected Map<String, String> headers;
    protected CustomJsonHttpResponseHandler responseHandler;

    public HttpRequest(HttpClient.HttpMethod method, String baseUrl, String path,
                       Map<String, String> parameters, Map<String, String> headers,
                       CustomJsonHttpResponseHandler responseHandler) {
        this.method = method;
        this.baseUrl = baseUrl;
        this.path = path;
        this.parameters = parameters;
        this.headers = headers;
        this.responseHandler = responseHandler;
    }

    /**
     * パラメータをURLエンコードしたクエリ文字列 (nullの値は送らない).
     * @return クエリ文字列
     */
    public String getQuerystring() {
        StringBuilder query = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                // An entry with a null key or value is skipped. For example, {"a":"x y","b":null}
                // gives "a=x+y".
                if (entry.getKey() == null || entry.getValue() == null) {
                    continue;
                }
                // The '&' goes only between pairs, and an empty map gives "".
                if (query.length() > 0) {
                    query.append('&');
                }
                // URLEncoder writes a space as '+'. The pairs follow the map's own iteration
                // order.
                query.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this exception is not expected.
            throw new IllegalStateException(e);
        }
        return query.toString();
    }
}
