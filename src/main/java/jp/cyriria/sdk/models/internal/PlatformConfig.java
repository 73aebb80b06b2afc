/*
 * Gathers environment settings as static constants and a per-instance configuration as public
 * fields. The constants form tables by environment (stress test, sandbox, production, development)
 * and region (jp, kr, hk, cn) for web, API, community and action-log hosts, AWS Cognito role ARNs
 * and Kinesis stream names, plus store and region identifiers. SDK_REVISION is the only static
 * that is not final, so it can be reassigned at runtime. The class holds no logic: choosing a
 * table entry for an instance field happens outside it.
 */
package jp.cyriria.sdk.models.internal;

/**
 * No constructor is declared, so a new instance starts with every field at its Java default: null
 * strings and arrays, false, and 0.
 */
public class PlatformConfig {


    /**
     * Stress test exists only for JP and only for base, API and community hosts; its community
     * host is the same string as DEVELOPMENT_COMMUNITY_URL_JP.
     */
    public static final String STRESSTEST_BASE_URL_JP                  = "https://www-stress-jp.example";
    public static final String STRESSTEST_API_BASE_URL_JP              = "https://api-stress-jp.example";
    public static final String STRESSTEST_COMMUNITY_URL_JP             = "http://community-dev.example";

    // Sandbox
    public static final String SANDBOX_BASE_URL_JP                     = "https://www-sandbox-jp.example";
    public static final String SANDBOX_BASE_URL_KR                     = "https://www-sandbox-kr.example";
    /**
     * Schemes differ between entries (this HK sandbox host is http), so a URL built from these
     * must take its scheme from the constant as written.
     */
    public static final String SANDBOX_BASE_URL_HK                     = "http://www-sandbox-hk.example";
    public static final String SANDBOX_BASE_URL_CN                     = "https://www-sandbox-cn.example";

    public static final String SANDBOX_API_BASE_URL_JP                 = "https://api-sandbox-jp.example";
    public static final String SANDBOX_API_BASE_URL_KR                 = "https://api-sandbox-kr.example";
    public static final String SANDBOX_API_BASE_URL_HK                 = "http://api-sandbox-hk.example";
    public static final String SANDBOX_API_BASE_URL_CN                 = "https://api-sandbox-cn.example";

    /**
     * Within each environment the four regional community constants hold one value, and so do the
     * action-log ones; only the names differ.
     */
    public static final String SANDBOX_COMMUNITY_URL_JP                = "http://community-sandbox.example";
    public static final String SANDBOX_COMMUNITY_URL_KR                = "http://community-sandbox.example";
    public static final String SANDBOX_COMMUNITY_URL_HK                = "http://community-sandbox.example";
    public static final String SANDBOX_COMMUNITY_URL_CN                = "http://community-sandbox.example";

    public static final String SANDBOX_ACTIONLOG_URL_JP                = "http://actionlog-sandbox.example";
    public static final String SANDBOX_ACTIONLOG_URL_KR                = "http://actionlog-sandbox.example";
    public static final String SANDBOX_ACTIONLOG_URL_HK                = "http://actionlog-sandbox.example";
    public static final String SANDBOX_ACTIONLOG_URL_CN                = "http://actionlog-sandbox.example";

    // Production

    public static final String PRODUCTION_BASE_URL_JP                  = "https://www-jp.example";
    public static final String PRODUCTION_BASE_URL_KR                  = "https://www-kr.example";
    public static final String PRODUCTION_BASE_URL_HK                  = "https://www-hk.example";
    public static final String PRODUCTION_BASE_URL_CN                  = "https://www-cn.example";

    public static final String PRODUCTION_API_BASE_URL_JP              = "https://api-jp.example";
    public static final String PRODUCTION_API_BASE_URL_KR              = "https://api-kr.example";
    public static final String PRODUCTION_API_BASE_URL_HK              = "https://api-hk.example";
    public static final String PRODUCTION_API_BASE_URL_CN              = "https://api-cn.example";

