/*
 * Singleton HTTP client that turns a method, URL parts, parameters and headers into an HttpRequest
 * and sends it with a fresh AsyncHttpClient. Each of get, post, put and delete first calls
 * getRequest. That method fills in the default base URL, merges the default headers and parameters
 * under the call's own, and links the request and context to its CustomJsonHttpResponseHandler.
 * sendRequest then applies headers, timeout and retry settings and dispatches by method. The
 * defaults live in instance fields shared by every request, and sendRequest is also the entry
 * point a handler uses to resend after renewing its session.
 */
package jp.cyriria.sdk.web;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.apache.http.impl.client.AbstractHttpClient;

/**
 * Httpリクエスト／レスポンス送信クライアントの実装クラス.
 */
@EBean(scope = EBean.Scope.Singleton)
public class HttpClient implements IHttpClient {

    private final static String TAG = "HttpClient";

    /**
     * HTTP通信で使用するHTTPメソッド種別.
     */
    protected enum HttpMethod {
        GET,
        POST,
        PUT,
        DELETE;
    }

    /**
     * Application Context
     */
    @RootContext
    protected Context context;

    /**
     * リトライ回数.
     */
    protected int retry_ = 3;

    /**
     * リトライ間隔.
     */
    protected int retrySleepTime_ = 1500;

    /**
     * タイムアウト.
     */
    protected int timeout_ = 10;

    /**
     * SSLサポート可能か否か.
     */
    protected boolean ssl_ = false;

    /**
     * デフォルトのHTTPヘッダ.
     */
    protected Map<String, String> defaultHeaders_ = new HashMap<String, String>();

    /**
     * デフォルトのHTTPパラメータ.
     */
    protected Map<String, String> defaultParameters_ = new HashMap<String, String>();

    /**
     * デフォルトのBaseUrl.
     */
    protected String baseUrl_;

    /**
     * 応答を処理し終えていないResponseHandler.
     * android-async-httpはResponseHandlerを弱参照でしか持たないため、ここで保持する.
     */
    static final Set<CustomJsonHttpResponseHandler> pendingHandlers =
            Collections.synchronizedSet(new HashSet<CustomJsonHttpResponseHandler>());

    /**
     * GETの動作を実装.
     * @param baseUrl BaseUrl
     * @param path 相対Path
     * @param parameters Paramters
     * @param headers HeaderSet
     * @param responseHandler ResponseHandler
     */
    public void get(String baseUrl, String path,
                    Map<String, String> parameters, Map<String, String> headers,
                    CustomJsonHttpResponseHandler responseHandler) {

        // Every verb method builds the request and sends it at once; the four differ only in the
        // HttpMethod they pass.
        HttpRequest request = getRequest(HttpMethod.GET, baseUrl, path, parameters, headers, responseHandler);
        sendRequest(request);
    }

    /**
     * POSTの動作を実装.
     * @param baseUrl BaseUrl
     * @param path 相対Path
     * @param parameters Paramters
     * @param headers HeaderSet
     * @param responseHandler ResponseHandler
     */
    public void post(String baseUrl, String path,
                     Map<String, String> parameters, Map<String, String> headers,
                     CustomJsonHttpResponseHandler responseHandler) {

        HttpRequest request = getRequest(HttpMethod.POST, baseUrl, path, parameters, headers, responseHandler);
        sendRequest(request);
    }

    /**
     * PUTの動作を実装.
     * @param baseUrl BaseUrl
     * @param path 相対Path
     * @param parameters Paramters
     * @param headers HeaderSet
     * @param responseHandler ResponseHandler
     */
    public void put(String baseUrl, String path,
                    Map<String, String> parameters, Map<String, String> headers,
                    CustomJsonHttpResponseHandler responseHandler) {

        HttpRequest request = getRequest(HttpMethod.PUT, baseUrl, path, parameters, headers, responseHandler);
        sendRequest(request);
    }

    /**
     * DELETEの動作を実装.
     * @param baseUrl BaseUrl
     * @param path 相対Path
     * @param parameters Paramters
     * @param headers HeaderSet
     * @param responseHandler ResponseHandler
     */
    public void delete(String baseUrl, String path,
                       Map<String, String> parameters, Map<String, String> headers,
                       CustomJsonHttpResponseHandler responseHandler) {

        HttpRequest request = getRequest(HttpMethod.DELETE, baseUrl, path, parameters, headers, responseHandler);
        sendRequest(request);
    }

