package jp.cyriria.sdk.web;

import java.util.Map;

/**
 * HTTPクライアントで共通的な実装を定義したインターフェース,
 */
public interface IHttpClient {

    /**
     * GETの動作を実装.
     * @param baseUrl BaseUrl
     * @param path 相対Path
     * @param parameters Paramters
     * @param headers HeaderSet
     * @param responseHandler ResponseHandler
     */
    void get(String baseUrl, String path, Map<String, String> parameters,
             Map<String, String> headers, CustomJsonHttpResponseHandler responseHandler);

    /**
     * POSTの動作を実装.
     * @param baseUrl BaseUrl
     * @param path 相対Path
     * @param parameters Paramters
     * @param headers HeaderSet
     * @param responseHandler ResponseHandler
     */
    void post(String baseUrl, String path, Map<String, String> parameters,
             Map<String, String> headers, CustomJsonHttpResponseHandler responseHandler);

    /**
     * PUTの動作を実装.
     * @param baseUrl BaseUrl
     * @param path 相対Path
     * @param parameters Paramters
     * @param headers HeaderSet
     * @param responseHandler ResponseHandler
     */
    void put(String baseUrl, String path, Map<String, String> parameters,
              Map<String, String> headers, CustomJsonHttpResponseHandler responseHandler);

    /**
     * DELETEの動作を実装.
     * @param baseUrl BaseUrl
     * @param path 相対Path
     * @param parameters Paramters
     * @param headers HeaderSet
     * @param responseHandler ResponseHandler
     */
    void delete(String baseUrl, String path, Map<String, String> parameters,
            Map<String, String> headers, CustomJsonHttpResponseHandler responseHandler);

    /**
     * リクエストを送る.
     * @param request HttpRequestクラス
     */
    void sendRequest(HttpRequest request);

    /**
     * リトライ回数を取得する.
     * @return リトライ回数
     */
    int getRetry();

    /**
     * リトライ回数を設定する.
     * @param retry リトライ回数
     */
    void setRetry(int retry);

    /**
     * リトライ間隔時間を取得する.
     * @return リトライ間隔
     */
    int getRetrySleepTime();

    /**
     * リトライ間隔を設定する.
     * @param t リトライ間隔
     */
    void setRetrySleepTime(int t);

    /**
     * Timeoutを取得する.
     * @return Timeout
     */
    int getTimeout();

    /**
     * Timeoutを設定する.
     * @param timeout Timeout
     */
    void setTimeout(int timeout);

    /**
     * SSLを有効する.
     */
    void enableSsl();

    /**
     * SSLを無効にする.
     */
    void disableSsl();

    /**
     * SSL対応か否かを取得する.
     * @return SSL対応か否か
     */
    boolean isSsl();

    /**
     * フォーマットを取得する.
     * @return 使用しているフォーマット
     */
    String getFormat();

    /**
     * フォーマットを設定する.
     * @param format フォーマット
     */
    void setFormat(String format);

    /**
     * User-Agentを取得する.
     * @return User-Agent
     */
    String getUserAgent();

    /**
     * User-Agentを設定する.
     * @param userAgent User-Agent
     */
    void setUserAgent(String userAgent);

    /**
     * デフォルトのヘッダを取得する.
     * @return ヘッダマップ
     */
    Map<String, String> getDefaultHeaders();

    /**
     * デフォルトのヘッダをセットする.
     * @param headers ヘッダマップ
     */
    void setDefaultHeaders(Map<String, String> headers);

    /**
     * デフォルトのパラメータを取得する.
     * @return パラメータマップ
     */
    Map<String, String> getDefaultParameters();

    /**
     * デフォルトのパラメータをセットする.
     * @param parameters パラメータマップ
     */
    void setDefaultParameters(Map<String, String> parameters);

    /**
     * デフォルトのBaseURLを取得する.
     * @return デフォルトのBaseURL
     */
    String getDefaultBaseUrl();

    /**
     * デフォルトのBASEURLを設定する.
     * @param baseUrl BaseUrl
     */
    void setDefaultBaseUrl(String baseUrl);
}
