/*
 * Sends a user's payment requests (deposit start, currency withdrawal, free deposit and
 * receipt-backed deposit) to paths under /v1/users/{guid}/payment through the shared client. Each
 * operation comes as a pair of overloads. The raw overload builds the path and string parameters
 * and posts them with a CustomJsonHttpResponseHandler. The typed overload wraps the caller's model
 * handler and delegates to the raw one, parsing the JSON reply into a model, reporting a parse
 * exception as ApplicationError.invalidModelError and a request failure as SYError. The client
 * field stays null until TransactionService_.init_ assigns it, so calls need an instance from
 * TransactionService_.getInstance_.
 */
package jp.cyriria.sdk.web.services;

import java.util.HashMap;
import java.util.Map;

import jp.cyriria.sdk.models.Balance;
import jp.cyriria.sdk.models.CurrencyInfo;
import jp.cyriria.sdk.models.Deposit;
import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.models.currencyinfo.Currency;
import jp.cyriria.sdk.models.currencyinfo.Payment;
import jp.cyriria.sdk.models.internal.ApplicationError;
import jp.cyriria.sdk.web.CustomJsonHttpResponseHandler;
import jp.cyriria.sdk.web.HttpClient;
import jp.cyriria.sdk.web.IHttpClient;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.json.JSONObject;

@EBean(scope = EBean.Scope.Singleton)
public class TransactionService {
	/**
	 * HTTP client shared by every request this service sends; it is assigned in the subclass's
	 * init_, not in this class.
	 */
	@Bean(HttpClient.class)
	protected IHttpClient client;

	public void startDeposit(String guid, String productId,
			CustomJsonHttpResponseHandler responseHandler) {
		// guid is inserted into the path unchanged, e.g. guid "u1" gives
		// /v1/users/u1/payment/deposit/start.
		String path = "/v1/users/" + guid + "/payment/deposit/start";

		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("product_id", productId);

		client.post(null, path, parameters, null, responseHandler);
	}

	public void startDeposit(String guid, String productId,
			final ModelHttpResponseHandler<Deposit> responseHandler) {
		CustomJsonHttpResponseHandler internalHandler = new CustomJsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				try {
					// The whole reply is handed to the Deposit constructor; no fields are pulled
					// out here.
					Deposit model = new Deposit(response);
					// This call sits inside the try, so an exception thrown by the caller's
					// onSuccess is also caught and reported to the same caller through onFailure.
					responseHandler.onSuccess(model);

				} catch (Exception e) {
					e.printStackTrace();
					responseHandler.onFailure(ApplicationError
							.invalidModelError(e, response));
				}
			}

