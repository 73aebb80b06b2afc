/*
 * Groups an operation string with its Currency, Payment and Balance, all final, set once by the
 * constructor and exposed only through getters. Nulls are stored as given.
 */
package jp.cyriria.sdkcore.models;

import jp.cyriria.sdk.models.Model;
import jp.cyriria.sdkcore.models.currencyinfo.Currency;
import jp.cyriria.sdkcore.models.currencyinfo.Payment;

public class CurrencyInfo extends Model
{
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
