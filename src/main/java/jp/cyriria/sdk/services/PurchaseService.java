/*
 * Routes in-app purchase calls to one of four store back ends, chosen by the store string that
 * Platform reports, and offers static helpers that keep purchase bookkeeping in SharedPreferences.
 * Each store-dispatching method reads the store again through getStore() and compares it to the
 * PlatformConfig constants in the same order. When no store matches, the handler-based methods
 * report a platform config error, the list getters return null, onActivityResult returns true and
 * the other void methods do nothing. The store beans and platform must be set before any
 * dispatching call. The static helpers take a preferences file name and a key, so callers decide
 * how records are grouped.
 */
package jp.cyriria.sdk.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;

import jp.cyriria.sdk.models.ModelList;
import jp.cyriria.sdk.models.Product;
import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.models.internal.ApplicationError;
import jp.cyriria.sdk.models.internal.PlatformConfig;
import jp.cyriria.sdk.services.interfaces.IPurchaseService;
import jp.cyriria.sdk.services.purchase.Amazon;
import jp.cyriria.sdk.services.purchase.AuMarket;
import jp.cyriria.sdk.services.purchase.GooglePlay;
import jp.cyriria.sdk.services.purchase.Rakuten;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.json.JSONException;
import org.json.JSONObject;

@EBean(scope = EBean.Scope.Singleton)
public class PurchaseService implements IPurchaseService {
	private final String TAG = "Purchase";

	/**
	 * One back end per supported store; only the one whose constant matches getStore() receives
	 * calls.
	 */
	@Bean(Rakuten.class)
	IPurchaseService rakuten;

	@Bean(GooglePlay.class)
	IPurchaseService googlePlay;

	@Bean(AuMarket.class)
	IPurchaseService auMarket;

	@Bean(Amazon.class)
	IPurchaseService amazon;

	/**
	 * Source of the store string that decides which back end each call goes to.
	 */
	@Bean(Platform.class)
	Platform platform;

	public PurchaseService() {
	}

	@Override
	public void init(LoadProductsHandler handler) {
		// The handler gets the chosen back end's result; with an unrecognised store it gets
		// onFailure with a platform config error, and nothing is loaded.
		if (this.getStore().equals(PlatformConfig.STORE_GOOGLEPLAY)) {
			googlePlay.init(handler);
		} else if (this.getStore().equals(PlatformConfig.STORE_AUMARKET)) {
			auMarket.init(handler);
		} else if (this.getStore().equals(PlatformConfig.STORE_AMAZON)) {
			amazon.init(handler);
		} else if (this.getStore().equals(PlatformConfig.STORE_RAKUTEN)) {
			rakuten.init(handler);
		} else {
			handler.onFailure(this.generatePlatFormConfigError());
		}
	}

