/*
 * Authenticates the device against /v1/authenticates in four ways: with a known device, with a new
 * device, with a code and password, or by resetting to a new guid with a reset token. Each raw
 * method starts from getDefaultParams, which adds the device id, the optional SIM serial and the
 * build model and release, then appends its own fields. Each typed overload wraps the caller's
 * handler, parses a Session from the JSON and delegates to the raw method. get, create and post
 * also store the requested language in the shared language field before sending.
 */
package jp.cyriria.sdk.web.services;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;

import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.models.Session;
import jp.cyriria.sdk.models.internal.ApplicationError;
import jp.cyriria.sdk.models.internal.Credential;
import jp.cyriria.sdk.web.CustomJsonHttpResponseHandler;
import jp.cyriria.sdk.web.HttpClient;
import jp.cyriria.sdk.web.IHttpClient;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.json.JSONObject;

/**
 * Auth API
 * 
 * <p>Authenticates the device. You get user guid and user session.
 * 
 *
 */
@EBean(scope = EBean.Scope.Singleton)
public class AuthService {

    /**
     * Assigned by AuthService_.init_ when the singleton is first built.
     */
    @Bean(HttpClient.class)
    protected IHttpClient client;

    /**
     * Holds the last language passed to get, create or post. It starts empty and
     * closeAndCreateNewUser does not change it; because the service is a singleton, every caller
     * sees the same value.
     */
    public String language = "";

    /**
     * authenticate device id(uiid) and get exist SYUser and session.
     * 
     * @param credential
     * @param lang
     * @param store
     * @param country
     * @param responseHandler
     */
    public void get(Credential credential, String lang, String store, String country, CustomJsonHttpResponseHandler responseHandler) {
        // The handler's automatic reauthorization flag is cleared before the request is sent,
        // whereas create and closeAndCreateNewUser leave the flag as the handler had it.
        responseHandler.setAutomaticReauthorization(false);
        String path = "/v1/authenticates/withDevice";
        Map<String, String> parameters = getDefaultParams(credential);
        // language is stored before the request goes out, so it changes even if the call later
        // fails.
        this.language = lang;
        parameters.put("lang", lang);
        parameters.put("store", store);
        parameters.put("country", country);
        client.get(null, path, parameters, null, responseHandler);
    }

    /**
     * The flag cleared by the raw get is set on internalHandler, not on the caller's
     * ModelHttpResponseHandler.
     */
    public void get(Credential credential, String lang, String store, String country, final ModelHttpResponseHandler<Session> responseHandler) {
        CustomJsonHttpResponseHandler internalHandler = new CustomJsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    Session model = new Session(response);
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
        get(credential, lang, store, country, internalHandler);
    }

    /**
     * authenticate a new device id(uiid) and create a new user(guid) with session.
     * 
     * @param credential
     * @param lang
     * @param store
     * @param country
     * @param responseHandler
     */
    public void create(Credential credential, String lang, String store, String country, CustomJsonHttpResponseHandler responseHandler) {
        // Sends a POST to withNewDevice with the same device and locale parameters that get uses.
        String path = "/v1/authenticates/withNewDevice";
        Map<String, String> parameters = getDefaultParams(credential);
        this.language = lang;
        parameters.put("lang", lang);
        parameters.put("store", store);
        parameters.put("country", country);
        client.post(null, path, parameters, null, responseHandler);
    }

    public void create(Credential credential, String lang, String store, String country, final ModelHttpResponseHandler<Session> responseHandler) {
        CustomJsonHttpResponseHandler internalHandler = new CustomJsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    Session model = new Session(response);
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
        create(credential, lang, store, country, internalHandler);
    }

    /**
     * authenticate with a code & password to use an existing account(user guid)
     * on this device.
     * 
     * @param credential
     * @param code
     * @param password
     * @param exclusive   sent as is_exclusive ("true" or "false").
     * @param lang
     * @param store
     * @param country
     * @param responseHandler
     */
    public void post(Credential credential, String code, String password, boolean exclusive, String lang, String store, String country,
            CustomJsonHttpResponseHandler responseHandler) {
        String path = "/v1/authenticates/withCode";
        // As in get, reauthorization is turned off on this handler before sending.
        responseHandler.setAutomaticReauthorization(false);
        Map<String, String> parameters = getDefaultParams(credential);
        // code and password are added as given, with no null check.
        parameters.put("code", code);
        parameters.put("password", password);
        String isExclusive = "false";
        if (exclusive) {
            isExclusive = "true";
        }
        parameters.put("is_exclusive", isExclusive);
        this.language = lang;
        parameters.put("lang", lang);
        parameters.put("store", store);
        parameters.put("country", country);
        client.post(null, path, parameters, null, responseHandler);
    }

    public void post(Credential credential, String code, String password, boolean exclusive, String lang, String store, String country,
            final ModelHttpResponseHandler<Session> responseHandler) {
        CustomJsonHttpResponseHandler internalHandler = new CustomJsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    Session model = new Session(response);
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
        post(credential, code, password, exclusive, lang, store, country, internalHandler);
    }

    /**
     * create new user guid, and deactivate other devices.
     * 
     * @param credential
     * @param accessToken
     * @param responseHandler
     */
    public void closeAndCreateNewUser(Credential credential, String accessToken, CustomJsonHttpResponseHandler responseHandler) {
        String path = "/v1/authenticates/resetGuid";
        Map<String, String> parameters = getDefaultParams(credential);
        // A non-null additionalUiid replaces the uiid already put by getDefaultParams, because
        // Map.put overwrites the same key; otherwise the primary uiid is sent.
        if (credential.additionalUiid != null) {
            parameters.put("uiid", credential.additionalUiid);
        }
        // accessToken is sent under the name reset_token.
        parameters.put("reset_token", accessToken);
        client.post(null, path, parameters, null, responseHandler);
    }

    public void closeAndCreateNewUser(Credential credential, String accessToken, final ModelHttpResponseHandler<Session> responseHandler) {
        CustomJsonHttpResponseHandler internalHandler = new CustomJsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    Session model = new Session(response);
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
        closeAndCreateNewUser(credential, accessToken, internalHandler);
    }

    /**
     * Builds a fresh map on each call so each caller can add its own keys. uiid is always put,
     * even when null. udid and udid_type appear only when a SIM serial is present, and the serial
     * is trimmed of surrounding whitespace, so ' abc ' becomes 'abc'.
     */
    private Map<String, String> getDefaultParams(Credential credential) {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("uiid", credential.uiid);
        if (credential.simSerialNumber != null) {
            parameters.put("udid", credential.simSerialNumber.trim());
            parameters.put("udid_type", "udid-sim_serial_number".trim());
        }
        // Device model and OS release are read from android.os.Build at call time, not from the
        // credential.
        parameters.put("device_model", Build.MODEL);
        parameters.put("device_version", Build.VERSION.RELEASE);
        return parameters;
    }

}
