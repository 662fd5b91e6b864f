/*
 * Robolectric tests of the game's device managers: notch detection, gallery and camera photos with
 * cropping, battery temperature and voice permissions. Each test starts the game through the base
 * class and answers permission prompts and started-for-result activities by hand. It then checks
 * the UnitySendMessage lines or toasts the app prints. The photo tests end by checking that the
 * cropped picture is saved as a JPEG in the photo folder.
 */
package com.norronia.manager;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.setStaticField;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;

import com.norronia.stk.AppTestBase;
import com.norronia.stk.HmlDkmMainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

public class ManagersTest extends AppTestBase {
    private final PhotoManager photos = PhotoManager.GetInstance();
    /**
     * A file URI pick result. The gallery flow reports its path back unchanged.
     */
    private final Intent picked = new Intent().setData(Uri.parse("file:///sdcard/DCIM/a.jpg"));

    /**
     * Grants the storage request made at start, so later permission answers reach the managers'
     * own requests.
     */
    private HmlDkmMainActivity game() throws Exception {
        var a = startGame();
        answerPermissions(a, true, false);
        return a;
    }

    /** Answers the newest activity started for a result. */
    private void answer(Activity a, String action, int code, Intent data) {
        // Consumes the request, so the next call sees a different one. The action check fails the
        // test if the app started something else.
        IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(action, request.intent.getAction());
        // idle runs the main-looper work that the result triggers.
        shadowOf(a).callOnActivityResult(request.requestCode, code, data);
        idle();
    }

