/*
 * Turns failures into a code, a message and a JSON payload. One constructor takes these directly;
 * the other reads an error response body, trying three shapes in turn, or, with no body, records a
 * thrown exception as a network error. toString returns the raw response if there was one, else
 * builds and caches a JSON object from the three fields.
 */
package jp.cyriria.sdkcore.models;

import jp.cyriria.sdk.utilities.Tools;
import jp.cyriria.sdkcore.models.internal.ApplicationError;

import org.json.JSONException;
import org.json.JSONObject;

public class SYError {

    /**
     * Defaults are code 0, an empty message and an empty payload, kept when a constructor finds
     * nothing better.
     */
    private int code = 0;
    private String message = "";
    private JSONObject payload = new JSONObject();
    private Throwable error;
    private JSONObject jsonObject;

    public SYError(int code_, String message_, JSONObject payload_) {
        code = code_;
        if (message_ != null) {
            message = message_;
        }

        if (payload_ != null) {
            payload = payload_;
        }
    }

    /**
     * json takes priority: when it is non-null, error is stored but not used to fill code, message
     * or payload.
     */
    public SYError(Throwable error_, JSONObject json) {
        error = error_;

        if (json != null) {
            // Responseの存在する
            jsonObject = json;
            try {
                // 正常のレスポンス形式であれば、ここで処理できる筈
                JSONObject itemobject = json.getJSONObject("error");
                // Full shape {"error":{"code":..,"message":..,"payload":{..}}}; a failure on any
                // key falls through, possibly after code and message were already set.
                code = itemobject.getInt("code");
                message = itemobject.getString("message");
                payload = itemobject.getJSONObject("payload");
                return;
            } catch (JSONException e) {
                // payloadなしの形式を次で試す
            }

            try {
                // エラー変則形式対応
                JSONObject itemobject = json.getJSONObject("error");
                // Same shape without payload, so payload keeps its empty default.
                code = itemobject.getInt("code");
                message = itemobject.getString("message");
                return;
            } catch (JSONException e) {
                // エラー変則形式対応
            }

            // エラー変則形式未対応の場合には文字列対応
            try {
                // METHOD_NOT_FOUND marks a response whose "error" is a plain string. If that read
                // also fails, the code stays and the message stays empty.
                code = ApplicationError.METHOD_NOT_FOUND;
                message = json.getString("error");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return;
        }

        if (error != null) {
            // NETWORK_ERROR marks a failure with no response body.
            code = ApplicationError.NETWORK_ERROR;
            try {
                // Payload gets the exception text and an empty response, since there was no body.
                payload.put("exception", Tools.storeExceptionToString(error));
                payload.put("response", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (error.getMessage() != null) {
                message = error.getMessage();
            } else {
                message = "An unknown error occured";
            }
            return;
        }
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public JSONObject getPayload() {
        return payload;
    }

    public Throwable getError() {
        return error;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    @Override
    public String toString() {
        // Built on the first call and cached in jsonObject, so after the first toString
        // getJsonObject no longer returns null.
        if (jsonObject == null) {
            jsonObject = new JSONObject();

            try {
                jsonObject.put("code", getCode());
                jsonObject.put("message", getMessage());
                jsonObject.put("payload", getPayload());
            } catch (JSONException je) {
                // JSONへの変換エラーは存在しない。
                je.printStackTrace();
            }
        }
        return jsonObject.toString();
    }
}