    public static final String PRODUCTION_COMMUNITY_URL_JP             = "http://community.example";
    public static final String PRODUCTION_COMMUNITY_URL_KR             = "http://community.example";
    public static final String PRODUCTION_COMMUNITY_URL_HK             = "http://community.example";
    public static final String PRODUCTION_COMMUNITY_URL_CN             = "http://community.example";

    public static final String PRODUCTION_ACTIONLOG_URL_JP             = "http://actionlog.example";
    public static final String PRODUCTION_ACTIONLOG_URL_KR             = "http://actionlog.example";
    public static final String PRODUCTION_ACTIONLOG_URL_HK             = "http://actionlog.example";
    public static final String PRODUCTION_ACTIONLOG_URL_CN             = "http://actionlog.example";

    // Develop
    public static final String DEVELOPMENT_BASE_URL_JP                 = "https://www-dev-jp.example";
    public static final String DEVELOPMENT_BASE_URL_KR                 = "http://www-dev-kr.example";
    public static final String DEVELOPMENT_BASE_URL_HK                 = "http://www-dev-hk.example";
    public static final String DEVELOPMENT_BASE_URL_CN                 = "http://www-dev-cn.example";

    public static final String DEVELOPMENT_API_BASE_URL_JP             = "https://api-dev-jp.example";
    public static final String DEVELOPMENT_API_BASE_URL_KR             = "http://api-dev-kr.example";
    public static final String DEVELOPMENT_API_BASE_URL_HK             = "http://api-dev-hk.example";
    public static final String DEVELOPMENT_API_BASE_URL_CN             = "http://api-dev-cn.example";

    public static final String DEVELOPMENT_COMMUNITY_URL_JP            = "http://community-dev.example";
    public static final String DEVELOPMENT_COMMUNITY_URL_KR            = "http://community-dev.example";
    public static final String DEVELOPMENT_COMMUNITY_URL_HK            = "http://community-dev.example";
    public static final String DEVELOPMENT_COMMUNITY_URL_CN            = "http://community-dev.example";

    /**
     * Development sends action logs to the same host as sandbox, so both environments share that
     * endpoint.
     */
    public static final String DEVELOPMENT_ACTIONLOG_URL_JP            = "http://actionlog-sandbox.example";
    public static final String DEVELOPMENT_ACTIONLOG_URL_KR            = "http://actionlog-sandbox.example";
    public static final String DEVELOPMENT_ACTIONLOG_URL_HK            = "http://actionlog-sandbox.example";
    public static final String DEVELOPMENT_ACTIONLOG_URL_CN            = "http://actionlog-sandbox.example";

    // store
    public static final String STORE_GOOGLEPLAY                        = "GooglePlay";
    /**
     * Store names differ in case (GooglePlay, amazon, auMarket), and String.equals is
     * case-sensitive, so comparisons must match these exact strings.
     */
    public static final String STORE_AMAZON                            = "amazon";
    public static final String STORE_AUMARKET                          = "auMarket";
    public static final String STORE_RAKUTEN                           = "Rakuten";
    public static final String STORE_TSTORE                            = "Tstore";

    // other
    public static final String SDK_PLATFORM                            = "android";

    // region
    public static final String REGION_JP                               = "jp";
    /**
     * Region codes are lowercase; the _JP to _CN and _jp to _cn suffixes on other constants match
     * them by name only, and nothing here maps a code to its constants.
     */
    public static final String REGION_KR                               = "kr";
    public static final String REGION_HK                               = "hk";
    public static final String REGION_CN                               = "cn";

    // version
    public static String SDK_REVISION                                  = "1.25.1";

    // Cognito
    public static final String cognitoAuthArn_production_jp            = "arn:aws:iam::YOUR_AWS_ACCOUNT_ID:role/YOUR_PRODUCTION_AUTH_ROLE";
    /**
     * Within each environment the four regions hold the same role string, so changing region alone
     * never changes the auth ARN; only production, sandbox and develop differ.
     */
    public static final String cognitoAuthArn_sandbox_jp               = "arn:aws:iam::YOUR_AWS_ACCOUNT_ID:role/YOUR_SANDBOX_AUTH_ROLE";
    public static final String cognitoAuthArn_develop_jp               = "arn:aws:iam::YOUR_AWS_ACCOUNT_ID:role/YOUR_DEVELOP_AUTH_ROLE";

