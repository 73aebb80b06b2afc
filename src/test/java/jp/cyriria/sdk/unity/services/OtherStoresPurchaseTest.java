/*
 * Runs the purchase flow against three stores other than Google Play. Each test has the test
 * server name a store in the session, then checks that two products are listed. It buys once
 * unpaid and once paid, then sets up a gem_550 purchase that was left half done and resumes the
 * pending list. The store fakes keep state in static fields, so tearDown resets them. Every test
 * expects a paid balance of 650, which is 100 from the paid gem_100 plus 550 from the resumed
 * deposit.
 */
package jp.cyriria.sdk.unity.services;

import static jp.cyriria.testing.AppHarness.authorize;
import static jp.cyriria.testing.AppHarness.awaitReply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.Receipt;
import com.kddi.market.alml.lib.ALMLClient;

import jp.cyriria.host.AppTestRunner;
import jp.cyriria.host.PlayStore;
import jp.cyriria.host.Screens;
import jp.cyriria.testing.AppHarness;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The same purchase jobs when the session names Amazon, au Market or Rakuten as the store. */
@RunWith(AppTestRunner.class)
public class OtherStoresPurchaseTest {

    /**
     * A new harness for each test; launch in start replaces the server and clears the singletons,
     * and close stops that server.
     */
    AppHarness app = new AppHarness();
    String guid;

    @After
    public void tearDown() {
        // These flags and maps are static and outlive a test, so they are reset here; otherwise
        // the next test would start with a store that pays or with leftover receipts.
        PurchasingService.pays = false;
        PurchasingService.unfulfilled.clear();
        ALMLClient.pays = false;
        app.close();
    }

    void start(String store) throws Exception {
        app.launch();
        // Set after launch, which creates the server, and before authorize, so the session that
        // comes back names this store.
        app.server.store = store;
        guid = authorize().getString("guid");
        PurchaseService.getProductList();
        assertEquals(2, new JSONObject(awaitReply("PurchaseHandler", "DidGetProductList")).getInt("total_count"));
    }

    /** Unpaid, then paid: the second purchase credits the wallet. */
    void buy(Runnable pay) throws Exception {
        PurchaseService.create("gem_100");
        // The store fake does not pay yet, so the first attempt fails with the code expected here
        // and credits nothing.
        assertEquals(21203, new JSONObject(awaitReply("PurchaseHandler", "DidFail")).getInt("code"));
        // Switches the store fake to paying, so the second attempt gets DidCreate with 100 paid
        // currency.
        pay.run();
        PurchaseService.create("gem_100");
        assertEquals(100, new JSONObject(awaitReply("PurchaseHandler", "DidCreate")).getJSONObject("balance").getInt("paid_currency"));
    }

    int paid() throws Exception {
        WalletService.balance();
        return new JSONObject(awaitReply("WalletHandler", "DidBalance")).getInt("paid_currency");
    }

    /**
     * Pumps the main looper 100 times with 10 ms pauses, about one second, for work that sends no
     * reply the test could wait on.
     */
    void settle() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Screens.pump();
            Thread.sleep(10);
        }
    }

    @Test
    public void amazon() throws Exception {
        start("amazon");
        buy(() -> PurchasingService.pays = true);
        // The paid receipt was fulfilled, so no Amazon receipt is left open.
        assertTrue(PurchasingService.unfulfilled.isEmpty());
        // a receipt the app could not deposit before it stopped
        String depositId = app.server.startDeposit(guid, "gem_550");
        Receipt pending = new Receipt("r-pending", "gem_550", ProductType.CONSUMABLE);
        PurchasingService.unfulfilled.put(pending.getReceiptId(), pending);
        // Records the receipt id against the started deposit id in the Amazon deposit log, as the
        // app would have done before it stopped.
        jp.cyriria.sdk.services.PurchaseService.saveTransaction(RuntimeEnvironment.getApplication(),
                "amazon_consumable_deposit_log", pending.getReceiptId(), depositId);
        PurchaseService.resumePendingList();
        settle();
        assertTrue(PurchasingService.unfulfilled.isEmpty());
        // 100 from the paid purchase plus 550 from the resumed gem_550 deposit.
        assertEquals(650, paid());
        // No PurchaseHandler message is left in the queue, so the resumed deposit was completed
        // without a reply to the game.
        assertTrue(!AppHarness.replies().contains("PurchaseHandler"));
    }

    @Test
    public void auMarket() throws Exception {
        start("auMarket");
        buy(() -> ALMLClient.pays = true);
        assertTrue(ALMLClient.issued.isEmpty());
        // a receipt issued before the app stopped, logged but not yet deposited
        String depositId = app.server.startDeposit(guid, "gem_550");
        android.content.Context context = RuntimeEnvironment.getApplication();
        // For au Market the log maps the signature to the deposit id, and a detail record keyed by
        // the deposit id holds the signature, product, deposit id and receipt; the check that the
        // server received sig-pending depends on this pair.
        jp.cyriria.sdk.services.PurchaseService.saveTransaction(context, "aumarket_consumable_deposit_log", "sig-pending", depositId);
        jp.cyriria.sdk.services.PurchaseService.savePaymentDetail(context, "aumarket_consumable_deposit_detail", depositId,
                new JSONObject().put("signature", "sig-pending").put("product_id", "gem_550").put("deposit_id", depositId)
                        .put("receipt", "{\"item_id\":\"gem_550\"}").toString());
        PurchaseService.resumePendingList();
        settle();
        assertEquals(650, paid());
        assertTrue(app.server.receipts.containsKey("sig-pending"));
    }

    @Test
    public void rakuten() throws Exception {
        start("Rakuten");
        buy(() -> PlayStore.rakuten.pays = true);
        String depositId = app.server.startDeposit(guid, "gem_550");
        // Rakuten gets no app-side log: the store fake owns gem_550 with the deposit id attached,
        // and the product list is loaded again before resuming, as in the Google Play resume test.
        PlayStore.rakuten.grant("jp.cyriria.odins", "gem_550", depositId);
        PurchaseService.getProductList();
        awaitReply("PurchaseHandler", "DidGetProductList");
        PurchaseService.resumePendingList();
        settle();
        // The resumed item was consumed, so the store fake owns nothing.
        assertTrue(PlayStore.rakuten.owned.isEmpty());
        assertEquals(650, paid());
    }
}
