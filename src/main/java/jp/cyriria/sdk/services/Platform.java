/*
 * Holds the SDK's process-wide settings and login state and feeds them into the shared HTTP
 * client. After injection, init builds a PlatformConfig from string resources, choosing hosts by
 * bridge mode and region. It then loads or creates a persisted device uiid with optionally hashed
 * device ids, writes the base URL, API key header and default parameters into the client, and
 * hands one EventBus to the indicator, sound and web view services. Later, setSession stores the
 * session, persists its guid and session id, overrides config fields and attaches the session
 * header, and destroySession drops the header and the in-memory session. Every persisted value
 * lives in the one private preferences file named by PREFERENCESKEY.
 */
package jp.cyriria.sdk.services;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

import jp.cyriria.sdk.application.AbstractApplication;
import jp.cyriria.sdk.js.IServiceJs;
import jp.cyriria.sdk.js.IndicatorJs;
import jp.cyriria.sdk.js.SoundJs;
import jp.cyriria.sdk.js.WebViewJs;
import jp.cyriria.sdk.models.Session;
import jp.cyriria.sdk.models.internal.Credential;
import jp.cyriria.sdk.models.internal.PlatformConfig;
import jp.cyriria.sdk.models.internal.ServiceType;
import jp.cyriria.sdk.services.interfaces.IPlatform;
import jp.cyriria.sdkcore.utilities.DynR;
import jp.cyriria.sdk.utilities.Tools;
import jp.cyriria.sdk.web.HttpClient;
import jp.cyriria.sdk.web.IHttpClient;
import jp.cyriria.sdk.web.SimpleSHA1;
import jp.cyriria.sdk.web.services.AuthService;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;

/**
 * singleton
 */
@EBean(scope = EBean.Scope.Singleton)
public class Platform implements IPlatform {

    private static final String TAG = "Platform";

    /**
     * SessionID header name
     */
    public static final String SESSID = "CYRIRIA_SESSID";

    /**
     * SharedPreferences key name used in this Platform
     */
    public static final String PREFERENCESKEY = "CYRIRIA_BRIDGE_PREFERENCE";

    /**
     * Identity Token Stored at
     */
    public static final String PREFERENCES_IDENTITYTOKENTS = "dentityToken_ts";

    /**
     * Header name under which loadPreferences sends config.apiKey as a default header of the
     * client.
     */
    public static final String APIKEY = "CYRIRIA_APIKEY";

    /**
     * Bridge mode values matched against the bridgeMode resource in loadConfig; loadConfig never
     * compares MODE_SANDBOX, and any mode other than production, develop and stresstest takes the
     * sandbox hosts.
     */
    public static String MODE_SANDBOX = "sandbox";

    public static String MODE_PRODUCTION = "production";

    public static String MODE_DEVELOP = "develop";

    public static String MODE_STRESSTEST = "stresstest";

    /**
     * Keys inside the PREFERENCESKEY file: language is written by setLanguage, guid and session_id
     * by setSession, and uiid by loadCredential and saveAdditionalUiid.
     */
    private static final String PREFERENCES_LANGUAGEKEY = "language";

    private static final String PREFERENCES_GUID = "guid";

    private static final String PREFERENCES_SESSIONID = "session_id";

    private static final String PREFERENCES_UIIDKEY = "uiid";


    @RootContext
    protected Context context;

    @SystemService
    protected TelephonyManager telephonyManager;

    @Bean
    protected IndicatorService indicatorService;

    @Bean
    protected SoundService soundService;

    @Bean
    protected WebViewService webViewService;

    @Bean(HttpClient.class)
    protected IHttpClient client;

    @Bean
    protected AuthService authService;

    @Bean
    protected IndicatorJs indicatorJs;

    @Bean
    protected SoundJs soundJs;

    @Bean
    WebViewJs webViewJs;

