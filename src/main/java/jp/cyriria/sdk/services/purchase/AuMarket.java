/*
 * Sells consumables through an ALMLClient and records each sale with the server as a deposit. init
 * or initAll creates the client and loads the catalogue, passing the product map straight to the
 * load handler. create binds the client, opens a server deposit and asks the client to issue a
 * receipt. When a receipt is issued, the signature-to-deposit log and a JSON detail are saved
 * before deposit posts the receipt. After the server answers, the records are cleared, the item is
 * invalidated and pcHandler is called on callBackHandler's thread. resumePendingList replays every
 * logged signature that is not yet marked complete.
 */
package jp.cyriria.sdk.services.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

import com.kddi.market.alml.lib.ALMLClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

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

@EBean(scope = EBean.Scope.Singleton)
public class AuMarket implements IPurchaseService {
	private final String TAG = "AuMarket";
	/**
	 * The log maps a signature to its deposit id, the detail maps a deposit id to a JSON copy of
	 * the receipt, and the completed key marks signatures already accepted by the server.
	 */
	private static final String CONSUMABLE_DEPOSIT_LOG = "aumarket_consumable_deposit_log";
	private static final String CONSUMABLE_DEPOSIT_DETAIL = "aumarket_consumable_deposit_detail";
	private static final String COMPLETED_PURCHASE_KEY = "aumarket_purchase_completed";
	

	/** プロダクトリスト */
	private ModelList<Product> productList;
	private ModelList<Product> allProductList;
    /** プロダクトマップ */
	private HashMap<String, Product> products;
	
	@RootContext protected Context context;
	@Bean ProductService productService;
	@Bean TransactionService transactionService;
	@Bean(Platform.class) Platform platform;
	/**
	 * Created only in initialize, so init or initAll must run before create or onDestroy.
	 */
	private ALMLClient mLMLClient;
	private PurchaseCreateHandler pcHandler;
	
	/**
	 * Each call makes a new client and, on success, a new product map, dropping products from any
	 * earlier load.
	 */
	private void initialize(final boolean loadAll, final LoadProductsHandler loadProductsHandler) {
		mLMLClient = new ALMLClient();
		final AuMarket market = this;
		ListHttpResponseHandler<Product> handler = new ListHttpResponseHandler<Product>() {

			@Override
			public void onFailure(SYError error) {
				if (loadProductsHandler != null) {
					loadProductsHandler.onFailure(error);
				}
			}

			public void onSuccess(ModelList<Product> list) {
			  if(loadAll) {
			    market.allProductList = list;
			  } else {
			    market.productList = list;
			  }
			  

				ArrayList<String> productIds = new ArrayList<String>();
				market.products = new HashMap<String, Product>();
				String[] mProductIds = new String[list.getList().size()];
				int i = 0;
				for (Product product : list.getList()) {
					productIds.add(product.productId);
					market.products.put(product.productId, product);
					mProductIds[i] = product.productId;
					i++;
				}

				// The map is handed over as soon as the server list arrives; nothing asks the
				// store about these products.
				loadProductsHandler.onSuccess(products);
			}
		};
		if(loadAll) {
		  productService.searchAll(handler);
		} else {
		  productService.search(handler);
		}
	}
	
	@Override
	public void initAll(final LoadProductsHandler loadProductsHandler) {
	  initialize(true, loadProductsHandler);
	}

	@Override
	public void init(final LoadProductsHandler loadProductsHandler) {
		initialize(false, loadProductsHandler);
	}

	@Override
	public ModelList<Product> getProductList() {
		return productList;
	}
	@Override
	public ModelList<Product> getAllProductList() {
		return allProductList;
	}

	@Override
	public void create(final Activity activity, final String productId, final PurchaseCreateHandler purchaseCreateHandler) {
		pcHandler = purchaseCreateHandler;

		int iRet = mLMLClient.bind(activity);
		// Only a result of 0 counts as bound; any other code fails with its number, for example 3
		// gives "ALML_BIND_ERROR:3".
		if (iRet == 0) {
			final AuMarket market = this;
			transactionService.startDeposit(platform.getGuid(), productId, new ModelHttpResponseHandler<Deposit>() {

				@Override
				public void onSuccess(final Deposit model) {
					// The product id is used both as item id and as commodity id, with an empty
					// summary.
					market.AuMarketPurchase(model, productId, productId, "");
				}

				@Override
				public void onFailure(SYError error) {
					purchaseCreateHandler.onFailure(error);
				}
			});
		} else {
			purchaseCreateHandler.onFailure(
				ApplicationError.purchaseSetUpError("ALML_BIND_ERROR:" + iRet)
				);
		}
	}
	
