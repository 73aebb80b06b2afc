/*
 * Runs consumable purchases through Amazon's PurchasingService and records each one with the
 * server as a deposit. init or initAll registers a purchasing listener and asks for user data.
 * getUserDataSuccess then requests purchase updates, and purchaseUpdatesSuccess loads the
 * catalogue from the product service and asks Amazon for data on those SKUs. The product map is
 * pruned by enablePurchaseForSkus and disablePurchaseForSkus, and the latter hands it to the load
 * handler. create opens a server deposit and then an Amazon purchase; handleReceipt sends
 * consumable receipts to deposit, which posts them to the server, notifies fulfilment and reports
 * to the purchase handler.
 */
package jp.cyriria.sdk.services.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import jp.cyriria.sdk.models.CurrencyInfo;
import jp.cyriria.sdk.models.Deposit;
import jp.cyriria.sdk.models.ModelList;
import jp.cyriria.sdk.models.Product;
import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.models.internal.ApplicationError;
import jp.cyriria.sdk.models.internal.PlatformConfig;
import jp.cyriria.sdk.services.Platform;
import jp.cyriria.sdk.services.PurchaseService;
import jp.cyriria.sdk.services.interfaces.IPurchaseService;
import jp.cyriria.sdk.services.purchase.amazon.AmazonPurchasingListener;
import jp.cyriria.sdk.services.purchase.amazon.AmazonUserIapData;
import jp.cyriria.sdk.web.ListHttpResponseHandler;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;
import jp.cyriria.sdk.web.services.ProductService;
import jp.cyriria.sdk.web.services.TransactionService;

import lombok.Getter;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean(scope = EBean.Scope.Singleton)
public class Amazon implements IPurchaseService {

	private final String TAG = "IPurchaseService#Amazon";
	/**
	 * Name of the store PurchaseService uses to map a receipt id to its deposit id, so a replayed
	 * receipt can find the deposit it belongs to.
	 */
	private static final String CONSUMABLE_DEPOSIT_LOG = "amazon_consumable_deposit_log";
	/**
	 * Set by init (false) or initAll (true); purchaseUpdatesSuccess reads it to pick searchAll or
	 * search.
	 */
	private boolean loadAll = false;

	/** プロダクトリスト */
	@Getter private ModelList<Product> productList;
	/**
	 * Filled only by loadProductsAll, while productList is filled only by loadProducts.
	 */
	@Getter private ModelList<Product> allProductList;
    /** プロダクトマップ */
	private HashMap<String, Product> products;
	
	@RootContext protected Context context;
	@Bean ProductService productService;
	@Bean TransactionService transactionService;
	@Bean(Platform.class) Platform platform;
	/**
	 * Set by init/initAll and cleared after the first successful delivery in
	 * disablePurchaseForSkus, so later setup failures are dropped.
	 */
	private LoadProductsHandler lpHandler;
	private PurchaseCreateHandler pcHandler;
	/**
	 * Deposit id from the last successful startDeposit, paired with the next receipt handled with
	 * update false.
	 */
	private String depositId;
	/**
	 * Amazon product data keyed by SKU, stored by enablePurchaseForSkus; deposit reads the price
	 * from it.
	 */
	private Map<String, com.amazon.device.iap.model.Product> amazonProductData;
	private AmazonUserIapData userIapData;
	
	public Amazon() {
	}
	
	public void init(LoadProductsHandler loadProductsHandler) {
	  loadAll = false;
		lpHandler = loadProductsHandler;
		this.onCreate();
	}
	
	public void initAll(LoadProductsHandler loadProductsHandler) {
	  loadAll = true;
		lpHandler = loadProductsHandler;
		this.onCreate();
	}
	
  /**
   * The listener is registered before getUserData so that responses to that request have somewhere
   * to go.
   */
  private void onCreate() {

		AmazonPurchasingListener listener = new AmazonPurchasingListener(Amazon.this);

		Log.d(TAG, "onCreate: registering PurchasingListener");
		PurchasingService.registerListener(context.getApplicationContext(), listener);
		Log.d(TAG, "IS_SANDBOX_MODE:" + PurchasingService.IS_SANDBOX_MODE);

		// A sandbox build against production fails setup here and never requests user data, so no
		// later step runs.
		if(PurchasingService.IS_SANDBOX_MODE && platform.isProduction()){
			lpHandler.onFailure(ApplicationError.purchaseSetUpError("You can't initialize Production Environment PurchaseService while using Amazon IAP Sandbox Model!"));
		}else{
			PurchasingService.getUserData();
		}
	}

	/**
	 * Resuming pending purchases comes before the catalogue load, because the catalogue is only
	 * loaded from purchaseUpdatesSuccess.
	 */
	public void getUserDataSuccess() {
		this.resumePendingList();
	}
	
	public void getUserDataFailed(String message) {
		lpHandler.onFailure(ApplicationError.purchaseSetUpError(message));
	}
	
