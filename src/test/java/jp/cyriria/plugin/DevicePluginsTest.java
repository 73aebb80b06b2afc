/*
 * Exercises the device plugins on a launched activity. It compares the root check's verdict with
 * whether su actually runs here, checks that a clipboard copy lands on the clipboard, reads
 * battery and memory state, and checks that the back key reaches the static listener. Each test
 * launches the harness app first and closes it afterwards.
 */
package jp.cyriria.plugin;

import static jp.cyriria.testing.AppHarness.awaitReply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.KeyEvent;

import java.util.concurrent.atomic.AtomicInteger;

import jp.cyriria.host.AppTestRunner;
import jp.cyriria.host.UnityHost;
import jp.cyriria.plugin.clipboardmanager.ClipBoardManager;
import jp.cyriria.plugin.rootcheck.RootCheck;
import jp.cyriria.sdk.unity.activities.CustomActivity;
import jp.cyriria.testing.AppHarness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import plugin.deviceState.BatteryState;
import plugin.deviceState.MemoryState;

@RunWith(AppTestRunner.class)
public class DevicePluginsTest {

    AppHarness app = new AppHarness();
    CustomActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = app.launch();
    }

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void rootCheckTellsWhatSuDoesHere() throws Exception {
        // Pipes "id" through su in a shell. Exit status 0 means su exists and ran, which becomes
        // the expected verdict, so the test holds on rooted and unrooted hosts alike.
        Process su = new ProcessBuilder("sh", "-c", "echo 'exec id' | su").start();
        boolean rooted = su.waitFor() == 0;
        RootCheck.isRooted("Checker");
        // The verdict arrives as the string "true" or "false" on Checker's OnRootCheckFinished.
        assertEquals(String.valueOf(rooted), awaitReply("Checker", "OnRootCheckFinished"));
    }

    @Test
    public void textCopyPutsTextOnClipboard() {
        ClipBoardManager.textCopy("hello");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void batteryAndMemoryState() throws Exception {
        // Called before the battery plugin is initialized. The level 0.8, status 0, plugged -1 and
        // voltage 3.9 asserted below are what the plugin reads afterwards.
        UnityHost.startDevice();
        assertTrue(BatteryState.initialize(activity));
        assertEquals(0.8f, BatteryState.getLevel(), 0.001f);
        assertEquals(0, BatteryState.getStatus());
        assertEquals(-1, BatteryState.getPlugged());
        assertEquals(3.9f, BatteryState.getVoltage(), 0.001f);
        BatteryState.pause();
        MemoryState.initialize(activity);
        // The plugin reports the runtime's own maxMemory value as it is.
        assertEquals(Runtime.getRuntime().maxMemory(), MemoryState.getMaxJavaMemory());
        assertTrue(MemoryState.getAllAppUsedMemory() > 0);
        assertTrue(MemoryState.getCurrentAppUsedMemory() > 0);
    }

    @Test
    public void backKeyGoesToUnitysListener() {
        AtomicInteger clicks = new AtomicInteger();
        // The listener is a static field, so this counter stays in place beyond this activity.
        CustomActivity.onClickBackKeyListener = clicks::incrementAndGet;
        // The key is pressed down and then released, and exactly one click is expected from that
        // pair.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, clicks.get());
    }
}
