/*
 * Shows or returns four kinds of agreement text (use policy, trade law, currency, privacy policy)
 * and caches each one's title, body and revision in the "CYRIRIA_BRIDGE_PREFERENCE" shared
 * preferences. The show and get paths both read the cache first; on a miss they fetch from the
 * web-layer agreementService and save the result before using it. The show path fills a raw HTML
 * template and opens it in the web view service, while the get path hands the model to the
 * caller's handler. The static checkCache, given a Session, clears cached text whose revision is
 * outdated or whose language differs, so the next read fetches it again.
 */
package jp.cyriria.sdk.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import jp.cyriria.sdk.models.Agreement;
import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.models.Session;
import jp.cyriria.sdk.models.internal.WebViewIdentifier;
import jp.cyriria.sdk.services.interfaces.IAgreementService;
import jp.cyriria.sdk.services.interfaces.IPlatform;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.json.JSONException;
import org.json.JSONObject;

@EBean(scope = EBean.Scope.Singleton)
public class AgreementService implements IAgreementService {
	private static final String TAG = "AgreementService";
	@Bean WebViewService webViewService;
	@Bean jp.cyriria.sdk.web.services.AgreementService agreementService;
	@Bean(Platform.class) IPlatform platform;
	@RootContext protected Context context;

	/**
	 * Set to true by showWebView and never set back to false anywhere in this class.
	 */
	public boolean useWebView = false;
	/**
	 * These type strings go to the web service and also pick the cache keys; getFromCache and
	 * saveIntoCache treat any type other than the first three as privacy policy.
	 */
	private static final String TYPE_USEPOLICY = "usepolicy";
	private static final String TYPE_TRADELAW = "tradelaw";
	private static final String TYPE_CURRENCY = "currency";
	private static final String TYPE_PRIVACYPOLICY = "privacypolicy";
	/**
	 * Each type has a title, body and rev key; the language key records which session language the
	 * cached text belongs to.
	 */
	private static final String PREFERENCES_AGREEMENT_LANGUAGE = "agreement_language";
	private static final String PREFERENCES_AGREEMENT_TRADELAWTITLE = "tradelaw_title";
	private static final String PREFERENCES_AGREEMENT_TRADELAWBODY = "tradelaw_body";
	private static final String PREFERENCES_AGREEMENT_TRADELAWREV = "tradelaw_rev";
	private static final String PREFERENCES_AGREEMENT_USEPOLICYTITLE = "usepolicy_title";
	private static final String PREFERENCES_AGREEMENT_USEPOLICYBODY = "usepolicy_body";
	private static final String PREFERENCES_AGREEMENT_USEPOLICYREV = "usepolicy_rev";
	private static final String PREFERENCES_AGREEMENT_CURRENCYTITLE = "currency_title";
	private static final String PREFERENCES_AGREEMENT_CURRENCYBODY = "currency_body";
	private static final String PREFERENCES_AGREEMENT_CURRENCYREV = "currency_rev";
	private static final String PREFERENCES_AGREEMENT_PRIVACYPOLICYTITLE = "privacypolicy_title";
	private static final String PREFERENCES_AGREEMENT_PRIVACYPOLICYBODY = "privacypolicy_body";
	private static final String PREFERENCES_AGREEMENT_PRIVACYPOLICYREV = "privacypolicy_rev";

	/**
	 * Holds the handler from the most recent showWebView call; each later show overwrites it.
	 */
	public IAgreementService.AgreementHandler agreementHandler;

