/*
 * The device's activity manager (a stand-in, a Robolectric shadow): the memory of the processes
 * asked for, from this machine's kernel. The app's process is the JVM that runs it; no other
 * process of the device has memory.
 */
package jp.cyriria.host;

import android.app.ActivityManager;
import android.os.Debug;
import android.os.Process;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

@Implements(ActivityManager.class)
public class DeviceActivityManager extends ShadowActivityManager {

    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) {
            infos[i] = new Debug.MemoryInfo();
            if (pids[i] == Process.myPid()) {
                // Android reports PSS in every field, but this stub sets only otherPss, to this
                // JVM's RSS.
                infos[i].otherPss = (int) kilobytes("/proc/self/status", "VmRSS:");
            }
        }
        return infos;
    }

    /** A figure in kB of a /proc file's "key: n kB" line, or of a file that holds only n. */
    static long kilobytes(String file, String key) {
        try {
            for (String line : Files.readAllLines(Paths.get(file))) {
                if (line.startsWith(key)) {
                    return Long.parseLong(line.substring(key.length()).replace("kB", "").trim());
                }
            }
            return 0;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
