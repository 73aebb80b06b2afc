/*
 * Groups an operation name with its Currency, Payment and Balance into one read-only value. Unlike
 * the JSON-backed models here, it is built from ready objects. The fields are final and exposed
 * only through getters, and the constructor accepts null for any of them.
 */
package jp.cyriria.sdk.models;

import jp.cyriria.sdk.models.currencyinfo.Currency;
import jp.cyriria.sdk.models.currencyinfo.Payment;

public class CurrencyInfo extends Model {
	private final String operation;
	private final Currency currency;
	private final Payment payment;
	private final Balance balance;

	public String getOperation() {
		return operation;
	}

	public Currency getCurrency() {
		return currency;
	}

	public Payment getPayment() {
		return payment;
	}

	public Balance getBalance() {
		return balance;
	}

	public CurrencyInfo(String operation, Currency currency, Payment payment, Balance balance) {
		this.operation = operation;
		this.currency = currency;
		this.payment = payment;
		this.balance = balance;
	}
}