    /**
     * Device id sent as the uiid request parameter; it mirrors credential.uiid and the stored uiid
     * entry, and loadCredential and saveAdditionalUiid keep the three in step.
     */
    protected String uiid;
    protected Credential credential;
    /**
     * One bus instance created in init and given to the indicator, sound and web view services;
     * getEventBus returns that same instance.
     */
    protected EventBus eventBus;
    /**
     * Null until setSession and again after destroySession; getGuid, getSessionId and isLogged all
     * branch on this being null.
     */
    protected Session session;
    /**
     * Built by loadConfig; setSession and the identity token setters later change its fields in
     * place.
     */
    protected PlatformConfig config;



    /**
     * AndroidAnnotations default init method
     */
    @AfterInject
    protected void init() {
        // Order matters: loadPreferences reads config.apiBaseUrl, apiKey and applicationId set by
        // loadConfig and the uiid set by loadCredential, so both must run before it.
        loadConfig();
        loadCredential();
        loadPreferences();
        // A new bus rather than the library's default instance, handed to each service before any
        // of them is used.
        eventBus = new EventBus();
        indicatorService.setEventBus(eventBus);
        soundService.setEventBus(eventBus);
        // the sound effects that pages may play, set up before any page uses them
        soundService.init(context.getResources().getStringArray(DynR.getId(context, "array", "soundEffects")));
        webViewService.setEventBus(eventBus);
    }



    //
    // public methods
    //


    @Override
    public EventBus getEventBus() {
        return eventBus;
    }


