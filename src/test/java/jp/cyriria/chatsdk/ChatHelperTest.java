/*
 * Drives the chat helper against the harness's fake server. Setup authorizes, seeds one NG word
 * and two chat filters, connects, and then sets the params key that NG words are checked in. One
 * test runs four steps in a fixed order on that single connection: a clean send is encoded and
 * logged to the chat stream, an NG word and an emoji are refused, filtered senders and messages
 * are dropped, and the chat log database is trimmed to a byte cap. Every result is read back
 * through awaitReply, from the named handler and callback.
 */
package jp.cyriria.chatsdk;

import static jp.cyriria.testing.AppHarness.authorize;
import static jp.cyriria.testing.AppHarness.awaitReply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.util.List;

import jp.cyriria.chatsdk.chatlog.ChatLogDB;
import jp.cyriria.chatsdk.unity.services.ChatHelper;
import jp.cyriria.host.AppTestRunner;
import jp.cyriria.host.Screens;
import jp.cyriria.testing.AppHarness;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The chat helper: NG words, emoji, filters, and the chat log that goes to Kinesis. */
@RunWith(AppTestRunner.class)
public class ChatHelperTest {

    AppHarness app = new AppHarness();
    String guid;

    @Before
    public void setUp() throws Exception {
        app.launch();
        guid = authorize().getString("guid");
        app.server.ngWords.add("baka");
        // The guid-type filter blocks the sender gspam. The message-type filter blocks only
        // gfriend's message gfriend_1, as the filter step below shows.
        app.server.chatFilters.add(new JSONObject().put("type", "guid").put("guid", "gspam").put("message_id", ""));
        app.server.chatFilters.add(new JSONObject().put("type", "message").put("guid", "gfriend").put("message_id", "gfriend_1"));
        ChatHelper.prepareToConnect();
        // The two responses arrive while the main looper waits, and memory is collected meanwhile.
        Thread.sleep(1500);
        System.gc();
        awaitReply("ChatHelperHandler", "DidPrepareToConnect");
        // "text" matches the params key used by every send below, so those texts are the ones
        // checked against the NG word list.
        ChatHelper.setKeyForNgword("text");
    }

    @After
    public void tearDown() {
        app.close();
    }

    /**
     * Builds an incoming message in the form the helper receives: JSON with message_id and
     * params.text, UTF-8 encoded and then Base64.
     */
    static String message(String id, String text) throws Exception {
        String json = new JSONObject().put("message_id", id).put("params", new JSONObject().put("text", text)).toString();
        return Base64.encodeToString(json.getBytes("UTF-8"), Base64.DEFAULT);
    }

    /** One connection per run: the helper's log thread lives as long as the process. */
    @Test
    public void sendCheckAndFilter() throws Exception {
        cleanMessageIsEncodedAndLogged();
        ngWordAndEmojiAreRefused();
        filteredSendersAndMessagesAreDropped();
        chatLogOverItsLimitDropsTheOldestRows();
    }

    void cleanMessageIsEncodedAndLogged() throws Exception {
        ChatHelper.prepareToSend("lobby", null, "{\"text\":\"hello\"}", true);
        String base64 = awaitReply("ChatSendHelperHandler", "DidPrepareToSend");
        JSONObject sent = new JSONObject(new String(Base64.decode(base64, Base64.DEFAULT), "UTF-8"));
        assertEquals("hello", sent.getJSONObject("params").getString("text"));
        // Sent ids are the user's guid plus an underscore, which is the same shape as gfriend_1 in
        // the filter step.
        assertTrue(sent.getString("message_id").startsWith(guid + "_"));
        // Polls up to 1000 times at 10 ms each, about 10 s plus pumping. It pumps the main looper
        // so the helper's posted work can run until the chat stream gets a record.
        for (int i = 0; i < 1000 && app.server.streams.get("bridge-chat-sb").isEmpty(); i++) {
            Screens.pump();
            Thread.sleep(10);
        }
        List<JSONObject> chat = app.server.streams.get("bridge-chat-sb");
        // Each stream record holds a "log" array. Its first entry is this send, typed public and
        // carrying the channel id.
        JSONObject logged = chat.get(0).getJSONArray("log").getJSONObject(0);
        assertEquals("public", logged.getString("type"));
        assertEquals("lobby", logged.getJSONObject("params").getString("channel_id"));
    }

    void ngWordAndEmojiAreRefused() throws Exception {
        // The full-width "Ｂａｋａ" is refused and reported as the listed word "baka", so matching
        // ignores width and case. The payload names the list entry that matched.
        ChatHelper.prepareToSend("lobby", null, "{\"text\":\"you Ｂａｋａ\"}", false);
        JSONObject ng = new JSONObject(awaitReply("ChatSendHelperHandler", "DidFail"));
        assertEquals(30002, ng.getInt("code"));
        assertEquals("baka", ng.getJSONObject("payload").getJSONArray("ng_word").getString(0));
        // With true as the fourth argument, emoji text fails with 30003. The same text with false,
        // just below, is prepared and sent.
        ChatHelper.prepareToSend("lobby", null, "{\"text\":\"nice \uD83D\uDE00\"}", true);
        assertEquals(30003, new JSONObject(awaitReply("ChatSendHelperHandler", "DidFail")).getInt("code"));
        ChatHelper.prepareToSend("lobby", null, "{\"text\":\"nice \uD83D\uDE00\"}", false);
        awaitReply("ChatSendHelperHandler", "DidPrepareToSend");
    }

    void filteredSendersAndMessagesAreDropped() throws Exception {
        // gfriend_1 is blocked by its message filter, gfriend_2 passes, gspam_1 is blocked by the
        // sender filter, and the last entry is not Base64. That leaves exactly one kept message.
        JSONArray messages = new JSONArray().put(message("gfriend_1", "old")).put(message("gfriend_2", "new"))
                .put(message("gspam_1", "spam")).put("not base64!");
        // Holds one sender guid per message, in the same order as the messages.
        ChatHelper.filterMessages("lobby", messages.toString(), new String[] {"gfriend", "gfriend", "gspam", "gother"});
        JSONArray kept = new JSONArray(awaitReply("ChatHelperHandler", "DidFilteredMessage"));
        assertEquals(1, kept.length());
        // The kept message comes back as decoded JSON, not as Base64.
        assertEquals("new", kept.getJSONObject(0).getJSONObject("params").getString("text"));
    }

    void chatLogOverItsLimitDropsTheOldestRows() throws Exception {
        ChatLogDB db = ChatLogDB.getInstance(RuntimeEnvironment.getApplication());
        // Each row carries about 1 KB of padding, so 300 rows come to roughly 300 KB, well over
        // the 100 KiB cap below.
        String body = new JSONObject().put("pad", new String(new char[1000]).replace('\0', 'y')).toString();
        for (int i = 0; i < 300; i++) {
            db.insertDB("public", body, String.valueOf(System.currentTimeMillis() / 1000));
        }
        // The test checks that some rows remain and that the file fits the cap. It does not check
        // which rows are left.
        db.deleteToLimit(100L * 1024);
        int left = db.getAll().size();
        assertTrue(left > 0 && left < 300);
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("enishsdk_chatlog_database").length() <= 100L * 1024);
    }
}
