/*
 * Lets Unity code get an image file path in one of three ways: a plain gallery pick, a gallery
 * pick followed by a square crop, or a camera shot followed by a crop. Each flow first checks its
 * permissions and, if any are missing, requests them and stops. The host activity must forward its
 * permission callbacks to onRequestPermissionsResult and its activity results to
 * DealWithPhotoResult, using isPhoto to tell which request codes belong here. The flows share
 * static state: mactivity (set to null once a flow ends in a result or an error), PATH and
 * FILE_NAME, galleryCull and uritempFile. The final path is sent to the Unity object
 * GAME_OBJECT_NAME through its "GetImagePath" method.
 */
package com.norronia.manager;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.norronia.utils.PermissionUtil;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PhotoManager {
    /**
     * Each open method sets this to the app's external "files/fxgame/UpLoadImage" folder, and the
     * camera result and SaveBitmap both build their files from it, so it stays empty until one of
     * those open methods has run.
     */
    public static String PATH = "";//图片路径
    /**
     * Overwritten with a millisecond timestamp plus BACK_NAME on every camera open and every save,
     * so a timestamp of 1234 gives "1234.jpg". The camera result rebuilds the photo file from PATH
     * and the current value.
     */
    public static String FILE_NAME = "image" + ".jpg";
    public static String BACK_NAME = ".jpg";//拼接后缀
    public static final String IMAGE_UNSPECIFIED = "image/*";//图片类型
    /**
     * Activity request codes for this class; they differ from CAMERA_GET, EXTERNAL_STORAGE_GET and
     * VoiceManager's 125, so one result callback can route by code.
     */
    public static final int PHOTO_REQUEST_CODE = 2;// 相册
    public static final int PHOTO_REQUEST_CODE_CULL = 1;// 相册裁剪
    public static final int PHOTO_CAMERA = 3;// 拍照
    public static final int PHOTO_RESULT = 4;// 结果
    public static String GAME_OBJECT_NAME = "takePhoto";
    public static String PHOTO_ERROR = "上传照片失败";
    public static String CAMERA_ERROR = "打开相机失败";
    public static String RESOUCSE_ERRER = "请重启手机再试";
    public static final int CAMERA_GET = 123;
    public static final  int EXTERNAL_STORAGE_GET = 124;
    /**
     * Holds a single static instance and activity; the constructor also writes _instance, so
     * calling new directly replaces what GetInstance returns.
     */
    private static PhotoManager _instance;
    private static Activity mactivity;
    /**
     * Crop output location, read back when PHOTO_RESULT arrives.
     */
    private static Uri uritempFile = null;
    /**
     * Which picker a storage grant continues into: the cropping one, or the plain one.
     */
    private static boolean galleryCull;

    /**
     * Camera capture writes into external storage, so the camera flow checks and requests both
     * permissions together.
     */
    private String[] cameraPermissions = {Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private String[] storagePermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private String cameraTipTitle = "拍照权限不足";
    private String cameraTipMessage = "请在-应用设置-权限-中，开启相机权限";

    private String storageTipTitle = "存储权限不可用";
    private String storageTipMessage = "请在-应用设置-权限-中，开启存储权限";

    /**
     * Target file of the last camera capture; startPhotoZoom reuses it as the crop output, so the
     * crop overwrites the photo.
     */
    private File imgFile = null;

    /**
     * Kept so that a later successful permission check can dismiss a settings prompt that is still
     * showing.
     */
    private AlertDialog dialog;

    public PhotoManager(){
        _instance = this;
    }

    public static PhotoManager GetInstance(){
        if(_instance == null){
            _instance = new PhotoManager();
        }
        return _instance;
    }

    //图片切割
    public void OpenGalleryCull(Activity activity) {
        if(activity == null){
            return;
        }
        mactivity = activity;
        // Recorded before the permission request so that a later storage grant resumes the
        // cropping picker and not the plain one.
        galleryCull = true;
        if (!PermissionUtil.CheckPermisson(storagePermissions,mactivity)) {
            // The flow continues in onRequestPermissionsResult or DealWithPhotoResult with code
            // EXTERNAL_STORAGE_GET.
            ActivityCompat.requestPermissions(mactivity, storagePermissions, EXTERNAL_STORAGE_GET);
            return;
        }
        GotoGalleryCull();
    }

    private void GotoGalleryCull(){
        // Checked again because the permission callbacks call this directly.
        if (!PermissionUtil.CheckPermisson(storagePermissions,mactivity)) {
            return;
        }
        PATH = Environment.getExternalStorageDirectory().toString() + "/Android/data/" + mactivity.getPackageName() + "/files/fxgame/" + "UpLoadImage";
        File file = new File(PATH);
        if (!file.exists()) {
            file.mkdirs();
        }
        // The picked image comes back through DealWithPhotoResult with PHOTO_REQUEST_CODE_CULL and
        // goes on to the crop step.
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,IMAGE_UNSPECIFIED);
        mactivity.startActivityForResult(intent,PHOTO_REQUEST_CODE_CULL);
    }


    public void OpenGallery(Activity activity) {
        if(activity == null){
            return;
        }
        mactivity = activity;
        // A plain pick skips cropping; its result returns the picked file's own path.
        galleryCull = false;

        if (!PermissionUtil.CheckPermisson(storagePermissions,mactivity)) {
            ActivityCompat.requestPermissions(mactivity, storagePermissions, EXTERNAL_STORAGE_GET);
            return;
        }

        PATH = Environment.getExternalStorageDirectory().toString() + "/Android/data/" + mactivity.getPackageName() + "/files/fxgame/" + "UpLoadImage";
        File file = new File(PATH);
        if(!file.exists()) {
            file.mkdirs();
        }
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,IMAGE_UNSPECIFIED);
        // The result arrives with PHOTO_REQUEST_CODE and is resolved to a path by getImagePath.
        mactivity.startActivityForResult(intent, PHOTO_REQUEST_CODE);
    }


    public void OpenCamera(Activity activity) throws FileNotFoundException {
        mactivity = activity;

        if (!PermissionUtil.CheckPermisson(cameraPermissions,mactivity)) {
            ActivityCompat.requestPermissions(mactivity, cameraPermissions, CAMERA_GET);
            return;
        }
        // After a grant, the camera is reached again through GotoOpenCamera from either callback.
        GotoOpenCamera();
    }


    private void GotoOpenCamera(){
        if (!PermissionUtil.CheckPermisson(cameraPermissions,mactivity)) {
            return;
        }

        if (mactivity != null) {
            PATH = Environment.getExternalStorageDirectory().toString() + "/Android/data/" + mactivity.getPackageName() + "/files/fxgame/" + "UpLoadImage";
            File file = new File(PATH);
            if(!file.exists()) {
                file.mkdirs();
            }
            Intent intent_camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // A new name for each capture keeps earlier photos; the result handler finds the photo
            // by rebuilding PATH and FILE_NAME, so neither may change in between.
            FILE_NAME = System.currentTimeMillis() + BACK_NAME;
            imgFile = new File(PATH, FILE_NAME);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri mUri = FileProvider.getUriForFile(mactivity,mactivity.getPackageName()+".fileprovider",imgFile);
                if(mUri != null){
                    intent_camera.putExtra(MediaStore.EXTRA_OUTPUT,mUri);
                    intent_camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }else{
                Uri imgUri = Uri.fromFile(imgFile);
                if(imgUri != null){
                    intent_camera.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);
                }
            }
            mactivity.startActivityForResult(intent_camera, PHOTO_CAMERA);
        }
  }


    /**
     * Type 1 opens the app settings with CAMERA_GET and type 2 with EXTERNAL_STORAGE_GET, so
     * coming back from settings goes through DealWithPhotoResult, which checks the permission
     * again. Any other type shows the dialog, but its button starts nothing.
     */
    private void showDialogTipUserGoToAppSet(int type,String title,String message) {
        dialog = new AlertDialog.Builder(mactivity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("立即开启", (dialog, which) -> {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", mactivity.getPackageName(), null));
                    if(type == 1){
                        mactivity.startActivityForResult(intent, CAMERA_GET);
                    }else if(type == 2){
                        mactivity.startActivityForResult(intent, EXTERNAL_STORAGE_GET);
                    }
                })
                .setNegativeButton("取消", (dialog, which) -> {
                    dialog.dismiss();
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Routes by request code: permission codes first, then gallery, cull, camera and crop results
     * in turn; only one branch matches a given code.
     */
    public void DealWithPhotoResult(int requestCode, int resultCode, Intent data) {
        if(mactivity == null){
            return;
        }
        // These codes come back here when the user returns from the settings screen opened by the
        // dialog.
        if (requestCode == CAMERA_GET || requestCode == EXTERNAL_STORAGE_GET){
            // Below Android M this branch does nothing and simply returns.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String[] necessaryPermission = null;
                if(requestCode == CAMERA_GET){
                    necessaryPermission = cameraPermissions;
                }else if(requestCode == EXTERNAL_STORAGE_GET){
                    necessaryPermission = storagePermissions;
                }

                if (!PermissionUtil.CheckPermisson(necessaryPermission,mactivity)) {
                    if(requestCode == CAMERA_GET){
                        showDialogTipUserGoToAppSet(1,cameraTipTitle,cameraTipMessage);
                    }else{
                        showDialogTipUserGoToAppSet(2,storageTipTitle,storageTipMessage);
                    }
                } else {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if(requestCode == CAMERA_GET){
                        GotoOpenCamera();
                    }else if(galleryCull){
                        GotoGalleryCull();
                    }else{
                        // OpenGallery checks the permission again and rebuilds the folder before
                        // picking.
                        OpenGallery(mactivity);
                    }
                }
            }
            return;
        }

        // With EXTRA_OUTPUT set, the camera may return no intent, so only the camera code is
        // exempt. A null intent for any other code, crop results included, ends the flow with an
        // error toast.
        if (data == null && requestCode != PHOTO_CAMERA) {
            try {
                // Toast failures are swallowed so that the state is still cleared below.
                Toast.makeText(mactivity.getApplicationContext(), PHOTO_ERROR, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
            }
            mactivity = null;
            return;
        }


        //切割
        if (requestCode == PHOTO_REQUEST_CODE_CULL) {
            Uri uri = data.getData();
            if (uri != null) {
                // fromCamera is false, so the crop is written to the fixed small.jpg and not over
                // the picked image.
                startPhotoZoom(uri,false);
            } else {
                try {
                    Toast.makeText(mactivity.getApplicationContext(), PHOTO_ERROR, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                }
                mactivity = null;
            }
        }

        //图片
        if (requestCode == PHOTO_REQUEST_CODE) {
            Uri uri = data.getData();
            // A null URI or an unresolvable content row both lead to the error branch.
            String imagePath = uri == null ? null : getImagePath(uri);
            if (imagePath != null) {
                // The plain pick sends the original file path uncropped and ends the flow.
                UnityPlayer.UnitySendMessage(GAME_OBJECT_NAME, "GetImagePath", imagePath);
                mactivity = null;
            } else {
                try {
                    Toast.makeText(mactivity.getApplicationContext(), PHOTO_ERROR, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                }
                mactivity = null;
            }
        }

        //拍照
        if (requestCode == PHOTO_CAMERA) {
            File cameraImgFile = new File(PATH, FILE_NAME);
            // If the file is missing, nothing was written there, for example after the camera is
            // cancelled.
            if (!cameraImgFile.exists()) {
                try {
                    Toast.makeText(mactivity.getApplicationContext(), PHOTO_ERROR, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {

                }
                mactivity = null;
            } else {
                Uri fileUri;

                // Uses the same URI rule as GotoOpenCamera so the crop app can read the photo.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    fileUri = FileProvider.getUriForFile(mactivity,mactivity.getPackageName()+".fileprovider",cameraImgFile);
                }else{
                    fileUri = Uri.fromFile(cameraImgFile);
                }

                if (fileUri != null) {
                    startPhotoZoom(fileUri,true);
                } else {
                    try {
                        Toast.makeText(mactivity.getApplicationContext(), PHOTO_ERROR, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                    }
                    mactivity = null;
                }
            }
        }

        //结果
        if (requestCode == PHOTO_RESULT) {
            try {
                // Reads the cropped image back from uritempFile and decodes it. SaveBitmap then
                // writes it as a new timestamped JPEG, and the path sent is built from the
                // FILE_NAME that SaveBitmap has just set.
                InputStream inputStream = mactivity.getContentResolver().openInputStream(uritempFile);
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                if (SaveBitmap(bitmap)) {
                    UnityPlayer.UnitySendMessage(GAME_OBJECT_NAME, "GetImagePath", PATH + "/" + FILE_NAME);
                } else {
                    // SaveBitmap returns false only when its output stream cannot be opened.
                    Toast.makeText(mactivity.getApplicationContext(), RESOUCSE_ERRER, Toast.LENGTH_SHORT).show();
                }
                mactivity = null;
            } catch (IOException e) {
                Log.d("image", "@@@@@@@@@@@@@@@@@@@@@@我挂了");
                e.printStackTrace();
                Toast.makeText(mactivity.getApplicationContext(), PHOTO_ERROR, Toast.LENGTH_SHORT).show();
                mactivity = null;
            }

        }

    }


    /**
     * Returns false only if the output file cannot be opened; flush and close failures are printed
     * and it still returns true. Writes at JPEG quality 100.
     */
    private static boolean SaveBitmap(Bitmap bitmap) throws IOException {
        FileOutputStream out;
        try {
            File file = new File(PATH);
            if(!file.exists()) {
                file.mkdirs();
            }
            // A fresh timestamp name, so a saved result never overwrites the crop source or an
            // earlier upload.
            FILE_NAME = System.currentTimeMillis() + BACK_NAME;
            out = new FileOutputStream(PATH + "/" + FILE_NAME);
        }catch (FileNotFoundException e){
            e.printStackTrace();
            return false;
        }

        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        Log.v("tag","hello");
        try {
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Null and file schemes return the URI path directly, content URIs go through a MediaStore
     * query, and any other scheme returns null.
     */
    private static String getImagePath(Uri uri) {
        String path = null;

        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null) {
            path = uri.getPath();
        } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            path = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            // Content URIs are resolved through the MediaStore DATA column. The result stays null
            // when there is no activity, no cursor, no DATA column or no row.
            String[] projection = new String[]{MediaStore.Images.ImageColumns.DATA};
            Cursor cursor = null;
            if(mactivity != null){
                cursor= mactivity.getContentResolver().query(uri, projection, null, null, null);
                if (cursor != null) {
                    int columnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);//此处的用于判断URI是否为媒体的URI
                    if (columnIndex >= 0 && cursor.moveToFirst()) {
                        path = cursor.getString(columnIndex);
                    }
                    cursor.close();
                }
            }
        }
        return path;
    }


    /**
     * Asks the system crop activity for a 1:1 crop scaled to 200x200 pixels and saved as JPEG. The
     * result returns with PHOTO_RESULT.
     */
    private void startPhotoZoom(Uri uri,boolean fromCamera) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setDataAndType(uri, IMAGE_UNSPECIFIED);
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 200);
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        // With return-data false the crop is written to EXTRA_OUTPUT and no bitmap comes back in
        // the result intent, which is why PHOTO_RESULT reads uritempFile.
        intent.putExtra("return-data", false);

        if(fromCamera){
            // Camera crops overwrite the captured photo; gallery crops always go to the same
            // small.jpg, replacing the previous one.
            uritempFile = Uri.fromFile(imgFile);
        }else{
            uritempFile = Uri.parse("file://" + Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + mactivity.getPackageName() + "/files/fxgame/" + "UpLoadImage" + "/small.jpg");
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uritempFile);
        // If there is no activity, the intent is built but never started.
        if(mactivity != null){
            mactivity.startActivityForResult(intent, PHOTO_RESULT);
        }

    }

    /**
     * Only acts on Android M and above, and only while a flow holds an activity.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(mactivity == null){
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On refusal, the settings dialog is shown only when the system would still show a
            // rationale; otherwise nothing happens and the flow simply stops.
            if (PermissionUtil.RequestFaild(grantResults)) {
                if (PermissionUtil.ShouldShowRequestPermissionRationale(permissions,mactivity)) {
                    if(requestCode == CAMERA_GET){
                        showDialogTipUserGoToAppSet(1,cameraTipTitle,cameraTipMessage);
                    }else if(requestCode == EXTERNAL_STORAGE_GET){
                        showDialogTipUserGoToAppSet(2,storageTipTitle,storageTipMessage);
                    }
                }
            } else {
                // A storage grant continues into the picker that asked for it.
                if(requestCode == CAMERA_GET){
                    GotoOpenCamera();
                }else if(requestCode == EXTERNAL_STORAGE_GET){
                    if(galleryCull){
                        GotoGalleryCull();
                    }else if(PermissionUtil.CheckPermisson(storagePermissions,mactivity)){
                        OpenGallery(mactivity);
                    }
                }
            }
        }
    }

    /**
     * True for the six codes this class handles: four photo codes and two permission codes.
     */
    public boolean isPhoto(int requestCode){
        if(requestCode == PHOTO_REQUEST_CODE ||
                requestCode == PHOTO_REQUEST_CODE_CULL ||
                requestCode == PHOTO_CAMERA ||
                requestCode == PHOTO_RESULT ||
                requestCode == CAMERA_GET ||
                requestCode == EXTERNAL_STORAGE_GET){
            return true;
        }
        return false;
    }
}
