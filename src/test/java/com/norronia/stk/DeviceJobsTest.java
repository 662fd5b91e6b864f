/*
 * Robolectric tests of the game activity's own jobs: the splash and startup permission, storage
 * denial dialogs, the back-key exit dialog, channel ids and country code, screenshot, clipboard,
 * battery level, and web view frames with and without a notch. Each test starts the game through
 * the base class. It then checks dialogs, started intents, logs or the UnitySendMessage lines the
 * app prints.
 */
package com.norronia.stk;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.setStaticField;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

public class DeviceJobsTest extends AppTestBase {
    /**
     * Consumes the next started-for-result intent, so each call looks at a new one.
     */
    private String nextAction(HmlDkmMainActivity a) {
        return shadowOf(a).getNextStartedActivityForResult().intent.getAction();
    }

    /**
     * Reads buttons from the most recently shown alert dialog.
     */
    private Button button(int which) {
        return ShadowAlertDialog.getLatestAlertDialog().getButton(which);
    }

    @Test
    public void startShowsSplashAsksStorageListensToBattery() throws Exception {
        var a = startGame();
        // The splash is the first child of the first view under the content frame.
        ViewGroup player = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        ImageView splash = (ImageView) player.getChildAt(0);
        assertEquals(com.shenml.twgp.R.drawable.img_splashscreen_0, shadowOf(splash.getDrawable()).getCreatedFromResId());
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        assertTrue(shadowOf(a.getApplication()).hasReceiverForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)));
        a.hideSplash();
        idle();
        // -1 means the splash has been removed from the player view.
        assertEquals(-1, player.indexOfChild(splash));
        // A second hideSplash must not log again, so the count stays at 1.
        a.hideSplash();
        idle();
        assertEquals(1, ShadowLog.getLogsForTag("HmlDkmMainActivity").stream().filter(l -> l.msg.contains("hideSplash")).count());
    }

    @Test
    public void storageDenialsAskAgainThenOfferSettings() throws Exception {
        var a = startGame();
        // Consumes the startup storage request, so the following checks concern
        // CheckNecessaryPermission's own request.
        nextAction(a); // the request at start
        assertFalse(a.CheckNecessaryPermission());
        // Denied with rationale gives a one-button confirm dialog that asks again.
        answerPermissions(a, false, true);
        assertEquals("確認", button(BUTTON_POSITIVE).getText());
        button(BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, nextAction(a));
        // Denied without rationale, the dialog now offers exit and settings.
        answerPermissions(a, false, false);
        assertEquals("退出 設定", button(BUTTON_POSITIVE).getText() + " " + button(BUTTON_NEGATIVE).getText());
        // The negative button opens this package's app details settings.
        button(BUTTON_NEGATIVE).performClick();
        idle();
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS package:com.shenml.twgp", settings.getAction() + " " + settings.getData());
        // A grant made outside the app lets the next check pass.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(a.CheckNecessaryPermission());
    }

    @Test
    public void backTellsTheGameExitDialogCancelsOrEnds() throws Exception {
        var a = startGame();
        // Both down and up are sent, as in a real key press.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        awaitOutput("UnitySendMessage(STKGameObject, onBackPressed, true)");
        // isBackPressed opens the exit dialog; its negative button keeps the game running.
        a.isBackPressed();
        button(BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing() || a.isFinishing());
        a.isBackPressed();
        button(BUTTON_POSITIVE).performClick();
        // The security manager turns System.exit into a SecurityException so the test JVM
        // survives. checkPermission allows everything, so setting it back to null still works.
        System.setSecurityManager(new SecurityManager() { // System.exit throws instead
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkExit(int status) { throw new SecurityException(); }
        });
        try {
            // The exit runs while the looper idles, which makes idle throw.
            assertThrows(SecurityException.class, this::idle);
        } finally {
            System.setSecurityManager(null);
        }
        // The activity finished and the process was killed before exit was reached.
        assertTrue(a.isFinishing() && ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void channelIdsAndCountryCode() throws Exception {
        var a = startGame();
        a.getChannelIds();
        awaitOutput("UnitySendMessage(STKGameObject, RecChannelIds, GameId=0&GamePkg=0&STKPartnerid=0&ServiceFlag=1001)");
        assertEquals("US", a.GetCountryCode()); // the locale's
        shadowOf(a.getSystemService(TelephonyManager.class)).setSimCountryIso("tw");
        // A SIM country overrides the locale and is uppercased: "tw" gives "TW".
        assertEquals("TW", a.GetCountryCode());
    }

    @Test
    public void capturerClipboardAndBatteryLevel() throws Exception {
        var a = startGame();
        a.gameCapturer();
        // The screenshot is saved as capturer.png in the app's files folder; bytes 1 to 3 of any
        // PNG spell "PNG".
        byte[] png = Files.readAllBytes(new File(a.getFilesDir(), "capturer.png").toPath());
        assertEquals("PNG", new String(png, 1, 3));
        HmlDkmMainActivity.clipboard = null; // as in a new process
        // With no saved clipboard the text comes back as the string "null".
        assertEquals("null", a.getTextFromClipboard());
        a.copyTextToClipboard("邀請碼 A1");
        assertEquals("邀請碼 A1", a.getTextFromClipboard());
        // Before any battery broadcast the level reads as 1.0.
        assertEquals(1.0f, a.GetSurplusBatteryLevel(), 0);
        // Level 45 of scale 100 gives 45 / 100 = 0.45.
        a.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100));
        idle();
        assertEquals(0.45f, a.GetSurplusBatteryLevel(), 1e-6);
    }

    @Test
    public void webViewFrameFromVisibleDisplayAndNotch() throws Exception {
        var a = startGame();
        // On a device without a notch, init logs the frame it computes, 835 by 470 at the origin.
        ThisUniWebViewInterface.thisInit("web", 0, 0, 1920, 1080);
        // setFrame logs its arguments exactly as given.
        ThisUniWebViewInterface.thisSetFrame("web", 1, 2, 3, 4);
        int sdk = Build.VERSION.SDK_INT;
        String maker = Build.MANUFACTURER;
        setStaticField(Build.class, "MANUFACTURER", "OPPO");
        setStaticField(Build.VERSION.class, "SDK_INT", 27);
        shadowOf(a.getPackageManager()).setSystemFeature("com.oppo.feature.screen.heteromorphism", true);
        // Once a notch is found, the same init starts at x 35 and is 35 narrower, 800 wide.
        ThisUniWebViewInterface.thisInit("web", 0, 0, 1920, 1080);
        // Restores the shared Build fields so later tests see the real device.
        setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        setStaticField(Build.class, "MANUFACTURER", maker);
        assertEquals("[init web frame x=0 y=0 w=835 h=470, setFrame web frame x=1 y=2 w=3 h=4, init web frame x=35 y=0 w=800 h=470]",
                ShadowLog.getLogsForTag("UniWebView").stream().map(l -> l.msg).toList().toString());
    }
}
