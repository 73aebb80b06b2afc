/*
 * Defines numeric error codes and builds SYError objects from them, each factory pairing a private
 * code with its fixed message and a JSONObject payload of details. Codes come from base constants:
 * 2000x for parameter, model, cancel and argument errors, 21xxx for inventory, product, platform
 * configuration and purchase steps, 22000 for push receipt, plus public 10xxx values. Payloads are
 * built with generatePayload or inline puts that catch JSONException themselves, so none of the
 * factories declares it.
 */
package jp.cyriria.sdk.models.internal;

import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.utilities.Tools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ApplicationError を共通化し、コード化をして管理する為の class
 */
public final class ApplicationError {

    /**
     * Base of the 20000 range; every 2000x constant below is an offset from it, so changing this
     * value shifts all of them.
     */
    private static final int SERVICE_NOT_FOUND = 20000;
    private static final String SERVICE_NOT_FOUND_MSG = "";

    public static final int METHOD_NOT_FOUND = ApplicationError.SERVICE_NOT_FOUND + 1;                 // 20001

    private static final int INVALID_PARAMETER = ApplicationError.SERVICE_NOT_FOUND + 2;               // 20002
    private static final String INVALID_PARAMETER_MSG = "parameters are Invalid.";

    private static final int INVALID_MODEL = ApplicationError.SERVICE_NOT_FOUND + 3;                   // 20003
    private static final String INVALID_MODEL_MSG = "an error was occured during Parsing json response to target model object";

    private static final int CANCELED_ERROR = ApplicationError.SERVICE_NOT_FOUND + 4;                 // 20004
    private static final String CANCELED_ERROR_MSG = "the action was Canceld by you.";

    public static final int NETWORK_ERROR = ApplicationError.SERVICE_NOT_FOUND + 5;                   // 20005

    /**
     * Offset 10 leaves 20006 to 20009 unassigned in this class.
     */
    private static final int INVALID_COMBINATION_OF_ARGUMENTS = ApplicationError.SERVICE_NOT_FOUND + 10; // 20010
    private static final String INVALID_COMBINATION_OF_ARGUMENTS_MSG = "all arguments are false.";


    /**
     * Base of the 21000 range; INVALID_PRODUCT and PLATFORM_CONFIG_ERROR offset from it, and
     * PURCHASE_SETUP_ERROR (21000 + 201 = 21201) is itself the base for QUERY_INVENTORY_ERROR and
     * PURCHASE_FLOW_ERROR, so a change here moves all five.
     */
    private static final int NOT_LOADED_YET = 21000;
    private static final String NOT_LOADED_YET_MSG = "inventory was not Loaded.";

    private static final int INVALID_PRODUCT = ApplicationError.NOT_LOADED_YET + 1;                    // 21001
    private static final String INVALID_PRODUCT_MSG = "products are Invalid.";

    private static final int PLATFORM_CONFIG_ERROR = ApplicationError.NOT_LOADED_YET + 2;              // 21002
    private static final String PLATFORM_CONFIG_ERROR_MSG = "The \"platform\" ConfigValue is Invalid";

    private static final int PURCHASE_SETUP_ERROR = ApplicationError.NOT_LOADED_YET + 201;             // 21201
    private static final String PURCHASE_SETUP_ERROR_MSG = "an error was occured when Setting up Purchase service";

    private static final int QUERY_INVENTORY_ERROR = ApplicationError.PURCHASE_SETUP_ERROR + 1;        // 21202
    private static final String QUERY_INVENTORY_ERROR_MSG = "an error was occured when Querying Inventory.";

    private static final int PURCHASE_FLOW_ERROR = ApplicationError.PURCHASE_SETUP_ERROR + 2;	    // 21203
    private static final String PURCHASE_FLOW_ERROR_MSG = "an error was occured during Purchasing process.";


    private static final int PUSH_ONRECEIVE_ERROR = 22000;                				 	           // 22000
    private static final String PUSH_ONRECEIVE_ERROR_MSG = "an PUSH Service error is received.";

    /**
     * Public codes have no message or factory here and are visible outside the class;
     * NOT_AUTHORIZED and NOT_AGE_VERIFIED move with NOT_FOUND, while the last two are fixed
     * literals.
     */
    public static final int NOT_FOUND = 10100;										            // 10100
    public static final int NOT_AUTHORIZED = ApplicationError.NOT_FOUND + 3;								// 10103
    public static final int NOT_AGE_VERIFIED = ApplicationError.NOT_FOUND + 4;							// 10104
    public static final int INVALID_SNS_ACCESS_TOKEN = 10005;                                           // 10005
    public static final int CANNOT_APPLICABLE_STORE_TRANSACTION = 10405;                                // 10405