    /**
     * Every value comes from getConfigStr, so an unset resource reads as an empty string and is
     * then defaulted: store to STORE_GOOGLEPLAY, bridgeMode to develop. Calling it again replaces
     * config with a fresh object, which drops anything setSession stored in the old one.
     */
    public void loadConfig () {
        this.config = new PlatformConfig();

        config.version = getConfigStr("version");
        config.region = getConfigStr("region");
        config.applicationId = getConfigStr("applicationId");
        config.store = getConfigStr("store");

        /**
         * country code
         */
        Locale currentLocale = context.getResources().getConfiguration().locale;
        // Country is the locale variant when there is one, else the country code, lower-cased; for
        // example a locale with country JP and no variant gives "jp".
        if (currentLocale.getVariant().length() != 0) {
            config.country = currentLocale.getVariant().toLowerCase(Locale.getDefault());
        } else {
            config.country = currentLocale.getCountry().toLowerCase(Locale.getDefault());
        }
        if(config.store.equals("")) {
            config.store = PlatformConfig.STORE_GOOGLEPLAY;
        }
        // PushService.isADM follows whether the store equals STORE_AMAZON; setSession recomputes
        // it when a session names a store.
        PushService.isADM = config.store.equals(PlatformConfig.STORE_AMAZON);
        config.providerId = getConfigStr("providerId");
        config.customUrlScheme = getConfigStr("customUrlScheme");
        config.bridgeMode = getConfigStr("bridgeMode");
        // Both URLs stay null when the region matches none of the branches below; only a set
        // serverUrl can then fill them.
        config.baseUrl = null;
        config.apiBaseUrl = null;

        config.gcmSenderId = getConfigStr("gcmSenderId");
        config.gcmApiKey = getConfigStr("gcmApiKey");
        config.apiKey = getConfigStr("apiKey");
        // Boolean.valueOf yields true only for "true" in any letter case, so an empty or missing
        // resource turns Kinesis off.
        config.useKinesis = Boolean.valueOf (getConfigStr("useKinesis"));
        config.photonRegion = getConfigStr("photonRegion");

        // for bridgeMode
        if (config.bridgeMode.equals("")) {
            config.bridgeMode = MODE_DEVELOP;
        }

        // Mode selects a set of hosts and region picks within it; the final else catches sandbox
        // and every unrecognised mode, while stresstest uses one set of hosts whatever the region.
        if (config.bridgeMode.equals(MODE_PRODUCTION)) {
            if (config.region.equals(PlatformConfig.REGION_JP)) {
                config.baseUrl = "https://www-bridge-jp.vendor-games.example";
                config.apiBaseUrl = "https://api-bridge-jp.vendor-games.example";
                config.communityUrl = "https://official.plaza.vendor-jp.example";
                config.actionLogUrl = "https://api.dm.vendor-jp.example";
                config.cognitoAuthArn = "arn:aws:iam::000000000000:role/Cognito_vendorBridgeJPAuth_DefaultRole";
            }
            else if (config.region.equals(PlatformConfig.REGION_CN)) {
                config.baseUrl = "https://www-bridge-cn.vendor-games.example";
                config.apiBaseUrl = "https://api-bridge-cn.vendor-games.example";
                config.communityUrl = "https://official.plaza.vendor-jp.example";
                config.actionLogUrl = "https://api.dm.vendor-jp.example";
                config.cognitoAuthArn = "arn:aws:iam::000000000000:role/Cognito_vendorBridgeJPAuth_DefaultRole";
            }
            else if (config.region.equals(PlatformConfig.REGION_HK)) {
                config.baseUrl = "https://www.bridge.hk.vendor-games.example";
                config.apiBaseUrl = "https://api.bridge.hk.vendor-games.example";
                config.communityUrl = "https://official.plaza.vendor-jp.example";
                config.actionLogUrl = "https://api.dm.vendor-jp.example";
                config.cognitoAuthArn = "arn:aws:iam::000000000000:role/Cognito_vendorBridgeJPAuth_DefaultRole";
            }
            else if (config.region.equals(PlatformConfig.REGION_KR)) {
                config.baseUrl = "https://www-bridge-kr.vendor-games.example";
                config.apiBaseUrl = "https://api-bridge-kr.vendor-games.example";
                config.communityUrl = "https://official.plaza.vendor-jp.example";
                config.actionLogUrl = "https://api.dm.vendor-jp.example";
                config.cognitoAuthArn = "arn:aws:iam::000000000000:role/Cognito_vendorBridgeJPAuth_DefaultRole";
            }
            // The chat log stream name depends on the mode only, not on the region.
            config.chatlogStreamName = "bridge-chat";
            config.kinesisStreamNameList = PlatformConfig.kinesisStreamNameList_production;
        }
        else if (config.bridgeMode.equals(MODE_DEVELOP)) {
            if (config.region.equals(PlatformConfig.REGION_JP)) {
                config.baseUrl = "https://www-bridge-devjp.vendor-games.example";
                config.apiBaseUrl = "https://api-bridge-devjp.vendor-games.example";
                config.communityUrl = "http://official-dev.vendor.plaza.dev.partner-app.example";
                config.actionLogUrl = "http://sbapi.dm.vendor-jp.example";
                config.cognitoAuthArn = "arn:aws:iam::000000000000:role/Cognito_vendorBridgeJPDevAuth_DefaultRole";
            }
            else if (config.region.equals(PlatformConfig.REGION_CN)) {
                config.baseUrl = "http://www-bridge-devcn.vendor-games.example";
                config.apiBaseUrl = "http://api-bridge-devcn.vendor-games.example";
                config.communityUrl = "http://official-dev.vendor.plaza.dev.partner-app.example";
                config.actionLogUrl = "http://sbapi.dm.vendor-jp.example";
                config.cognitoAuthArn = "arn:aws:iam::000000000000:role/Cognito_vendorBridgeJPDevAuth_DefaultRole";
            }
            else if (config.region.equals(PlatformConfig.REGION_HK)) {
                config.baseUrl = "http://www-dev.bridge.vendor-jp.example";
                config.apiBaseUrl = "http://api-dev.bridge.vendor-jp.example";
                config.communityUrl = "http://official-dev.vendor.plaza.dev.partner-app.example";
                config.actionLogUrl = "http://sbapi.dm.vendor-jp.example";
                config.cognitoAuthArn = "arn:aws:iam::000000000000:role/Cognito_vendorBridgeJPDevAuth_DefaultRole";
            }
            else if (config.region.equals(PlatformConfig.REGION_KR)) {
                config.baseUrl = "http://www-bridge-devkr.vendor-games.example";
                config.apiBaseUrl = "http://api-bridge-devkr.vendor-games.example";
                config.communityUrl = "http://official-dev.vendor.plaza.dev.partner-app.example";
                config.actionLogUrl = "http://sbapi.dm.vendor-jp.example";
                config.cognitoAuthArn = "arn:aws:iam::000000000000:role/Cognito_vendorBridgeJPDevAuth_DefaultRole";
            }
            config.chatlogStreamName = "bridge-chat-sb";
            config.kinesisStreamNameList = PlatformConfig.kinesisStreamNameList_develop;
        }
        else if (config.bridgeMode.equals(MODE_STRESSTEST)) {
            config.baseUrl = "https://www-bridge-sbnjp.vendor-games.example";
            config.apiBaseUrl = "https://api-bridge-sbnjp.vendor-games.example";
            config.communityUrl = "http://official-sb.vendor.plaza.dev.partner-app.example";
            config.actionLogUrl = "http://sbapi.dm.vendor-jp.example";
            config.cognitoAuthArn = "arn:aws:iam::000000000000:role/Cognito_vendorBridgeJPSandboxAuth_DefaultRole";
        }
        else {
            if (config.region.equals(PlatformConfig.REGION_JP)) {
                config.baseUrl = "https://www-bridge-sbjp.vendor-games.example";
                config.apiBaseUrl = "https://api-bridge-sbjp.vendor-games.example";
                config.communityUrl = "http://official-sb.vendor.plaza.dev.partner-app.example";
                config.actionLogUrl = "http://sbapi.dm.vendor-jp.example";
                config.cognitoAuthArn = "arn:aws:iam::000000000000:role/Cognito_vendorBridgeJPSandboxAuth_DefaultRole";
            }
            else if (config.region.equals(PlatformConfig.REGION_CN)) {
                config.baseUrl = "https://www-bridge-sbcn.vendor-games.example";
                config.apiBaseUrl = "https://api-bridge-sbcn.vendor-games.example";
                config.communityUrl = "http://official-sb.vendor.plaza.dev.partner-app.example";
                config.actionLogUrl = "http://sbapi.dm.vendor-jp.example";
                config.cognitoAuthArn = "arn:aws:iam::000000000000:role/Cognito_vendorBridgeJPSandboxAuth_DefaultRole";
            }
            else if (config.region.equals(PlatformConfig.REGION_HK)) {
                config.baseUrl = "http://www.bridge.sbhk.vendor-games.example";
                config.apiBaseUrl = "http://api.bridge.sbhk.vendor-games.example";
                config.communityUrl = "http://official-sb.vendor.plaza.dev.partner-app.example";
                config.actionLogUrl = "http://sbapi.dm.vendor-jp.example";
                config.cognitoAuthArn = "arn:aws:iam::000000000000:role/Cognito_vendorBridgeJPSandboxAuth_DefaultRole";
            }
            else if (config.region.equals(PlatformConfig.REGION_KR)) {
                config.baseUrl = "https://www-bridge-sbkr.vendor-games.example";
                config.apiBaseUrl = "https://api-bridge-sbkr.vendor-games.example";
                config.communityUrl = "http://official-sb.vendor.plaza.dev.partner-app.example";
                config.actionLogUrl = "http://sbapi.dm.vendor-jp.example";
                config.cognitoAuthArn = "arn:aws:iam::000000000000:role/Cognito_vendorBridgeJPSandboxAuth_DefaultRole";
            }
            config.chatlogStreamName = "bridge-chat-sb";
            config.kinesisStreamNameList = PlatformConfig.kinesisStreamNameList_sandbox;
        }

        // a set serverUrl stands in for the hosts of the URLs above
        config.serverUrl = getConfigStr("serverUrl");
        // All four URLs then equal serverUrl exactly, so with serverUrl S both getBaseUrl and
        // getApiBaseUrl return S; withServerUrl does the same swap for full URLs.
        if (!config.serverUrl.equals("")) {
            config.baseUrl = config.apiBaseUrl = config.communityUrl = config.actionLogUrl = config.serverUrl;
        }
    }