    /**
     * リクエストを送る.
     * @param request HttpRequestクラス
     */
    public void sendRequest(HttpRequest request) {

        // A new AsyncHttpClient is built for each send, so the headers, timeout and retry handler
        // set below apply to this request alone and nothing carries over between sends.
        AsyncHttpClient client = new AsyncHttpClient();

        // Only header and parameter keys are logged; their values never reach the log.
        for (Map.Entry<String, String> entry : request.headers.entrySet()) {
            client.addHeader(entry.getKey(), entry.getValue());
            Log.v(TAG, "Header-> key：" + entry.getKey());
        }

        for (String key : request.parameters.keySet()) {
            Log.v(TAG, "Params-> key：" + key);
        }

        // timeout_ is in seconds (10 by default); AsyncHttpClient.setTimeout takes milliseconds.
        client.setTimeout(timeout_ * 1000);

        // The cast gives access to setHttpRequestRetryHandler, which lets a
        // CustomHttpRequestRetryHandler built from retry_ and retrySleepTime_ replace the default
        // retry policy for this client.
        AbstractHttpClient httpClient = (AbstractHttpClient) client.getHttpClient();
        httpClient.setHttpRequestRetryHandler(new CustomHttpRequestRetryHandler(retry_, retrySleepTime_));
        if(ssl_) {
        }

        Log.d(TAG, request.method + " " + request.baseUrl + request.path);
        // Added before dispatch so the handler cannot be collected before its response arrives;
        // CustomJsonHttpResponseHandler.onFinish removes it again.
        pendingHandlers.add(request.responseHandler);

        // GET, POST and PUT pass the merged parameters as RequestParams. DELETE instead puts them
        // in the URL: base "B" and path "/p" give "B/p?" followed by request.getQuerystring().
        switch (request.method) {
            case GET:
                client.get(request.baseUrl + request.path,
                        new RequestParams(request.parameters), request.responseHandler);
                break;
            case POST:
                client.post(request.baseUrl + request.path,
                        new RequestParams(request.parameters), request.responseHandler);
                break;
            case PUT:
                client.put(request.baseUrl + request.path,
                        new RequestParams(request.parameters), request.responseHandler);
                break;
            case DELETE:
                client.delete(request.baseUrl + request.path + "?" + request.getQuerystring(),
                        request.responseHandler);
                break;
            // Every HttpMethod constant has its own case, so this branch does nothing.
            default:
                break;
        }
    }

    /**
     * HttpRequestを保持するオブジェクトを生成する.
     * @param method HTTPメソッド
     * @param baseUrl BaseUrl
     * @param path 相対Path
     * @param parameters Paramters
     * @param headers HeaderSet
     * @param responseHandler ResponseHandler
     * @return HttpRequestオブジェクト
     */
    protected HttpRequest getRequest(HttpMethod method, String baseUrl, String path,
                                  Map<String, String> parameters, Map<String, String> headers,
                                  CustomJsonHttpResponseHandler responseHandler) {

        // 引数のBaseUrlがなければデフォルトのBaseUrlを利用
        if (baseUrl == null || baseUrl.length() <= 0) {
            // A null or empty baseUrl falls back to the default, which is still null if
            // setDefaultBaseUrl was never called.
            baseUrl = getDefaultBaseUrl();
        }

        // 引数のヘッダとデフォルトヘッダの情報をマージ
        Map<String, String> mergeHeaders = new HashMap<String, String>();
        // Defaults go in first and the call's headers second, so a key in both takes the call's
        // value: a default User-Agent A and an argument User-Agent B yield B. The copy leaves both
        // source maps unchanged.
        mergeHeaders.putAll(defaultHeaders_);
        if (headers != null) {
            mergeHeaders.putAll(headers);
        }

        // 引数のパラメータとデフォルトパラメータの情報をマージ
        Map<String, String> mergeParameters = new HashMap<String, String>();
        // Parameters merge in the same order, so a format passed with the call overrides the
        // default set by setFormat.
        mergeParameters.putAll(defaultParameters_);
        if (parameters != null) {
            mergeParameters.putAll(parameters);
        }

        // Requestオブジェクトを生成し、ResponseHandlerに情報設定
        HttpRequest request = new HttpRequest(method, baseUrl, path,
                mergeParameters, mergeHeaders, responseHandler);
        // Giving the handler its context and this request is what later lets it renew the session
        // and resend the same request; a null handler fails here.
        responseHandler.setContext(context);
        responseHandler.setRequest(request);

        return request;
    }

