/*
 * Stand-in for the Unity host program, for the start. Under Robolectric it launches the
 * manifest's launcher activity with the manifest's Application, sets UnityPlayer.currentActivity
 * and reads a file of lines (system property "calls"):
 *   <class> <method> [args...]   calls that public static method by name, as Unity's
 *                                AndroidJavaClass.CallStatic does (an instance method: on one
 *                                object of the class, as an AndroidJavaObject) (String, int, boolean, and
 *                                String[] written a,b,c; "quote" an argument with spaces; - is null;
 *                                an Activity parameter gets the front activity; a HashMap is
 *                                written as a JSON object of strings)
 * The device's battery state comes as the system's sticky broadcast, its memory is this machine's,
 * its media player plays any sound; the app is installed with its manifest's normal permissions.
 *   pause | resume               the game goes to the background / comes back
 *   back                         the back key on the front activity (Unity's listener prints
 *                                "<- OnClickBackKey")
 *   click <id-name>              clicks that view of the front activity
 *   swipe left|right             a quick stroke across the front activity
 *   navigate [<url>]             the front web view goes to the URL; with none, the page on show
 *                                runs (the server's redirect, if it sends one, is followed)
 *   page                         prints the front activity and what its web view shows
 *   js <object> <method> [args]  the page calls a JavaScript object the app gave it (int[] a,b)
 *   push <message> <payload-json> [type] [sound]   a push arrives (GCM, or ADM for the amazon
 *                                store); a notification it posts prints as "<- notification ..."
 *   alarms                       the alarms that are due go off (wait lets time pass)
 *   tap                          the user taps the latest notification
 *   permission allow|deny        the user answers the system's permission dialog
 *   ngword <word>                the platform's operators add an NG word
 *   chatfilter <guid> [<message-id>]   they filter that sender, or one message of theirs
 *   rms <channel> <event> <json> the game's server sends an event to the channel's room (the full
 *                                channel name, e.g. dev.odins.cyriria.lobby)
 *   records                      prints the records the server's streams hold (action and chat logs)
 *   newdevice                    another device registers on the server ("-> guid")
 *   drop-sessions                the server forgets its sessions (they expire)
 *   wait <ms>                    lets that much time pass
 *   # ...                        a comment
 * The stand-in server (PlatformServer) runs where the config's serverUrl points, and the RMS
 * socket.io stand-in (RmsServer) beside it; with
 * -Dstore=<name> its sessions name that store. -DuseKinesis=true runs as a build whose config
 * sets useKinesis.
 * ${last} in a line is the last "-> value"; ${GameObject.Method.key} that key of the latest such
 * reply. After each line it runs the main looper until the replies stop. Each UnitySendMessage is
 * printed by UnityPlayer as "GameObject.Method payload"; a call's return value as "-> value".
 */
package jp.cyriria.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.cyriria.sdk.models.internal.PlatformConfig;
import jp.cyriria.sdk.services.Platform;
import jp.cyriria.sdk.services.Platform_;
import jp.cyriria.sdk.unity.activities.CustomActivity;
import jp.cyriria.unity.plugin.OnClickBackKeyListener;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(AppTestRunner.class)
public class UnityHost {

    /** How long the replies must stay quiet before the next line is read. */
    static final long QUIET_MS = 1000;