    /**
     * Reads the string resource named key through DynR using the static application context, since
     * this method is static and cannot use the injected one. A missing resource logs a warning and
     * yields an empty string, which the callers test with equals("").
     */
    private static String getConfigStr (String key) {
        String val = "";
        try {
            val =  AbstractApplication.context.getResources().getString(DynR.string(AbstractApplication.context, key));
        }
        catch (Resources.NotFoundException e) {
            Log.w(TAG, "you have to set " + key + " in cyriria-sdk.xml");
        }
        return val;
    }

    @Override
    public IServiceJs getServiceJs(int type) {
        // Maps a ServiceType code to its injected JS bridge bean; an unknown code falls to default
        // and returns null, so callers must check for null.
        IServiceJs js = null;
        switch (type) {
            case ServiceType.Sound:
                js = soundJs;
                break;
            case ServiceType.WebView:
                js = webViewJs;
                break;
            case ServiceType.Indicator:
                js = indicatorJs;
                break;
            default:
                // NO process
                break;

        }
        return js;
    }

    @Override
    public String getBaseUrl() {
        return config.baseUrl;
    }

	public String getApiBaseUrl() {
		return config.apiBaseUrl;
	}

    @Override
    public String getStore() {
        return config.store;
    }

    @Override
    public String getCommunityUrl() {
        return config.communityUrl;
    }

