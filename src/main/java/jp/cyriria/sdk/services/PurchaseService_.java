/*
 * Supplies the single PurchaseService instance. The first getInstance_ call builds it on the
 * application context, clears the OnViewChangedNotifier while it wires fields, restores the
 * previous notifier, and fills platform and the four store fields from their own getInstance_
 * methods. Later calls return the same object.
 */
package jp.cyriria.sdk.services;

import android.content.Context;

import jp.cyriria.sdk.services.purchase.Amazon_;
import jp.cyriria.sdk.services.purchase.AuMarket_;
import jp.cyriria.sdk.services.purchase.GooglePlay_;
import jp.cyriria.sdk.services.purchase.Rakuten_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PurchaseService_ extends PurchaseService {
	private Context context_;
	private static PurchaseService_ instance_;

	private PurchaseService_(Context context_) {
		this.context_ = context_;
	}

	public static PurchaseService_ getInstance_(Context context) {
		if (instance_ == null) {
			OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier
					.replaceNotifier(null);
			instance_ = new PurchaseService_(context.getApplicationContext());
			instance_.init_();
			OnViewChangedNotifier.replaceNotifier(previousNotifier_);
		}
		return instance_;
	}

	private void init_() {
		amazon = Amazon_.getInstance_(context_);
		auMarket = AuMarket_
				.getInstance_(context_);
		platform = Platform_.getInstance_(context_);
		rakuten = Rakuten_.getInstance_(context_);
		googlePlay = GooglePlay_
				.getInstance_(context_);
	}

}
