/*
 * Stand-in for the system's activity manager and the user's hands, for the start and the tests:
 * starts the activities the app asks for (explicit intents), pauses the one below, destroys the
 * finished ones and resumes the one below; starts the services it asks for; shows the store's
 * purchase screen (PlayStore); sets off due alarms; taps notifications; clicks, swipes and the back key on the front
 * activity; and, as no page script runs under Robolectric, plays a page: its redirect
 * (navigate) and its calls of the JavaScript objects the app gave it (js).
 */
package jp.cyriria.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

public class Screens {

    static final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();

    /** Starts the app with this activity in front. */
    public static <T extends Activity> ActivityController<T> launch(Class<T> type) {
        stack.clear();
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        stack.add(controller);
        return controller;
    }

    public static int stackSize() {
        return stack.size();
    }

    public static Activity front() {
        return stack.get(stack.size() - 1).get();
    }

    /** Runs the main looper a little and carries out the activity starts and finishes. */
    public static void pump() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
                permissionRequest = next;
                System.out.println("<- the system asks the user for " + String.join(",",
                        next.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));
                continue;
            }
            if (PlayStore.ACTION_PURCHASE.equals(next.getAction())) {
                continue; // the store's own screen, answered below
            }
            if (next.getComponent() == null) {
                System.out.println("<- opens outside the app: " + next.getData());
                continue;
            }
            try {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
                // Only the top activity is checked, with the single-top flag or launch mode; other
                // flags such as FLAG_ACTIVITY_CLEAR_TOP or FLAG_ACTIVITY_NEW_TASK are ignored,
                // unlike Android, which honours them.
                if (top.get().getClass() == type && ((next.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                        || launchMode(next.getComponent()) == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP)) {
                    top.pause().newIntent(next).resume();
                } else {
                    top.pause();
                    stack.add(Robolectric.buildActivity(type, next).setup());
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (next.getComponent() == null) {
                continue; // a binding, which the system answers through the bound binder
            }
            try {
                Class<? extends Service> type = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
                // Each start builds a new service and calls onCreate, with start id always 1;
                // Android creates a running service once and gives each onStartCommand a rising
                // start id.
                Robolectric.buildService(type, next).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        for (ActivityController<? extends Activity> controller : new ArrayList<ActivityController<? extends Activity>>(stack)) {
            org.robolectric.shadows.ShadowActivity.IntentSenderRequest request = shadowOf(controller.get()).getLastIntentSenderRequest();
            if (request != null && answered.add(request)) {
                PlayStore.purchaseScreen(controller.get(), request.requestCode);
            }
        }
        // Only finished activities at the front are destroyed, and never the last one; Android
        // also destroys finished activities below the top.
        while (stack.size() > 1 && front().isFinishing()) {
            stack.remove(stack.size() - 1).pause().stop().destroy();
            stack.get(stack.size() - 1).resume();
        }
    }

    static Intent permissionRequest;
    static final java.util.Set<Object> answered = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<Object, Boolean>());

    /** The permission dialog the system shows, or null. */
    public static Intent pendingPermissions() {
        return permissionRequest;
    }

    /** The user answers the system's permission dialog; the front activity hears the result. */
    public static void answerPermissions(boolean allow) {
        String[] names = permissionRequest.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            results[i] = allow ? android.content.pm.PackageManager.PERMISSION_GRANTED : android.content.pm.PackageManager.PERMISSION_DENIED;
        }
        if (allow) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        }
        Intent request = permissionRequest;
        permissionRequest = null;
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(front()).receiveResult(request, Activity.RESULT_OK, answer);
    }

    /** The app's process is in the foreground, or not (the game was paused). */
    public static void foreground(boolean front) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = RuntimeEnvironment.getApplication().getPackageName();
        process.importance = front ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setProcesses(java.util.Collections.singletonList(process));
    }

    /** The alarms that are due go off. */
    public static void fireDueAlarms() {
        android.app.AlarmManager alarms = (android.app.AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Every alarm is compared with wall-clock time, whatever its type; Android compares
            // ELAPSED_REALTIME alarms with the time since boot.
            if (alarm.triggerAtTime <= System.currentTimeMillis()) {
                shadowOf(alarms).fireAlarm(alarm);
            }
        }
    }

    /** The user taps the latest notification. */
    public static void tapNotification() throws Exception {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        Notification notification = all.get(all.size() - 1);
        // Clears every notification; Android removes only the tapped one, and only when it
        // auto-cancels.
        manager.cancelAll();
        notification.contentIntent.send();
    }

    static int launchMode(android.content.ComponentName component) {
        try {
            return RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(component, 0).launchMode;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return android.content.pm.ActivityInfo.LAUNCH_MULTIPLE;
        }
    }

    public static void back() {
        front().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        front().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Clicks the front activity's view of that id name. */
    public static void click(String idName) {
        Activity activity = front();
        View view = activity.findViewById(activity.getResources().getIdentifier(idName, "id", activity.getPackageName()));
        if (!view.isEnabled()) {
            System.out.println("<- " + idName + " is disabled");
            return;
        }
        view.performClick();
    }

    /** A quick horizontal stroke across the front activity. */
    public static void swipe(boolean left) {
        Activity activity = front();
        long t = SystemClock.uptimeMillis();
        float[] xs = left ? new float[] {600, 450, 300, 150} : new float[] {150, 300, 450, 600};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < xs.length; i++) {
            MotionEvent event = MotionEvent.obtain(t, t + i * 10, actions[i], xs[i], 400, 0);
            activity.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    static WebView webView() {
        Activity activity = front();
        return (WebView) activity.findViewById(activity.getResources().getIdentifier("webView", "id", activity.getPackageName()));
    }

    /** The URL or data the front web view shows. */
    public static String page() {
        if (webView() == null) {
            return "";
        }
        ShadowWebView web = shadowOf(webView());
        return web.getLastLoadedUrl() != null ? web.getLastLoadedUrl() : web.getLastLoadData().data;
    }

    /**
     * The front web view goes to the URL, as a link or a redirect would: the app's client may
     * take it, else the view loads it. With no URL, the page on show runs: if the server answers
     * it with a redirect, the view follows it.
     */
    public static void navigate(String url) throws Exception {
        WebView view = webView();
        ShadowWebView web = shadowOf(view);
        if (url == null) {
            HttpURLConnection page = (HttpURLConnection) new URL(web.getLastLoadedUrl()).openConnection();
            page.setInstanceFollowRedirects(false);
            Map<String, String> headers = web.getLastAdditionalHttpHeaders();
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    page.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            url = page.getResponseCode() / 100 == 3 ? page.getHeaderField("Location") : null;
            page.disconnect();
            if (url == null) {
                System.out.println("<- the page stays");
                return;
            }
        }
        System.out.println("<- navigates to " + url);
        if (!web.getWebViewClient().shouldOverrideUrlLoading(view, url)) {
            String from = web.getLastLoadedUrl();
            view.loadUrl(url);
            if (!view.canGoBack()) {
                web.pushEntryToHistory(from);
            }
            web.pushEntryToHistory(url);
        }
    }

    /** The page calls method of the JavaScript object name (only what the app exposed to it). */
    public static void js(String name, String methodName, List<String> args) throws Exception {
        WebView view = webView();
        Object object = shadowOf(view).getJavascriptInterface(name);
        if (object == null) {
            throw new IllegalStateException("the page has no JavaScript object " + name);
        }
        for (Method method : object.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(JavascriptInterface.class)
                    && method.getParameterCount() == args.size()) {
                String before = shadowOf(view).getLastLoadedUrl();
                method.invoke(object, UnityHost.arguments(method.getParameterTypes(), args));
                pump();
                String after = shadowOf(view).getLastLoadedUrl();
                if (after != null && !after.equals(before) && after.startsWith("javascript:")) {
                    System.out.println("<- " + after);
                }
                return;
            }
        }
        throw new NoSuchMethodException(name + "." + methodName + " is not open to pages");
    }
}
