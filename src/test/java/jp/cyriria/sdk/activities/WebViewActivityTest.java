/*
 * Drives WebViewActivity, both through the services that open it and from inside its page. The
 * close button, a swipe, the back key and WebViewService.close each return to CustomActivity.
 * Page-side JavaScript objects play sound, open and close nested views and show an indicator. Web
 * login and account-setting flows end by navigation or fail when closed, and the terms and
 * agreement pages load. Setup launches and authorizes. awaitFront waits until the given activity
 * type is in front, and Screens reads and drives the front activity and its WebView.
 */
package jp.cyriria.sdk.activities;

import static jp.cyriria.testing.AppHarness.authorize;
import static jp.cyriria.testing.AppHarness.awaitReply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.cyriria.host.AppTestRunner;
import jp.cyriria.host.Screens;
import jp.cyriria.sdk.services.SoundService;
import jp.cyriria.sdk.services.SoundService_;
import jp.cyriria.sdk.unity.activities.CustomActivity;
import jp.cyriria.sdk.unity.services.AgreementService;
import jp.cyriria.sdk.unity.services.AuthorizationService;
import jp.cyriria.sdk.unity.services.CommunityService;
import jp.cyriria.sdk.unity.services.TermsService;
import jp.cyriria.sdk.unity.services.WebViewService;
import jp.cyriria.testing.AppHarness;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(AppTestRunner.class)
public class WebViewActivityTest {

    /**
     * Served by the harness's local server. The terms test below expects the same path and query.
     */
    static final String PAGE = "http://127.0.0.1:18080/agreement/usepolicy?app_id=odins";

    AppHarness app = new AppHarness();

    @Before
    public void setUp() throws Exception {
        app.launch();
        authorize();
    }

    @After
    public void tearDown() {
        app.close();
    }