	/**
	 * Example: stored use policy rev 3, session.usepolicyRev 4, same language, so rev becomes 4
	 * and the title and body are removed; the next getFromCache then returns null and a fetch
	 * follows.
	 */
	public static void checkCache(Context context, Session session) {
		SharedPreferences preferences = context.getSharedPreferences("CYRIRIA_BRIDGE_PREFERENCE", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		String lang = preferences.getString(PREFERENCES_AGREEMENT_LANGUAGE, null);
		// A missing stored language counts as a change, so on the first call all four types are
		// cleared.
		boolean isLanguageChanged = (lang == null || !lang.equals(session.lang));
		if (isLanguageChanged) editor.putString(PREFERENCES_AGREEMENT_LANGUAGE, session.lang);
		int rev = preferences.getInt(PREFERENCES_AGREEMENT_USEPOLICYREV, 0);
		// When the language changed, the session revision is written even if it is lower than the
		// stored one.
		if ((rev < session.usepolicyRev) || isLanguageChanged) {
			editor.putInt(PREFERENCES_AGREEMENT_USEPOLICYREV, session.usepolicyRev);
			editor.remove(PREFERENCES_AGREEMENT_USEPOLICYTITLE);
			editor.remove(PREFERENCES_AGREEMENT_USEPOLICYBODY);
		}
		rev = preferences.getInt(PREFERENCES_AGREEMENT_TRADELAWREV, 0);
		if ((rev < session.tradelawRev) || isLanguageChanged) {
			editor.putInt(PREFERENCES_AGREEMENT_TRADELAWREV, session.tradelawRev);
			editor.remove(PREFERENCES_AGREEMENT_TRADELAWTITLE);
			editor.remove(PREFERENCES_AGREEMENT_TRADELAWBODY);
		}
		rev = preferences.getInt(PREFERENCES_AGREEMENT_CURRENCYREV, 0);
		if ((rev < session.currencyRev) || isLanguageChanged) {
			editor.putInt(PREFERENCES_AGREEMENT_CURRENCYREV, session.currencyRev);
			editor.remove(PREFERENCES_AGREEMENT_CURRENCYTITLE);
			editor.remove(PREFERENCES_AGREEMENT_CURRENCYBODY);
		}
		rev = preferences.getInt(PREFERENCES_AGREEMENT_PRIVACYPOLICYREV, 0);
		if ((rev < session.privacypolicyRev) || isLanguageChanged) {
			editor.putInt(PREFERENCES_AGREEMENT_PRIVACYPOLICYREV, session.privacypolicyRev);
			editor.remove(PREFERENCES_AGREEMENT_PRIVACYPOLICYTITLE);
			editor.remove(PREFERENCES_AGREEMENT_PRIVACYPOLICYBODY);
		}
		// All edits are written together in one synchronous commit.
		editor.commit();
	}

	@Override
	public void showUsePolicy(final AgreementHandler handler) {
		Log.i(TAG, "showUsePolicy");
		show(TYPE_USEPOLICY, handler);
	}

	@Override
	public void showTradeLaw(final AgreementHandler handler) {
		Log.i(TAG, "showTradeLaw");
		show(TYPE_TRADELAW, handler);
	}

	@Override
	public void showCurrency(final AgreementHandler handler) {
		Log.i(TAG, "showCurrency");
		show(TYPE_CURRENCY, handler);
	}

	@Override
	public void showPrivacyPolicy(final AgreementHandler handler) {
		Log.i(TAG, "showPrivacyPolicy");
		show(TYPE_PRIVACYPOLICY, handler);
	}

	private void show(final String type, final AgreementHandler handler) {
		Agreement model = getFromCache(type);
		if (model == null) {
			agreementService.get(type, new ModelHttpResponseHandler<Agreement>() {
				@Override
				public void onSuccess(Agreement model) { saveIntoCache(type, model); showWebView(model, handler); }
				@Override
				public void onFailure(SYError error) { handler.onFailure(error); }
			});
		} else {
			showWebView(model, handler);
		}
	}

	/**
	 * Records the handler, then builds the page by placeholder substitution and opens it under the
	 * AGREEMENT identifier.
	 */
	private void showWebView(Agreement model, AgreementHandler handler) {
		agreementHandler = handler;
		useWebView = true;
		// LoadData returns an empty string if reading fails, in which case the placeholders have
		// nothing to replace.
		String template = LoadData("agreement_template");
		String css = LoadData("template");
		// String.replace substitutes every occurrence, and the CSS goes in before the title and
		// body.
		String data = template.replace("%CSS%", css);
		data = data.replace("%TITLE%", model.title);
		// Newlines become HTML line breaks, e.g. "a\nb" becomes "a<br>b"; the title is inserted
		// unchanged.
		String body = model.body.replace("\n", "<br>");
		data = data.replace("%BODY%", body);
		webViewService.openWithData(WebViewIdentifier.AGREEMENT, data);
	}

	@Override
	public void getUsePolicy(ModelHttpResponseHandler<Agreement> responseHandler) {
		Log.i(TAG, "getUsePolicy");
		getTitleAndBody(TYPE_USEPOLICY, responseHandler);
	}

	@Override
	public void getTradeLaw(ModelHttpResponseHandler<Agreement> responseHandler) {
		Log.i(TAG, "getTradeLaw");
		getTitleAndBody(TYPE_TRADELAW, responseHandler);
	}

	@Override
	public void getCurrency(ModelHttpResponseHandler<Agreement> responseHandler) {
		Log.i(TAG, "getCurrency");
		getTitleAndBody(TYPE_CURRENCY, responseHandler);
	}

	@Override
	public void getPrivacyPolicy(ModelHttpResponseHandler<Agreement> responseHandler) {
		Log.i(TAG, "getPrivacyPolicy");
		getTitleAndBody(TYPE_PRIVACYPOLICY, responseHandler);
	}

	/**
	 * Returns null unless both title and body are stored for the type; the rev falls back to 0
	 * when absent.
	 */
	private Agreement getFromCache(String type) {
		SharedPreferences preferences = context.getSharedPreferences("CYRIRIA_BRIDGE_PREFERENCE", Context.MODE_PRIVATE);
		String title;
		String body;
		int rev;
		if (type.equals(TYPE_USEPOLICY)) {
			title = preferences.getString(PREFERENCES_AGREEMENT_USEPOLICYTITLE, null);
			body = preferences.getString(PREFERENCES_AGREEMENT_USEPOLICYBODY, null);
			rev = preferences.getInt(PREFERENCES_AGREEMENT_USEPOLICYREV, 0);
		} else if (type.equals(TYPE_TRADELAW)) {
			title = preferences.getString(PREFERENCES_AGREEMENT_TRADELAWTITLE, null);
			body = preferences.getString(PREFERENCES_AGREEMENT_TRADELAWBODY, null);
			rev = preferences.getInt(PREFERENCES_AGREEMENT_TRADELAWREV, 0);
		} else if (type.equals(TYPE_CURRENCY)) {
			title = preferences.getString(PREFERENCES_AGREEMENT_CURRENCYTITLE, null);
			body = preferences.getString(PREFERENCES_AGREEMENT_CURRENCYBODY, null);
			rev = preferences.getInt(PREFERENCES_AGREEMENT_CURRENCYREV, 0);
		} else {
			title = preferences.getString(PREFERENCES_AGREEMENT_PRIVACYPOLICYTITLE, null);
			body = preferences.getString(PREFERENCES_AGREEMENT_PRIVACYPOLICYBODY, null);
			rev = preferences.getInt(PREFERENCES_AGREEMENT_PRIVACYPOLICYREV, 0);
		}
		Agreement model = null;
		if (title != null && body != null) {
			// The cached fields are packed into a JSONObject because Agreement is constructed from
			// JSON.
			JSONObject data = new JSONObject();
			try {
				data.put("type", type);
				data.put("rev", rev);
				data.put("title", title);
				data.put("body", body);
				model = new Agreement(data);
			} catch (JSONException e) {
				e.printStackTrace();	// ないとおもう
			}
		}
		return model;
	}

	/**
	 * Same cache-then-fetch flow as show, but the model goes to the caller; on a cache hit
	 * onSuccess runs right away on the calling thread.
	 */
	private void getTitleAndBody(final String type, final ModelHttpResponseHandler<Agreement> responseHandler) {
		Agreement model = getFromCache(type);
		if (model == null) {
			agreementService.get(type, new ModelHttpResponseHandler<Agreement>() {
				@Override
				public void onSuccess(Agreement model) { saveIntoCache(type, model); responseHandler.onSuccess(model); }
				@Override
				public void onFailure(SYError error) { responseHandler.onFailure(error); }
			});
		} else {
			responseHandler.onSuccess(model);
		}
	}

	/**
	 * Also stores the model's own rev, which replaces any revision written earlier by checkCache
	 * for that type.
	 */
	private void saveIntoCache(String type, final Agreement model) {
		SharedPreferences preferences = context.getSharedPreferences("CYRIRIA_BRIDGE_PREFERENCE", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		if (type.equals(TYPE_USEPOLICY)) {
			editor.putString(PREFERENCES_AGREEMENT_USEPOLICYTITLE, model.title);
			editor.putString(PREFERENCES_AGREEMENT_USEPOLICYBODY, model.body);
			editor.putInt(PREFERENCES_AGREEMENT_USEPOLICYREV, model.rev);
		} else if (type.equals(TYPE_TRADELAW)) {
			editor.putString(PREFERENCES_AGREEMENT_TRADELAWTITLE, model.title);
			editor.putString(PREFERENCES_AGREEMENT_TRADELAWBODY, model.body);
			editor.putInt(PREFERENCES_AGREEMENT_TRADELAWREV, model.rev);
		} else if (type.equals(TYPE_CURRENCY)) {
			editor.putString(PREFERENCES_AGREEMENT_CURRENCYTITLE, model.title);
			editor.putString(PREFERENCES_AGREEMENT_CURRENCYBODY, model.body);
			editor.putInt(PREFERENCES_AGREEMENT_CURRENCYREV, model.rev);
		} else {
			editor.putString(PREFERENCES_AGREEMENT_PRIVACYPOLICYTITLE, model.title);
			editor.putString(PREFERENCES_AGREEMENT_PRIVACYPOLICYBODY, model.body);
			editor.putInt(PREFERENCES_AGREEMENT_PRIVACYPOLICYREV, model.rev);
		}
		editor.commit();
	}

	/**
	 * Finds a raw resource by name in the app package and reads it into a buffer sized by
	 * available() with a single read, decoding with the platform default charset.
	 */
	private String LoadData(String inFile) {
		String tContents = "";
		try {
			int resourceId = context.getResources().getIdentifier(inFile, "raw", context.getPackageName());
			InputStream stream = context.getResources().openRawResource(resourceId);
			int size = stream.available();
			byte[] buffer = new byte[size];
			stream.read(buffer);
			stream.close();
			tContents = new String(buffer);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return tContents;
	}
}
