/*
 * Reads the current user's currency balance and records deposits and withdrawals. Each is keyed by
 * the GUID the platform holds at call time and answered asynchronously through the caller's
 * handler.
 */
package jp.cyriria.sdk.services;

import jp.cyriria.sdk.models.Balance;
import jp.cyriria.sdk.models.CurrencyInfo;
import jp.cyriria.sdk.services.interfaces.IPlatform;
import jp.cyriria.sdk.services.interfaces.IWalletService;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;
import jp.cyriria.sdk.web.services.BalanceService;
import jp.cyriria.sdk.web.services.TransactionService;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean(scope=EBean.Scope.Singleton)
public class WalletService implements IWalletService
{
  @Bean
  TransactionService transactionService;
  @Bean(Platform.class)
  IPlatform platform;
  @Bean
  BalanceService balanceService;
  
  @Override
  public void balance(ModelHttpResponseHandler<Balance> handler)
  {
    this.balanceService.get(this.platform.getGuid(), handler);
  }
  
  @Override
  public void deposit(String itemId, ModelHttpResponseHandler<CurrencyInfo> handler)
  {
    // Deposits by item ID through the free-deposit call, and no amount is sent from this side.
    this.transactionService.createDepositByFree(this.platform.getGuid(), itemId, handler);
  }
  
  @Override
  public void withdraw(int amount, String productName, String orderId, ModelHttpResponseHandler<CurrencyInfo> handler)
  {
    // amount, product name and order ID go to the lower service as given, with no check here.
    this.transactionService.withdrawalCurrency(this.platform.getGuid(), amount, productName, orderId, handler);
  }
}
