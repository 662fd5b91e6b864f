package com.norronia.stk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import sdkserver.SdkServer;

/**
 * Runs the app under Robolectric with the SDK server stand-in at the manifest's port, and keeps
 * what the app prints (the UnitySendMessage lines).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static SdkServer server;
    private final PrintStream stdout = System.out;
    protected final ByteArrayOutputStream output = new ByteArrayOutputStream();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new SdkServer(8719, null);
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
        }, true));
    }

    @After
    public void restoreOutput() {
        System.setOut(stdout);
    }

    /**
     * Runs the main looper until the app has printed text, for at most ten seconds.
     */
    protected void awaitOutput(String text) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (output.toString().contains(text)) {
                return;
            }
            Thread.sleep(20);
        }
        fail("never printed: " + text + "\nprinted: " + output);
    }
}
