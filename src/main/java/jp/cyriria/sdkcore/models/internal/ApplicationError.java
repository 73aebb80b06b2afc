/*
 * Defines numeric error codes and builds SYError values for client-side failures. Each factory
 * pairs a private code with its message and a JSON payload. Most payloads come from
 * generatePayload, which wraps one string under a key ("detail" unless given). The parse-failure
 * factories build theirs inline so they can also carry the exception text or a reason together
 * with the raw response. A JSONException while filling a payload is printed and swallowed, so the
 * factory still returns an error, possibly with a partial payload. Public codes can be compared
 * against from other code; the private ones are reachable only through the factories here.
 */
package jp.cyriria.sdkcore.models.internal;

import jp.cyriria.sdkcore.models.SYError;
import jp.cyriria.sdk.utilities.Tools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApplicationError {

    /**
     * ApplicationError
     *
     * 10000-19999 : Server Error
     * 20000-20999 : Client Error (API)
     * 21000-21999 : Client Error (Payment)
     * 22000-22999 : Client Error (Push)
     **/

    // API Internal
    public static final int METHOD_NOT_FOUND = 20001;

    // Server API
    public static final int NOT_FOUND = 10100;
    public static final int NOT_AUTHORIZED = 10103;
    public static final int NOT_AGE_VERIFIED = 10104;
    public static final int INVALID_SNS_ACCESS_TOKEN = 10005;
    public static final int CANNOT_APPLICABLE_STORE_TRANSACTION = 10405;

    // Client Error
    private static final int SERVICE_NOT_FOUND = 20000;
    private static final String SERVICE_NOT_FOUND_MSG =	"";
    private static final int INVALID_PARAMETER = 20002;
    private static final String INVALID_PARAMETER_MSG = "parameters are Invalid.";
    private static final int INVALID_MODEL = 20003;
    private static final String INVALID_MODEL_MSG = "an error was occured during Parsing json response to target model object";
    private static final int CANCELED_ERROR = 20004;
    private static final String CANCELED_ERROR_MSG = "the action was Canceld by you.";
    /**
     * Public, but has no paired message or factory in this class.
     */
    public static final int NETWORK_ERROR = 20005;
    private static final int INVALID_COMBINATION_OF_ARGUMENTS = 20010;
    private static final String  INVALID_COMBINATION_OF_ARGUMENTS_MSG =	"all arguments are false.";

    /**
     * Falls in the 21000 block with the payment errors, so the range alone does not separate
     * inventory errors from product errors.
     */
    private static final int NOT_LOADED_YET = 21000;
    private static final String NOT_LOADED_YET_MSG = "inventory was not Loaded.";
    private static final int INVALID_PRODUCT = 21001;
    private static final String INVALID_PRODUCT_MSG = "products are Invalid.";

    // Client Platform Error
    private static final int PLATFORM_CONFIG_ERROR = 21002;
    private static final String PLATFORM_CONFIG_ERROR_MSG =	"The \"platform\" ConfigValue is Invalid";

    // Client Error (Payment)
    private static final int PURCHASE_SETUP_ERROR = 21201;
    private static final String PURCHASE_SETUP_ERROR_MSG = "an error was occured when Setting up Purchase service";
    private static final int QUERY_INVENTORY_ERROR = 21202;
    private static final String QUERY_INVENTORY_ERROR_MSG =	"an error was occured when Querying Inventory.";
    private static final int PURCHASE_FLOW_ERROR = 21203;
    private static final String PURCHASE_FLOW_ERROR_MSG = "an error was occured during Purchasing process.";

    // Client Push Service
    private static final int PUSH_ONRECEIVE_ERROR = 22000;
    private static final String PUSH_ONRECEIVE_ERROR_MSG = "an PUSH Service error is received.";

    /* **
     * factory methed for Internal Client Error
     */

    public static SYError invalidParametersError(JSONObject payload) {
        // The caller's payload is passed through as is, with no copy or added keys.
        return new SYError(
                ApplicationError.INVALID_PARAMETER,
                ApplicationError.INVALID_PARAMETER_MSG,
                payload
        );
    }

    /**
     * The payload holds the exception rendered as text under "exception" and the unparsed response
     * under "response". Under org.json, putting a null response removes that key instead of
     * storing null.
     */
    public static SYError invalidModelError(Exception e, JSONObject response) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("exception", Tools.storeExceptionToString(e));
            payload.put("response", response);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return new SYError(
                ApplicationError.INVALID_MODEL,
                ApplicationError.INVALID_MODEL_MSG,
                payload
        );
    }


    /**
     * Uses the same code and message as invalidModelError. The two differ only in the payload,
     * which here has a fixed "reason" string instead of "exception".
     */
    public static SYError shouldBeAnObjectError(JSONArray response) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("reason", "this response should be an object.");
            payload.put("response", response);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new SYError(
                ApplicationError.INVALID_MODEL,
                ApplicationError.INVALID_MODEL_MSG,
                payload
        );
    }

    /**
     * Passes an empty JSONObject rather than null, so receivers can read the payload without a
     * null check; the same holds for the other no-argument factories.
     */
    public static SYError canceledError() {
        return new SYError(
                ApplicationError.CANCELED_ERROR,
                ApplicationError.CANCELED_ERROR_MSG,
                new JSONObject()
        );
    }

    public static  SYError invalidCombinationOfArgumentsError() {
        return new SYError(
                ApplicationError.INVALID_COMBINATION_OF_ARGUMENTS,
                ApplicationError.INVALID_COMBINATION_OF_ARGUMENTS_MSG,
                new JSONObject()
        );
    }

    /**
     * The payload is a single entry, for example {"store": "store is invalid"} for the call in
     * PurchaseService.
     */
    public static SYError platformConfigError(String key, String value) {
        return new SYError(
                ApplicationError.PLATFORM_CONFIG_ERROR,
                ApplicationError.PLATFORM_CONFIG_ERROR_MSG,
                generatePayload(key, value)
        );
    }


    /**
     * The three payment factories put their detail under the "detail" key through the one-argument
     * generatePayload.
     */
    public static SYError purchaseSetUpError(String detail) {
        return new SYError(
                ApplicationError.PURCHASE_SETUP_ERROR,
                ApplicationError.PURCHASE_SETUP_ERROR_MSG,
                generatePayload(detail)
        );
    }

    public static  SYError queryInventoryError(String detail) {
        return new SYError(
                ApplicationError.QUERY_INVENTORY_ERROR,
                ApplicationError.QUERY_INVENTORY_ERROR_MSG,
                generatePayload(detail)
        );
    }

    public static SYError purchaseFlowError(String detail) {
        return new SYError(
                ApplicationError.PURCHASE_FLOW_ERROR,
                ApplicationError.PURCHASE_FLOW_ERROR_MSG,
                generatePayload(detail)
        );
    }

    /**
     * Unlike the payment factories, the product id goes under "productId" rather than "detail".
     */
    public static SYError invaildProductError(String productId) {
        return new SYError(
                ApplicationError.INVALID_PRODUCT,
                ApplicationError.INVALID_PRODUCT_MSG,
                generatePayload("productId", productId)
        );
    }

    public static SYError notLoadedYetError() {
        return new SYError(
                ApplicationError.NOT_LOADED_YET,
                ApplicationError.NOT_LOADED_YET_MSG,
                new JSONObject()
        );
    }

    public static SYError pushOnReceiveError(String string) {
        return  new SYError(
                ApplicationError.PUSH_ONRECEIVE_ERROR,
                ApplicationError.PUSH_ONRECEIVE_ERROR_MSG,
                generatePayload(string)
        );
    }

    public static JSONObject generatePayload(String detail) {
        return generatePayload("detail", detail);
    }

    /**
     * With a null value, org.json removes the key rather than storing null, so the result is an
     * empty object. A failed put is only printed, and whatever was built is still returned.
     */
    public static JSONObject generatePayload(String key, String value) {
        JSONObject payload = new JSONObject();

        try {
            payload.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payload;
    }
}
