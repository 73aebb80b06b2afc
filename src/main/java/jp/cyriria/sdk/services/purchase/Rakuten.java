/*
 * Runs in-app purchases through a store billing helper and a server that records deposits. initAll
 * or init builds the helper and starts its setup. After setup succeeds, refreshInventory fetches
 * the product list from the server, and loadSKProducts queries the store, keeps only products with
 * store details, resumes pending purchases and passes the product map to the load handler. create
 * opens a server deposit and launches the purchase flow with the deposit id as payload. Verified
 * consumable purchases are deposited with their receipt and then consumed. The products, inventory
 * and handler fields are shared by these steps, and create works only after a load has finished.
 */
package jp.cyriria.sdk.services.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.cyriria.sdk.billing.IabResult;
import jp.cyriria.sdk.billing.Inventory;
import jp.cyriria.sdk.billing.Purchase;
import jp.cyriria.sdk.billing.RakutenIabHelper;
import jp.cyriria.sdk.billing.SkuDetails;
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
import jp.cyriria.sdk.web.ListHttpResponseHandler;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;
import jp.cyriria.sdk.web.services.ProductService;
import jp.cyriria.sdk.web.services.TransactionService;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * There is one shared instance, so lpHandler and pcHandler hold only the handler from the latest
 * load or create call, and callbacks still pending from an earlier call reach the newer handler.
 */
@EBean(scope = EBean.Scope.Singleton)
public class Rakuten implements IPurchaseService {
	private final String TAG = "Rakuten";
	@RootContext
	protected Context context;
	RakutenIabHelper iabHelper;
	@Bean
	TransactionService transactionService;
	@Bean(Platform.class)
	Platform platform;
	@Bean
	ProductService productService;
	/**
	 * Maps product id to server product; it is filled from the server list, then pruned to ids the
	 * store returned details for, and is null while a refresh runs.
	 */
	HashMap<String, Product> products;
	/**
	 * This is set only after store details are merged; canRequest refuses purchases until then.
	 */
	boolean inventoryIsLoaded = false;
	Inventory inventory;
	private ModelList<Product> productList,allProductList;
	private LoadProductsHandler lpHandler;
	private PurchaseCreateHandler pcHandler;
	int requestCode = 1;
	/**
	 * Preference key for order ids whose consumption succeeded; a resume consumes these instead of
	 * depositing them a second time.
	 */
	private static final String COMPLETED_PURCHASE_KEY = "rakuten_purchase_completed";
	/**
	 * Key for the order id to deposit id log, written before a new consumable purchase is
	 * deposited.
	 */
	private static final String CONSUMABLE_DEPOSIT_LOG = "rakuten_consumable_deposit_log";

	public void initAll(LoadProductsHandler handler)
	{
		initialize( true ,handler);
	}
	public void init(LoadProductsHandler handler)
	{
		initialize( false ,handler);
	}
	/**
	 * all chooses between the full catalog and the default search, and whether allProductList or
	 * productList is replaced. Each call builds a new helper with the session store key. Setup
	 * failures, whether reported by the listener or thrown, go to the load handler.
	 */
	private void initialize(final boolean all, LoadProductsHandler handler) {
		try {
			Log.w(TAG, "Rakuten Purchase Service init");
			lpHandler = handler;
			iabHelper = new RakutenIabHelper(context, platform.getSession().storeKey);
			iabHelper.enableDebugLogging(true);
			final Rakuten rakuten = this;
			iabHelper.startSetup(new RakutenIabHelper.OnIabSetupFinishedListener() {

				@Override
				public void onIabSetupFinished(IabResult result) {
					Log.w(TAG, "Rakuten Iab Setup Finished");
					if (result.isFailure()) {
						Log.w(TAG, "Iab Setup Failure");
						lpHandler.onFailure(ApplicationError
								.purchaseSetUpError(result.getMessage()));
					} else {
						Log.w(TAG, "Rakuten Iab Setup Succeed");
						// The inventory may be queried only after setup succeeds.
						rakuten.refreshInventory(all);
					}
				}
			});
		} catch (Exception e) {
			lpHandler.onFailure(ApplicationError
					.purchaseSetUpError(e.toString()));
		}
	}
	@Override
	public ModelList<Product> getProductList()
	{
		return productList;
	}
	@Override
	public ModelList<Product> getAllProductList()
	{
		return allProductList;
	}
	/**
	 * Loaded state is cleared first, so purchases are refused while the server list and store
	 * details are fetched again.
	 */
	private void refreshInventory(final boolean all) {
		inventoryIsLoaded = false;
		products = null;
		inventory = null;
		final Rakuten rakuten = this;

		ListHttpResponseHandler<Product> handler = new ListHttpResponseHandler<Product>() {

			@Override
			public void onFailure(SYError error) {
				if (rakuten.lpHandler != null)
					rakuten.lpHandler.onFailure(error);
			}

			@Override
			public void onSuccess(ModelList<Product> list) {
				if(all)
				{
					allProductList = list;
				}
				else
				{
					productList = list;
				}
				// Duplicate product ids collapse to the last product in the map, while productIds
				// keeps every entry for the store query.
				ArrayList<String> productIds = new ArrayList<String>();
				products = new HashMap<String, Product>();
				for (Product product : list.getList()) {
					productIds.add(product.productId);
					products.put(product.productId, product);
				}
				loadSKProducts(productIds);
			}
		};
		Log.w(TAG,"loadAll : "+String.valueOf(all));
		if(all)
		{
			productService.searchAll(handler);
		}
		else
		{
			productService.search(handler);
		}
	}