    /**
     * Pumps the main looper 40 times with 10 ms sleeps, about 0.4 s. It is used after page-side
     * calls that send no reply the test could await.
     */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            Screens.pump();
            Thread.sleep(10);
        }
    }

    /**
     * Finds the WebView by its resource name "webView" in the front activity's package, rather
     * than through an id constant.
     */
    static WebView web() {
        return (WebView) Screens.front().findViewById(Screens.front().getResources()
                .getIdentifier("webView", "id", Screens.front().getPackageName()));
    }

    /**
     * The view id "3" is the one that WebViewService.close("3") uses in the first test.
     */
    void open() throws InterruptedException {
        WebViewService.open("3", PAGE);
        AppHarness.awaitFront(WebViewActivity.class);
        assertTrue(Screens.front() instanceof WebViewActivity);
    }

    @Test
    public void buttonsSwipeBackKeyAndUnityClose() throws Exception {
        open();
        assertEquals(PAGE, Screens.page());
        Screens.click("refleshBtn");
        // Navigates to a second page so the backward button has history to return to.
        Screens.navigate(PAGE + "&page=2");
        Screens.click("backwardBtn");
        Screens.click("forwardBtn");
        // The shadow counts calls made on the WebView, so each button is checked by exactly one
        // invocation rather than by the page it ends on.
        assertEquals(1, shadowOf(web()).getReloadInvocations());
        assertEquals(1, shadowOf(web()).getGoBackInvocations());
        assertEquals(1, shadowOf(web()).getGoForwardInvocations());
        // Four ways out follow, and the view is reopened before each: the close button, a swipe,
        // the back key, and a close from the host side with the same id.
        Screens.click("closeBtn");
        AppHarness.awaitFront(CustomActivity.class);
        assertTrue(Screens.front() instanceof CustomActivity);
        open();
        Screens.swipe(true);
        AppHarness.awaitFront(CustomActivity.class);
        assertTrue(Screens.front() instanceof CustomActivity);
        open();
        Screens.back();
        AppHarness.awaitFront(CustomActivity.class);
        assertTrue(Screens.front() instanceof CustomActivity);
        open();
        WebViewService.close("3");
        AppHarness.awaitFront(CustomActivity.class);
        assertTrue(Screens.front() instanceof CustomActivity);
    }

    @Test
    public void pageObjectsPlaySoundsOpenViewsAndShowIndicator() throws Exception {
        CommunityService.open();
        AppHarness.awaitFront(WebViewActivity.class);
        // The bgmPlayer checks below read this instance, so they rely on getInstance_ returning
        // the same object the page's SoundService calls.
        SoundService_ sound = SoundService_.getInstance_(Screens.front());
        // Screens.js calls a named method on a page JavaScript interface, passing string
        // arguments.
        Screens.js("SoundService", "playBgm", Collections.singletonList("bgm_title"));
        assertTrue(bgmPlayer(sound).isPlaying());
        // as on a device: a stopped player that is not prepared again does not start
        shadowOf(bgmPlayer(sound)).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        Screens.js("SoundService", "setConfig", soundConfig(false));
        assertTrue(!bgmPlayer(sound).isPlaying());
        // Re-enabling BGM starts the player again, which, under the emulated state rules set
        // above, works only if the player is prepared again first.
        Screens.js("SoundService", "setConfig", soundConfig(true));
        assertTrue(bgmPlayer(sound).isPlaying());
        Screens.js("SoundService", "setConfig", soundConfig(false));
        // getConfig answers by loading a javascript: call to the callback name given. page() then
        // contains the config JSON, with BGM off.
        Screens.js("SoundService", "getConfig", Collections.singletonList("game.cb"));
        assertTrue(Screens.page().contains("\"bgmEnabled\":false"));
        // Opens a nested view with id 4 from the page, and close("4") below shuts it. settle gives
        // each call time to finish, since neither one replies to the test.
        Screens.js("WebViewService", "open", Arrays.asList("4", PAGE, "5,6"));
        settle();
        Screens.js("IndicatorService", "openLoadingIndicator", Collections.singletonList("true"));
        // The indicator is the latest dialog Robolectric has recorded, and closing the indicator
        // dismisses that same dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        Screens.js("IndicatorService", "closeLoadingIndicator", Collections.<String>emptyList());
        assertTrue(!dialog.isShowing());
        Screens.js("WebViewService", "close", Collections.singletonList("4"));
        settle();
        // After the nested view closes, the community page's last load is a javascript: URL.
        assertTrue(Screens.page().startsWith("javascript:"));
        CommunityService.close();
        // The DidOpen reply, with an empty object, is read only after the community view has been
        // closed.
        assertEquals("{}", awaitReply("CommunityHandler", "DidOpen"));
    }

    /** The page's sound settings, all on at full volume but BGM as given. */
    static List<String> soundConfig(boolean bgmEnabled) {
        // Booleans concatenate as true or false, so the result is valid JSON, for example
        // "bgmEnabled":false.
        return Collections.singletonList("{\"bgmEnabled\":" + bgmEnabled
                + ",\"vcEnabled\":true,\"seEnabled\":true,\"bgmVolume\":1,\"vcVolume\":1,\"seVolume\":1}");
    }

    /**
     * Reads the private bgmPlayer field by reflection. It throws NoSuchFieldException if that
     * field is renamed.
     */
    static MediaPlayer bgmPlayer(SoundService sound) throws Exception {
        Field field = SoundService.class.getDeclaredField("bgmPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(sound);
    }

    @Test
    public void webLoginsAuthorize() throws Exception {
        // Each of the four login entry points opens the web view. A null navigation then ends it
        // as DidAuthorize and brings CustomActivity back to the front.
        for (Runnable login : new Runnable[] {() -> AuthorizationService.authorizeWithAccount("ja"),
                () -> AuthorizationService.loginByFacebook("ja"), () -> AuthorizationService.loginByTwitter("ja"),
                () -> AuthorizationService.loginByMailAddress("ja")}) {
            login.run();
            AppHarness.awaitFront(WebViewActivity.class);
            Screens.navigate(null);
            awaitReply("AuthorizationHandler", "DidAuthorize");
            AppHarness.awaitFront(CustomActivity.class);
            assertTrue(Screens.front() instanceof CustomActivity);
        }
    }

    @Test
    public void webLoginFailsOrIsClosed() throws Exception {
        AuthorizationService.loginByMailAddress("ja");
        AppHarness.awaitFront(WebViewActivity.class);
        // A result URL with status=fail reports DidFail, carrying the code from its query, here
        // 10102.
        Screens.navigate("enishsdk://userloginbymailaddressaction?status=fail&code=10102");
        assertEquals(10102, new JSONObject(awaitReply("AuthorizationHandler", "DidFail")).getInt("code"));
        AuthorizationService.authorizeWithAccount("ja");
        AppHarness.awaitFront(WebViewActivity.class);
        // Closing the login view before any result fails with 20004.
        Screens.click("closeBtn");
        assertEquals(20004, new JSONObject(awaitReply("AuthorizationHandler", "DidFail")).getInt("code"));
    }

    @Test
    public void outsidePageGetsNoServicesNorEndsTheLogin() throws Exception {
        AuthorizationService.loginByMailAddress("ja");
        AppHarness.awaitFront(WebViewActivity.class);
        Screens.navigate("https://outside.example/page");
        // A page from an outside host gets no WebViewService interface.
        assertEquals(null, shadowOf(web()).getJavascriptInterface("WebViewService"));
        // A success result URL reached from that outside page does not finish the login. The view
        // stays open, and closing it still fails with 20004.
        Screens.navigate("enishsdk://userloginbymailaddressaction?status=success");
        Screens.click("closeBtn");
        assertEquals(20004, new JSONObject(awaitReply("AuthorizationHandler", "DidFail")).getInt("code"));
    }

    @Test
    public void accountSettingSucceedsOrIsCancelled() throws Exception {
        AuthorizationService.accountSetting();
        AppHarness.awaitFront(WebViewActivity.class);
        Screens.navigate(null);
        // A null navigation during account setting reports DidAccountSetting with {}. The back
        // key, used below, reports DidCancel with an empty string.
        assertEquals("{}", awaitReply("AuthorizationHandler", "DidAccountSetting"));
        AuthorizationService.accountSetting();
        AppHarness.awaitFront(WebViewActivity.class);
        Screens.back();
        assertEquals("", awaitReply("AuthorizationHandler", "DidCancel"));
    }

    @Test
    public void termsAndAgreementPages() throws Exception {
        TermsService.showTerms();
        AppHarness.awaitFront(WebViewActivity.class);
        // Terms open on the same path and query as PAGE.
        assertTrue(Screens.page().endsWith("/agreement/usepolicy?app_id=odins"));
        Screens.click("closeBtn");
        AppHarness.awaitFront(CustomActivity.class);
        AgreementService.showPrivacyPolicy();
        AppHarness.awaitFront(WebViewActivity.class);
        // The privacy page is checked by its content, so page() gives back the loaded HTML here.
        assertTrue(Screens.page().contains("<h1>privacypolicy rev 1</h1>"));
        Screens.click("closeBtn");
        assertEquals("{}", awaitReply("AgreementHandler", "DidClose"));
    }
}