    public static final String cognitoAuthArn_production_kr            = "arn:aws:iam::YOUR_AWS_ACCOUNT_ID:role/YOUR_PRODUCTION_AUTH_ROLE";
    public static final String cognitoAuthArn_sandbox_kr               = "arn:aws:iam::YOUR_AWS_ACCOUNT_ID:role/YOUR_SANDBOX_AUTH_ROLE";
    public static final String cognitoAuthArn_develop_kr               = "arn:aws:iam::YOUR_AWS_ACCOUNT_ID:role/YOUR_DEVELOP_AUTH_ROLE";

    public static final String cognitoAuthArn_production_hk            = "arn:aws:iam::YOUR_AWS_ACCOUNT_ID:role/YOUR_PRODUCTION_AUTH_ROLE";
    public static final String cognitoAuthArn_sandbox_hk               = "arn:aws:iam::YOUR_AWS_ACCOUNT_ID:role/YOUR_SANDBOX_AUTH_ROLE";
    public static final String cognitoAuthArn_develop_hk               = "arn:aws:iam::YOUR_AWS_ACCOUNT_ID:role/YOUR_DEVELOP_AUTH_ROLE";

    public static final String cognitoAuthArn_production_cn            = "arn:aws:iam::YOUR_AWS_ACCOUNT_ID:role/YOUR_PRODUCTION_AUTH_ROLE";
    public static final String cognitoAuthArn_sandbox_cn               = "arn:aws:iam::YOUR_AWS_ACCOUNT_ID:role/YOUR_SANDBOX_AUTH_ROLE";
    public static final String cognitoAuthArn_develop_cn               = "arn:aws:iam::YOUR_AWS_ACCOUNT_ID:role/YOUR_DEVELOP_AUTH_ROLE";

    // Kinesis
    public static final String chatlogStreamName_production             = "bridge-chat";
    /**
     * Sandbox and develop share the chat stream name and the stream list; production alone has its
     * own.
     */
    public static final String chatlogStreamName_sandbox                = "bridge-chat-sb";
    public static final String chatlogStreamName_develop                = "bridge-chat-sb";

    /**
     * Each list holds two names, an active and a standby stream; as arrays they are final only as
     * references, so their elements can still be overwritten.
     */
    public static final String[] kinesisStreamNameList_production       = {"bridge-active", "bridge-standby"};
    public static final String[] kinesisStreamNameList_sandbox          = {"bridge-sb-active","bridge-sb-standby"};
    public static final String[] kinesisStreamNameList_develop          = {"bridge-sb-active","bridge-sb-standby"};


    // *****************************************************

    public String bridgeMode;

    public String country;

    public String region;

    public boolean useKinesis;

    public String chatlogStreamName;

    /**
     * If filled from one of the static lists, this field shares that array, so writing to its
     * elements changes the constant too.
     */
    public String[] kinesisStreamNameList;

    public String cognitoUnauthArn;

    public String cognitoAuthArn;

    public String providerId;

    public String cognitoCustomProviderName;

    /**
     * With apiBaseUrl, communityUrl and actionLogUrl, this matches one of the four host kinds in
     * the static tables; it stays null until assigned.
     */
    public String baseUrl;

    /**
     * When set, stands in for the hosts of the server URLs (a local or test server).
     */
    public String serverUrl;

    public String version;

    public String apiBaseUrl;

    public String communityUrl;

    public String actionLogUrl;

    public String cognitoPoolId;

    public String photonRegion;

    public String applicationId;

    public String customUrlScheme;

    public String gcmSenderId;

    public String gcmApiKey;

    public String identityToken;

    /**
     * Same name and type as AWSIdentity.identityTokenDuration, as identityToken matches
     * AWSIdentity.identityToken; nothing in this class copies between them.
     */
    public int identityTokenDuration;

    /**
     * A plain string; this class does not check it against the STORE_ constants.
     */
    public String store;

    public String storeAppId;

    public String storeKey;

    public String apiKey;

}
