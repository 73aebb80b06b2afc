/*
 * Tests push and permission features with the Unity host fakes. It covers GCM and ADM token
 * registration, a registration error broadcast and local notifications. Remote messages go to
 * Unity while the activity is in front and become notifications when it is not. Notifications are
 * read from Robolectric's shadow NotificationManager, and waits pump the main looper until the
 * expected notification or reply appears. Two tests count looper threads before and after a push
 * to check that handling it leaves no extra thread looping.
 */
package jp.cyriria.sdk.unity.services;

import static jp.cyriria.testing.AppHarness.authorize;
import static jp.cyriria.testing.AppHarness.awaitReply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import jp.cyriria.host.AppTestRunner;
import jp.cyriria.host.Screens;
import jp.cyriria.host.UnityHost;
import jp.cyriria.localnotifyplugin.LocalNotify;
import jp.cyriria.testing.AppHarness;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** Push registration and messages, local notifications and permissions. */
@RunWith(AppTestRunner.class)
public class PushServiceTest {

    AppHarness app = new AppHarness();
    String guid;

    @Before
    public void setUp() throws Exception {
        app.launch();
    }

    @After
    public void tearDown() {
        app.close();
    }

    void login() throws Exception {
        guid = authorize().getString("guid");
    }

    /**
     * Every notification posted so far in this sandbox, read through the Robolectric shadow.
     */
    static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void gcmRegistrationReachesServerAndUnity() throws Exception {
        login();
        PushService.register(7);
        JSONObject token = new JSONObject(awaitReply("PushHandler", "DidRegister"));
        // The server files tokens under the guid and uiid joined by a slash; a GCM token is stored
        // with protocol GCM.
        assertEquals("GCM", app.server.pushTokens.get(guid + "/" + token.getString("uiid")).getString("protocol"));
        // Registering a second time returns the same token as the first.
        PushService.register(7);
        assertEquals(token.getString("token"), new JSONObject(awaitReply("PushHandler", "DidRegister")).getString("token"));
    }

    @Test
    public void admRegistrationWithAmazonStore() throws Exception {
        // Set before login, so the session names Amazon and the token returned is an ADM one.
        app.server.store = "amazon";
        login();
        PushService.register(7);
        JSONObject token = new JSONObject(awaitReply("PushHandler", "DidRegister"));
        assertTrue(token.getString("token").startsWith("adm-"));
        assertEquals("ADM", token.getString("protocol"));
    }

