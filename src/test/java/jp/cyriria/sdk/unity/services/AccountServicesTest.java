/*
 * Runs the age-verification, terms and agreement services for an authorized user against the
 * harness server, reading each result from its handler's callback. Registration checks that the
 * birth month is valid. Agreeing needs at least one term, and a no-argument call accepts all of
 * them. Each agreement is fetched from the server once and then served from a cache.
 */
package jp.cyriria.sdk.unity.services;

import static jp.cyriria.testing.AppHarness.authorize;
import static jp.cyriria.testing.AppHarness.awaitReply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import jp.cyriria.host.AppTestRunner;
import jp.cyriria.testing.AppHarness;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Age verification, terms and agreements of the logged-in user. */
@RunWith(AppTestRunner.class)
public class AccountServicesTest {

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
    public void verifyAfterRegister() throws Exception {
        AgeVerificationService.verify();
        awaitReply("AgeVerificationHandler", "OnNotVerified");
        // Month 13 is refused with 20002. The valid 1999-12 is then stored and returned as
        // birthmonth by the next verify.
        AgeVerificationService.register("1999-13");
        assertEquals(20002, new JSONObject(awaitReply("AgeVerificationHandler", "DidFail")).getInt("code"));
        AgeVerificationService.register("1999-12");
        awaitReply("AgeVerificationHandler", "DidRegister");
        AgeVerificationService.verify();
        assertEquals("1999-12", new JSONObject(awaitReply("AgeVerificationHandler", "OnVerified")).getString("birthmonth"));
    }

    @Test
    public void agreeToChosenTermsOrAll() throws Exception {
        TermsService.getStatus();
        assertFalse(new JSONObject(awaitReply("TermsHandler", "DidGetStatus")).getBoolean("app"));
        // Agreeing to none of the four fails with 20010. The call below shows that the first and
        // fourth arguments are app and privacypolicy.
        TermsService.agree(false, false, false, false);
        assertEquals(20010, new JSONObject(awaitReply("TermsHandler", "DidFail")).getInt("code"));
        TermsService.agree(true, false, false, true);
        JSONObject terms = new JSONObject(awaitReply("TermsHandler", "DidAgree"));
        assertTrue(terms.getBoolean("app") && terms.getBoolean("privacypolicy"));
        assertFalse(terms.getBoolean("tradelaw") || terms.getBoolean("currency"));
        // The no-argument agree also accepts the rest, turning tradelaw and currency on.
        TermsService.agree();
        terms = new JSONObject(awaitReply("TermsHandler", "DidAgree"));
        assertTrue(terms.getBoolean("tradelaw") && terms.getBoolean("currency"));
    }

    @Test
    public void agreementsAreFetchedOnceThenCached() throws Exception {
        AgreementService.getTradeLaw();
        String first = awaitReply("AgreementHandler", "DidGet");
        assertEquals("tradelaw", new JSONObject(first).getString("type"));
        AgreementService.getTradeLaw();
        // The second getTradeLaw returns the identical string without a new request.
        assertEquals(first, awaitReply("AgreementHandler", "DidGet"));
        AgreementService.getUsePolicy();
        AgreementService.getCurrency();
        AgreementService.getPrivacyPolicy();
        // Three more replies, one for each type not fetched yet.
        for (int i = 0; i < 3; i++) {
            awaitReply("AgreementHandler", "DidGet");
        }
        // Four /agreement/ requests in total: trade law once plus the three others. The repeated
        // trade law call added none.
        assertEquals(4, app.server.requests.stream().filter(r -> r.contains("/agreement/")).count());
    }
}
