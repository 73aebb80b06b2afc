/*
 * Exercises authorization flows against the harness server. The first authorization registers a
 * new device, and later ones keep the same user. An inherit code logs in once after its password
 * is changed. Reset creates a new user that the device then keeps, and deleting the user clears
 * the session and the server record. A session the server has dropped is recovered by logging in
 * again and resending the request.
 */
package jp.cyriria.sdk.unity.services;

import static jp.cyriria.testing.AppHarness.authorize;
import static jp.cyriria.testing.AppHarness.awaitReply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import jp.cyriria.host.AppTestRunner;
import jp.cyriria.testing.AppHarness;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class AuthorizationServiceTest {

    AppHarness app = new AppHarness();

    @Before
    public void setUp() throws Exception {
        app.launch();
    }

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void newDeviceThenKnownDeviceKeepTheUser() throws Exception {
        JSONObject first = authorize();
        // requests holds strings of method and path, and the first authorize goes through the
        // new-device endpoint.
        assertTrue(app.server.requests.contains("POST /v1/authenticates/withNewDevice"));
        JSONObject second = authorize();
        assertEquals(first.getString("guid"), second.getString("guid"));
        assertEquals(second.getString("guid"), Platform.getGuid());
        // Platform keeps the whole session JSON exactly as authorize returned it.
        assertEquals(second.toString(), Platform.getSession());
        assertEquals("ja", Platform.getLanguage());
    }

    @Test
    public void withCodeAfterPasswordUpdate() throws Exception {
        String guid = authorize().getString("guid");
        InheritCodeService.createWithPassword("pw1");
        String code = new JSONObject(awaitReply("InheritCodeHandler", "DidCreateWithPassword")).getString("code");
        InheritCodeService.updatePassword(code, "pw2");
        awaitReply("InheritCodeHandler", "DidResetPassword");
        AuthorizationService.authorizeWithCode(code, "pw2", false, "ja");
        assertEquals(guid, new JSONObject(awaitReply("AuthorizationHandler", "DidAuthorize")).getString("guid"));
        // The same code and password a second time fail with 10100, so a code authorizes only
        // once.
        AuthorizationService.authorizeWithCode(code, "pw2", false, "ja");
        assertEquals(10100, new JSONObject(awaitReply("AuthorizationHandler", "DidFail")).getInt("code"));
    }

    @Test
    public void resetGivesANewUserThatThisDeviceKeeps() throws Exception {
        JSONObject session = authorize();
        AuthorizationService.reset(session.getString("reset_token"));
        String newGuid = new JSONObject(awaitReply("AuthorizationHandler", "DidAuthorize")).getString("guid");
        assertNotEquals(session.getString("guid"), newGuid);
        assertEquals(newGuid, authorize().getString("guid"));
        // An empty reset token fails with 20002.
        AuthorizationService.reset("");
        assertEquals(20002, new JSONObject(awaitReply("AuthorizationHandler", "DidFail")).getInt("code"));
    }

    @Test
    public void deleteUserDropsSessionAndDevice() throws Exception {
        String guid = authorize().getString("guid");
        AdminService.deleteUser();
        awaitReply("AdminHandler", "DidDeleteUser");
        assertNull(Platform.getSession());
        assertNull(app.server.user(guid));
        // With the device dropped as well, the next authorize creates a new user.
        assertNotEquals(guid, authorize().getString("guid"));
    }

    @Test
    public void lostSessionLogsInAgainAndResends() throws Exception {
        String guid = authorize().getString("guid");
        // After the drop, the guid stays the same and /terms is requested twice, so the failed
        // request is sent again after logging back in.
        app.server.dropSessions();
        TermsService.getStatus();
        awaitReply("TermsHandler", "DidGetStatus");
        assertEquals(guid, Platform.getGuid());
        assertEquals(2, app.server.requests.stream().filter(r -> r.endsWith("/terms")).count());
    }
}
