/*
 * Reads and records the current user's agreement to the terms, and shows the terms page. Each
 * request passes the platform's GUID, application ID and the fixed platform name android to the
 * lower terms service, and results come back asynchronously through the caller's handler.
 * showTerms instead opens a web view and sets useWebView.
 */
package jp.cyriria.sdk.services;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import jp.cyriria.sdk.models.Terms;
import jp.cyriria.sdk.models.internal.ApplicationError;
import jp.cyriria.sdk.models.internal.ServiceType;
import jp.cyriria.sdk.models.internal.WebViewIdentifier;
import jp.cyriria.sdk.services.interfaces.IPlatform;
import jp.cyriria.sdk.services.interfaces.ITermsService;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class TermsService implements ITermsService
{
	private static final String TAG = "TermsService";
	
	private static final String PLATFORM = "android";
	
	@Bean
	jp.cyriria.sdk.web.services.TermsService termService;
	
	@Bean
	WebViewService webViewService;
	
	@Bean(Platform.class)
	IPlatform platform;
	
	public boolean useWebView = false;
	
	/**
	 * 利用規約への同意状況を確認するAPI
	 * <p>
	 * ユーザの指定アプリへの同意状況を取得する<br>
	 * 
	 * @param responseHandler
	 *            結果のコールバック{@link ModelHttpResponseHandler}
	 */
	@Override
	public void getStatus(ModelHttpResponseHandler<Terms> responseHandler)
	{
		Log.i(TAG, "getStatus");
		this.termService.get(this.platform.getGuid(), this.platform.getApplicationId(), TermsService.PLATFORM,
				responseHandler);
	}
	
	/**
	 * 利用規約に同意するAPI
	 * <p>
	 * 同意項目を指定せずに送信する<br>
	 * 
	 * @param responseHandler
	 *            結果のコールバック{@link ModelHttpResponseHandler}
	 */
	@Override
	public void agree(ModelHttpResponseHandler<Terms> responseHandler)
	{
		Log.i(TAG, "agree");
		// An empty map is sent, so the request names no specific agreement items.
		Map<String, String> agreements = new HashMap<String, String>();
		this.termService.update(this.platform.getGuid(), this.platform.getApplicationId(), TermsService.PLATFORM,
				agreements, responseHandler);
	}
	
	/**
	 * 利用規約に同意するAPI
	 * <p>
	 * いずれも指定されていない場合はエラーを返す<br>
	 * 
	 * @param usepolicy
	 *            利用規約同意
	 * @param tradelaw
	 *            取引法同意
	 * @param currency
	 *            通貨同意
	 * @param privacypolicy
	 *            プライバシーポリシ同意
	 * @param responseHandler
	 *            結果のコールバック{@link ModelHttpResponseHandler}
	 */
	@Override
	public void agree(boolean usepolicy, boolean tradelaw, boolean currency, boolean privacypolicy,
			ModelHttpResponseHandler<Terms> responseHandler)
	{
		Log.i(TAG, "agree");
		// Example: agree(true, false, false, true) sends {app=true, privacypolicy=true}, because
		// the use-policy flag maps to the key app. With all four false no request is made, and the
		// handler's onFailure runs before this method returns.
		if (usepolicy || tradelaw || currency || privacypolicy)
		{
			Map<String, String> agreements = new HashMap<String, String>();
			if (usepolicy)
			{
				agreements.put("app", "true");
			}
			if (tradelaw)
			{
				agreements.put("tradelaw", "true");
			}
			if (currency)
			{
				agreements.put("currency", "true");
			}
			if (privacypolicy)
			{
				agreements.put("privacypolicy", "true");
			}
			this.termService.update(this.platform.getGuid(), this.platform.getApplicationId(), TermsService.PLATFORM,
					agreements, responseHandler);
		}
		else
		{
			responseHandler.onFailure(ApplicationError.invalidCombinationOfArgumentsError());
		}
	}
	
	/**
	 * 利用規約をWebViewで表示する
	 */
	@Override
	public void showTerms()
	{
		Log.i(TAG, "showTerms");
		this.useWebView = true;
		// The URL carries only the application ID, with no GUID or session: the base URL followed
		// by /agreement/usepolicy?app_id= and the ID.
		String url = this.platform.getBaseUrl() + "/agreement/usepolicy?app_id=" + this.platform.getApplicationId();
		this.webViewService.open(WebViewIdentifier.TERMS_AGREEMENT, url, new int[] { ServiceType.Sound, ServiceType.WebView });
	}
}
