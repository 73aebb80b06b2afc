/*
 * Connects the Google Play billing helper to the SDK's server product and transaction services,
 * sharing one products map, one store inventory, a loaded flag and the latest load and purchase
 * handlers. Initializing sets up the helper, fetches products from the server, queries the store
 * for them, keeps only those with store details, then resumes pending purchases and reports the
 * map to the load handler. A purchase opens a server deposit, launches the store flow with the
 * deposit ID as payload, checks that payload on return, then sends consumable receipts to the
 * server and consumes them in the store. Purchases are refused until loading finishes, and results
 * arrive only if the activity forwards onActivityResult.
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

import jp.cyriria.sdk.billing.IabHelper;
import jp.cyriria.sdk.billing.IabResult;
import jp.cyriria.sdk.billing.Inventory;
import jp.cyriria.sdk.billing.Purchase;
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
 * Singleton scope means every caller shares the products, inventory and handler fields below.
 */
@EBean(scope = EBean.Scope.Singleton)
public class GooglePlay implements IPurchaseService {
	private final String TAG = "GooglePlay";
	/**
	 * Key passed to PurchaseService with an order ID to mark or check that a consumed purchase is
	 * finished; resumePendingList uses it to consume rather than deposit again.
	 */
	private static final String COMPLETED_PURCHASE_KEY = "purchase_completed";
	/**
	 * Key under which an order ID is saved against its deposit ID before a consumable is sent to
	 * the server.
	 */
	private static final String CONSUMABLE_DEPOSIT_LOG = "consumable_deposit_log";

	@RootContext
	protected Context context;

	@Bean(Platform.class)
	Platform platform;

	@Bean
	ProductService productService;
	/**
	 * Filled by a successful initAll load, while productList is filled by init; each stays null
	 * until its load succeeds.
	 */
	private ModelList<Product> allProductList;
	private ModelList<Product> productList;

	@Bean
	TransactionService transactionService;

	@Override
	public void initAll(LoadProductsHandler handler) {
		initialize(true, handler);
	}

	@Override
	public void init(LoadProductsHandler handler) {
		initialize(false, handler);
	}