	private void loadSKProducts(ArrayList<String> productIds) {
		// If onDestroy already disposed the helper, this returns without telling the load handler.
		if (iabHelper == null) {
			Log.w(TAG, "IAB Helper has been disposed");
			return;
		}

		final Rakuten rakuten = this;
		iabHelper.queryInventoryAsync(true, productIds,
				new RakutenIabHelper.QueryInventoryFinishedListener() {
					@Override
					public void onQueryInventoryFinished(IabResult result,
							Inventory inv) {
						if (result.isFailure()) {
							if(rakuten.lpHandler != null)
							{
								rakuten.lpHandler.onFailure(ApplicationError
									.queryInventoryError(result.getMessage()));
							}
						} else {
							inventory = inv;
							// The loop walks a copy of the key set because ids without store
							// details are removed from products inside it; for example, server ids
							// A and B with details only for A leave products as {A}.
							Set<String> productIds = new HashSet<String>(
									products.keySet());
							for (String productId : productIds) {
								Product product = products.get(productId);
								if (inventory.hasDetails(productId)) {
									SkuDetails skuDetails = inventory
											.getSkuDetails(productId);
									product.skuDetails = skuDetails;
									Log.d(TAG, "Found sku details for "
											+ productId + " with price "
											+ skuDetails.getPrice());
								} else {
									products.remove(productId);
									Log.w(TAG, "Sku details not found for "
											+ productId);
								}
							}

							inventoryIsLoaded = true;
							// Pending purchases are resumed before onSuccess, so deposits for
							// earlier unfinished purchases start as soon as loading ends.
							rakuten.resumePendingList();
							if (rakuten.lpHandler != null) {
								rakuten.lpHandler.onSuccess(products);
							}

						}
					}
				});
	}

	/**
	 * The server first opens a deposit, and its deposit_id becomes the developer payload that ties
	 * the store purchase to that deposit. The helper reports the purchase only after the
	 * activity's result is passed through onActivityResult.
	 */
	public void create(final Activity activity, final String productId,
			final PurchaseCreateHandler handler) {
		pcHandler = handler;
		if (!canRequest(productId, true)) {
			return;
		}

		final int requestCode =PurchaseService.GetRequestCode();
		final Rakuten rakuten = this;
		transactionService.startDeposit(platform.getGuid(), productId,
				new ModelHttpResponseHandler<Deposit>() {

					@Override
					public void onSuccess(final Deposit model) {
						final String payload = model.deposit_id;
						iabHelper.launchPurchaseFlow(activity, productId,
								requestCode,
								new RakutenIabHelper.OnIabPurchaseFinishedListener() {

									@Override
									public void onIabPurchaseFinished(
											IabResult result, Purchase purchase) {
										rakuten.OnIabPurchaseResponse(model,
												result, purchase, payload);
									}
								}, payload);
					}

					@Override
					public void onFailure(SYError error) {
						Log.d(TAG, "Purchase in error: " + error.getMessage());
						rakuten.pcHandler.onFailure(error);
					}
				});

	}