    @Override
    public String getApplicationId() {
        return config.applicationId;
    }

    @Override
    public String getProviderId() {
        return config.providerId;
    }

    @Override
    public String getBridgeMode() {
        return config.bridgeMode;
    }

    public String getActionLogUrl() {
        return config.actionLogUrl;
    }

    public String getStoreAppId() {
        return config.storeAppId;
    }

    public String getRegion() {
        return config.region;
    }

    @Override
    public Session getSession() {
        return session;
    }
    
    /**
     * Only the in-memory session and the header are removed; the guid and session id in
     * preferences remain, so getGuid still returns the stored guid afterwards.
     */
    public void destroySession() {
    	client.getDefaultHeaders().remove(SESSID);
    	this.session = null;
    }

    protected boolean isLogged() {
        // Logged in means a session exists with a non-empty session id; a session whose id is null
        // or empty counts as logged out.
        return (this.session != null && this.session.sessionId != null && this.session.sessionId.length() > 0);
    }

    /**
     * load credential
     * generate uiid for user
     * collect platform information
     */
    protected void loadCredential() {
        // Each call builds a new Credential object, so getCredential returns a different instance
        // after destroyCredential.
        credential = new Credential();

        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCESKEY, Context.MODE_PRIVATE);

        // The uiid is created once and persisted; later runs read it back, and only
        // destroyCredential or saveAdditionalUiid change it.
        this.uiid = sharedPref.getString(PREFERENCES_UIIDKEY, null);
        if (this.uiid == null) {
            this.uiid = UUID.randomUUID().toString();
            SharedPreferences.Editor ed = sharedPref.edit();
            ed.putString(PREFERENCES_UIIDKEY, this.uiid);
            // commit writes synchronously, so the new uiid is stored before loadPreferences puts
            // it into the client.
            ed.commit();
            credential.additionalUiid = null;
        }
        else {
            // With a stored uiid, a freshly generated UUID is kept as additionalUiid, which
            // saveAdditionalUiid can later promote to the uiid.
            String newUuid = UUID.randomUUID().toString();
            if (!this.uiid.equals(newUuid)) {
                credential.additionalUiid = newUuid;
            }
            else {
                credential.additionalUiid = null;
            }
        }

        credential.uiid = this.uiid;
        // ANDROID_ID is read in every case but is hashed only inside the permission branch below.
        credential.androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        credential.simSerialNumber = null;