	/**
	 * A new helper is built with the store key on every call and set up asynchronously; exceptions
	 * thrown while building or starting it reach the handler as setup errors.
	 */
	private void initialize(final boolean all, LoadProductsHandler handler) {
		try {
			// Stored before setup starts because the async callbacks here, in refreshInventory and
			// in loadSKProducts all report to this field.
			this.lpHandler = handler;
			iabHelper = new IabHelper(context, platform.getStoreKey());
			iabHelper.enableDebugLogging(true);
			iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				@Override
				public void onIabSetupFinished(IabResult result) {
					if (result.isFailure()) {
						lpHandler.onFailure(ApplicationError.purchaseSetUpError(result.getMessage()));
						return;
					} else {
						// Load the product list and query the store inventory
						refreshInventory(all);
					}
				}
			});
		} catch (Exception ex) {
			lpHandler.onFailure(ApplicationError.purchaseSetUpError(ex.toString()));
		}
	}

	@Override
	public ModelList<Product> getProductList() {
		return productList;
	}

	@Override
	public ModelList<Product> getAllProductList() {
		return allProductList;
	}

	// Product information
	HashMap<String, Product> products;
	Inventory inventory;
	/**
	 * Becomes true only after loadSKProducts has pruned products; canRequest refuses purchases
	 * until then.
	 */
	boolean inventoryIsLoaded = false;
	private LoadProductsHandler lpHandler;
	private PurchaseCreateHandler pcHandler;

	private void refreshInventory(final boolean all) {
		final GooglePlay play = this;
		// Cleared first so a purchase attempted during the reload fails as not loaded instead of
		// using stale data.
		inventoryIsLoaded = false;
		products = null;
		inventory = null;

		ListHttpResponseHandler<Product> handler = new ListHttpResponseHandler<Product>() {
			@Override
			public void onFailure(SYError error) {
				if (play.lpHandler != null) {
					play.lpHandler.onFailure(error);
				}
			}

			@Override
			public void onSuccess(ModelList<Product> modelList) {
				final ArrayList<String> productIds;

				// Only the list matching this load is replaced; the other keeps its earlier value.
				if (all) {
					allProductList = modelList;
				} else {
					productList = modelList;
				}

				productIds = new ArrayList<String>();
				products = new HashMap<String, Product>();

				// Convert to map
				for (Product product : modelList.getList()) {
					productIds.add(product.productId);
					products.put(product.productId, product);
				}

				loadSKProducts(productIds);
			}
		};

		if(all) {
			productService.searchAll(handler);
		} else {
			productService.search(handler);
		}
	}

	/**
	 * The true flag asks the store for SKU details as well as owned purchases; after onDestroy
	 * this only logs and the load handler gets no callback.
	 */
	private void loadSKProducts(ArrayList<String> productIds) {
		if (iabHelper == null) {
			Log.w(TAG, "IAB Helper has been disposed");
		} else {
			final GooglePlay play = this;
			iabHelper.queryInventoryAsync(true, productIds, new IabHelper.QueryInventoryFinishedListener() {
				@Override
				public void onQueryInventoryFinished(IabResult result, Inventory inv) {
					if (result.isFailure()) {
						if (play.lpHandler != null) {
							play.lpHandler.onFailure(ApplicationError.queryInventoryError(result.getMessage()));
						}
					} else {
						// Keep the inventory of owned items
						play.inventory = inv;

						/*
						 * Attach SKU details to each product and drop products
						 * the store has no details for.
						 */
						Set<String> productIds = new HashSet<String>(products.keySet());

						for (final String productId : productIds) {
							Product product = products.get(productId);
							// Example: the server returns A and B and the store has details only
							// for A, so the load handler receives a map holding just A.
							if (play.inventory.hasDetails(productId)) {
								SkuDetails skuDetails = play.inventory.getSkuDetails(productId);
								product.skuDetails = skuDetails;
								Log.d(TAG, "Found sku details for " + productId + " with price " + skuDetails.getPrice());
							} else {
								play.products.remove(productId);
								Log.w(TAG, "Sku details not found for " + productId);
							}
						}

						play.inventoryIsLoaded = true;
						// Runs before the load handler is told, so owned purchases left unconsumed
						// are deposited or consumed right after loading.
						play.resumePendingList();
						if (play.lpHandler != null) {
							play.lpHandler.onSuccess(play.products);
						}
					}

				}
			});
		}
	}

	@Override
	public void create(Activity activity, final String productId, PurchaseCreateHandler pcHandler) {
		// Kept in a shared field, so a later create redirects callbacks of any earlier purchase
		// still in flight to the newer handler.
		this.pcHandler = pcHandler;

		// Can we make request?
		if (canRequest(productId, true)) {
			final GooglePlay play = this;
			final Activity finalActivity = activity;
			// The helper matches this code when the result comes back through onActivityResult.
			final int requestCode = PurchaseService.GetRequestCode();

			transactionService.startDeposit(platform.getGuid(), productId, new ModelHttpResponseHandler<Deposit>() {
				@Override
				public void onSuccess(Deposit model) {
					final Deposit deposit = model;
					final String depositId = deposit.deposit_id;

					// The final argument makes the deposit ID the developer payload, which
					// OnIabPurchaseResponse and resumePendingList read back.
					iabHelper.launchPurchaseFlow(finalActivity, productId, requestCode,
										new IabHelper.OnIabPurchaseFinishedListener() {
											@Override
											public void onIabPurchaseFinished(IabResult result, Purchase info) {
												play.OnIabPurchaseResponse(deposit, result, info, depositId);
											}
										}, depositId);
				}

				@Override
				public void onFailure(SYError error) {
					Log.d(TAG, "Purchase in error: " + error.getMessage());
					play.pcHandler.onFailure(error);
				}
			});
		}
	}

	/**
	 * Purchases of products that are missing or not "consumable" end here with no callback to the
	 * purchase handler.
	 */
	private void OnIabPurchaseResponse(Deposit deposit, IabResult result, Purchase purchase, String uuid) {
		Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

		// Is it a failure?
		if (result.isFailure()) {
			pcHandler.onFailure(ApplicationError.purchaseFlowError(result.getMessage()));
			return;
		}

		// Verify developer payload
		if (!uuid.equals(purchase.getDeveloperPayload())) {
			pcHandler.onFailure(ApplicationError.purchaseFlowError("Authenticity verification failed, the payload you set ("
					+ uuid + ") is different with the value fetched by Purchase#getDeveloperPayload("
					+ purchase.getDeveloperPayload() + ")"));
			return;
		}

		// Kept in the inventory so resumePendingList sees it until consumption erases it.
		inventory.addPurchase(purchase);
		String productId = purchase.getSku();

		if (products.containsKey(productId)) {
			Product product = products.get(productId);
			// Deposit consumable purchases
			if(product.type.equals("consumable")) {
				PurchaseService.saveTransaction(context, CONSUMABLE_DEPOSIT_LOG, purchase.getOrderId(), deposit.deposit_id);
				deposit(purchase, deposit.deposit_id, true);
			}
		}
	}

	/**
	 * True only when loading has finished, the product is in the map, its type is not
	 * "non-consumable" and the helper still exists; fire decides whether a refusal is reported to
	 * the purchase handler.
	 */
	private boolean canRequest(String productId, boolean fire) {
		if (!inventoryIsLoaded) {
			if (fire && pcHandler != null) {
				pcHandler.onFailure(ApplicationError.notLoadedYetError());
			}
		} else if (!products.containsKey(productId)) {
			if (fire && pcHandler != null) {
				pcHandler.onFailure(ApplicationError.invaildProductError("Product: " + productId + " is not in product list."));
			}
		} else {
			Product product = products.get(productId);
			if ("non-consumable".equals(product.type)) {
				if (fire && pcHandler != null) {
					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject.put("productId", "Product: " + productId + " is"
								+ "non-consumable");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					pcHandler.onFailure(ApplicationError
							.invaildProductError("Product: " + productId + " is"
									+ "non-consumable"));
				}
			} else {
				// A disposed helper gives false with no failure callback even when fire is set.
				if(iabHelper != null) {
					return true;
				}
			}
		}

		return false;
	}



	IabHelper iabHelper;
	int requestCode = 1;
	String googleIABKey;

	/**
	 * Later loads and consumes find the helper null and only log.
	 */
	@Override
	public void onDestroy() {
		if (iabHelper != null) {
			iabHelper.dispose();
		}
		iabHelper = null;
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data + ")");
		if (iabHelper == null) {
			Log.w(TAG, "onActivityResult : IAB Helper has been disposed");
			return false;
		}

		return iabHelper.handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void resumePendingList() {
		if (inventory == null) {
			if (lpHandler != null) {
				lpHandler.onFailure(ApplicationError.notLoadedYetError());
			}
		} else {
			List<Purchase> purchases = inventory.getAllPurchases();
			List<Purchase> alreadyDepositedPurchases = new ArrayList<Purchase>();

			Log.d(TAG, "Resume " + purchases.size() + " pending purchases");

			for (final Purchase purchase : purchases) {
				if (canResume(purchase)) {
					if (PurchaseService.isPurchaseCompleted(context, COMPLETED_PURCHASE_KEY, purchase.getOrderId())) {
						alreadyDepositedPurchases.add(purchase);
					} else {
						// The payload holds the deposit ID given in create, so the same server
						// deposit is continued.
						deposit(purchase, purchase.getDeveloperPayload(), false);
					}
				}
			}

			if (alreadyDepositedPurchases.size() > 0) {
				Log.d(TAG, "Consume " + alreadyDepositedPurchases.size() + " already completed purchases");
				// Completed purchases are consumed together in one batch call.
				consume(alreadyDepositedPurchases);
			}
		}
	}

	/**
	 * Products missing from the map, such as those pruned for lacking store details, are never
	 * resumed.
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

	/**
	 * fire is true when called from a live purchase and false from resumePendingList, so only live
	 * purchases notify the purchase handler.
	 */
	private void deposit(final Purchase purchase, final String depositId, final boolean fire) {
		final GooglePlay play = this;
		String localMoneyType = null;
		String localMoneyAmount = null;

		Product product = products.get(purchase.getSku());

		if(product != null) {
			// The details text with its prefix removed is parsed as JSON; if parsing fails, or the
			// product is not in the map, currency and amount are sent as null.
			String skuDetailsString = product.skuDetails.toString();
			try {
				JSONObject details = new JSONObject(skuDetailsString.replace("SkuDetails:", ""));
				localMoneyType = details.getString("price_currency_code");
				String amount = details.getString("price_amount_micros");
				// The store gives the price in millionths of the currency unit: "1200000000"
				// becomes 1200.0, sent as "1200.0".
				double price = Double.valueOf(amount) / 1000000;
				localMoneyAmount = String.valueOf(price);
				localMoneyAmount.substring(1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		transactionService.createDepositByReceipt(platform.getGuid(), purchase.getOrderId(),
				purchase.getSku(), depositId, purchase.getOriginalJson(),
				purchase.getSignature(), purchase.getDeveloperPayload(), PlatformConfig.STORE_GOOGLEPLAY,
				localMoneyType, localMoneyAmount,
				new ModelHttpResponseHandler<CurrencyInfo>() {
					@Override
					public void onSuccess(CurrencyInfo model) {
						// Consuming only after the server accepts keeps the purchase owned in the
						// store, and so resumable, until it is credited.
						play.consume(purchase);
						if (play.pcHandler != null && fire) {
							play.pcHandler.onSuccess(model);
						}
					}

					@Override
					public void onFailure(SYError error) {
						// This code from the server is treated like success for consumption, so
						// the store purchase is consumed and not resumed again; the caller still
						// gets the failure.
						if (error.getCode() == ApplicationError.CANNOT_APPLICABLE_STORE_TRANSACTION) {
							play.consume(purchase);
						}

						if (play.pcHandler != null && fire) {
							play.pcHandler.onFailure(error);
						}
					}
				});
	}

	/**
	 * The result is handled in onConsumeFinished; with a disposed helper this only logs.
	 */
	private void consume(Purchase purchase) {
		if(iabHelper == null) {
			Log.w(TAG, "IAB Helper has been disposed");
			return;
		}

		final GooglePlay play = this;
		iabHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
			@Override
			public void onConsumeFinished(Purchase purchase, IabResult result) {
				play.onConsumeFinished(purchase, result);
			}
		});
	}

	private void consume(List<Purchase> purchases) {
		if(iabHelper == null) {
			Log.w(TAG, "IAB Helper has been disposed");
			return;
		}

		final GooglePlay play = this;
		// Results are paired with purchases by index, one result per purchase.
		iabHelper.consumeAsync(purchases, new IabHelper.OnConsumeMultiFinishedListener() {
			@Override
			public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
				final int count = purchases.size();

				for(int i = 0; i < count; i++) {
					final Purchase purchase = purchases.get(i);
					final IabResult result = results.get(i);
					play.onConsumeFinished(purchase, result);
				}
			}
		});
	}

	/**
	 * Success erases the purchase and marks its order completed so later resumes skip it; a
	 * failure is only logged, so the purchase stays owned and is handled again on the next resume.
	 */
	private void onConsumeFinished(Purchase purchase, IabResult result) {
		Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
		if (result.isSuccess()) {
			inventory.erasePurchase(purchase.getSku());
			PurchaseService.markPurchaseAsCompleted(context, COMPLETED_PURCHASE_KEY, purchase.getOrderId());
			Log.d(TAG, "Consume succeed! " + result);
		} else {
			Log.e(TAG, "Error while consuming: " + result);
		}
	}

	@Override
	public HashMap<String, ArrayList<Product>> getProductsByManagedType(
			HashMap<String, Product> products) {
		return null;
	}
}