	public void purchaseUpdatesSuccess() {
	  if(loadAll) {
	    loadProductsAll();
	  } else {
	    loadProducts();
	  }
	}
	
	/**
	 * Unlike loadProducts, this keeps an existing product map and adds to it; a product whose id
	 * is already present replaces the old entry.
	 */
	private void loadProductsAll(){		
		final Amazon amazon = this;
		productService.searchAll(new ListHttpResponseHandler<Product>() {

			@Override
			public void onFailure(SYError error) {
				if (amazon.lpHandler != null) {
					amazon.lpHandler.onFailure(error);
				}
			}

			public void onSuccess(ModelList<Product> list) {
				amazon.allProductList = list;

				ArrayList<String> productIds = new ArrayList<String>();
				if (amazon.products == null) {
					amazon.products = new HashMap<String, Product>();
				}
				String[] mProductIds = new String[list.getList().size()];
				// The set removes duplicate ids, so two products sharing an id give one SKU in the
				// request.
				Set<String> productSkus = new HashSet<String>();
				int i = 0;
				for (Product product : list.getList()) {
					productIds.add(product.productId);
					amazon.products.put(product.productId, product);
					mProductIds[i] = product.productId;
					productSkus.add(product.productId);
					i++;
				}

				// The answer arrives through the listener and not here; the load handler hears of
				// success only later, from disablePurchaseForSkus.
				PurchasingService.getProductData(productSkus);

			}
		});
	}
	
	private void loadProducts(){
		final Amazon amazon = this;
		productService.search(new ListHttpResponseHandler<Product>() {

			@Override
			public void onFailure(SYError error) {
				if (amazon.lpHandler != null) {
					amazon.lpHandler.onFailure(error);
				}
			}

			public void onSuccess(ModelList<Product> list) {
				amazon.productList = list;

				ArrayList<String> productIds = new ArrayList<String>();
				// A new map on every load, so products from an earlier load do not survive.
				amazon.products = new HashMap<String, Product>();
				String[] mProductIds = new String[list.getList().size()];
				Set<String> productSkus = new HashSet<String>();
				int i = 0;
				for (Product product : list.getList()) {
					productIds.add(product.productId);
					amazon.products.put(product.productId, product);
					mProductIds[i] = product.productId;
					productSkus.add(product.productId);
					i++;
				}

				PurchasingService.getProductData(productSkus);
			}
		});
	}
  
  public void onDestroy() {

	}

