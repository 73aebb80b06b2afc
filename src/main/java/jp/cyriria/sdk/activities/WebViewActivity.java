package jp.cyriria.sdk.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import jp.cyriria.sdk.events.WebViewCloseEvent;
import jp.cyriria.sdk.js.IServiceJs;
import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.models.internal.ApplicationError;
import jp.cyriria.sdk.models.internal.WebViewIdentifier;
import jp.cyriria.sdk.services.AgreementService;
import jp.cyriria.sdk.services.AgreementService_;
import jp.cyriria.sdk.services.AuthorizerService;
import jp.cyriria.sdk.services.AuthorizerService_;
import jp.cyriria.sdk.services.CommunityService;
import jp.cyriria.sdk.services.CommunityService_;
import jp.cyriria.sdk.services.Platform;
import jp.cyriria.sdk.services.Platform_;
import jp.cyriria.sdk.services.SNSService;
import jp.cyriria.sdk.services.SNSService_;
import jp.cyriria.sdk.services.TermsService;
import jp.cyriria.sdk.services.TermsService_;
import jp.cyriria.sdk.services.WebViewService;
import jp.cyriria.sdk.services.WebViewService_;
import jp.cyriria.sdkcore.utilities.DynR;
import jp.cyriria.sdk.utilities.OnSwipeTouchListener;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONObject;

/**
 * OdinsSDKが提供するWebViewを表示するクラス
 */
public class WebViewActivity extends AbstractActivity {

	private static String TAG = "WebViewActivity";
	public static final int FILECHOOSER_RESULTCODE = 1;

	protected String url;
	protected String data;
	protected int[] serviceTypes;
	WebView webView;
	ViewGroup _root;
	protected int identifier;
	protected boolean canClose;
	ImageView backwardBtn;
	ImageView forwardBtn;
	ImageView refleshBtn;
	ImageView closeBtn;
	TextView titleView;

	public ValueCallback<Uri> mUploadMessage;

	Platform platform;
	AuthorizerService authorizerService;
	WebViewService webViewService;
	SNSService snsService;
	CommunityService communityService;
	AgreementService agreementService;
	TermsService termsService;
	private boolean finished;
	// whether the page on show is the platform's own: only such a page gets the services and ends a flow
	private boolean platformPage = true;

	private OnSwipeTouchListener onSwipeTouchListener;

	private int finishDirection = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The theme is set before super.onCreate so it applies when the window is created.
		setTheme(DynR.style(this, "slideAnim"));
		super.onCreate(savedInstanceState);
		// タイトルを非表示にする
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// This comes after requestWindowFeature, because requesting a window feature once content
		// is set throws.
		setContentView(DynR.layout(this,"webview"));

		platform = Platform_.getInstance_(this);
		webViewService = WebViewService_.getInstance_(this);
		snsService = SNSService_.getInstance_(this);
		authorizerService = AuthorizerService_.getInstance_(this);
		communityService = CommunityService_.getInstance_(this);
		termsService = TermsService_.getInstance_(this);
		agreementService = AgreementService_.getInstance_(this);

		webView = (WebView) findViewById(DynR.id(this,"webView"));
		backwardBtn = (ImageView) findViewById(DynR.id(this,"backwardBtn"));
		forwardBtn = (ImageView) findViewById(DynR.id(this,"forwardBtn"));
		refleshBtn = (ImageView) findViewById(DynR.id(this,"refleshBtn"));
		closeBtn = (ImageView) findViewById(DynR.id(this,"closeBtn"));
		titleView = (TextView) findViewById(DynR.id(this,"titleView"));

		titleView.setText("");
		_root = (ViewGroup) findViewById(DynR.id(this, "root"));
		
		backwardBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				webView.goBack();
			}
		});
		forwardBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				webView.goForward();
			}
		});
		refleshBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				webView.reload();
			}
		});

		{
			final WebViewActivity activity = this;
			closeBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.closeAction();
				}
			});
		}
		
		
		this.init();
	}

	@SuppressLint({ "SetJavaScriptEnabled", "DefaultLocale" })
	void init() {
		 

		WebSettings setting = webView.getSettings();
		// WebViewでのJavaScript実行を許可
		setting.setJavaScriptEnabled(true);
		setting.setSupportZoom(false);

		Bundle extras = this.getIntent().getExtras();
		// Without extras only the settings above apply: no clients, no services, no close-event
		// registration and nothing loaded.
		if (extras == null) {
			return;
		}

		// タッチイベントを使用できるようにする
		webView.setFocusable(true);
		webView.setFocusableInTouchMode(true);
		webView.setVerticalScrollbarOverlay(true);

		webView.setWebChromeClient(new CustomWebChromeClient());
		webView.setWebViewClient(new WebViewClient() {

			public void onPageStarted(WebView v, String url, Bitmap favicon) {
				super.onPageStarted(v, url, favicon);
			}

			public void onPageFinished(WebView v, String url) {
				super.onPageFinished(v, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// ログイン後にリダイレクトする際のアクションを処理する（enishsdk://・・）
				if (url.startsWith("enishsdk://")) {
					// A platform redirect from a foreign page is consumed without running any
					// handler.
					if (!platformPage) {
						return true;
					}

					WebViewCallBack handler = new WebViewCallBack();

					HashMap<String, String> paramsMap = new HashMap<String, String>();
					// パラメータをHashMapに変換
					try {
						List<NameValuePair> params = URLEncodedUtils.parse(
								new URI(url), "UTF-8");
						for (NameValuePair p : params) {
							// A repeated parameter keeps its last value.
							paramsMap.put(p.getName(), p.getValue());
						}
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}

					// Actions are matched as substrings anywhere in the URL, in this order, and
					// the first hit wins. An unmatched action is consumed with no handler. If
					// parsing failed, a login or SNS handler sees no status and reports failure.
					if (url.indexOf("usersloginaction") != -1) {
						handler.usersLogin(paramsMap);
					} else if (url.indexOf("userloginbymailaddressaction") != -1) {
						handler.usersLogin(paramsMap);
					} else if (url.indexOf("usersettingsaction") != -1) {
						handler.usersSetting(paramsMap);
					} else if (url.indexOf("externalsconnecttoaction") != -1) {
						handler.snsConnect(paramsMap);
					} else if (url.indexOf("externalsloginbyaction") != -1) {
						handler.usersLogin(paramsMap);
					}
				} else if (url.toLowerCase(Locale.getDefault()).startsWith(
						"http")
						|| url.toLowerCase(Locale.getDefault()).startsWith(
								"https")
						|| url.toLowerCase(Locale.getDefault())
								.startsWith("file")) {
					Log.v(TAG, "webview->url:" + url);
					// This runs for every navigation, so the services follow the host of the page
					// about to load. Returning false lets the web view load the page itself.
					exposeServices(url);
					return false;

				} else {
					// その他のスキームは外部アプリで開く
					try {
						// This goes through the overridden startActivity, so
						// isAbstractActivityOpened turns false. If no app handles the scheme, the
						// exception is only logged.
						Uri uri = Uri.parse(url);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					} catch (Exception e) {
						Log.d("TAG",
								"Webview Lauch Application by URL Scheme Error:"
										+ e.getMessage());
					}
				}
				// handled here: the web view does not load it
				return true;
			}
		});

		onSwipeTouchListener = new OnSwipeTouchListener() {
			public void onSwipeRight() {
				// Direction 0 slides the view out to the right and 1 slides it to the left,
				// matching the swipe.
				finishDirection = 0;
				closeAction();
			}

			public void onSwipeLeft() {
				finishDirection = 1;
				closeAction();
			}
		};

		try {

			// サービスを追加する
			// cyririaSDK.js側でサービスが実装されている必要がある
			// （JSから呼ばれるサービスの名前はクラス名の「Js_」を「Service」に置き換えたものになる）
			serviceTypes = extras.getIntArray("services");

			// Every listed service is added here before any page loads. For a URL, exposeServices
			// then keeps or removes them by host, but AGREEMENT data never passes through it, so
			// that page keeps them all. A missing "services" extra throws here and is caught: no
			// services are added and init continues.
			for (int serviceType : serviceTypes) {
				IServiceJs svc = platform.getServiceJs(serviceType);
				// This uses the same naming rule as exposeServices, so a later removal finds this
				// interface.
				String name = getServiceName(svc);
				svc.setWebview(webView);
				webView.addJavascriptInterface(svc, name);
				Log.d("WebView", "Add service " + name);
			}
		} catch (Exception ex) {
			Log.w(TAG, ex);
		}

		// 閉じる操作を許可するかどうか
		canClose = extras.getBoolean("canClose");
		// This disables the button and, in dispatchKeyEvent, the back key; a swipe still calls
		// closeAction.
		closeBtn.setEnabled(canClose);

		// 実行結果が何か返ってきたか
		finished = false;

		// イベントを受け取る準備
		EventBus eventBus = platform.getEventBus();
		// The activity registers before loading, so a close posted during the page's flow is
		// heard. onDestroy unregisters it.
		eventBus.register(this, WebViewCloseEvent.class);

		this.identifier = extras.getInt("identifier");
		// Dataが指定された場合
		if (identifier == WebViewIdentifier.AGREEMENT) {

			refleshBtn.setVisibility(ImageView.INVISIBLE);
			backwardBtn.setVisibility(ImageView.INVISIBLE);
			forwardBtn.setVisibility(ImageView.INVISIBLE);

			this.data = extras.getString("data");
			webView.loadData(data, "text/html; charset=UTF-8", null);
		}
		// URLが指定された場合
		else {

			refleshBtn.setVisibility(ImageView.VISIBLE);
			backwardBtn.setVisibility(ImageView.VISIBLE);
			forwardBtn.setVisibility(ImageView.VISIBLE);

			url = extras.getString("url");
			exposeServices(url);

			HashMap<String,String> extraHeaders=new HashMap<String,String>();
			// セッションIDの設定
			if(platform.getSessionId()!=null){
				extraHeaders.put("CYRIRIA_SESSID", platform.getSessionId());
				extraHeaders.put("session_id", platform.getSessionId());
			}
			webView.loadUrl(url,extraHeaders);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The detector sees every touch first, including touches on the web view. Its result is
		// ignored, so the touch is still dispatched as usual.
		onSwipeTouchListener.getGestureDetector().onTouchEvent(event);
		return super.dispatchTouchEvent(event);
	}

	@Override
	public void onDestroy() {
		// イベントの受け取りをやめる
		EventBus eventBus = platform.getEventBus();
		eventBus.unregister(this, WebViewCloseEvent.class);
		super.onDestroy();
	}

	/**
	 * 現在表示しているコンテンツを閉じる。対応するサービスがWebViewを閉じる
	 */
	private void closeAction() {
		// The activity does not finish here. It finishes only in onEvent, once a close event with
		// this identifier arrives.
		webViewService.close(identifier);
	}

	/**
	 * Closes this view when the event names it; only the flow that opened it hears of the close.
	 */
	public void onEvent(WebViewCloseEvent event) {
		if (event.identifier == identifier) {
			// Each flow is cleaned up only when its own flag is set and this view carries its
			// identifier. Clearing the flag keeps a later close from notifying that flow twice.
			if (authorizerService.authorizingByWebView && identifier == authorizerService.currentAuthType) {
				// When finished is set, a redirect handler has already reported a result, so no
				// cancel or close callback is added on top.
				if (!finished) {
					authorizerService.onCancel();
				}
				authorizerService.authorizingByWebView = false;
			}
			if (snsService.useWebView && identifier == WebViewIdentifier.SNS_CONNECTTO) {
				if (!finished) {
					snsService.connectHandler
							.onFailure(ApplicationError.canceledError());
				}
				snsService.useWebView = false;
			}
			if (communityService.useWebView && identifier == WebViewIdentifier.COMMUNITY_OPEN) {
				if (!finished) {
					communityService.openHandler.onClose();
				}
				communityService.useWebView = false;
			}
			if (termsService.useWebView && identifier == WebViewIdentifier.TERMS_AGREEMENT) {

				termsService.useWebView = false;
			}
			if (agreementService.useWebView && identifier == WebViewIdentifier.AGREEMENT) {
				if (!finished) {
					agreementService.agreementHandler.onClose();
				}
				agreementService.useWebView = false;
			}
			// the close may be posted from a worker thread: the view animates on the UI thread
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					finishWithAnimation(finishDirection);
				}
			});
		}
	}

	/**
	 * Gives the page that url loads the services only when the platform serves it.
	 */
	private void exposeServices(String url) {
		String host = Uri.parse(url).getHost();
		// Hosts are compared as exact strings against the three platform URLs, so a subdomain or a
		// differently cased host counts as foreign. A URL with no host, such as data or a relative
		// one, also counts as foreign.
		platformPage = host != null && (host.equals(Uri.parse(platform.getBaseUrl()).getHost())
				|| host.equals(Uri.parse(platform.getApiBaseUrl()).getHost())
				|| host.equals(Uri.parse(platform.getCommunityUrl()).getHost()));
		if (serviceTypes != null) {
			for (int serviceType : serviceTypes) {
				IServiceJs svc = platform.getServiceJs(serviceType);
				if (platformPage) {
					webView.addJavascriptInterface(svc, getServiceName(svc));
				} else {
					webView.removeJavascriptInterface(getServiceName(svc));
				}
			}
		}
	}

	protected String getServiceName(IServiceJs svc) {
		// replaceAll takes a regex, but "Js_" has no special characters, so every occurrence is
		// replaced literally; for example "LoginJs_" becomes "LoginService".
		return svc.getClass().getSimpleName().replaceAll("Js_", "Service");
	}

	/**
	 * WebViewからのリダイレクトを処理するコールバック
	 *
	 */
	public class WebViewCallBack {

		/**
		 * The redirect's error code; 0 when it has none or it is not a number.
		 */
		private int errorCode(HashMap<String, String> params) {
			try {
				// A missing code also ends up as 0, because Integer.valueOf(null) throws
				// NumberFormatException.
				return Integer.valueOf(params.get("code"));
			} catch (NumberFormatException e) {
				e.printStackTrace();
				return 0;
			}
		}

		/**
		 * ログイン完了時に呼び出される
		 */
		public boolean usersLogin(HashMap<String, String> params) {

			Log.i(TAG, "WebViewCallBack.usersLogin");			
			String status = params.get("status");
			// This is set before the view is closed, so the close event that follows sends no
			// cancel.
			finished = true;
			if (status != null && status.equals("success")) {
				authorizerService.onSuccess();
			} else {
				authorizerService
						.onFailure(new SYError(errorCode(params), "Login has failed. error_code:"
								+ params.get("code"),
								new JSONObject()));
			}
			// The view is closed by currentAuthType, the identifier onEvent matches for authorizer
			// cleanup.
			webViewService.close(authorizerService.currentAuthType);
			return true;
		}

		/**
		 * ユーザ設定完了時に呼び出される
		 */
		public boolean usersSetting(HashMap<String, String> params) {			
			Log.i(TAG, "WebViewCallBack.usersSetting");
			finished = true;
			// This always reports success; params are not read.
			authorizerService.onSuccess();
			webViewService.close(authorizerService.currentAuthType);
			return true;
		}

		/**
		 * SNS接続完了時に呼び出される
		 */
		public boolean snsConnect(HashMap<String, String> params) {

			Log.i(TAG, "WebViewCallBack.snsConnect");
			finished = true;
			String status = params.get("status");
			if (status != null && status.equals("success")) {
				snsService.connectHandler.onConnected();
			} else {
				snsService.connectHandler
						.onFailure(new SYError(errorCode(params),
								"SNS Connect has failed. error_code:"
										+ params.get("code"),
								new JSONObject()));
			}
			webViewService.close(WebViewIdentifier.SNS_CONNECTTO);
			return true;
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {			
			// When closing is barred, back returns without passing the key on, so the activity
			// stays. Only back key-down is intercepted; all other keys pass straight on.
			if(!canClose) return false;
			
			closeAction();
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.i("Java", "onActivityResult called with currentActivity = " + this);

		// Other request codes are ignored. A cancel or a missing intent hands the page null.
		// Clearing the callback means it is answered only once.
		if (requestCode == FILECHOOSER_RESULTCODE && mUploadMessage != null) {

			Uri result = (intent == null || resultCode != RESULT_OK) ? null : intent.getData();

			mUploadMessage.onReceiveValue(result);

			mUploadMessage = null;

		}
	}

	@SuppressLint("NewApi") private void finishWithAnimation(int direction){
		final WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

		final Display disp = wm.getDefaultDisplay();

		Float width = null;

		// Display.getSize exists only from API 13.
		if(Build.VERSION.SDK_INT < 13)
		    width = (float) disp.getWidth();
		else {
		    Point size = new Point();
		    disp.getSize(size);
		    width = (float) size.x;
		}

		// Any nonzero direction slides left. On a screen 1080 px wide, 0 moves the view to x =
		// 1080 and 1 moves it to x = -1080.
		if(direction != 0){
			width=-width;
		}

		TranslateAnimation translate = new TranslateAnimation(0.0f, width, 0.0f, 0.0f);

		// アニメーション終了後の状態を保持
		translate.setFillAfter(true);
		translate.setFillEnabled(true);
		translate.setDuration(300);
		translate.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				Log.v(TAG,"AnimationStart");
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				Log.v(TAG,"AnimationRepeat");
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				Log.v(TAG,"AnimationEnd");
				// The activity finishes only after the 300 ms slide ends.
				finish();
			}
		});
		this._root.startAnimation(translate);
	}

	protected class CustomWebChromeClient extends WebChromeClient{

		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
			openFileChooser(uploadMsg, acceptType,"");
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			openFileChooser(uploadMsg, "","");
		}

		public void openFileChooser( ValueCallback<Uri> uploadMsg, String acceptType,String capture) {
			Log.v("webview","openFileChooseropenFileChooser");

			// Only the latest callback is kept; an earlier one still waiting is dropped.
			mUploadMessage = uploadMsg;

			Intent i = new Intent(Intent.ACTION_GET_CONTENT);

			i.addCategory(Intent.CATEGORY_OPENABLE);

			i.setType("image/*");

			startActivityForResult( Intent.createChooser( i, "File Chooser" ), FILECHOOSER_RESULTCODE );

		}


	}


}
