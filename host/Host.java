/*
 * Drives the app under Robolectric from a script read on standard input. main runs the single
 * JUnit test. The test starts an SdkServer on the port of the manifest's sp_server_url and
 * launches the launcher activity. It then echoes each input line and hands it to perform. perform
 * runs a built-in command or calls a method by reflection. After each line, settle idles the main
 * looper and lets report print the activities, intents, dialogs, toasts and notifications that
 * followed. The activities deque mirrors the back stack, with the foreground activity at its head.
 * requester and lastForResult hold the last external start-for-result, so that a later result
 * command can answer it.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.messaging.RemoteMessage;
import com.zaldenia.sdk.GameFirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import sdkserver.SdkServer;

/**
 * The host: Robolectric plays Android and this class plays the Unity engine's scripts and the user.
 * It starts the launcher activity with the SDK server stand-in running at the manifest's setting,
 * then takes one line at a time from standard input (see README), runs the main looper until the
 * app is idle and prints what happened. SDK_LATEST_VERSION=VERSION in the environment starts the
 * server with that version as the newest; SDK_PAY_TYPE and SDK_BILLING_MODE set its pay type and
 * billing mode.
 */
@RunWith(RobolectricTestRunner.class)
public class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * push, peek and pop all work on the head, so the head is the foreground activity and
     * current() reads it from there.
     */
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    /**
     * Dialogs and notifications that report has already printed; add returns false for one already
     * held, which stops it being printed again.
     */
    private final Set<Object> printed = new HashSet<>();
    /**
     * Counts the deny answers for each permission; the count decides whether the rationale flag
     * stays on.
     */
    private final Map<String, Integer> denials = new HashMap<>();
    /**
     * Set by report when an external activity is started with a request code of zero or more, and
     * read by the result command; a result before any such start throws, and run catches it and
     * prints it as an error line.
     */
    private Activity requester;
    private ShadowActivity.IntentForResult lastForResult;
    /**
     * Total toasts already reported; report compares ShadowToast's running count with it.
     */
    private int toasts;
    private GameFirebaseMessagingService messaging;

    /**
     * Runs the test through JUnitCore, prints each failure's stack trace to standard error and
     * exits with 0 only when the run succeeded.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Host.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Sends android.util.Log output to standard output, so log lines appear among the host's
        // own lines.
        ShadowLog.stream = System.out;
        // So that the events the SDK tracks show.
        AppsFlyerLib.getInstance().setDebugLog(true);
        // Reads the same sp_server_url meta-data that ConfigManager gives the SDK, so the server
        // listens on the port the app calls; a URL with no explicit port gives -1 from getPort.
        String url = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString("sp_server_url");
        SdkServer server = new SdkServer(URI.create(url).getPort(), System.getenv("SDK_LATEST_VERSION"));
        if (System.getenv("SDK_PAY_TYPE") != null) server.setPayType(Integer.parseInt(System.getenv("SDK_PAY_TYPE")));
        if (System.getenv("SDK_BILLING_MODE") != null) server.setBillingMode(System.getenv("SDK_BILLING_MODE"));
        server.start();
        // Launching through start puts the launcher at the bottom of the stack; the first settle
        // lets startup work and server answers run before any input is read.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(launch);
        settle();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        // Blank lines are skipped without an echo; each other line is echoed with "> " and trimmed
        // before dispatch.
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().isEmpty()) {
                continue;
            }
            System.out.println("> " + line);
            try {
                perform(line.trim());
            } catch (InvocationTargetException e) {
                System.out.println("error: " + e.getCause());
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            settle();
        }
        server.stop();
    }

    private Activity current() {
        return activities.isEmpty() ? null : activities.peek().get();
    }

    /**
     * As Android does: the activity below is paused and stopped.
     */
    private void start(Intent intent) throws ClassNotFoundException {
        // The intent must name an explicit component; a class that is not an Activity throws
        // ClassCastException from asSubclass.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        if (!activities.isEmpty()) {
            // The old top is paused and stopped before the new one is pushed, so the lifecycle
            // runs in the order of a real launch.
            activities.peek().pause().stop();
        }
        // setup takes the new activity through create, start and resume and makes it visible.
        activities.push(Robolectric.buildActivity(type, intent).setup());
        System.out.println("activity started: " + type.getName());
    }

    private void perform(String line) throws Exception {
        // The first word picks the command and the rest, possibly empty, is its argument text; for
        // "battery 50 100 250" the command is "battery" and the text is "50 100 250". Unknown
        // words fall through to call.
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "grant":
            case "deny":
                answerPermissions(words[0].equals("grant"));
                return;
            case "result":
                String[] result = rest.split("\\s+");
                // result CODE [URI]: a code of -1 is RESULT_OK, and the optional URI becomes the
                // data of the result intent, which is otherwise null.
                Intent data = result.length > 1 ? new Intent().setData(Uri.parse(result[1])) : null;
                Uri output = lastForResult.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                // Only for an OK result to a request that carried EXTRA_OUTPUT: an 8x8 JPEG is
                // written to that URI so that the app finds a real picture.
                if (output != null && result[0].equals("-1")) { // a camera or crop app writes its picture there
                    try (OutputStream out = new FileOutputStream(app.getContentResolver().openFileDescriptor(output, "w").getFileDescriptor())) {
                        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
                    }
                }
                // Goes to the activity that was current when the request was seen, which may no
                // longer be the top one.
                shadowOf(requester).callOnActivityResult(lastForResult.requestCode, Integer.parseInt(result[0]), data);
                return;
            case "restart":
                // Takes the top activity away and back without destroying it.
                activities.peek().pause().stop().restart().resume();
                return;
            case "back":
                // Both the down and the up event are dispatched, as for a real key press.
                current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                return;
            case "click":
                click(rest);
                return;
            case "push":
                // push TITLE BODY [OPENTYPE]: words are split on whitespace, so a title or body
                // cannot hold spaces, and fewer than two words throws. gcm.n.e marks the bundle as
                // a notification message for RemoteMessage.
                String[] push = rest.split("\\s+");
                Bundle bundle = new Bundle();
                bundle.putString("gcm.n.e", "1");
                bundle.putString("gcm.n.title", push[0]);
                bundle.putString("gcm.n.body", push[1]);
                if (push.length > 2) {
                    bundle.putString("openType", push[2]);
                }
                messaging().onMessageReceived(new RemoteMessage(bundle));
                return;
            case "token":
                messaging().onNewToken(rest);
                return;
            case "battery":
                // battery LEVEL SCALE TEMP: for example, "battery 15 100 300" broadcasts a level
                // of 15 out of 100 and a temperature of 300 tenths of a degree.
                String[] battery = rest.split("\\s+");
                app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                        .putExtra(BatteryManager.EXTRA_LEVEL, Integer.parseInt(battery[0]))
                        .putExtra(BatteryManager.EXTRA_SCALE, Integer.parseInt(battery[1]))
                        .putExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.parseInt(battery[2])));
                return;
            default:
                call(words[0], rest);
        }
    }

    /**
     * Answers the request of the topmost activity that asked. A first denial leaves the rationale
     * to show; a second one is for good. Once the request is answered, it only grants or denies
     * (as in the app's settings).
     */
    private void answerPermissions(boolean grant) {
        // The deque's stream starts at the head, so this finds the topmost activity with a
        // recorded request; get() throws when no activity has asked.
        Activity activity = activities.stream().map(ActivityController::get)
                .filter(a -> shadowOf(a).getLastRequestedPermission() != null).findFirst().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Activity's private flag for an outstanding request; once the request is answered, later
        // answers only change the permission state and send no callback.
        boolean pending = ReflectionHelpers.getField(activity, "mHasCurrentPermissionsRequest");
        // A fresh int array is all zeros, which equals PERMISSION_GRANTED, so only denied entries
        // need setting.
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            String permission = request.requestedPermissions[i];
            if (grant) {
                shadowOf(app).grantPermissions(permission);
            } else {
                shadowOf(app).denyPermissions(permission);
                // First denial gives a count of 1 and turns the rationale on; the second and later
                // denials turn it off.
                int count = denials.merge(permission, 1, Integer::sum);
                shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, count == 1);
                results[i] = PackageManager.PERMISSION_DENIED;
            }
        }
        if (pending) {
            // Dispatched under the key that Activity uses for permission requests, which routes it
            // to onRequestPermissionsResult.
            shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        }
    }

    private void click(String text) {
        // Controls of a showing dialog are collected before the activity's, so when both show the
        // same exact text, the dialog's control is clicked.
        List<TextView> controls = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            shown(dialog.getWindow().getDecorView(), controls);
        }
        shown(current().getWindow().getDecorView(), controls);
        TextView view = controls.stream().filter(c -> text.equals(String.valueOf(c.getText()))).findFirst().orElse(null);
        if (view == null) {
            System.out.println("no control shows: " + text);
        } else {
            view.performClick();
        }
    }

    /**
     * Built and created once, so every push and token command reaches the same service object.
     */
    private GameFirebaseMessagingService messaging() {
        if (messaging == null) {
            messaging = Robolectric.buildService(GameFirebaseMessagingService.class).create().get();
        }
        return messaging;
    }

    /**
     * METHOD ARG… on the current activity, or CLASS.METHOD ARG… (static, or on CLASS.GetInstance()).
     * The last parameter takes the rest of the line.
     */
    private void call(String name, String rest) throws Exception {
        // Without a dot the target is the current activity. With one, as in "Foo.bar 1 2", the
        // class is loaded by name, and bar runs statically or on Foo.GetInstance().
        Class<?> type = current().getClass();
        Object target = current();
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            type = Class.forName(name.substring(0, dot));
            target = null;
            name = name.substring(dot + 1);
        }
        // getMethods lists public methods only, inherited ones included; the first whose name and
        // parameter count fit is used, so overloads with the same count cannot be told apart.
        for (Method method : type.getMethods()) {
            Class<?>[] parameters = method.getParameterTypes();
            // Splitting with the parameter count as limit leaves the rest of the line in the last
            // word: for a two-parameter say, "hello big world" gives "hello" and "big world". With
            // zero parameters the limit of 0 splits fully, so such a method matches only an empty
            // rest.
            String[] words = rest.isEmpty() ? new String[0] : rest.split("\\s+", parameters.length);
            if (!method.getName().equals(name) || words.length != parameters.length) {
                continue;
            }
            Object[] args = new Object[parameters.length];
            for (int i = 0; i < args.length; i++) {
                args[i] = parse(words[i], parameters[i]);
            }
            // GetInstance is looked up only when an instance method is picked on a named class.
            if (target == null && !Modifier.isStatic(method.getModifiers())) {
                target = type.getMethod("GetInstance").invoke(null);
            }
            Object value = method.invoke(target, args);
            // Non-void results are printed with println, so null shows as "null".
            if (method.getReturnType() != void.class) {
                System.out.println(value);
            }
            return;
        }
        System.out.println("no method: " + name + " with " + rest);
    }

    private Object parse(String word, Class<?> type) {
        // "activity" becomes the current activity for any parameter that can hold one, such as
        // Activity, Context or Object. Primitive types are parsed, and parseBoolean gives false
        // for anything but "true". All other types get the raw word.
        if (word.equals("activity") && type.isAssignableFrom(Activity.class)) {
            return current();
        } else if (type == int.class) {
            return Integer.parseInt(word);
        } else if (type == float.class) {
            return Float.parseFloat(word);
        } else if (type == double.class) {
            return Double.parseDouble(word);
        } else if (type == long.class) {
            return Long.parseLong(word);
        } else if (type == boolean.class) {
            return Boolean.parseBoolean(word);
        }
        return word;
    }

    /**
     * Runs the main looper until nothing new has happened for half a second (at most ten seconds),
     * so that server answers arrive, and prints what the app started or showed.
     */
    private void settle() throws Exception {
        // For example, if report finds something at 300 ms, quiet moves to 800 ms; the loop ends
        // after the first half second with no events, or at 10 s.
        long end = System.currentTimeMillis() + 10000;
        long quiet = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < Math.min(end, quiet)) {
            // Runs the main-looper tasks that are due; the short sleep lets other threads post
            // their answers before the next pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (report()) {
                quiet = System.currentTimeMillis() + 500;
            }
            Thread.sleep(20);
        }
    }

    private boolean report() throws ClassNotFoundException {
        boolean happened = false;
        // Finishing activities are torn down from the top; the one beneath is restarted and
        // resumed, and the loop runs again in case it is finishing too.
        while (current() != null && current().isFinishing()) {
            System.out.println("activity finished: " + activities.pop().pause().stop().destroy().get().getClass().getName());
            if (!activities.isEmpty()) {
                activities.peek().restart().resume();
            }
            happened = true;
        }
        List<ShadowActivity.IntentForResult> startedOnes = new ArrayList<>();
        // Inserting at index 0 reverses the order in which the shadow hands the starts out;
        // clearing afterwards keeps them from being seen again.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(app).getNextStartedActivityForResult()) != null; ) {
            startedOnes.add(0, next);
        }
        shadowOf(app).clearNextStartedActivities();
        for (ShadowActivity.IntentForResult started : startedOnes) {
            happened = true;
            Intent intent = started.intent;
            // Starts aimed at this app's own package are launched as real activities; all others
            // are only printed.
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                start(intent);
                continue;
            }
            // Permission requests are printed here and answered later by grant or deny.
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                System.out.println("permissions asked: " + String.join(", ", intent.getStringArrayExtra(
                        PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)) + " requestCode=" + started.requestCode);
                continue;
            }
            // A negative code means a plain startActivity; of several for-result starts, only the
            // last one is kept.
            if (started.requestCode >= 0) {
                requester = current();
                lastForResult = started;
            }
            System.out.println("intent: action=" + intent.getAction() + " data=" + intent.getData() + " type=" + intent.getType()
                    + " extras=" + (intent.getExtras() == null ? "{}" : intent.getExtras().keySet().stream()
                    .map(k -> k + "=" + intent.getExtras().get(k)).toList()) + " requestCode=" + started.requestCode);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is checked, and it is printed once per dialog object, with empty
        // texts left out of the joined line.
        if (dialog != null && dialog.isShowing() && printed.add(dialog)) {
            List<TextView> texts = new ArrayList<>();
            shown(dialog.getWindow().getDecorView(), texts);
            System.out.println("dialog: " + texts.stream().map(t -> String.valueOf(t.getText()))
                    .filter(t -> !t.isEmpty()).collect(Collectors.joining(" | ")));
            happened = true;
        }
        // Only the latest toast's text is printed, even when several were shown since the last
        // check.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            happened = true;
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each notification is printed once, with its title, text and the class its content intent
        // opens.
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (printed.add(notification)) {
                System.out.println("notification: " + notification.extras.get(Notification.EXTRA_TITLE) + " | "
                        + notification.extras.get(Notification.EXTRA_TEXT) + " -> "
                        + shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
                happened = true;
            }
        }
        return happened;
    }

    /**
     * The text views shown in the tree, in order (buttons are text views too).
     */
    private void shown(View view, List<TextView> found) {
        // isShown is false when this view or an ancestor is hidden, so hidden controls are left
        // out; the walk is depth-first, in child order.
        if (view instanceof TextView && view.isShown()) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                shown(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }
}
