package com.norronia.stk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sdkserver.SdkServer;

/**
 * Runs the app under Robolectric with the SDK server stand-in at the manifest's port, and keeps
 * what the app prints (the UnitySendMessage lines).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static SdkServer server;
    protected static int port;
    private final PrintStream stdout = System.out;
    protected final ByteArrayOutputStream output = new ByteArrayOutputStream();

    /**
     * At the port of the manifest's sp_server_url.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        Matcher port = Pattern.compile("localhost:(\\d+)").matcher(new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml"))));
        port.find();
        AppTestBase.port = Integer.parseInt(port.group(1));
        server = new SdkServer(AppTestBase.port, null);
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void keepOutput() {
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                output.write(b);
                stdout.write(b);
            }
        }, true, StandardCharsets.UTF_8));
        ShadowLog.stream = System.out;
        // FileProvider keeps its roots across tests, while each test has its own storage folders.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    @After
    public void restoreOutput() {
        System.setOut(stdout);
    }

    /**
     * Starts the game's activity and waits until the SDK's init has reached the game.
     */
    protected HmlDkmMainActivity startGame() throws InterruptedException {
        HmlDkmMainActivity activity = Robolectric.buildActivity(HmlDkmMainActivity.class).setup().get();
        awaitOutput("RecInitMsg");
        return activity;
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the pending permission request: all granted, or all denied (for good unless rationale). */
    protected void answerPermissions(Activity activity, boolean grant, boolean rationale) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        for (String permission : request.requestedPermissions) {
            if (grant) {
                shadowOf(activity.getApplication()).grantPermissions(permission);
            } else {
                shadowOf(activity.getApplication()).denyPermissions(permission);
            }
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, rationale);
        }
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        idle();
    }

    /**
     * What the app has printed so far.
     */
    protected String printed() {
        return output.toString(StandardCharsets.UTF_8);
    }

    /**
     * Runs the main looper until the app has printed text (a UnitySendMessage or Log line).
     */
    protected void awaitOutput(String text) throws InterruptedException {
        await("printed " + text, () -> printed().contains(text));
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds.
     */
    protected void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("never " + what + "\nprinted: " + printed());
    }
}