    /**
     * リトライ回数を取得する.
     * @return リトライ回数
     */
    public int getRetry() {
        return this.retry_;
    }

    /**
     * リトライ回数を設定する.
     * @param retry リトライ回数
     */
    public void setRetry(int retry) {
        // Takes effect on the next sendRequest, where a new retry handler is built from retry_ and
        // retrySleepTime_.
        this.retry_ = retry;
    }

    /**
     * リトライ間隔時間を取得する.
     * @return リトライ間隔
     */
    public int getRetrySleepTime() {
        return this.retrySleepTime_;
    }

    /**
     * リトライ間隔を設定する.
     * @param t リトライ間隔
     */
    public void setRetrySleepTime(int t) {
        this.retrySleepTime_ = t;
    }

    /**
     * Timeoutを取得する.
     * @return Timeout
     */
    public int getTimeout() {
        return this.timeout_;
    }

    /**
     * Timeoutを設定する.
     * @param timeout Timeout
     */
    public void setTimeout(int timeout) {
        // Read in sendRequest as seconds for the next request sent.
        this.timeout_ = timeout;
    }

    /**
     * SSLを有効にする.
     */
    public void enableSsl() {
        this.ssl_ = true;
    }

    /**
     * SSLを無効にする.
     */
    public void disableSsl() {
        this.ssl_ = false;
    }

    /**
     * SSL対応か否かを取得する.
     * @return SSL対応か否か
     */
    public boolean isSsl() {
        return this.ssl_;
    }

    /**
     * フォーマットを取得する.
     * @return 使用しているフォーマット
     */
    public String getFormat() {
        // Returns null when no format default has been set.
        String format = null;
        if (defaultParameters_.containsKey("format")) {
            format = defaultParameters_.get("format");
        }
        return format;
    }

    /**
     * フォーマットを設定する.
     * @param format フォーマット
     */
    public void setFormat(String format) {
        // Stored among the default parameters, so every later request sends it unless the call
        // supplies its own format.
        defaultParameters_.put("format", format);
    }

    /**
     * User-Agentを取得する.
     * @return 設定されているUser-Agent
     */
    public String getUserAgent() {
        // Returns null when no User-Agent default has been set.
        String userAgent = null;
        if (defaultHeaders_.containsKey("User-Agent")) {
            userAgent = defaultHeaders_.get("User-Agent");
        }
        return userAgent;
    }

    /**
     * User-Agentを設定する.
     * @param userAgent User-Agent
     */
    public void setUserAgent(String userAgent) {
        // Stored among the default headers, so every later request carries it unless the call
        // passes its own User-Agent.
        defaultHeaders_.put("User-Agent", userAgent);
    }

    /**
     * デフォルトのヘッダを取得する.
     * @return ヘッダマップ
     */
    public Map<String, String> getDefaultHeaders() {
        // Returns the live map, so changes made through it affect every later request.
        return this.defaultHeaders_;
    }

    /**
     * デフォルトのヘッダをセットする.
     * @param headers ヘッダマップ
     */
    public void setDefaultHeaders(Map<String, String> headers) {
        // Replaces the map by reference, so later setUserAgent calls write into the caller's map;
        // it must not be null, since getRequest copies it with putAll.
        this.defaultHeaders_ = headers;
    }

    /**
     * デフォルトのパラメータを取得する.
     * @return パラメータマップ
     */
    public Map<String, String> getDefaultParameters() {
        // Returns the live map, so entries added through it reach every later request.
        return this.defaultParameters_;
    }

    /**
     * デフォルトのパラメータをセットする.
     * @param parameters パラメータマップ
     */
    public void setDefaultParameters(Map<String, String> parameters) {
        // Replaces the map by reference, so later setFormat calls write into the caller's map; it
        // must not be null, since getRequest copies it with putAll.
        this.defaultParameters_ = parameters;
    }

    /**
     * デフォルトのBaseURLを取得する.
     * @return デフォルトのBaseURL
     */
    public String getDefaultBaseUrl() {
        return this.baseUrl_;
    }

    /**
     * デフォルトのBASEURLを設定する.
     * @param baseUrl BaseUrl
     */
    public void setDefaultBaseUrl(String baseUrl) {
        // Used by getRequest whenever a call passes a null or empty baseUrl.
        this.baseUrl_ = baseUrl;
    }
}
