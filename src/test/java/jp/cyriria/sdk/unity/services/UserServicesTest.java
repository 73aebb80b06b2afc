/*
 * Tests profile, friend and application-profile calls between two players: the authorized device
 * and a second device the test server creates. Each call replies on its handler's game object.
 * Looking up an unknown guid and looking up a removed friend both fail with the same code.
 */
package jp.cyriria.sdk.unity.services;

import static jp.cyriria.testing.AppHarness.authorize;
import static jp.cyriria.testing.AppHarness.awaitReply;
import static org.junit.Assert.assertEquals;

import jp.cyriria.host.AppTestRunner;
import jp.cyriria.testing.AppHarness;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Profiles, friends and application profiles, with a second player on the server. */
@RunWith(AppTestRunner.class)
public class UserServicesTest {

    AppHarness app = new AppHarness();
    String me;
    String other;

    @Before
    public void setUp() throws Exception {
        app.launch();
        me = authorize().getString("guid");
        // Registers a second player on the server and keeps its guid.
        other = app.server.newDevice();
    }

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void profiles() throws Exception {
        UserService.get(other);
        assertEquals(other, new JSONObject(awaitReply("UserHandler", "DidGet")).getString("guid"));
        UserService.getList(new String[] {me, other});
        assertEquals(2, new JSONObject(awaitReply("UserHandler", "DidGetList")).getInt("total_count"));
        // A guid the server does not know fails with the code checked here.
        UserService.get("nobody");
        assertEquals(10100, new JSONObject(awaitReply("UserHandler", "DidFail")).getInt("code"));
    }

    @Test
    public void friends() throws Exception {
        FriendService.add(other);
        assertEquals(other, new JSONObject(awaitReply("FriendHandler", "DidAdd")).getString("friend_guid"));
        FriendService.get(other);
        awaitReply("FriendHandler", "DidGet");
        FriendService.getList(me, 10, 0, null);
        // After one add, the friend list for me counts one.
        assertEquals(1, new JSONObject(awaitReply("FriendHandler", "DidGetList")).getInt("total_count"));
        FriendService.remove(other);
        awaitReply("FriendHandler", "DidRemove");
        // Once removed, looking up the friend fails like an unknown user.
        FriendService.get(other);
        assertEquals(10100, new JSONObject(awaitReply("FriendHandler", "DidFail")).getInt("code"));
    }

    @Test
    public void appProfiles() throws Exception {
        // The last argument is the params array as JSON text; the reply echoes the nickname and
        // params.
        AppProfilesService.update("7", "hero", null, null, null, "[{\"key\":\"job\",\"value\":\"mage\",\"label\":\"Job\"}]");
        JSONObject updated = new JSONObject(awaitReply("AppProfilesHandler", "DidUpdate"));
        assertEquals("hero", updated.getString("nickname"));
        assertEquals("mage", updated.getJSONArray("params").getJSONObject(0).getString("value"));
        AppProfilesService.get(me, "odins");
        // Fetching my profile for the odins app returns exactly the text that DidUpdate returned.
        assertEquals(updated.toString(), awaitReply("AppProfilesHandler", "DidGet"));
        AppProfilesService.getList(new String[] {me, other}, "odins");
        assertEquals(2, new JSONObject(awaitReply("AppProfilesHandler", "DidGetList")).getInt("total_count"));
        // Params that are not JSON fail with the code checked here instead of updating.
        AppProfilesService.update("8", null, null, null, null, "not json");
        assertEquals(20002, new JSONObject(awaitReply("AppProfilesHandler", "DidFail")).getInt("code"));
    }
}
