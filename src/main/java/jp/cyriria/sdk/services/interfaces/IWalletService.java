package jp.cyriria.sdk.services.interfaces;

import jp.cyriria.sdk.models.Balance;
import jp.cyriria.sdk.models.CurrencyInfo;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;

public interface IWalletService {
    /**
     * A nonce is sent with each deposit and withdraw request.
     */
    void deposit(String nonce, ModelHttpResponseHandler<CurrencyInfo> handler);

    /**
     * The withdrawal amount is an int, and the receiver is given as a string.
     */
    void withdraw(int amount, String receiver, String nonce, ModelHttpResponseHandler<CurrencyInfo> handler);

    void balance(ModelHttpResponseHandler<Balance> handler);
}