	private void AuMarketPurchase(final Deposit model, String itemId, String commodityId, String summary) {

		final AuMarket market = this;
		ALMLClient.IItemReceiptCallback mItemReceiptCallback = new ALMLClient.IItemReceiptCallback() {

			@Override
			public void onUpdateReceiptResult(int resultCode, String receipt, String signature, Map<String, Object> extra) {
			}

			@Override
			public void onConfirmReceiptResult(int resultCode, String receipt, String signature, Map<String, Object> extra) {
			}

			@Override
			public void onInvalidateItemResult(int resultCode, Map<String, Object> extra) {
			}

			@Override
			public void onIssueReceiptResult(int resultCode, String receipt, String signature, Map<String, Object> extra) {

				// Result code 0 is treated as a receipt issued; any other code fails with
				// "ALML_ISSUE_RECEIPT_ERROR:" and that code.
				if (resultCode == 0) {
					// The log and detail are written before the server call, so resumePendingList
					// can retry this receipt if the deposit does not complete.
					PurchaseService.saveTransaction(context, CONSUMABLE_DEPOSIT_LOG, signature, model.deposit_id);

					JSONObject json = new JSONObject();
					try {
						json.put("signature", signature);
						json.put("product_id", model.product_id);
						json.put("deposit_id", model.deposit_id);
						json.put("receipt", receipt);
						PurchaseService.savePaymentDetail(context, CONSUMABLE_DEPOSIT_DETAIL, model.deposit_id, json.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					market.deposit(signature, model.product_id, model.deposit_id, receipt, true);
				} else {
					market.pcHandler.onFailure(
							ApplicationError.purchaseFlowError("ALML_ISSUE_RECEIPT_ERROR:" + resultCode));
				}
			}
		};
		mLMLClient.issueReceipt(context.getPackageName(), mItemReceiptCallback, itemId, commodityId, summary);
	}
	
	/**
	 * fire is true for a live purchase and false for a resumed one, so replays never reach the
	 * current pcHandler.
	 */
	private void deposit(final String signature, final String productId, final String depositId, final String receipt, final boolean fire) {
		final AuMarket market = this;
		transactionService.createDepositByReceipt(platform.getGuid(), signature, productId, depositId, receipt, null, null,
				PlatformConfig.STORE_AUMARKET, null, null, new ModelHttpResponseHandler<CurrencyInfo>() {

					@Override
					public void onSuccess(CurrencyInfo model) {
						// The signature is marked complete and the detail removed, so
						// resumePendingList skips this receipt from now on.
						PurchaseService.markPurchaseAsCompleted(context, COMPLETED_PURCHASE_KEY, signature);
						PurchaseService.removePaymentDetail(context, CONSUMABLE_DEPOSIT_DETAIL, depositId);

						// The item is invalidated only after the server has accepted the deposit.
						market.mLMLClient.invalidateItem(context.getPackageName(), null, productId, "???", productId);
						
						final CurrencyInfo newModel = model;
						// Results are posted through callBackHandler, so pcHandler runs on that
						// handler's thread and not on the thread of the HTTP callback.
						callBackHandler.post(new Runnable() {
							@Override
							public void run() {
								if (market.pcHandler != null && fire) {
									market.pcHandler.onSuccess(newModel);
								}
							}
						});
					}

					@Override
					public void onFailure(final SYError error) {
						// For this code the local records are cleared as on success, so the purchase
						// is not replayed.
						if(error.getCode() == ApplicationError.CANNOT_APPLICABLE_STORE_TRANSACTION) {
							PurchaseService.markPurchaseAsCompleted(context, COMPLETED_PURCHASE_KEY, signature);
							PurchaseService.removePaymentDetail(context, CONSUMABLE_DEPOSIT_DETAIL, depositId);
						}
						callBackHandler.post(new Runnable() {
							@Override
							public void run() {
								if (market.pcHandler != null && fire) {
									market.pcHandler.onFailure(error);
								}
							}
						});
					}
				});
	}

	@Override
	public void onDestroy() {
		// Unbinds the client created in initialize.
		mLMLClient.unbind();
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// Always true, whatever the arguments; this class reads nothing from activity results.
		return true;
	}
	
	/**
	 * A Handler built with no arguments is tied to the looper of the thread that builds this
	 * instance, which is the thread of the first getInstance_ call.
	 */
	private final Handler callBackHandler = new Handler();

	@Override
	public void resumePendingList() {
		
		// Each log entry maps a signature to a deposit id; entries already marked complete are
		// skipped.
		SharedPreferences log = context.getSharedPreferences(CONSUMABLE_DEPOSIT_LOG, Context.MODE_PRIVATE);
		Map<String, ?> values = log.getAll();
		
		for(Map.Entry<String, ?> entry: values.entrySet()) {
			if(!PurchaseService.isPurchaseCompleted(context, COMPLETED_PURCHASE_KEY, entry.getKey())) {
				// the detail is kept under the deposit id, the log's value
				JSONObject json =  PurchaseService.getPaymentDetail(context, CONSUMABLE_DEPOSIT_DETAIL, (String) entry.getValue());
				if(json != null) {
					try {
						final String signature = json.getString("signature");
						final String product_id = json.getString("product_id");
						final String deposit_id = json.getString("deposit_id");
						final String receipt = json.getString("receipt");
						
						// fire is false, so a resumed deposit only updates the server and the
						// local records.
						deposit(signature, product_id, deposit_id, receipt, false);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public HashMap<String, ArrayList<Product>> getProductsByManagedType(HashMap<String, Product> products) {
		// Always null; no grouping by managed type is done here.
		return null;
	}
}