    @Test
    public void registrationErrorFails() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A registration broadcast carrying an error extra makes the app fail with the code
        // expected here.
        context.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").setPackage(context.getPackageName())
                .addCategory(context.getPackageName()).putExtra("error", "SERVICE_NOT_AVAILABLE"));
        assertEquals(22000, new JSONObject(awaitReply("PushHandler", "DidFail")).getInt("code"));
    }

    @Test
    public void pushInFrontGoesToUnityElseNotifiesAndTapLaunches() throws Exception {
        // Integer.MAX_VALUE lets looping return at once, so this is the count before the push.
        int threads = AppHarness.looping(CyririaUnityGCMIntentService.class.getName() + "$", Integer.MAX_VALUE);
        UnityHost.push("hello", "{\"k\":1}", null, null);
        assertEquals("hello", new JSONObject(awaitReply("PushHandler", "DidReceiveRemoteNotification")).getString("message"));
        // After the push, the count must fall back to the earlier figure within about two seconds
        // of retries.
        assertEquals(threads, AppHarness.looping(CyririaUnityGCMIntentService.class.getName() + "$", threads));
        // With the activity paused and the screen fake in the background, the next push becomes a
        // notification instead of a Unity reply.
        app.controller.pause();
        Screens.foreground(false);
        // The style and sound arguments give a big picture notification whose sound is the raw
        // resource named without its extension.
        UnityHost.push("quest", "{\"quest\":12}", "big_picture", "se_click.mp3");
        for (int i = 0; i < 300 && notifications().isEmpty(); i++) {
            Screens.pump();
            Thread.sleep(10);
        }
        Notification notification = notifications().get(0);
        assertEquals("quest", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(notification.sound.toString().endsWith("/raw/se_click"));
        assertEquals(Notification.BigPictureStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
        // The payload is saved under PushInfo before the tap, and the tap below reports that same
        // payload to Unity.
        assertEquals("{\"quest\":12}", app.controller.get().getSharedPreferences("jp.cyriria.odins", Context.MODE_PRIVATE).getString("PushInfo", null));
        Screens.foreground(true);
        Screens.tapNotification();
        assertEquals(12, new JSONObject(awaitReply("PushHandler", "DidLaunchFromRemoteNotification")).getJSONObject("payload").getInt("quest"));
    }

    @Test
    public void admPushInFrontGoesToUnityAndTapLaunchesTheLatest() throws Exception {
        app.server.store = "amazon";
        login();
        int threads = AppHarness.looping(CyririaUnityADMMessageHandler.class.getName() + "$", Integer.MAX_VALUE);
        UnityHost.push("hello", "{\"k\":1}", null, null);
        awaitReply("PushHandler", "DidReceiveRemoteNotification");
        // The same thread check as for GCM, applied to the ADM handler's inner classes.
        assertEquals(threads, AppHarness.looping(CyririaUnityADMMessageHandler.class.getName() + "$", threads));
        app.controller.pause();
        Screens.foreground(false);
        // Two pushes in a row; the loop waits until the shown notification carries the second
        // text, and the tap then launches with n = 2.
        UnityHost.push("first", "{\"n\":1}", null, null);
        UnityHost.push("second", "{\"n\":2}", null, null);
        for (int i = 0; i < 300 && (notifications().isEmpty()
                || !"second".equals(notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString())); i++) {
            Screens.pump();
            Thread.sleep(10);
        }
        Screens.foreground(true);
        Screens.tapNotification();
        assertEquals(2, new JSONObject(awaitReply("PushHandler", "DidLaunchFromRemoteNotification")).getJSONObject("payload").getInt("n"));
    }

    @Test
    public void localNotificationFiresUnlessCancelled() throws Exception {
        LocalNotify notify = new LocalNotify();
        // Both are scheduled with 0 as the second argument and id 8 is cancelled; after a 5 ms
        // sleep fireDueAlarms runs what is due, so only id 7 posts a notification.
        notify.schedule("come back", 0, 7);
        notify.schedule("never", 0, 8);
        notify.cancel(8);
        Thread.sleep(5);
        Screens.fireDueAlarms();
        for (int i = 0; i < 20; i++) {
            Screens.pump();
        }
        assertEquals(1, notifications().size());
        assertEquals("come back", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping while paused brings back the same activity, and the stack still holds only one.
        app.controller.pause();
        Screens.tapNotification();
        Screens.pump();
        assertTrue(Screens.front() == app.controller.get());
        assertEquals(1, Screens.stackSize());
    }

    @Test
    public void permissionCheckAndRequest() throws Exception {
        String[] storage = {"android.permission.WRITE_EXTERNAL_STORAGE"};
        // The check answers one result per permission, in the order asked: INTERNET true and
        // storage false.
        PermissionService.hasPermission(new String[] {"android.permission.INTERNET", storage[0]});
        JSONArray installed = new JSONArray(awaitReply("PermissionHandler", "DidCheck"));
        assertEquals(true, installed.getJSONObject(0).getBoolean("result"));
        assertEquals(false, installed.getJSONObject(1).getBoolean("result"));
        PermissionService.requestPermission(storage);
        AppHarness.awaitPermissionDialog();
        // Denying gives DidRequest false; asking again and granting gives true, and a new check
        // agrees.
        Screens.answerPermissions(false);
        assertEquals(false, new JSONObject(awaitReply("PermissionHandler", "DidRequest")).getBoolean("result"));
        PermissionService.requestPermission(storage);
        AppHarness.awaitPermissionDialog();
        Screens.answerPermissions(true);
        assertEquals(true, new JSONObject(awaitReply("PermissionHandler", "DidRequest")).getBoolean("result"));
        PermissionService.hasPermission(storage);
        assertEquals(true, new JSONArray(awaitReply("PermissionHandler", "DidCheck")).getJSONObject(0).getBoolean("result"));
    }
}