			@Override
			public void onFailure(Throwable e, JSONObject response) {
				responseHandler.onFailure(new SYError(e, response));
			}
		};

		// Java picks the raw overload here by the handler's static type,
		// CustomJsonHttpResponseHandler, so this call does not recurse into itself.
		this.startDeposit(guid, productId, internalHandler);
	}
	
	public void withdrawalCurrency(String guid, int amount, String productName, String orderId,
			CustomJsonHttpResponseHandler responseHandler) {
		String path = "/v1/users/" + guid + "/payment/withdrawal/currency";

		Map<String, String> parameters = new HashMap<String, String>();
		// amount is sent as its decimal string, e.g. 150 becomes "150"; no range check is made
		// here, so zero or negative values reach the client unchanged.
		parameters.put("amount", String.valueOf(amount));
		parameters.put("product_name", productName);
		parameters.put("order_id", orderId);
		
		client.post(null, path, parameters, null, responseHandler);
	}
	
	public void withdrawalCurrency(String guid, int amount, String productName, String orderId,
			final ModelHttpResponseHandler<CurrencyInfo> responseHandler) {
		CustomJsonHttpResponseHandler internalHandler = new CustomJsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				try {
					// All four keys are required: getString and getJSONObject throw JSONException
					// when a key is missing or has the wrong type, and the catch below reports
					// that as an invalid-model error.
					String operation = response.getString("operation");
					JSONObject currencyJson = response.getJSONObject("currency");
					JSONObject paymentJson = response.getJSONObject("payment");
					JSONObject balanceJson = response.getJSONObject("balance");

					Currency currency = new Currency(currencyJson);
					Payment payment = new Payment(paymentJson);
					Balance balance = new Balance(balanceJson);

					CurrencyInfo model = new CurrencyInfo(operation, currency, payment, balance);
					// Attaches the full response to the model as well as the three parsed parts.
					model.setData(response);
					responseHandler.onSuccess(model);

				} catch (Exception e) {
					e.printStackTrace();
					responseHandler.onFailure(ApplicationError
							.invalidModelError(e, response));
				}
			}

			@Override
			public void onFailure(Throwable e, JSONObject response) {
				responseHandler.onFailure(new SYError(e, response));
			}
		};

		this.withdrawalCurrency(guid, amount, productName, orderId, internalHandler);
	}	

	public void createDepositByFree(String guid, String itemId,
			CustomJsonHttpResponseHandler responseHandler) {
		String path = "/v1/users/" + guid + "/payment/deposit/free";

		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("item_id", itemId);

		client.post(null, path, parameters, null, responseHandler);
	}

	public void createDepositByFree(
			String guid,
			String itemId,
			final ModelHttpResponseHandler<CurrencyInfo> responseHandler) {
		CustomJsonHttpResponseHandler internalHandler = new CustomJsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				try {
					// Parses the same operation/currency/payment/balance shape as
					// withdrawalCurrency, so a change to that reply format must be made in all
					// three typed overloads that build CurrencyInfo.
					String operation = response.getString("operation");
					JSONObject currencyJson = response.getJSONObject("currency");
					JSONObject paymentJson = response.getJSONObject("payment");
					JSONObject balanceJson = response.getJSONObject("balance");

					Currency currency = new Currency(currencyJson);
					Payment payment = new Payment(paymentJson);
					Balance balance = new Balance(balanceJson);

					CurrencyInfo model = new CurrencyInfo(operation, currency, payment, balance);
					model.setData(response);
					responseHandler.onSuccess(model);

				} catch (Exception e) {
					e.printStackTrace();
					responseHandler.onFailure(ApplicationError
							.invalidModelError(e, response));
				}
			}

			@Override
			public void onFailure(Throwable e, JSONObject response) {
				responseHandler.onFailure(new SYError(e, response));
			}
		};

		this.createDepositByFree(guid, itemId, internalHandler);
	}

	public void createDepositByReceipt(String guid, String orderId, String productId,
			String depositId, String receipt, String signature, String payload, String store, String userId,
                                       String localMoneyType, String paidQuantityInLocalMoney, CustomJsonHttpResponseHandler responseHandler) {
        String path = "/v1/users/" + guid + "/payment/deposit/receipt";

		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("order_id", orderId);
        parameters.put("product_id", productId);
		parameters.put("deposit_id", depositId);
		parameters.put("receipt", receipt);
		parameters.put("signature", signature);
		parameters.put("payload", payload);
        // user_id is sent only when given; a null userId leaves the key out entirely.
        if (userId != null) {
            parameters.put("user_id", userId);
        }
        // The two local-money keys travel together. If either is non-null, both are put, so one
        // may be put as null, e.g. (type T, null) puts local_money_type=T and
        // paid_quantity_in_local_money=null. If both are null, neither key is sent.
        if (localMoneyType != null || paidQuantityInLocalMoney != null) {
            parameters.put("local_money_type", localMoneyType);
            parameters.put("paid_quantity_in_local_money", paidQuantityInLocalMoney);
        }
		client.post(null, path, parameters, null, responseHandler);
	}

	/**
	 * Overload without a user id: it passes null for userId, so the request omits user_id, and it
	 * forwards primaryPrice as paidQuantityInLocalMoney.
	 */
	public  void createDepositByReceipt(String guid, String transactionId, String productId, String depositId,
                           String receipt, String signature, String payload, String store, String localMoneyType, String primaryPrice, final ModelHttpResponseHandler<CurrencyInfo> responseHandler) {
        this.createDepositByReceipt(guid, transactionId, productId, depositId, receipt, signature, payload, store, null, localMoneyType, primaryPrice, responseHandler);
    }

	public void createDepositByReceipt(String guid, String transactionId, String productId,
			String depositId, String receipt, String signature, String payload, String store, String userId,
                                       String localMoneyType, String paidQuantityInLocalMoney, final ModelHttpResponseHandler<CurrencyInfo> responseHandler) {
		CustomJsonHttpResponseHandler internalHandler = new CustomJsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				try {
					String operation = response.getString("operation");
					JSONObject currencyJson = response.getJSONObject("currency");
					JSONObject paymentJson = response.getJSONObject("payment");
					JSONObject balanceJson = response.getJSONObject("balance");

					Currency currency = new Currency(currencyJson);
					Payment payment = new Payment(paymentJson);
					Balance balance = new Balance(balanceJson);

					CurrencyInfo model = new CurrencyInfo(operation, currency, payment, balance);
					model.setData(response);
					responseHandler.onSuccess(model);

				} catch (Exception e) {
					responseHandler.onFailure(ApplicationError.invalidModelError(
							e, response));
				}
			}

			@Override
			public void onFailure(Throwable e, JSONObject response) {
				responseHandler.onFailure(new SYError(e, response));
			}
		};

		// This resolves to the raw twelve-argument overload because internalHandler is a
		// CustomJsonHttpResponseHandler; transactionId ends up sent as order_id.
		this.createDepositByReceipt(guid, transactionId, productId, depositId, receipt,
                signature, payload, store, userId, localMoneyType, paidQuantityInLocalMoney, internalHandler);
	}
}