	@Override
	public void initAll(LoadProductsHandler handler) {
		// Uses the same dispatch as init but calls the back ends' initAll, and fails the handler
		// the same way when no store matches.
		if (this.getStore().equals(PlatformConfig.STORE_GOOGLEPLAY)) {
			googlePlay.initAll(handler);
		} else if (this.getStore().equals(PlatformConfig.STORE_AUMARKET)) {
			auMarket.initAll(handler);
		} else if (this.getStore().equals(PlatformConfig.STORE_AMAZON)) {
			amazon.initAll(handler);
		} else if (this.getStore().equals(PlatformConfig.STORE_RAKUTEN)) {
			rakuten.initAll(handler);
		} else {
			handler.onFailure(this.generatePlatFormConfigError());
		}
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see jp.cyriria.sdk.services.interfaces.IPurchaseService#getProductList()
	 */
	@Override
	public ModelList<Product> getProductList() {
		if (this.getStore().equals(PlatformConfig.STORE_GOOGLEPLAY)) {
			return googlePlay.getProductList();
		} else if (this.getStore().equals(PlatformConfig.STORE_AUMARKET)) {
			return auMarket.getProductList();
		} else if (this.getStore().equals(PlatformConfig.STORE_AMAZON)) {
			return amazon.getProductList();
		} else if (this.getStore().equals(PlatformConfig.STORE_RAKUTEN)) {
			return rakuten.getProductList();
		}
		// No store matched: callers get null rather than an empty list, so they must check for it.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * jp.cyriria.sdk.services.interfaces.IPurchaseService#getAllProductList()
	 */
	@Override
	public ModelList<Product> getAllProductList() {
		if (this.getStore().equals(PlatformConfig.STORE_GOOGLEPLAY)) {
			return googlePlay.getAllProductList();
		} else if (this.getStore().equals(PlatformConfig.STORE_AUMARKET)) {
			return auMarket.getAllProductList();
		} else if (this.getStore().equals(PlatformConfig.STORE_AMAZON)) {
			return amazon.getAllProductList();
		}
		else if (this.getStore().equals(PlatformConfig.STORE_RAKUTEN)) {
			return rakuten.getAllProductList();
		}
		// Gives the same null result as getProductList when the store is not recognised.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * jp.cyriria.sdk.services.interfaces.IPurchaseService#create(android.app.Activity
	 * , java.lang.String,
	 * jp.cyriria.sdk.services.interfaces.IPurchaseService.PurchaseCreateHandler)
	 */
	@Override
	public void create(final Activity activity, final String sku,
			final PurchaseCreateHandler handler) {
		if (this.getStore().equals(PlatformConfig.STORE_GOOGLEPLAY)) {
			googlePlay.create(activity, sku, handler);
		} else if (this.getStore().equals(PlatformConfig.STORE_AUMARKET)) {
			auMarket.create(activity, sku, handler);
		} else if (this.getStore().equals(PlatformConfig.STORE_AMAZON)) {
			amazon.create(activity, sku, handler);
		} else if (this.getStore().equals(PlatformConfig.STORE_RAKUTEN)) {
			rakuten.create(activity, sku, handler);
		} else {
			// Without a matching store no purchase flow starts, and the handler learns of it only
			// through onFailure.
			handler.onFailure(this.generatePlatFormConfigError());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * jp.cyriria.sdk.services.interfaces.IPurchaseService#onActivityResult(int,
	 * int, android.content.Intent)
	 */
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (this.getStore().equals(PlatformConfig.STORE_GOOGLEPLAY)) {
			return googlePlay.onActivityResult(requestCode, resultCode, data);
		} else if (this.getStore().equals(PlatformConfig.STORE_AUMARKET)) {
			return auMarket.onActivityResult(requestCode, resultCode, data);
		} else if (this.getStore().equals(PlatformConfig.STORE_AMAZON)) {
			return amazon.onActivityResult(requestCode, resultCode, data);
		} else if (this.getStore().equals(PlatformConfig.STORE_RAKUTEN)) {
			return rakuten.onActivityResult(requestCode, resultCode, data);
		}
		// The boolean otherwise comes from the chosen back end; with no recognised store it is
		// true, and no back end sees the intent.
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see jp.cyriria.sdk.services.interfaces.IPurchaseService#resumePendingList()
	 */
	@Override
	public void resumePendingList() {
		// With an unrecognised store nothing is resumed and no error is reported.
		if (this.getStore().equals(PlatformConfig.STORE_GOOGLEPLAY)) {
			googlePlay.resumePendingList();
		} else if (this.getStore().equals(PlatformConfig.STORE_AUMARKET)) {
			auMarket.resumePendingList();
		} else if (this.getStore().equals(PlatformConfig.STORE_AMAZON)) {
			amazon.resumePendingList();
		}
		else if (this.getStore().equals(PlatformConfig.STORE_RAKUTEN)) {
			rakuten.resumePendingList();
		}
	}

	@Override
	public HashMap<String, ArrayList<Product>> getProductsByManagedType(
			HashMap<String, Product> all) {
		ArrayList<Product> consumeProducts = new ArrayList<Product>();
		ArrayList<Product> nonConsumeProducts = new ArrayList<Product>();
		ArrayList<Product> subscriptionProducts = new ArrayList<Product>();

		// Products go into lists by their type string, and equals on the literal skips a null type
		// without failing; types "consumable", "subscription" and null give one consumable entry,
		// no non-consumable entry and one subscription entry, and the null-typed product is in no
		// list.
		for (Product product : all.values()) {
			if ("consumable".equals(product.type)) {
				consumeProducts.add(product);
			} else if ("non-consumable".equals(product.type)) {
				nonConsumeProducts.add(product);
			} else if ("subscription".equals(product.type)) {
				subscriptionProducts.add(product);
			}
		}
		// The result always has all three keys, each mapped to a list that may be empty, so a
		// lookup by one of these keys never returns null.
		HashMap<String, ArrayList<Product>> hashMap = new HashMap<String, ArrayList<Product>>();
		hashMap.put("consumable", consumeProducts);
		hashMap.put("non-consumable", nonConsumeProducts);
		hashMap.put("subscription", subscriptionProducts);
		return hashMap;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see jp.cyriria.sdk.services.interfaces.IPurchaseService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Only the active back end is torn down; with an unrecognised store this does nothing.
		if (this.getStore().equals(PlatformConfig.STORE_GOOGLEPLAY)) {
			googlePlay.onDestroy();
		} else if (this.getStore().equals(PlatformConfig.STORE_AUMARKET)) {
			auMarket.onDestroy();
		} else if (this.getStore().equals(PlatformConfig.STORE_AMAZON)) {
			amazon.onDestroy();
		} else if (this.getStore().equals(PlatformConfig.STORE_RAKUTEN)) {
			rakuten.onDestroy();
		}
	}

	/**
	 * used to start activity result request code.
	 */
	static int requestCode = 1;

	/**
	 * increments the request code and returns the new value
	 * @return the next request code
	 */
	public static int GetRequestCode() {
		// Pre-increment on a static counter that starts at 1, so the first call in the process
		// returns 2, the next returns 3, and all instances share the sequence.
		return ++requestCode;
	}

	/**
	 * this will return the store from platform
	 * @return
	 */
	private String getStore() {
		// Read again on every call, so each dispatch follows whatever store Platform reports at
		// that moment.
		return this.platform.getStore();
	}

	/**
	 * save the client transaction id
	 * activity id[order id]={transation id}
	 * @param activity
	 * @param orderId
	 * @param transactionId
	 */
	public static void saveTransaction(Context context, String activity,
			String orderId, String transactionId) {
		// The activity string is used as the preferences file name, and orderId is used as
		// the key whose value is transactionId.
		SharedPreferences sharedPref = context.getSharedPreferences(activity,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(orderId, transactionId);
		// commit() writes synchronously before returning, so a read made straight after sees the
		// new value.
		editor.commit();
	}

	/**
	 * get the transaction id from store
	 * 
	 * @param activity
	 * @param orderId
	 * @return transaction id
	 */
	public static String getTranscationId(Context context, String activity,
			String orderId) {

		SharedPreferences sharedPref = context.getSharedPreferences(activity,
				Context.MODE_PRIVATE);
		// Returns null when no transaction was saved for orderId in that file.
		return sharedPref.getString(orderId, null);
	}

	/**
	 * is the transaction id is already executed?
	 * 
	 * @param activity
	 * @param transactionId
	 * @return
	 */
	public static boolean isPurchaseCompleted(Context context, String activity,
			String transactionId) {
		SharedPreferences sharedPref = context.getSharedPreferences(activity,
				Context.MODE_PRIVATE);
		// Only the key's presence is tested, not its value; markPurchaseAsCompleted writes the
		// same key into the same file when it is given the same activity, so the two must be
		// called with matching arguments.
		return sharedPref.contains(transactionId);
	}

	/**
	 * save the transaction ids to preference.
	 * 
	 * @param activity
	 * @param transactionId
	 */
	public static void markPurchaseAsCompleted(Context context,
			String activity, String transactionId) {
		SharedPreferences sharedPref = context.getSharedPreferences(activity,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		// The stored true is never read back by value; its presence is what isPurchaseCompleted
		// checks.
		editor.putBoolean(transactionId, true);
		editor.commit();
	}

	/**
	 * an util method to save the payment detail to the local storage
	 * 
	 * @param context
	 * @param key
	 * @param transactionId
	 * @param paymentDetail
	 */
	public static void savePaymentDetail(Context context, String key,
			String transactionId, String paymentDetail) {
		SharedPreferences sharedPref = context.getSharedPreferences(key,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		// Overwrites any earlier detail stored for the same transactionId in the file named by
		// key.
		editor.putString(transactionId, paymentDetail);
		editor.commit();
	}

	/**
	 * read the stored payment detail as JSON, or null if missing or invalid
	 * 
	 * @param context
	 * @param key 
	 * @param transactionId
	 * @return
	 */
	public static JSONObject getPaymentDetail(Context context,
			String key, String transactionId) {
		SharedPreferences sharedPref = context.getSharedPreferences(key,
				Context.MODE_PRIVATE);
		String strJson = sharedPref.getString(transactionId, null);
		// A missing entry and text that does not parse as a JSON object both give null, so callers
		// cannot tell the two cases apart.
		if (strJson != null) {
			try {
				return new JSONObject(strJson);
			} catch (JSONException e) {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * remove the stored payment detail
	 * 
	 * @param context
	 * @param key
	 * @param transactionId
	 */
	public static void removePaymentDetail(Context context, String key,
			String transactionId) {
		SharedPreferences sharedPref = context.getSharedPreferences(key,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		// Removing a key that is not there leaves the file unchanged.
		editor.remove(transactionId);
		editor.commit();
	}

	/**
	 * Builds the error for the unmatched-store case, tagged with "store" and carrying the current
	 * store value in its message.
	 */
	private SYError generatePlatFormConfigError() {
		return ApplicationError.platformConfigError("store", this
				.getStore() + "is invalid");
	}
}
