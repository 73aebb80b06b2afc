/*
 * Checks that Platform.init reads its values from two places. Store, app version and country come
 * from the build configuration. Guid and language come from the bridge preferences the test writes
 * beforehand, and no session is set.
 */
package jp.cyriria.sdk.unity.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import jp.cyriria.host.AppTestRunner;
import jp.cyriria.testing.AppHarness;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class PlatformTest {

    AppHarness app = new AppHarness();

    @org.junit.After
    public void tearDown() {
        app.close();
    }

    @Before
    public void setUp() throws Exception {
        app.launch();
    }

    @Test
    public void initAnswersFromConfigAndStoredSession() {
        // commit writes synchronously, so the stored guid and language are in place before init
        // reads them.
        app.controller.get().getSharedPreferences("CYRIRIA_BRIDGE_PREFERENCE", Context.MODE_PRIVATE).edit()
                .putString("guid", "g-stored").putString("language", "ja").commit();
        Platform.init();
        assertEquals("GooglePlay", Platform.getStore());
        assertEquals("1.0.0", Platform.getAppVersion());
        assertEquals("us", Platform.getCountry());
        assertEquals("g-stored", Platform.getGuid());
        assertEquals("ja", Platform.getLanguage());
        assertNull(Platform.getSession());
    }
}