        // Without READ_PHONE_STATE the SIM serial stays null and androidId keeps the value as
        // read.
        if (ContextCompat.checkSelfPermission(context, 
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
	        credential.simSerialNumber = telephonyManager.getSimSerialNumber();
	        try {
	            // hash ID
	            if (credential.androidId != null) {
	                // Both ids are replaced by their SHA1 digests from SimpleSHA1; an empty SIM
	                // serial is set to null instead of being hashed.
	                credential.androidId = SimpleSHA1.SHA1(credential.androidId);
	            }
	            if (credential.simSerialNumber != null && credential.simSerialNumber.length() != 0) {
	                credential.simSerialNumber = SimpleSHA1.SHA1(credential.simSerialNumber);
	            }
	            else {
	                credential.simSerialNumber = null;
	            }
	        } catch (NoSuchAlgorithmException e) {
	            // On a hashing failure the stack trace is printed and loading continues with the
	            // ids as they stand at that point.
	            e.printStackTrace();
	        } catch (UnsupportedEncodingException e) {
	            e.printStackTrace();
	        }
        }
    }

    /**
     * Only the uiid is removed from preferences, and a credential with a new uiid is loaded at
     * once. The guid, session id and language entries are kept.
     */
    public void destroyCredential () {
        // loadPreferences has to follow loadCredential here, because the client's uiid parameter
        // still holds the old uiid until it is put again.
        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCESKEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sharedPref.edit();
        ed.remove(PREFERENCES_UIIDKEY);
        ed.commit();
        loadCredential();
        loadPreferences();
    }

    /**
     * After a reset the server knows this device by the additional uiid, which becomes the uiid.
     */
    public void saveAdditionalUiid() {
        // Does nothing when there is no additionalUiid; otherwise the field, the credential, the
        // stored entry and the client's uiid parameter change together, and additionalUiid is
        // cleared so a second call does nothing.
        if (credential.additionalUiid != null) {
            this.uiid = credential.uiid = credential.additionalUiid;
            credential.additionalUiid = null;
            context.getSharedPreferences(PREFERENCESKEY, Context.MODE_PRIVATE).edit().putString(PREFERENCES_UIIDKEY, uiid).commit();
            client.getDefaultParameters().put("uiid", uiid);
        }
    }

    /**
     * set default base url, headers and parameters of the http client
     */
    public void loadPreferences() {
        // Writes into the client's shared defaults; running it again overwrites the same keys
        // rather than adding new ones, which is why destroyCredential can repeat it.
        client.setDefaultBaseUrl(config.apiBaseUrl);
        client.getDefaultHeaders().put(APIKEY, config.apiKey);
        client.getDefaultParameters().put("platform", "android");
        client.getDefaultParameters().put("app_id", config.applicationId);
        client.getDefaultParameters().put("uiid", this.uiid);
        client.getDefaultParameters().put("sdkrev", PlatformConfig.SDK_REVISION);
    }

    @Override
    public String getGuid () {
    	// With a session its guid is returned; without one the guid stored by the last setSession
    	// is read from preferences, or null if none was ever stored.
    	return this.session == null ? 
    			context.getSharedPreferences(PREFERENCESKEY, Context.MODE_PRIVATE).getString(PREFERENCES_GUID, null) 
    			: this.session.guid;
    }
    
    @Override
    public Credential getCredential() {
        return credential;
    }

    @Override
    public String getSessionId () {
    	// Unlike getGuid there is no fallback to preferences: the result is null whenever no
    	// session is held.
    	return this.session == null ? null : this.session.sessionId;
    }
    
    /**
     * session must not be null, since its fields are read right away.
     */
    public void setSession(Session session) {
    	this.session = session;
    	SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCESKEY, Context.MODE_PRIVATE);
    	SharedPreferences.Editor ed = sharedPref.edit();
        // Persisted so that getGuid can still answer after destroySession, when no session is held
        // in memory.
        ed.putString(PREFERENCES_GUID, session.guid);
        ed.putString(PREFERENCES_SESSIONID, session.sessionId);
        ed.commit();
        
        // Each optional session field overrides config only when it is non-null; null fields leave
        // the value from loadConfig or from an earlier session.
        if (session.store != null) {
            config.store = session.store;
            PushService.isADM = config.store.equals(PlatformConfig.STORE_AMAZON);
        }
        if (session.lang != null) {
            this.setLanguage(session.lang);
        }
        if (session.storeAppId != null) {
            config.storeAppId = session.storeAppId;
        }
        if (session.storeKey != null) {
            config.storeKey = session.storeKey;
        }
        if (session.country != null) {
            config.country = session.country;
        }
        if (session.identityToken != null) {
            config.identityToken = session.identityToken;
        }
        
