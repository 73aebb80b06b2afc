/*
 * Tests wallet deposit, withdrawal and balance for a player who has just authorized. It also
 * checks the failures for overdrawing and for depositing an unknown item.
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

@RunWith(AppTestRunner.class)
public class WalletServiceTest {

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

    @Test
    public void depositWithdrawAndBalance() throws Exception {
        WalletService.deposit("login_bonus");
        // login_bonus adds 10 free currency; withdrawing 4 leaves 6 in currency, which therefore
        // includes the free amount, and the balance shows the same 6.
        assertEquals(10, new JSONObject(awaitReply("WalletHandler", "DidDeposit")).getJSONObject("balance").getInt("free_currency"));
        WalletService.withdraw(4, "potion", "order-1");
        assertEquals(6, new JSONObject(awaitReply("WalletHandler", "DidWithdraw")).getJSONObject("balance").getInt("currency"));
        WalletService.balance();
        assertEquals(6, new JSONObject(awaitReply("WalletHandler", "DidBalance")).getInt("currency"));
    }

    @Test
    public void overdrawAndUnknownItemFail() throws Exception {
        // A new player starts with nothing, so withdrawing 1 overdraws; depositing an item the
        // server lacks fails with a different code.
        WalletService.withdraw(1, "potion", "order-2");
        assertEquals(10300, new JSONObject(awaitReply("WalletHandler", "DidFail")).getInt("code"));
        WalletService.deposit("no_such_item");
        assertEquals(10100, new JSONObject(awaitReply("WalletHandler", "DidFail")).getInt("code"));
    }
}
