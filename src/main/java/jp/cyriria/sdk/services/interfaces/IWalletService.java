package jp.cyriria.sdk.services.interfaces;

import jp.cyriria.sdk.models.Balance;
import jp.cyriria.sdk.models.CurrencyInfo;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;

public interface IWalletService {
    /**
     * A free deposit is keyed by the item id.
     */
    void deposit(String itemId, ModelHttpResponseHandler<CurrencyInfo> handler);

    /**
     * The withdrawal amount is an int; the product name and order id go with it.
     */
    void withdraw(int amount, String productName, String orderId, ModelHttpResponseHandler<CurrencyInfo> handler);

    void balance(ModelHttpResponseHandler<Balance> handler);
}
