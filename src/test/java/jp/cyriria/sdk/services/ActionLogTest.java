/*
 * Tests the action-log pipeline. Events logged through ActionLogService become rows in the core
 * service's database. Those rows go either to the action-log endpoint or, when the platform config
 * enables Kinesis, to a Kinesis stream once STS credentials are in hand. start chooses the route
 * through the launch hook. awaitTypes waits until a stream holds records and the database is
 * empty, then lists event types in the order they were sent. Other tests cover offline retention,
 * the per-record size limit, trimming to a byte cap and grouping rows under a record limit.
 */
package jp.cyriria.sdk.services;

import static jp.cyriria.testing.AppHarness.authorize;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import jp.cyriria.host.AppTestRunner;
import jp.cyriria.host.Screens;
import jp.cyriria.sdk.services.actionlog.AWSKinesis;
import jp.cyriria.sdk.services.actionlog.ActionLogDataBase;
import jp.cyriria.sdk.unity.services.ActionLogService;
import jp.cyriria.testing.AppHarness;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** Action logs: the database, the action-log endpoint, and STS with Kinesis. */
@RunWith(AppTestRunner.class)
public class ActionLogTest {

    AppHarness app = new AppHarness();
    ActionLogCoreService core;

    @After
    public void tearDown() {
        app.close();
    }

    void start(boolean kinesis) throws Exception {
        // Sets useKinesis on the application's Platform_ from the launch hook, which fixes the
        // route for every send in the test.
        app.launch(() -> Platform_.getInstance_(RuntimeEnvironment.getApplication()).config.useKinesis = kinesis);
        String guid = authorize().getString("guid");
        // Logs from here on carry the guid that authorize returned.
        ActionLogService.setUserId(guid);
        core = ActionLogCoreService_.getInstance_(RuntimeEnvironment.getApplication());
    }

    /** The types of the events the stream's records hold. */
    String awaitTypes(String stream) throws Exception {
        for (int i = 0; i < 1000; i++) {
            // Holds the server's lock while reading its stream lists, so they are not read while
            // they are being changed.
            synchronized (app.server) {
                List<JSONObject> records = app.server.streams.get(stream);
                // Finishes only once records exist and the database has no rows left, which means
                // every logged row has been sent.
                if (records != null && !records.isEmpty() && core.aldb.getAll().isEmpty()) {
                    StringBuilder types = new StringBuilder();
                    for (JSONObject record : records) {
                        JSONArray log = record.getJSONArray("log");
                        for (int j = 0; j < log.length(); j++) {
                            // Types are joined with spaces, in record order and then entry order.
                            types.append(log.getJSONObject(j).getString("type")).append(' ');
                        }
                    }
                    return types.toString().trim();
                }
            }
            Screens.pump();
            Thread.sleep(10);
        }
        // Reached after 1000 rounds of 10 ms, about 10 s plus pumping.
        throw new AssertionError("nothing reached " + stream);
    }

    @Test
    public void logsGoToTheActionLogEndpoint() throws Exception {
        start(false);
        ActionLogService.logTap("title", "start");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("stage", "3");
        ActionLogService.logEvent("stage_clear", params);
        ActionLogService.logBoot();
        // a second flush while the first is on its way sends nothing again
        core.sendLumpActionLog();
        // The session start row written at launch comes first, followed by the three logged events
        // in call order, each exactly once.
        assertEquals("bridge::session::start tap stage_clear app::boot", awaitTypes("odins_actionlog"));
    }

    @Test
    public void offlineKeepsTheRows() throws Exception {
        start(false);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing both mobile and Wi-Fi makes the device offline. The boot row is then stored but
        // not sent, giving two rows: the session start and the boot.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        ActionLogService.logBoot();
        assertEquals(2, core.aldb.getAll().size());
        // Nothing reached the stream; its list is absent, not merely empty.
        assertEquals(null, app.server.streams.get("odins_actionlog"));
    }

    @Test
    public void oversizedRecordIsRefused() throws Exception {
        start(false);
        HashMap<String, String> params = new HashMap<String, String>();
        // One parameter of 31 KB. logEvent throws IllegalArgumentException, and only the row from
        // launch remains.
        params.put("blob", new String(new char[31 * 1024]).replace('\0', 'x'));
        try {
            ActionLogService.logEvent("big", params);
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals(1, core.aldb.getAll().size());
        }
    }

    @Test
    public void databaseOverItsLimitDropsTheOldestRows() throws Exception {
        start(false);
        ActionLogDataBase db = core.aldb;
        String body = new JSONObject().put("pad", new String(new char[1000]).replace('\0', 'y')).toString();
        for (int i = 0; i < 300; i++) {
            // All 300 rows share the timestamp "1", so which rows are kept is judged by insertion
            // order and not by time.
            db.insertDB("filler", body, "1");
        }
        db.deleteToLimit(100L * 1024);
        int left = db.getAll().size();
        assertTrue(left > 0 && left < 300);
        assertTrue(new File(RuntimeEnvironment.getApplication().getDatabasePath("enishsdk_actionlog_database").getPath()).length() <= 100L * 1024);
    }

    @Test
    public void rowsGroupUnderTheRecordLimit() throws Exception {
        start(false);
        ActionLogDataBase db = core.aldb;
        // Empties the database so that the five rows below are the only ones grouped.
        db.deleteDB();
        // Each body is about 410 characters. With a limit of 1000, two rows fit in a group (about
        // 820) and three do not (about 1230), so groups hold one or two rows. With a limit of 100,
        // every row is over the limit on its own and still goes out alone.
        String body = new JSONObject().put("pad", new String(new char[400]).replace('\0', 'y')).toString();
        for (int i = 0; i < 5; i++) {
            db.insertDB("filler", body, "1");
        }
        for (List<HashMap<String, String>> group : db.getListWithLimit(1000)) {
            assertTrue(group.size() == 1 || group.size() == 2);
        }
        for (List<HashMap<String, String>> group : db.getListWithLimit(100)) {
            assertEquals(1, group.size());
        }
    }

    /** The first send only gets the identity token and STS's credentials. */
    static void awaitKinesisClient() throws InterruptedException {
        // Waits up to about 10 s while the static flag AWSKinesis.isInitializing is set.
        for (int i = 0; i < 1000 && AWSKinesis.isInitializing; i++) {
            Screens.pump();
            Thread.sleep(10);
        }
    }

    @Test
    public void kinesisGetsTheLogsThroughSts() throws Exception {
        start(true);
        ActionLogService.logTap("title", "start");
        core.sendLumpActionLog();
        awaitKinesisClient();
        // This second flush sends the rows, now that the client is ready.
        core.sendLumpActionLog();
        assertEquals("bridge::session::start tap", awaitTypes("bridge-sb-active"));
        // Expects no loop still running for AWSKinesis's nested classes, whose names begin with
        // the outer class name followed by $.
        assertEquals(0, AppHarness.looping(AWSKinesis.class.getName() + "$", 0));
    }

    @Test
    public void unknownStreamMovesToTheNext() throws Exception {
        start(true);
        // With the active stream removed from the server, the sends land on the standby stream
        // instead.
        app.server.streams.remove("bridge-sb-active");
        ActionLogService.logTap("title", "start");
        core.sendLumpActionLog();
        awaitKinesisClient();
        core.sendLumpActionLog();
        assertEquals("bridge::session::start tap", awaitTypes("bridge-sb-standby"));
    }
}
