/*
 * Tests Google Play products and purchases after a device sign-in. It covers the product lists, a
 * purchase refused because the store fake does not pay, and a paid purchase that credits the
 * wallet and is consumed. It also covers a purchase granted before the app ran, which resuming
 * sends to the server and consumes. Consumption ends after the reply, so the tests pump the main
 * looper until the store fake owns nothing, up to 300 rounds of 10 ms.
 */
package jp.cyriria.sdk.unity.services;

import static jp.cyriria.testing.AppHarness.authorize;
import static jp.cyriria.testing.AppHarness.awaitReply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import jp.cyriria.host.AppTestRunner;
import jp.cyriria.host.PlayStore;
import jp.cyriria.host.Screens;
import jp.cyriria.sdk.unity.activities.CustomActivity;
import jp.cyriria.testing.AppHarness;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Products and purchases through Google Play (the config's store). */
@RunWith(AppTestRunner.class)
public class PurchaseServiceTest {

    AppHarness app = new AppHarness();
    String guid;

    @Before
    public void setUp() throws Exception {
        app.launch();
        guid = authorize().getString("guid");
    }

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void productListsFromServerAndStore() throws Exception {
        PurchaseService.getProductList();
        // The server's list holds two products and the full list three; awaitReply removes each
        // reply it returns, so the second wait sees only the new one.
        assertEquals(2, new JSONObject(awaitReply("PurchaseHandler", "DidGetProductList")).getInt("total_count"));
        PurchaseService.getAllProductList();
        assertEquals(3, new JSONObject(awaitReply("PurchaseHandler", "DidGetProductList")).getInt("total_count"));
    }

    @Test
    public void unpaidPurchaseFails() throws Exception {
        PurchaseService.create("gem_100");
        assertEquals(21203, new JSONObject(awaitReply("PurchaseHandler", "DidFail")).getInt("code"));
        // Waits until CustomActivity is in front again before checking that no receipt reached the
        // server.
        AppHarness.awaitFront(CustomActivity.class);
        assertTrue(app.server.receipts.isEmpty());
    }

    @Test
    public void paidPurchaseCreditsTheWalletAndIsConsumed() throws Exception {
        PlayStore.play.pays = true;
        PurchaseService.create("gem_550");
        JSONObject created = new JSONObject(awaitReply("PurchaseHandler", "DidCreate"));
        assertEquals(550, created.getJSONObject("balance").getInt("paid_currency"));
        // DidCreate comes before consumption is done, so this loop waits up to about three seconds
        // for the store fake to own nothing.
        for (int i = 0; i < 300 && !PlayStore.play.owned.isEmpty(); i++) {
            Screens.pump();
            Thread.sleep(10);
        }
        assertTrue(PlayStore.play.owned.isEmpty());
        // Only one purchase was made, so the first stored receipt is the one to check.
        JSONObject receipt = app.server.receipts.values().iterator().next();
        assertEquals("gem_550", receipt.getString("product_id"));
        assertEquals("JPY", receipt.getString("local_money_type"));
    }

    @Test
    public void pendingPurchaseIsSentAndConsumedOnResume() throws Exception {
        String depositId = app.server.startDeposit(guid, "gem_100");
        // grant returns the purchase data as its first element; the server files the receipt under
        // its orderId, which is checked below.
        String order = new JSONObject(PlayStore.play.grant("jp.cyriria.odins", "gem_100", depositId)[0]).getString("orderId");
        // The product list is loaded before resuming, as in the other resume tests.
        PurchaseService.getProductList();
        awaitReply("PurchaseHandler", "DidGetProductList");
        PurchaseService.resumePendingList();
        for (int i = 0; i < 300 && !PlayStore.play.owned.isEmpty(); i++) {
            Screens.pump();
            Thread.sleep(10);
        }
        assertTrue(app.server.receipts.containsKey(order));
        assertTrue(PlayStore.play.owned.isEmpty());
        WalletService.balance();
        // Only the resumed gem_100 was deposited, so the paid balance is 100.
        assertEquals(100, new JSONObject(awaitReply("WalletHandler", "DidBalance")).getInt("paid_currency"));
    }
}
