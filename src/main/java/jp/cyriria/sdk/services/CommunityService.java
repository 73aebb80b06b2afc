/*
 * Opens the community site in a web view signed in with the current session, and closes it again.
 * open stores the handler, builds the login URL from the platform values, and opens the page under
 * COMMUNITY_OPEN. close dismisses the page by that same identifier.
 */
package jp.cyriria.sdk.services;

import android.util.Log;

import jp.cyriria.sdk.services.interfaces.ICommunityService;
import jp.cyriria.sdk.services.interfaces.IPlatform;
import jp.cyriria.sdk.models.internal.ServiceType;
import jp.cyriria.sdk.models.internal.WebViewIdentifier;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class CommunityService implements ICommunityService
{
    private final static String TAG = "CommunityService";

    @Bean(Platform.class)
    IPlatform platform;
    @Bean
    WebViewService webViewService;

    public boolean useWebView = false;
    public OpenHandler openHandler;

    @Override
    public void open(OpenHandler handler)
    {
        Log.i(TAG, "open");

        this.openHandler = handler;
        this.useWebView = true;
        // Example: "<communityUrl>/login?pf=android&app_id=<applicationId>&exss=<sessionId>". The
        // session id comes from the platform, so it should already be set.
        String login_url = platform.getCommunityUrl() + "/login"
        + "?pf=android"
        + "&app_id=" + platform.getApplicationId()
        + "&exss=" + platform.getSessionId();
        // 8: community web view
        this.webViewService.open(WebViewIdentifier.COMMUNITY_OPEN, login_url, new int[]{ServiceType.Sound, ServiceType.WebView});
    }

    @Override
    public void close()
    {
        // The identifier matches the one used in open, so this targets the page that open showed.
        this.webViewService.close(WebViewIdentifier.COMMUNITY_OPEN);
    }
}