        // Copied without a null check, unlike the fields above; unlike setIdentityTokenDuration,
        // this does not record a timestamp in preferences.
        config.identityTokenDuration = session.identityTokenDuration;
        
    	// attach session header
        client.getDefaultHeaders().put(Platform.SESSID, this.getSessionId());
        
        // The agreement cache check comes last, after the session is stored, persisted and
        // attached to the client.
        AgreementService.checkCache(context, session);
    }

    /**
     * The URL with the config's serverUrl in place of its scheme and host, when serverUrl is set.
     */
    public String withServerUrl(String url) {
        if (config.serverUrl.equals("")) {
            return url;
        }
        String authority = android.net.Uri.parse(url).getAuthority();
        return config.serverUrl + url.substring(url.indexOf(authority) + authority.length());
    }

    @Override
    public String getCustomUrlScheme() {
        return config.customUrlScheme;
    }

    @Override
    public String getGcmSenderId() {
        return config.gcmSenderId;
    }

    @Override
    public String getAppVersion() {
        return config.version;
    }

    @Override
    public String getGcmApiKey() {
        return config.gcmApiKey;
    }

    public String getStoreKey () {
        return config.storeKey;
    }

    @Override
    public String getCountry() {
        return config.country;
    }

    /**
     * The language is kept only in preferences; getLanguage reads it back, so the value outlives
     * the session and is null until it is first set.
     */
    public void setLanguage (String lang) {
        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCESKEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sharedPref.edit();
        ed.putString(PREFERENCES_LANGUAGEKEY, lang);
        ed.commit();
    }

    @Override
    public String getLanguage() {
        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCESKEY, Context.MODE_PRIVATE);
        String lang = sharedPref.getString(PREFERENCES_LANGUAGEKEY, null);
        return lang;
    }

    /**
     * if the version is newer then update
     * @param version
     */
    public void setSdkRevision (String version) {
        // Only a version that Tools.versionCompare ranks above the current one replaces it; equal
        // or lower ones are ignored. SDK_REVISION is static, so the change applies process-wide,
        // and the client's sdkrev parameter is refreshed to match.
        if (Tools.versionCompare(version, PlatformConfig.SDK_REVISION) > 0) {
            PlatformConfig.SDK_REVISION = version;
            //update revision
            client.getDefaultParameters().put("sdkrev", PlatformConfig.SDK_REVISION);
        }
    }

    public String getIdentityToken () {
        return config.identityToken;
    }

    public void setIdentityToken(String identityToken) {
        // Held in config only and not persisted; the next setSession that carries a token replaces
        // it.
        config.identityToken = identityToken;
    }

    public int getIdentityTokenDuration() {
        return config.identityTokenDuration;
    }

    public void setIdentityTokenDuration(int identityTokenDuration) {
        // Besides the duration, the call time is stored in whole seconds since the epoch under
        // PREFERENCES_IDENTITYTOKENTS; for example 12,345,678 ms gives 12,345.
        config.identityTokenDuration = identityTokenDuration;
        
        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCESKEY, Context.MODE_PRIVATE);
    	SharedPreferences.Editor ed = sharedPref.edit();
        long seconds = System.currentTimeMillis() / 1000;
        ed.putLong(PREFERENCES_IDENTITYTOKENTS, seconds);
        ed.commit();
    }

    public String [] getKinesisStreamNameList() {
        return config.kinesisStreamNameList;
    }

    public String getChatlogStreamName () {
        return config.chatlogStreamName;
    }

    public String getCognitoAuthArn () {
        return config.cognitoAuthArn;
    }

    public boolean useKinesis() {
        return config.useKinesis;
    }

    public boolean isProduction() {
        // An exact match on bridgeMode, so every other mode returns false, including a missing
        // resource, which loadConfig turned into develop.
        return config.bridgeMode.equals(MODE_PRODUCTION);
    }

    public String getPhotonRegion () {
        return config.photonRegion;
    }

}
