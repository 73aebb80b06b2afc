/*
 * Tests the sdkcore plug-ins, where the game passes in the product list and store key and finishes
 * purchases itself. The credential keeps its ids, and purchases are handed to the game with their
 * receipt and signature. A purchase left unfinished is handed over again on resume, and local
 * notifications and permissions behave as in the full SDK. There is no authorize call; results
 * come back as Unity replies, or for the credential as the return value of a call made as from
 * Unity.
 */
package jp.cyriria.sdkcore;

import static jp.cyriria.testing.AppHarness.awaitReply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import jp.cyriria.host.AppTestRunner;
import jp.cyriria.host.PlayStore;
import jp.cyriria.host.Screens;
import jp.cyriria.host.UnityHost;
import jp.cyriria.sdkcore.unity.services.CredentialService;
import jp.cyriria.sdkcore.unity.services.PermissionService;
import jp.cyriria.sdkcore.unity.services.PurchaseUnityService;
import jp.cyriria.sdkcore.unity.services.PushUnityService;
import jp.cyriria.testing.AppHarness;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The slimmer plug-ins Unity can call instead: no HTTP, the game talks to the server. */
@RunWith(AppTestRunner.class)
public class SdkcoreServicesTest {

    /**
     * A product list in the form the game sends, with a single consumable, gem_100.
     */
    static final String PRODUCTS = "[{\"name\":\"100 gems\",\"product_id\":\"gem_100\",\"type\":\"consumable\","
            + "\"payment\":120,\"currency\":100,\"purchase_type\":\"normal\"}]";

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
    public void credentialKeepsTheUiidAndAdvertisingId() throws Exception {
        // fromUnity runs the call as Unity would and returns its result; the uaid is non-empty and
        // the uiid is the same on a second call.
        JSONObject first = new JSONObject(UnityHost.fromUnity(CredentialService::getCredential));
        assertTrue(first.getString("uaid").length() > 0);
        assertEquals(first.getString("uiid"), new JSONObject(UnityHost.fromUnity(CredentialService::getCredential)).getString("uiid"));
        // After updateUiid, the credential returns the new uiid.
        CredentialService.updateUiid("player-1");
        assertEquals("player-1", new JSONObject(UnityHost.fromUnity(CredentialService::getCredential)).getString("uiid"));
    }

    @Test
    public void purchasesFinishedByTheGame() throws Exception {
        // The store public key goes in with the list, and the reply lists the product ids.
        PurchaseUnityService.getProductList(PRODUCTS, PlayStore.publicKey());
        assertEquals("gem_100", new JSONObject(awaitReply("PurchaseHandler", "DidGetProductList")).getJSONArray("list").getString(0));
        // The caller supplies the deposit id; unpaid, the purchase fails, and paid, the reply
        // echoes d-2 and the signature the store fake keeps as the second element of its gem_100
        // entry.
        PurchaseUnityService.create("d-1", "gem_100");
        assertEquals(21203, new JSONObject(awaitReply("PurchaseHandler", "DidFail")).getInt("code"));
        PlayStore.play.pays = true;
        PurchaseUnityService.create("d-2", "gem_100");
        JSONObject created = new JSONObject(awaitReply("PurchaseHandler", "DidCreate"));
        assertEquals("d-2", created.getString("deposit_id"));
        assertEquals(PlayStore.play.owned.get("gem_100")[1], created.getString("signature"));
        // The game passes back the receipt and signature to finish the purchase; the loop then
        // waits up to 300 rounds of 10 ms until the store fake owns nothing.
        PurchaseUnityService.finishTransaction(created.getString("receipt"), created.getString("signature"));
        for (int i = 0; i < 300 && !PlayStore.play.owned.isEmpty(); i++) {
            Screens.pump();
            Thread.sleep(10);
        }
        assertTrue(PlayStore.play.owned.isEmpty());
        // bought before the game could report it: handed to the game again on resume
        PlayStore.play.grant("jp.cyriria.odins", "gem_100", "d-3");
        PurchaseUnityService.getProductList(PRODUCTS, PlayStore.publicKey());
        awaitReply("PurchaseHandler", "DidGetProductList");
        // Resuming reports the granted d-3 purchase through DidCreate, then ends with
        // DidResumeComplete.
        PurchaseUnityService.resumePendingList();
        assertEquals("d-3", new JSONObject(awaitReply("PurchaseHandler", "DidCreate")).getString("deposit_id"));
        awaitReply("PurchaseHandler", "DidResumeComplete");
    }

    @Test
    public void localNotificationWithSound() throws Exception {
        // Id 3 has a sound file and id 4 is cancelled before it is due, so only id 3 is posted,
        // its sound being the raw resource without the .mp3 extension.
        PushUnityService.scheduleLocalNotification("stamina", 0, "se_click.mp3", 3);
        PushUnityService.scheduleLocalNotification("never", 0, "default", 4);
        PushUnityService.cancelLocalNotification(4);
        Thread.sleep(5);
        Screens.fireDueAlarms();
        for (int i = 0; i < 20; i++) {
            Screens.pump();
        }
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getNotification(3);
        assertEquals("stamina", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(notification.sound.toString().endsWith("/raw/se_click"));
    }

    @Test
    public void permissionCheckAndRequest() throws Exception {
        String[] storage = {"android.permission.WRITE_EXTERNAL_STORAGE"};
        // Storage is not granted at first; granting it in the dialog makes the request answer
        // true.
        PermissionService.hasPermission(storage);
        assertEquals(false, new JSONArray(awaitReply("PermissionHandler", "DidCheck")).getJSONObject(0).getBoolean("result"));
        PermissionService.requestPermission(storage);
        AppHarness.awaitPermissionDialog();
        Screens.answerPermissions(true);
        assertEquals(true, new JSONObject(awaitReply("PermissionHandler", "DidRequest")).getBoolean("result"));
    }
}
