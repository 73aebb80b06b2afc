package jp.cyriria.sdk.unity.services;

import static jp.cyriria.testing.AppHarness.authorize;
import static jp.cyriria.testing.AppHarness.awaitReply;
import static org.junit.Assert.assertEquals;

import jp.cyriria.host.AppTestRunner;
import jp.cyriria.host.Screens;
import jp.cyriria.sdk.activities.WebViewActivity;
import jp.cyriria.testing.AppHarness;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class SnsServiceTest {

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

    static void awaitPage() throws Exception {
        AppHarness.awaitFront(WebViewActivity.class);
    }

    /**
     * Once the web page is in front, navigate(null) lets it go on to its success reply; the
     * failing URLs are in connectClosedOrRefused.
     */
    static void pageRuns() throws Exception {
        awaitPage();
        Screens.navigate(null);
    }

    @Test
    public void connectInfoAndDisconnect() throws Exception {
        SnsService.connectToFacebook();
        pageRuns();
        assertEquals("success", new JSONObject(awaitReply("SnsHandler", "DidConnectToFacebook")).getString("status"));
        SnsService.getFacebookInfo();
        assertEquals("facebook", new JSONObject(awaitReply("SnsHandler", "DidGetFacebookInfo")).getString("provider"));
        SnsService.getConnectedProviders();
        assertEquals(1, new JSONObject(awaitReply("SnsHandler", "DidConnectedProviders")).getInt("total_count"));
        SnsService.disconnectFacebook();
        awaitReply("SnsHandler", "DidDisconnectFacebook");
        SnsService.getFacebookInfo();
        // After disconnecting, asking for the Facebook info fails with 10103.
        assertEquals(10103, new JSONObject(awaitReply("SnsHandler", "DidFail")).getInt("code"));
    }

    @Test
    public void postWhenNotLinkedConnectsThenPosts() throws Exception {
        // Posting while not linked opens the connect page first; later tweets post without a page.
        SnsService.postToTwitter("first tweet");
        pageRuns();
        awaitReply("SnsHandler", "DidPostToTwitter");
        // An empty message fails with 20002 and is not posted, so the server ends with 3 posts.
        SnsService.postToTwitter("");
        assertEquals(20002, new JSONObject(awaitReply("SnsHandler", "DidFail")).getInt("code"));
        SnsService.postToTwitter("full", null, "false", "35.6", "139.7", null, "true", "false", null);
        awaitReply("SnsHandler", "DidPostToTwitter");
        // Facebook is not linked yet, so this post opens the page as well.
        SnsService.postToFacebook("feed", "http://example.invalid/", null, "n", "c", "d", null, null, null, null, null);
        pageRuns();
        awaitReply("SnsHandler", "DidPostToFacebook");
        assertEquals(3, app.server.posts.size());
        assertEquals("first tweet", app.server.posts.get(0).getString("message"));
        // Posts are kept in order; the second carries the latitude passed as text.
        assertEquals("35.6", app.server.posts.get(1).getString("lat"));
        assertEquals("feed", app.server.posts.get(2).getString("kind"));
    }

    @Test
    public void connectClosedOrRefused() throws Exception {
        SnsService.connectToTwitter();
        pageRuns();
        awaitReply("SnsHandler", "DidConnectToTwitter");
        SnsService.disconnectTwitter();
        awaitReply("SnsHandler", "DidDisconnectTwitter");
        SnsService.connectToTwitter();
        awaitPage();
        // Closing the page answers 20004.
        Screens.click("closeBtn");
        assertEquals(20004, new JSONObject(awaitReply("SnsHandler", "DidFail")).getInt("code"));
        SnsService.connectToFacebook();
        awaitPage();
        // The code in the fail URL is passed on to Unity; with no code it is 0.
        Screens.navigate("enishsdk://externalsconnecttoaction?status=fail&code=10005");
        assertEquals(10005, new JSONObject(awaitReply("SnsHandler", "DidFail")).getInt("code"));
        SnsService.connectToFacebook();
        awaitPage();
        Screens.navigate("enishsdk://externalsconnecttoaction?status=fail");
        assertEquals(0, new JSONObject(awaitReply("SnsHandler", "DidFail")).getInt("code"));
    }
}
