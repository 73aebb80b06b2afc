/*
 * Extends the async JSON response handler so a failed request can renew its session and resend
 * itself. HttpClient.getRequest gives each handler its context and the HttpRequest it belongs to.
 * HttpClient.sendRequest then adds the handler to the static pendingHandlers set, and onFinish
 * takes it out again. On a qualifying 401, reauthorize asks AuthService for a new Session, stores
 * it in Platform, writes its id into the request headers and resends the same HttpRequest through
 * the HttpClient_ singleton. Other failures have their body parsed off the calling thread and are
 * handed to the JSON onFailure overloads.
 */
package jp.cyriria.sdk.web;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;

import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.models.Session;
import jp.cyriria.sdk.models.internal.ApplicationError;
import jp.cyriria.sdk.services.Platform;
import jp.cyriria.sdk.services.Platform_;
import jp.cyriria.sdk.web.services.AuthService;
import jp.cyriria.sdk.web.services.AuthService_;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 独自実装したJsonHttpResponseHandler.
 * onFailureを拡張し、エラーコードが401とき、自動的にセッション再取得を行う機能を備えている。
 */
public class CustomJsonHttpResponseHandler extends JsonHttpResponseHandler{

    private static final String LOG_TAG = "CustomJsonHttpResponseHandler";

    /**
     * コンテキストを保持する.
     */
    protected Context context;

    /**
     * HttpRequestオブジェクトを保持する.
     */
    protected HttpRequest request;

    /**
     * 自動的なセッション再取得を行うか否かのフラグ.
     */
    protected boolean  automaticReauthorization = true;

    /**
     * コンテキストを設定する.
     * @param context コンテキスト
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * HttpRequestオブジェクトを設定する.
     * @param request HttpRequestオブジェクト
     */
    public void setRequest(HttpRequest request) {
        this.request = request;
    }

    /**
     * 自動的なセッション再取得の有効/無効を設定する.
     * @param enabled trueの場合、セッションの再取得を行う
     */
    public void setAutomaticReauthorization(boolean enabled) {
        this.automaticReauthorization = enabled;
    }

    /**
     * 応答の処理が終わったら、HttpClientが保持していた参照を放す.
     */
    @Override
    public void onFinish() {
        // Drops the strong reference taken in HttpClient.sendRequest; without this removal each
        // finished handler, together with its request and context, would stay in the static set.
        HttpClient.pendingHandlers.remove(this);
    }

    /**
     * HTTPリクエストが失敗した場合に呼ばれる.<br/>
     * 401の場合はsessionを再取得し、正常に取れたら、リクエストを投げ直す.
     * @param statusCode ステータスコード
     * @param headers ヘッダ
     * @param responseBody レスポンス本体
     * @param e 発生した例外
     */
    @Override
    public void onFailure(final int statusCode, final Header[] headers, final String responseBody,
                          final Throwable e) {

        // A 401 triggers a session refresh and resend unless the body's error code is
        // NOT_AGE_VERIFIED; an unparsable body yields code 0, so it also refreshes. Any other
        // status, or reauthorization turned off, reports the failure instead.
        if (automaticReauthorization && statusCode == 401 && getErrorCode(responseBody) != ApplicationError.NOT_AGE_VERIFIED) {
            reauthorize();
        } else {
            // A non-null body is parsed on a new thread, and every outcome, a parse error
            // included, is handed back to the JSON onFailure overloads through postRunnable.
            if (responseBody != null) {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            final Object jsonResponse = parseResponse(responseBody);
                            postRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    // The parsed value's type picks the overload: an object, an
                                    // array or a plain string each go to their own onFailure, and
                                    // any other type is reported as a JSONException with no body.
                                    if (jsonResponse instanceof JSONObject) {
                                        onFailure(statusCode, headers, e, (JSONObject) jsonResponse);
                                    } else if (jsonResponse instanceof JSONArray) {
                                        onFailure(statusCode, headers, e, (JSONArray) jsonResponse);
                                    } else if (jsonResponse instanceof String) {
                                        onFailure(statusCode, headers, e, (String) jsonResponse);
                                    } else {
                                        onFailure(new JSONException("Unexpected type " +
                                                jsonResponse.getClass().getName()),
                                                (JSONObject) null);
                                    }
                                }
                            });
                        } catch (final JSONException ex) {
                            postRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    onFailure(statusCode, headers, ex, (JSONObject) null);
                                }
                            });
                        }
                    }
                }).start();
            } else {
                // Without a body there is nothing to parse, so the JSONObject overload is called
                // directly with null on the current thread.
                Log.v(LOG_TAG, "response body is null, calling onFailure(Throwable, JSONObject)");
                onFailure(statusCode, headers, e, (JSONObject)null);
            }
        }
    }

    /**
     * エラーコードを取得する.
     * @param responseBody レスポンス本体
     * @return エラーコード
     */
    private int getErrorCode(final String responseBody) {
        // Stays 0 when the body is null, not JSON, or has no error.code, so those cases never
        // match NOT_AGE_VERIFIED.
        int errorCode = 0;
        if (responseBody == null) {
            return errorCode;
        }
        try {
            // The lookup expects an object holding an "error" object with an integer "code";
            // whichever step fails jumps to the catch with errorCode left at its starting value.
            JSONObject jsonResponse = new JSONObject(responseBody);
            JSONObject error = jsonResponse.getJSONObject("error");
            errorCode = error.getInt("code");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return errorCode;
    }

    /**
     * セッションを再取得する.
     */
    protected void reauthorize() {

        // Both services come from their singletons using the context that HttpClient.getRequest
        // set on this handler.
        final Platform platform = Platform_.getInstance_(context);
        final AuthService authService = AuthService_.getInstance_(context);

        // Kept so the anonymous callback below can report through this handler's onFailure rather
        // than its own.
        final CustomJsonHttpResponseHandler handler = this;

        // The new session is requested with the platform's stored credential, the service's
        // language and the platform's store and country; the result arrives in one of the two
        // callbacks below.
        authService.get(platform.getCredential(), authService.language, platform.getStore(), platform.getCountry(),
                new ModelHttpResponseHandler<Session>() {

                    @Override
                    public void onSuccess(Session model) {

                        // The new session is stored on the platform before the original request is
                        // resent.
                        platform.setSession(model);

                        // セッションを設定してリクエストを投げ直す
                        request.headers.put("CYRIRIA_SESSID", model.sessionId);
                        // The same HttpRequest, still bound to this handler, goes out again, so
                        // sendRequest re-adds the handler to pendingHandlers and a further 401
                        // starts another reauthorization.
                        HttpClient_ client = HttpClient_.getInstance_(context);
                        client.sendRequest(request);
                    }

                    @Override
                    public void onFailure(SYError error) {
                        // A failed session fetch is reported through the two-argument onFailure
                        // with the error's throwable and JSON, and the original request is not
                        // resent.
                        handler.onFailure(error.getError(), error.getJsonObject());
                    }
                });
    }
}