    /** Answers as the crop screen does (picture in EXTRA_OUTPUT); awaits the saved JPEG. */
    private void cropAndAwaitJpeg(Activity a) throws Exception {
        // peek leaves the crop request queued, so answer below can consume it.
        IntentForResult crop = shadowOf(a).peekNextStartedActivityForResult();
        // Writes an 8 by 8 JPEG into the file the crop intent names, as a crop screen would,
        // because the app reads the picture from that file.
        try (OutputStream out = new FileOutputStream(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        answer(a, "com.android.camera.action.CROP", RESULT_OK, new Intent());
        awaitOutput("UnitySendMessage(takePhoto, GetImagePath, " + PhotoManager.PATH + "/" + PhotoManager.FILE_NAME + ")");
        byte[] jpeg = Files.readAllBytes(Paths.get(PhotoManager.PATH, PhotoManager.FILE_NAME));
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the saved file is really a JPEG and sits
        // under the expected upload folder.
        assertTrue(PhotoManager.PATH.endsWith("/files/fxgame/UpLoadImage") && jpeg[0] == (byte) 0xFF && jpeg[1] == (byte) 0xD8);
    }

    @Test
    public void notchSentOnlyForAMatchedMakerOnASupportedOs() throws Exception {
        var a = startGame();
        // Build fields are static and shared across tests, so the originals are kept here and put
        // back at the end.
        int sdk = Build.VERSION.SDK_INT;
        String maker = Build.MANUFACTURER;
        setStaticField(Build.class, "MANUFACTURER", "OPPO");
        shadowOf(a.getPackageManager()).setSystemFeature("com.oppo.feature.screen.heteromorphism", true);
        // The maker matches and its notch feature is present, but level 25 is too old, so no notch
        // is found.
        setStaticField(Build.VERSION.class, "SDK_INT", 25);
        a.ScreenAdaptation();
        assertFalse(a.IsScerrnAdaptation());
        setStaticField(Build.VERSION.class, "SDK_INT", 27);
        // On level 27 an unmatched maker sends nothing at all.
        setStaticField(Build.class, "MANUFACTURER", "Acme");
        a.ScreenAdaptation();
        assertFalse(printed().contains("ScreenAdapation"));
        // Maker and level both match, so the notch is found.
        setStaticField(Build.class, "MANUFACTURER", "OPPO");
        a.ScreenAdaptation();
        assertTrue(a.IsScerrnAdaptation());
        setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        setStaticField(Build.class, "MANUFACTURER", maker);
        // printed accumulates output, and only the matched call above could have produced this
        // line.
        awaitOutput("UnitySendMessage(ScreenAdapation, ScreenAdaptation, 200|24.0)"); // status bar 24
    }

    @Test
    public void galleryGivesThePickedPathOrCropsToAJpeg() throws Exception {
        var a = game();
        // Denying storage makes the gallery ask for it before it picks.
        shadowOf(a.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        photos.OpenGallery(a);
        answerPermissions(a, true, false); // the picker that asked, not the cropping one
        answer(a, Intent.ACTION_PICK, RESULT_OK, picked);
        // A file URI's path is reported back unchanged.
        awaitOutput("UnitySendMessage(takePhoto, GetImagePath, /sdcard/DCIM/a.jpg)");
        photos.OpenGallery(a); // a content URI without the DATA column
        answer(a, Intent.ACTION_PICK, RESULT_OK, new Intent().setData(Uri.parse("content://com.shenml.twgp.fileprovider/external/a.jpg")));
        assertEquals(PhotoManager.PHOTO_ERROR, ShadowToast.getTextOfLatestToast());
        photos.OpenGallery(a);
        // A canceled pick with null data also ends in the error toast.
        answer(a, Intent.ACTION_PICK, RESULT_CANCELED, null);
        assertEquals(PhotoManager.PHOTO_ERROR, ShadowToast.getTextOfLatestToast());
        // The cropping variant sends the pick to a crop screen instead of reporting it.
        photos.OpenGalleryCull(a);
        answer(a, Intent.ACTION_PICK, RESULT_OK, picked);
        cropAndAwaitJpeg(a);
    }

    @Test
    public void cameraDeniedForGoodGoesToSettingsThenShootsAndCrops() throws Exception {
        var a = game();
        photos.OpenCamera(a);
        // Denied without rationale counts as denied for good, so a dialog offers the settings
        // screen.
        answerPermissions(a, false, false);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Granting before settings reports back lets the camera start as soon as the settings
        // result arrives.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answer(a, Settings.ACTION_APPLICATION_DETAILS_SETTINGS, RESULT_CANCELED, null);
        // The camera is told to write into a FileProvider URI whose last segment is the photo file
        // name.
        Uri shot = shadowOf(a).peekNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.shenml.twgp.fileprovider " + PhotoManager.FILE_NAME, shot.getAuthority() + " " + shot.getLastPathSegment());
        // Creates the file the camera would have written before the capture is answered.
        new File(PhotoManager.PATH, PhotoManager.FILE_NAME).createNewFile();
        // No result intent is passed, so the app has to find the picture at the output file it
        // chose.
        answer(a, MediaStore.ACTION_IMAGE_CAPTURE, RESULT_OK, null);
        cropAndAwaitJpeg(a);
    }

    @Test
    public void temperatureFollowsTheBatteryUntilStopped() throws Exception {
        var a = startGame();
        SensorTemperatureManager.GetInstance().StartGetTemperature(a);
        // The app forwards the raw EXTRA_TEMPERATURE value, 325, in tenths of a degree.
        a.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 325));
        awaitOutput("UnitySendMessage(Temperature, TemperatureBroadcast, 325)");
        SensorTemperatureManager.GetInstance().StopGetTemperature();
        a.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 330));
        idle();
        // After stopping, the receiver no longer forwards, so 330 never reaches the output.
        assertFalse(printed().contains("330"));
    }

    @Test
    public void voiceAsksWith125UnlessBothGranted() throws Exception {
        var a = game();
        // Without both permissions the check returns false and requests them with code VOICE_GET.
        assertFalse(VoiceManager.GetInstance().GetVoicePermissions());
        assertEquals(VoiceManager.VOICE_GET, shadowOf(a).getLastRequestedPermission().requestCode);
        // Granting both makes the next check return true.
        answerPermissions(a, true, false);
        assertTrue(VoiceManager.GetInstance().GetVoicePermissions());
    }
}