	/**
	 * Checks the flow result and that the purchase echoes the payload sent at launch; on a
	 * mismatch nothing is recorded or deposited.
	 */
	private void OnIabPurchaseResponse(Deposit model, IabResult result,
			Purchase purchase, String payload) {
		Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

		if (result.isFailure()) {
			pcHandler.onFailure(ApplicationError.purchaseFlowError(result
					.getMessage()));
			return;
		}

		if (!payload.equals(purchase.getDeveloperPayload())) {
			pcHandler
					.onFailure(ApplicationError
							.purchaseFlowError("Authenticity verification failed, the payload you set ("
									+ payload
									+ ") is different with the value fetched by Purchase#getDeveloperPayload("
									+ purchase.getDeveloperPayload() + ")"));
			return;
		}

		// The purchase stays in the inventory's purchase list until a successful consume erases
		// it, so a later resumePendingList can retry it.
		inventory.addPurchase(purchase);
		String productId = purchase.getSku();
		if (products.containsKey(productId)) {
			Product product = products.get(productId);
			// Only products typed consumable are logged and deposited here, with fire true so the
			// caller hears the outcome; for any other type, or an unknown sku, the handler gets no
			// callback.
			if (product.type.equals("consumable")) {
				PurchaseService.saveTransaction(context, CONSUMABLE_DEPOSIT_LOG,
						purchase.getOrderId(), model.deposit_id);
				deposit(purchase, model.deposit_id, true);
			}
		}
	}