    /**
     * Files the message under the key "detail"; the purchase, inventory and push factories use
     * this form.
     */
    public static JSONObject generatePayload(String message){
        return ApplicationError.generatePayload("detail", message);
    }
    /**
     * Builds a one-entry object; a null message leaves it empty because JSONObject.put with a null
     * value removes the key, and a JSONException only prints its trace, so an object is always
     * returned.
     */
    public static JSONObject generatePayload(String key, String message){

        JSONObject payload = new JSONObject();
        try{
            payload.put(key, message);
        }catch(JSONException e){
            e.printStackTrace();
        }

        return payload;
    }

    // 20002
    public static SYError invalidParametersError(JSONObject errorContent) {
        SYError error = new SYError(INVALID_PARAMETER, INVALID_PARAMETER_MSG, errorContent);
        return error;
    }

    // 20003
    public static SYError invalidModelError(Exception e, JSONObject response) {

        // Puts the exception text and the raw response under "exception" and "response"; a failed
        // put is only printed, so the error is still built with whatever entries succeeded.
        JSONObject payload = new JSONObject();
        try {
            payload.put("exception", Tools.storeExceptionToString(e));
            payload.put("response", response);
        } catch (JSONException ee) {
            ee.printStackTrace();
        }

        SYError error = new SYError(INVALID_MODEL, INVALID_MODEL_MSG, payload);
        return error;
    }

    // 20003
    public static SYError shouldBeAnObjectError(JSONArray response) {

        // Shares code 20003 and its message with invalidModelError; only the payload, a fixed
        // "reason" plus the array under "response", tells the two apart.
        JSONObject payload = new JSONObject();
        try {
            payload.put("reason", "this response should be an object.");
            payload.put("response", response);
        } catch (JSONException ee) {
            ee.printStackTrace();
        }

        SYError error = new SYError(INVALID_MODEL, INVALID_MODEL_MSG, payload);
        return error;
    }

    // 20004
    public static SYError canceledError() {
        // Each call creates a new SYError with its own empty payload object.
        SYError error = new SYError(CANCELED_ERROR, CANCELED_ERROR_MSG, new JSONObject());
        return error;
    }

    // 20010
    public static SYError invalidCombinationOfArgumentsError(){
        SYError error = new SYError(INVALID_COMBINATION_OF_ARGUMENTS, INVALID_COMBINATION_OF_ARGUMENTS_MSG, new JSONObject());
        return error;
    }


    // 21002
    public static SYError platformConfigError(String key, String message){
        // Here the caller picks the payload key, e.g. key "platform" and message m give
        // {"platform": m}.
        return new SYError(PLATFORM_CONFIG_ERROR, PLATFORM_CONFIG_ERROR_MSG, generatePayload(key, message));
    }
    // 21201
    public static SYError purchaseSetUpError(String result){
        return new SYError(PURCHASE_SETUP_ERROR, PURCHASE_SETUP_ERROR_MSG ,generatePayload(result));
    }

    // 21202
    public static SYError queryInventoryError(String result){
        return new SYError(QUERY_INVENTORY_ERROR, QUERY_INVENTORY_ERROR_MSG ,generatePayload(result));
    }

    // 21203
    public static SYError purchaseFlowError(String result){
        return new SYError(PURCHASE_FLOW_ERROR, PURCHASE_FLOW_ERROR_MSG ,generatePayload(result));
    }

    // 21001
    public static SYError invaildProductError(String product){
        // The product id goes under "productId"; a null product yields an empty payload, as in
        // generatePayload.
        return new SYError(INVALID_PRODUCT, INVALID_PRODUCT_MSG, generatePayload("productId", product));
    }


    // 21000
    public static SYError notLoadedYetError(){
        return new SYError(NOT_LOADED_YET, NOT_LOADED_YET_MSG, new JSONObject());
    }


    // 22000
    public static SYError pushOnReceiveError(String errorMessage){
        return new SYError(PUSH_ONRECEIVE_ERROR, PUSH_ONRECEIVE_ERROR_MSG, generatePayload(errorMessage));
    }

}
