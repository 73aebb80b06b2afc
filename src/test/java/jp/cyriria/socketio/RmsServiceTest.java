/*
 * Tests real-time messaging against a socket.io server started for each test, whose URL the
 * platform server passes on. Joining the lobby channel puts the client in the room named by ROOM.
 * Events registered on the channel reach Unity through RmsHandler.CallBack, and leaving stops
 * delivery. Each emit reports how many clients received it, which lets the test wait for joins and
 * leaves that are queued.
 */
package jp.cyriria.socketio;

import static jp.cyriria.testing.AppHarness.authorize;
import static jp.cyriria.testing.AppHarness.awaitReply;
import static org.junit.Assert.assertEquals;

import jp.cyriria.host.AppTestRunner;
import jp.cyriria.host.RmsServer;
import jp.cyriria.host.Screens;
import jp.cyriria.sdk.unity.services.RmsService;
import jp.cyriria.testing.AppHarness;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Real-time messages: the RMS API names the socket.io server, the room delivers events. */
@RunWith(AppTestRunner.class)
public class RmsServiceTest {

    static final String ROOM = "dev.odins.cyriria.lobby";

    AppHarness app = new AppHarness();
    RmsServer rms;

    @Before
    public void setUp() throws Exception {
        app.launch();
        rms = RmsServer.start();
        // Set before authorize, so the RMS server the app is told about is this one.
        app.server.rmsUrl = rms.url();
        authorize();
    }

    @After
    public void tearDown() {
        rms.stop();
        app.close();
    }

    /** Sends until the room holds the expected number of clients (joins are queued). */
    int emitUntil(int clients, JSONObject data) throws Exception {
        // Starts at -1 so the loop runs at least once even when 0 clients are expected.
        int delivered = -1;
        for (int i = 0; i < 100 && delivered != clients; i++) {
            Screens.pump();
            Thread.sleep(100);
            // emit returns how many clients in the room got the event; the loop pumps and resends
            // every 100 ms, up to 100 tries.
            delivered = rms.emit(ROOM, "talk", data);
        }
        return delivered;
    }

    @Test
    public void joinedChannelHearsItsEventsUntilLeft() throws Exception {
        int threads = AppHarness.looping("jp.cyriria.sdk.unity.services.Service$", Integer.MAX_VALUE);
        RmsService.joinTo("lobby");
        assertEquals("{\"result\":true}", awaitReply("RmsHandler", "DidJoinTo"));
        // Joining must not leave an extra looping thread from the inner classes of Service.
        assertEquals(threads, AppHarness.looping("jp.cyriria.sdk.unity.services.Service$", threads));
        RmsService.registerEvent("lobby", "talk");
        awaitReply("RmsHandler", "DidRegisterEvent");
        assertEquals(1, emitUntil(1, new JSONObject().put("text", "hi")));
        // the event's listener is set one queued task after the join
        for (int i = 0; i < 50 && !AppHarness.replies().contains("RmsHandler.CallBack"); i++) {
            Thread.sleep(200);
            rms.emit(ROOM, "talk", new JSONObject().put("text", "hi"));
        }
        JSONObject heard = new JSONObject(awaitReply("RmsHandler", "CallBack"));
        assertEquals("talk", heard.getString("event"));
        assertEquals("hi", heard.getJSONObject("params").getString("text"));
        RmsService.leaveFrom("lobby");
        awaitReply("RmsHandler", "DidLeaveFrom");
        // After leaving, emits reach no clients.
        assertEquals(0, emitUntil(0, new JSONObject().put("text", "gone")));
    }

    @Test
    public void noServerForTheChannelFailsTheJoin() throws Exception {
        // With no RMS URL on the server, the join answers result false.
        app.server.rmsUrl = null;
        RmsService.joinTo("lobby");
        assertEquals("{\"result\":false}", awaitReply("RmsHandler", "DidJoinTo"));
    }
}