	/**
	 * Checks run in order: load finished, product known, product not non-consumable, helper not
	 * disposed. notify reports the first three failures to pcHandler, while a disposed helper
	 * gives false silently.
	 */
	private boolean canRequest(String productId, boolean notify) {

		if (!inventoryIsLoaded) {
			if (notify && pcHandler != null) {
				pcHandler.onFailure(ApplicationError.notLoadedYetError());
			}
			return false;
		}

		if (!products.containsKey(productId)) {
			if (notify && pcHandler != null) {
				pcHandler.onFailure(ApplicationError
						.invaildProductError("Product: " + productId
								+ " is not in product list."));
			}
			return false;
		}

		Product product = products.get(productId);
		if ("non-consumable".equals(product.type)) {
			if (notify && pcHandler != null) {
				JSONObject error = new JSONObject();
				try {
					error.put("productId", "Product: " + productId
							+ " isnon-consumable");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				pcHandler.onFailure(ApplicationError
						.invaildProductError("Product: " + productId
								+ " isnon-consumable"));
			}
			return false;
		}

		if (iabHelper == null) {
			return false;
		}

		return true;
	}

	@Override
	public void onDestroy() {
		if (iabHelper != null)
			iabHelper.dispose();
		iabHelper = null;
	}

	/**
	 * Returns false when the helper is gone; otherwise it returns the helper's answer on whether
	 * it handled the result.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + ","
				+ data + ")");
		if (iabHelper == null) {
			Log.w(TAG, "onActivityResult : IAB Helper has been disposed");
			return false;
		}
		return iabHelper.handleActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Purchases already marked completed are consumed together in one batch. The rest are
	 * deposited again, with their own developer payload as deposit id and fire false, so the
	 * purchase handler is not called.
	 */
	public void resumePendingList() {
		if (inventory == null) {
			if (lpHandler != null) {
				lpHandler.onFailure(ApplicationError.notLoadedYetError());
			}
			return;
		}

		List<Purchase> purchases = inventory.getAllPurchases();
		List<Purchase> completedPurchases = new ArrayList<Purchase>();
		Log.d(TAG, "Resume " + purchases.size() + " pending purchases");
		for (Purchase purchase : purchases) {

			if (!canResume(purchase)) {
				continue;
			}

			if (PurchaseService.isPurchaseCompleted(context, COMPLETED_PURCHASE_KEY,
					purchase.getOrderId())) {
				completedPurchases.add(purchase);
				continue;
			}

			deposit(purchase, purchase.getDeveloperPayload(), false);
		}

		if (completedPurchases.size() > 0) {
			Log.d(TAG, "Consume " + completedPurchases.size()
					+ " already completed purchases");
			consume(completedPurchases);
		}
	}

	/**
	 * A purchase whose sku is missing from products is never resumed.
	 */
	private boolean canResume(Purchase purchase) {
		String productId = purchase.getSku();
		if (products.containsKey(productId)) {
			Product product = products.get(productId);
			if (!"non-consumable".equals(product.type)) {
				return true;
			}
		}
		return false;
	}

	private void consume(Purchase purchase) {
		if (iabHelper == null) {
			Log.w(TAG, "IAB Helper has been disposed");
			return;
		}
		
        final Rakuten rakuten = this;

		iabHelper.consumeAsync(purchase, new RakutenIabHelper.OnConsumeFinishedListener() {
			public void onConsumeFinished(Purchase purchase,
					IabResult result) {
				rakuten.onConsumeFinished(purchase, result);
			}
		});
	}

	/**
	 * The multi listener pairs purchases and results by index, which relies on both lists having
	 * the same length and order.
	 */
	private void consume(List<Purchase> purchases) {
		if (iabHelper == null) {
			Log.w(TAG, "IAB Helper has been disposed");
			return;
		}
		
        final Rakuten rakuten = this;
        
		iabHelper.consumeAsync(purchases, new RakutenIabHelper.OnConsumeMultiFinishedListener() {
			@Override
			public void onConsumeMultiFinished(List<Purchase> purchases,
					List<IabResult> results) {
				int count = purchases.size();
				for (int i = 0; i < count; i++) {
					Purchase purchase = purchases.get(i);
					IabResult result = results.get(i);
					rakuten.onConsumeFinished(purchase, result);
				}
			}
		});
	}

	/**
	 * Erasing the sku and marking the order id completed happen only on success; a failed consume
	 * leaves the purchase owned, so the next resumePendingList can pick it up.
	 */
	private void onConsumeFinished(Purchase purchase, IabResult result) {
		Log.d(TAG, "Consumption finished. Purchase: " + purchase
				+ ", result: " + result);

		if (result.isSuccess()) {
			inventory.erasePurchase(purchase.getSku());
			PurchaseService.markPurchaseAsCompleted(context, COMPLETED_PURCHASE_KEY,
					purchase.getOrderId());
			Log.d(TAG, "Consume succeed! " + result);
		} else {
			Log.e(TAG, "Error while consuming: " + result);
		}
	}

	/**
	 * Sends the receipt to the server; fire decides whether pcHandler hears the outcome. On
	 * failure the purchase is consumed only for CANNOT_APPLICABLE_STORE_TRANSACTION, and otherwise
	 * it stays owned and is deposited again on a later resume.
	 */
	private void deposit(final Purchase purchase,
			final String depositId, final boolean fire) {
		final Rakuten rakuten = this;
		// The local money type and the paid amount are sent as null.
		String localMoneyType = null;
		String paidQuantityInLocalMoney = null;
		transactionService.createDepositByReceipt(platform.getGuid(),
				purchase.getToken(), purchase.getSku(), depositId,
				purchase.getOriginalJson(), purchase.getSignature(),
				purchase.getDeveloperPayload(), PlatformConfig.STORE_RAKUTEN, localMoneyType,
				paidQuantityInLocalMoney,
				new ModelHttpResponseHandler<CurrencyInfo>() {

					@Override
					public void onSuccess(CurrencyInfo model) {
						rakuten.consume(purchase);
						// Consumption is started first and not awaited, so the handler may run
						// before it finishes.
						if (rakuten.pcHandler != null && fire) {
							rakuten.pcHandler.onSuccess(model);
						}
					}

					@Override
					public void onFailure(SYError error) {
						// this error code still consumes the purchase
						if(error.getCode() == ApplicationError.CANNOT_APPLICABLE_STORE_TRANSACTION)
						{
							rakuten.consume(purchase);
						}
						if (rakuten.pcHandler != null && fire) {
							rakuten.pcHandler.onFailure(error);
						}
					}
				});
	}

	public HashMap<String, ArrayList<Product>> getProductsByManagedType(HashMap<String, Product> products) {
		return null;
	}

}
