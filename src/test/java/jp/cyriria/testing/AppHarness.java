package jp.cyriria.testing;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jp.cyriria.host.PlatformServer;
import jp.cyriria.host.Screens;
import jp.cyriria.host.UnityHost;
import jp.cyriria.sdk.unity.activities.CustomActivity;
import jp.cyriria.sdk.unity.services.AuthorizationService;

import org.json.JSONObject;

import org.robolectric.android.controller.ActivityController;

/**
 * Starts the game as the Unity host does, with fresh singletons, and waits for Unity replies.
 */
public class AppHarness {

    public ActivityController<CustomActivity> controller;
    public PlatformServer server;

    /** Drops the singletons a former test left (the classes stay loaded in the sandbox). */
    public static void resetSingletons() throws Exception {
        // The path is relative to the working directory, so tests must run from the module root,
        // where the compiled classes are.
        Path root = Paths.get("target/classes");
        List<Path> classes;
        try (Stream<Path> walk = Files.walk(root.resolve("jp/cyriria"))) {
            classes = walk.filter(p -> p.toString().endsWith(".class")).collect(Collectors.toList());
        }
        for (Path path : classes) {
            // For example, target/classes/jp/cyriria/host/UnityHost.class becomes
            // jp.cyriria.host.UnityHost, and nested classes keep their $ names.
            String name = root.relativize(path).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
            // Passing false leaves a class that no test has used yet uninitialized, so no static
            // initializer runs here.
            Class<?> type = Class.forName(name, false, AppHarness.class.getClassLoader());
            for (Field field : type.getDeclaredFields()) {
                int mod = field.getModifiers();
                // A static field of the class's own type is treated as its singleton. Final ones
                // are skipped because setting a static final field throws.
                if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                } else if (Modifier.isStatic(mod) && field.getName().equals("isInitializing")) {
                    field.setAccessible(true);
                    field.set(null, false);
                }
            }
        }
        // Other threads add replies, so every read and write of this list holds its lock.
        synchronized (UnityPlayer.messages) {
            UnityPlayer.messages.clear();
        }
    }

    public CustomActivity launch() throws Exception {
        return launch(() -> { });
    }

    /** Starts the game; before its activity starts, the step runs (on a build's other settings). */
    public CustomActivity launch(Runnable beforeStart) throws Exception {
        resetSingletons();
        server = UnityHost.startServer();
        UnityHost.startDevice();
        // This runs after the server and device exist but before the activity is created.
        beforeStart.run();
        controller = Screens.launch(CustomActivity.class);
        // During Screens.launch this still holds the former launch's activity, because
        // resetSingletons does not clear it.
        UnityPlayer.currentActivity = controller.get();
        return controller.get();
    }

    public void close() {
        if (server != null) {
            server.stop();
        }
    }

    /** Runs the main looper until an activity of the type is in front (a web view opens in a worker). */
    public static void awaitFront(Class<?> type) throws InterruptedException {
        // This waits at most 1000 rounds of 10 ms plus pumping. On timeout it returns without
        // failing, so callers must check the front activity.
        for (int i = 0; i < 1000 && !type.isInstance(Screens.front()); i++) {
            Screens.pump();
            Thread.sleep(10);
        }
        Screens.pump();
    }

    /** Runs the main looper until the system shows the permission dialog the app asked for. */
    public static void awaitPermissionDialog() throws InterruptedException {
        // This waits about 3 s at most and returns silently if no dialog is shown.
        for (int i = 0; i < 300 && Screens.pendingPermissions() == null; i++) {
            Screens.pump();
            Thread.sleep(10);
        }
    }

    /** Waits (running the main looper) for a reply to gameObject.method; returns its payload. */
    public static String awaitReply(String gameObject, String method) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Screens.pump();
            synchronized (UnityPlayer.messages) {
                for (String[] message : UnityPlayer.messages) {
                    if (message[0].equals(gameObject) && message[1].equals(method)) {
                        // Removing during the loop works only because the method returns at once.
                        // Each reply goes to one caller, earliest first.
                        UnityPlayer.messages.remove(message);
                        return message[2];
                    }
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no reply " + gameObject + "." + method + " in " + replies());
    }

    /** The game authorizes this device (a new one signs up); returns the DidAuthorize reply. */
    public static JSONObject authorize() throws Exception {
        AuthorizationService.authorizeWithDevice("ja");
        return new JSONObject(awaitReply("AuthorizationHandler", "DidAuthorize"));
    }

    /**
     * How many threads that ran code whose class name starts with prefix wait in a Looper, after
     * up to two seconds for them to be no more than most.
     */
    public static int looping(String prefix, int most) throws InterruptedException {
        int count = 0;
        // This checks up to 100 times, 20 ms apart. On timeout it returns the last count, even if
        // that is above most.
        for (int i = 0; i < 100; i++) {
            count = 0;
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                boolean loops = false;
                boolean ran = false;
                for (StackTraceElement frame : stack) {
                    loops |= frame.getClassName().equals("android.os.Looper") && frame.getMethodName().equals("loop");
                    ran |= frame.getClassName().startsWith(prefix);
                }
                count += loops && ran ? 1 : 0;
            }
            if (count <= most) {
                break;
            }
            Thread.sleep(20);
        }
        return count;
    }

    public static String replies() {
        synchronized (UnityPlayer.messages) {
            return UnityPlayer.messages.stream().map(m -> m[0] + "." + m[1] + " " + m[2]).collect(Collectors.joining("\n"));
        }
    }
}