	/**
	 * The server deposit is opened before the Amazon purchase so its id is ready when the receipt
	 * comes back; the result is reported later through pcHandler, from handleReceipt or
	 * purchaseFailed.
	 */
	public void create(Activity activity, final String productId, final PurchaseCreateHandler createHandler) {

		this.pcHandler = createHandler;

		final Amazon amazon = this;

		transactionService.startDeposit(platform.getGuid(), productId, new ModelHttpResponseHandler<Deposit>() {

			@Override
			public void onSuccess(Deposit model) {
				amazon.depositId = model.deposit_id;

				// The request id is only logged; receipts are matched to depositId instead.
				final RequestId requestId = PurchasingService.purchase(productId);
				Log.d(TAG, "Amazon IAP PurchasingService: requestId (" + requestId + ")");
			}

			@Override
			public void onFailure(SYError error) {
				createHandler.onFailure(error);
			}
		});
	}
	
	

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// Always true, whatever the arguments; this class reads nothing from activity results.
		return true;
	}

	/** 未完了の決済を完了する */
	@Override
	public void resumePendingList() {
		// With false, Amazon returns updates since the last sync instead of the full purchase
		// history.
		PurchasingService.getPurchaseUpdates(false);
	}

	@Override
	public HashMap<String, ArrayList<Product>> getProductsByManagedType(HashMap<String, Product> products) {
		// Always null; no grouping by managed type is done here.
		return null;
	}
	
	//callback from AmazonPurchasingListener 成功時のコールバック
	public void enablePurchaseForSkus(Map<String, com.amazon.device.iap.model.Product> productDataMap) {
		amazonProductData = productDataMap;
		
		// Iterator.remove is used so entries can be dropped during the loop; products {a, b} with
		// Amazon data only for a leaves {a}.
		Iterator<Map.Entry<String, Product>> iterator = products.entrySet().iterator();
		while(iterator.hasNext()) {
			String sku = iterator.next().getKey();
			if(productDataMap.get(sku) == null) {
				iterator.remove();
			}
		}
	}
	
	// callback from AmazonPurchasingListener エラー時のコールバック
	public void disablePurchaseForSkus(Set<String> skus, final boolean fire) {
		// Each given SKU is removed from the product map; SKUs it does not hold are ignored.
		for(String sku: skus) {
			if(products.get(sku) != null) {
				products.remove(sku);
			}
		}
		
		// This is the only place the load handler is given the product map, and only when fire is
		// true; it hears once, not again when a resume reloads the catalogue.
		if(lpHandler != null && fire) {
			LoadProductsHandler handler = lpHandler;
			lpHandler = null;
			handler.onSuccess(products);
		}
		
	}
	
	// callback from AmazonPurchasingListener
	public void disableAllPurchases(String reason) {
		// Once the load handler has been given the products it is null, so a failure reported
		// after that is dropped.
		if(lpHandler != null) {
			lpHandler.onFailure(ApplicationError.purchaseSetUpError(reason));
		}
	}
	
	public void setAmazonUserId(String amazonUserId, String amazonMarketplace) {
		// A null user id clears the stored data; the same id keeps the existing object even if the
		// marketplace differs.
		if(amazonUserId == null) {
			if(userIapData != null) {
				userIapData = null;
			}
		} else {
			if(userIapData == null || !amazonUserId.equals(userIapData.getAmazonUserId())) {
				userIapData = new AmazonUserIapData(amazonUserId, amazonMarketplace);
			}
		}
	}
	
	// callback から呼ばれる
	public void handleReceipt(Receipt receipt, boolean update) {
		
			// 商品の種類によって条件分岐
			switch (receipt.getProductType()) {
			// Only consumables are processed; entitled and subscription receipts are ignored.
			case CONSUMABLE:
				handleConsumablePurchase(receipt, update);
				break;
			case ENTITLED:
				break;
			case SUBSCRIPTION:
			default:
				break;
		}
	}
	
	
	/**
	 * update false means the receipt answers the purchase started by create; true means it came
	 * from purchase updates. Failures reach pcHandler only in the first case.
	 */
	public void handleConsumablePurchase(Receipt receipt, boolean update) {
		try {		
			if (receipt.isCanceled()) {
				String errorMessage = "Purchase cannot be verified, please retry later.";
				Log.e(TAG, errorMessage);
				if(pcHandler != null && !update) {
					pcHandler.onFailure(ApplicationError.purchaseFlowError(errorMessage));
				}
			} else {
				if(!update) {
					// The receipt-to-deposit mapping is saved before the server call, so a receipt
					// whose deposit fails can be found again when purchase updates replay it.
					PurchaseService.saveTransaction(context, CONSUMABLE_DEPOSIT_LOG, receipt.getReceiptId(), depositId);
					deposit(receipt, depositId, true);
				} else {
					// Receipts with no logged deposit are skipped.
					final String depiId = PurchaseService.getTranscationId(context, CONSUMABLE_DEPOSIT_LOG, receipt.getReceiptId());
					if(depiId != null) {
						// a replayed receipt: no purchase of the caller's is waiting on it
						deposit(receipt, depiId, false);
					}
				}
			}
		} catch (Throwable e) {
			// Any throwable, including one from deposit, ends here; only a live purchase is told
			// of it.
			String errorMessage = "Purchase cannot be completed, please retry";
			Log.e(TAG, errorMessage);
			if(pcHandler != null && !update) {
				pcHandler.onFailure(ApplicationError.purchaseFlowError(errorMessage));
			}
		}
	}
	
	/**
	 * If Amazon sent no data for the SKU, currency and price go to the server as null.
	 */
	private void deposit(final Receipt receipt, final String deposiId, final boolean fire) {
		String localMoneyType = null;
		String paidQuantityInLocalMoney = null;
		
		com.amazon.device.iap.model.Product amazonProduct = amazonProductData.get(receipt.getSku());
		if(amazonProduct != null) {
			localMoneyType = amazonProduct.getPrice().getCurrency().toString();
			paidQuantityInLocalMoney = String.valueOf(amazonProduct.getPrice().getValue());
		}
		
		final Amazon amazon = this;
		transactionService.createDepositByReceipt(platform.getGuid(), receipt.getReceiptId(), receipt.getSku(),
				deposiId, receipt.getReceiptId(), null, null, PlatformConfig.STORE_AMAZON, userIapData.getAmazonUserId(),
				localMoneyType,  paidQuantityInLocalMoney, new ModelHttpResponseHandler<CurrencyInfo>() {
					@Override
					public void onSuccess(final CurrencyInfo model) {

						// Fulfilment is sent only after the server accepts the deposit, so a
						// failed server call leaves the receipt unfulfilled and its log entry in
						// place for a later resume.
						PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
						PurchaseService.markPurchaseAsCompleted(context, CONSUMABLE_DEPOSIT_LOG,
								receipt.getReceiptId());
						// fire is false for replayed receipts, so the current pcHandler is not
						// told about an older purchase.
						if(fire && amazon.pcHandler != null) {
							amazon.pcHandler.onSuccess(model);
						}
					}

					@Override
					public void onFailure(SYError error) {
						if(fire && amazon.pcHandler != null) {
							amazon.pcHandler.onFailure(error);
						}
					}
				});
	}
	
	public void purchaseFailed(String reason) {
		Log.w(TAG, "Purchase failed!");
		// pcHandler is the one stored by the latest create.
		if(pcHandler != null) {
			pcHandler.onFailure(ApplicationError.purchaseFlowError(reason));
		}
	}
}