    ActivityController<CustomActivity> controller;
    PlatformServer server;
    RmsServer rms;
    String last;

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls", "examples/calls.txt");
        server = startServer();
        rms = RmsServer.start();
        server.rmsUrl = rms.url();
        try {
            play(calls);
        } finally {
            server.stop();
            rms.stop();
        }
    }

    void play(String calls) throws Exception {
        if (Boolean.getBoolean("useKinesis")) {
            // a build whose config says useKinesis true: action logs go through STS and Kinesis
            Field config = Platform.class.getDeclaredField("config");
            config.setAccessible(true);
            Context app = RuntimeEnvironment.getApplication();
            ((PlatformConfig) config.get(Platform_.getInstance_(app))).useKinesis = true;
        }
        startDevice();
        controller = Screens.launch(CustomActivity.class);
        UnityPlayer.currentActivity = controller.get();
        // Unity's listener (an AndroidJavaProxy in the game) hears the back key
        CustomActivity.onClickBackKeyListener = new OnClickBackKeyListener() {
            @Override
            public void OnClickBackKey() {
                System.out.println("<- OnClickBackKey");
            }
        };
        settle();
        for (String line : Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                perform(tokens(substitute(line)));
            } catch (Exception e) {
                System.out.println("!! " + e);
                e.printStackTrace(System.out);
            }
            settle();
        }
    }

    /** Android's dangerous permissions: the user grants them in the system's permission dialog. */
    static final List<String> DANGEROUS_PERMISSIONS = Arrays.asList(("READ_CALENDAR WRITE_CALENDAR CAMERA"
            + " READ_CONTACTS WRITE_CONTACTS GET_ACCOUNTS ACCESS_FINE_LOCATION ACCESS_COARSE_LOCATION RECORD_AUDIO"
            + " READ_PHONE_STATE CALL_PHONE READ_CALL_LOG WRITE_CALL_LOG ADD_VOICEMAIL USE_SIP PROCESS_OUTGOING_CALLS"
            + " BODY_SENSORS SEND_SMS RECEIVE_SMS READ_SMS RECEIVE_WAP_PUSH RECEIVE_MMS READ_EXTERNAL_STORAGE"
            + " WRITE_EXTERNAL_STORAGE").split(" "));

    /**
     * The device (a stand-in): its battery, as the system's sticky broadcast tells it, its memory
     * as this machine's (DeviceActivityManager), a media player that plays any sound the app gives
     * it (one second long), and the stores' billing services (PlayStore). The app is installed:
     * the manifest's permissions are granted, but the dangerous ones, which wait for the user.
     */
    public static void startDevice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (String name : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions) {
            if (!DANGEROUS_PERMISSIONS.contains(name.replace("android.permission.", ""))) {
                shadowOf(app).grantPermissions(name);
            }
        }
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = DeviceActivityManager.kilobytes("/proc/meminfo", "MemTotal:") * 1024;
        memory.availMem = DeviceActivityManager.kilobytes("/proc/meminfo", "MemAvailable:") * 1024;
        memory.threshold = DeviceActivityManager.kilobytes("/proc/sys/vm/min_free_kbytes", "") * 1024;
        memory.lowMemory = memory.availMem < memory.threshold;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Screens.foreground(true);
        PlayStore.install(app);
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0).putExtra(BatteryManager.EXTRA_VOLTAGE, 3900)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 250);
        app.sendStickyBroadcast(battery);
    }

    /**
     * A push arrives, as the system's broadcast: GCM's, or ADM's when the store is amazon. A
     * notification it posts is printed.
     */
    public static void push(String message, String payload, String type, String sound) {
        Context app = RuntimeEnvironment.getApplication();
        boolean adm = Platform_.getInstance_(app).getStore().equals("amazon");
        Intent push = new Intent(adm ? "com.amazon.device.messaging.intent.RECEIVE" : "com.google.android.c2dm.intent.RECEIVE")
                .setPackage(app.getPackageName()).addCategory(app.getPackageName())
                .putExtra("message", message).putExtra("payload", payload);
        if (type != null && !type.equals("-")) {
            push.putExtra("type", type);
        }
        if (sound != null && !sound.equals("-")) {
            push.putExtra("sound", sound);
        }
        app.sendBroadcast(push);
    }

    /** Prints the notifications posted since the last call. */
    static void printNotifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (n.when != 0 && n.when > lastNotification) {
                lastNotification = n.when;
                System.out.println("<- notification \"" + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                        + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\" sound=" + n.sound
                        + " style=" + n.extras.getString(Notification.EXTRA_TEMPLATE));
            }
        }
    }

    static long lastNotification = 0;

    /** Starts the stand-in server where the app's config (serverUrl) points. */
    public static PlatformServer startServer() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        PlatformServer server = PlatformServer.start(config(app, "serverUrl"), config(app, "apiKey"));
        // -Dstore=amazon (auMarket, Rakuten): the sessions name that store
        server.store = System.getProperty("store");
        server.storeKey = PlayStore.publicKey();
        return server;
    }

    static String config(Context app, String name) {
        return app.getString(app.getResources().getIdentifier(name, "string", app.getPackageName()));
    }

    void perform(List<String> words) throws Exception {
        String first = words.get(0);
        if (first.equals("pause")) {
            controller.pause();
            Screens.foreground(false);
        } else if (first.equals("resume")) {
            Screens.foreground(true);
            controller.resume();
        } else if (first.equals("push")) {
            push(words.get(1), words.get(2), words.size() > 3 ? words.get(3) : null, words.size() > 4 ? words.get(4) : null);
        } else if (first.equals("alarms")) {
            Screens.fireDueAlarms();
        } else if (first.equals("tap")) {
            Screens.tapNotification();
        } else if (first.equals("permission")) {
            Screens.answerPermissions(words.get(1).equals("allow"));
        } else if (first.equals("back")) {
            Screens.back();
        } else if (first.equals("click")) {
            Screens.click(words.get(1));
        } else if (first.equals("swipe")) {
            Screens.swipe(words.get(1).equals("left"));
        } else if (first.equals("navigate")) {
            Screens.navigate(words.size() > 1 ? words.get(1) : null);
        } else if (first.equals("page")) {
            System.out.println("-> " + Screens.front().getClass().getSimpleName() + " " + Screens.page());
        } else if (first.equals("js")) {
            Screens.js(words.get(1), words.get(2), words.subList(3, words.size()));
        } else if (first.equals("ngword")) {
            synchronized (server) {
                server.ngWords.add(words.get(1));
            }
        } else if (first.equals("chatfilter")) {
            synchronized (server) {
                server.chatFilters.add(new JSONObject().put("guid", words.get(1))
                        .put("type", words.size() > 2 ? "message" : "guid").put("message_id", words.size() > 2 ? words.get(2) : ""));
            }
        } else if (first.equals("rms")) {
            System.out.println("-> delivered to " + rms.emit(words.get(1), words.get(2), new JSONObject(words.get(3))));
        } else if (first.equals("records")) {
            synchronized (server) {
                for (Map.Entry<String, List<JSONObject>> stream : server.streams.entrySet()) {
                    for (JSONObject record : stream.getValue()) {
                        System.out.println("<- " + stream.getKey() + " " + record);
                    }
                }
            }
        } else if (first.equals("newdevice")) {
            last = server.newDevice();
            System.out.println("-> " + last);
        } else if (first.equals("drop-sessions")) {
            server.dropSessions();
        } else if (first.equals("wait")) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(words.get(1))));
            Thread.sleep(Long.parseLong(words.get(1)));
        } else {
            final List<String> call = words;
            Object result = fromUnity(() -> callStatic(call.get(0), call.get(1), call.subList(2, call.size())));
            if (result != NO_VALUE) {
                last = String.valueOf(result);
                System.out.println("-> " + result);
            }
        }
    }

    static final Object NO_VALUE = new Object();

    /** Calls as Unity does, from a thread of its own, while Android's main looper runs on. */
    public static <T> T fromUnity(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<T>(call);
        new Thread(task, "UnityMain").start();
        while (!task.isDone()) {
            Screens.pump();
            Thread.sleep(5);
        }
        try {
            return task.get();
        } catch (ExecutionException e) {
            throw (Exception) e.getCause();
        }
    }

    /** Puts in ${last} and ${GameObject.Method.key} (that key of the latest such reply). */
    String substitute(String line) throws JSONException {
        Matcher m = Pattern.compile("\\$\\{([^}]*)\\}").matcher(line);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String name = m.group(1);
            String value = last;
            if (!name.equals("last")) {
                String[] parts = name.split("\\.", 3);
                value = null;
                synchronized (UnityPlayer.messages) {
                    for (String[] message : UnityPlayer.messages) {
                        if (message[0].equals(parts[0]) && message[1].equals(parts[1])) {
                            value = new JSONObject(message[2]).optString(parts[2]);
                        }
                    }
                }
            }
            m.appendReplacement(out, Matcher.quoteReplacement(String.valueOf(value)));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** Calls the public static method of that name whose parameter count fits the arguments. */
    static Object callStatic(String className, String methodName, List<String> args) throws Exception {
        Class<?> type = Class.forName(className);
        Method found = null;
        // Only the name and the parameter count pick the method. Unity's CallStatic builds a JNI
        // signature from the argument types, so overloads with the same count are told apart
        // there. Here the first such method that getMethods lists is kept, in no set order, unless
        // a later static one replaces an instance method.
        for (Method method : type.getMethods()) {
            // a static method first; else an instance method, called on the object Unity made of
            // the class (AndroidJavaObject)
            if (method.getName().equals(methodName) && method.getParameterCount() == args.size()
                    && (found == null || Modifier.isStatic(method.getModifiers()) && !Modifier.isStatic(found.getModifiers()))) {
                found = method;
            }
        }
        if (found == null) {
            throw new NoSuchMethodException(className + "." + methodName + " with " + args.size() + " arguments");
        }
        // Unity's AndroidJavaClass.CallStatic does not reach instance methods. Here one object per
        // class is made with its public no-argument constructor. That object is kept in objects
        // and used for every later instance call on that class. A class with no such constructor
        // fails with IllegalStateException.
        Object target = Modifier.isStatic(found.getModifiers()) ? null : objects.computeIfAbsent(type, UnityHost::newObject);
        Object result = found.invoke(target, arguments(found.getParameterTypes(), args));
        return found.getReturnType() == void.class ? NO_VALUE : result;
    }

    /** The call's words as the method's parameter types. */
    static Object[] arguments(Class<?>[] params, List<String> args) {
        Object[] values = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            values[i] = convert(params[i], args.get(i));
        }
        return values;
    }

    static final Map<Class<?>, Object> objects = new HashMap<Class<?>, Object>();

    static Object newObject(Class<?> type) {
        try {
            return type.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The words are converted according to the found method's parameter types, not according to
     * any type Unity would pass. An Activity parameter, or an Object parameter, always receives
     * the front activity, even when "-" is written. "-" gives null for every other type, including
     * int, where invoke then throws.
     */
    static Object convert(Class<?> type, String value) {
        if (type.isAssignableFrom(Activity.class)) {
            return front();
        } else if (value.equals("-")) {
            return null;
        } else if (type == int.class) {
            return Integer.parseInt(value);
        } else if (type == long.class) {
            return Long.parseLong(value);
        } else if (type == boolean.class) {
            return Boolean.parseBoolean(value);
        } else if (type == HashMap.class) {
            return jsonMap(value);
        } else if (type == int[].class) {
            String[] parts = value.split(",");
            int[] ints = new int[parts.length];
            for (int i = 0; i < parts.length; i++) {
                ints[i] = Integer.parseInt(parts[i].trim());
            }
            return ints;
        } else if (type == String[].class) {
            return value.isEmpty() ? new String[0] : value.split(",", -1);
        }
        return value;
    }

    /** A map (Unity's AndroidJavaObject of a HashMap) written as a JSON object of strings. */
    static HashMap<String, String> jsonMap(String json) {
        try {
            JSONObject object = new JSONObject(json);
            HashMap<String, String> map = new HashMap<String, String>();
            for (Iterator<String> keys = object.keys(); keys.hasNext();) {
                String key = keys.next();
                map.put(key, object.getString(key));
            }
            return map;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Words split on spaces; "a quoted word" keeps its spaces (\" inside stays a quote). */
    static List<String> tokens(String line) {
        List<String> words = new ArrayList<String>();
        StringBuilder word = null;
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted) {
                if (c == '\\' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    word.append('"');
                    i++;
                } else if (c == '"') {
                    quoted = false;
                } else {
                    word.append(c);
                }
            } else if (c == '"') {
                quoted = true;
                if (word == null) {
                    word = new StringBuilder();
                }
            } else if (Character.isWhitespace(c)) {
                if (word != null) {
                    words.add(word.toString());
                    word = null;
                }
            } else {
                if (word == null) {
                    word = new StringBuilder();
                }
                word.append(c);
            }
        }
        if (word != null) {
            words.add(word.toString());
        }
        return words;
    }

    /** Runs the main looper until no reply has come for QUIET_MS. */
    static void settle() throws InterruptedException {
        int seen = -1;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < QUIET_MS) {
            try {
                Screens.pump();
            } catch (RuntimeException e) {
                // what would end the app's process on a device
                System.out.println("!! the app crashed: " + e);
            }
            printNotifications();
            int count;
            synchronized (UnityPlayer.messages) {
                count = UnityPlayer.messages.size();
            }
            if (count != seen) {
                seen = count;
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(20);
        }
    }

    static Activity front() {
        return Screens.front();
    }
}
