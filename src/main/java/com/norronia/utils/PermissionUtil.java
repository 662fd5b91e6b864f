/*
 * Checks and requests runtime permissions for an Activity, with a write-external-storage flow
 * built on top. InitStorage requests the permission under Storage_requestCode, and the activity's
 * permission result goes to StorageRightsTip, which re-checks the permission and shows one of two
 * dialogs. The retry dialog requests again with the same code, so the result returns to
 * StorageRightsTip and the cycle repeats until the user grants the permission or chooses never ask
 * again. The settings dialog then offers to quit the app or open its settings page. Below Android
 * 6.0 CheckPermisson reports granted and nothing is requested.
 */
package com.norronia.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionUtil {
    // 存储权限请求码
    public static int Storage_requestCode = 99990;

    /*
     * @name CheckPermisson  检查相应权限的授权情况
     * @param permission 需要检测的权限
     * @return true-表示拥有授权，false-尚未获得该权限授权
     * */
    public static boolean CheckPermisson(String[] permission, Activity context) {
        // A null activity counts as not granted rather than throwing.
        if (context == null) {
            return false;
        }
        // Before Android 6.0 permissions come with the install, so the loop is skipped; an empty
        // array also returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (int i = 0; i < permission.length; i++) {
                if (ContextCompat.checkSelfPermission(context.getApplicationContext(), permission[i]) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 判断权限请求是否成功或者失败
     *
     * @param grantResults 请求权限结果集
     * @return 请求结果为 失败或者不在届望范围 true 请求结果正确为 false
     */
    public static boolean RequestFaild(int[] grantResults) {
        // Returns true at the first entry that is not granted; an empty results array reports
        // success.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                //用户拒绝了授权
                return true;
            }
        }
        return false;
    }


    /**
     * name:ShouldShowRequestPermissionRationale 检查是否存在同时满足以下条件的权限
     * 1.没有授权
     * 2.不需要向用户显示解释（尚未请求过，或用户勾选了不再询问）
     *
     * @param permission 权限列表
     * @param mActivity  当前Activity
     * */
    public static Boolean ShouldShowRequestPermissionRationale(String[] permission, Activity mActivity) {
        // Returns true at the first permission that is ungranted and has no rationale, which
        // covers one never requested and one blocked with never ask again; granted permissions are
        // skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (int i = 0; i < permission.length; i++) {
                if (ContextCompat.checkSelfPermission(mActivity.getApplicationContext(), permission[i]) != PackageManager.PERMISSION_GRANTED) {
                    // 没有授权，且不需要显示解释
                    if (!mActivity.shouldShowRequestPermissionRationale(permission[i])) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * name:InitStorage 初始化并请求Storage权限
     *
     * @param activity 当前Activity
     * */
    public static void InitStorage(Activity activity) {
        if (activity != null) {
            //Android 6.0 +
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String[] permission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};// 要申请的权限
                // Requests only while ungranted, so a later call after a grant does nothing; the
                // answer arrives later in the activity's permission callback.
                if (ActivityCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // 未授权存储权限
                    ActivityCompat.requestPermissions(activity, permission, Storage_requestCode);
                }
            }
        }
    }

    /**
     * name:StorageRights 检查存储权限的情况，如果没有授权，则请求用户授权
     *
     * @param activity       当前Activity
     * @param grantResults   请求权限结果集
     * @param requestCode    请求码
     * @param permissions    请求的权限
     * */
    public static void StorageRightsTip(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        if (activity != null) {
            //Android 6.0 +
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Results for other request codes are ignored, and only the storage entry in
                // permissions is examined.
                if (requestCode == Storage_requestCode) {
                    for (int i = 0; i < permissions.length; i++) {
                        String permission = permissions[i];
                        if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            // Reads the live permission state rather than grantResults, so a
                            // dialog appears only if the permission is still missing now.
                            if (ActivityCompat.checkSelfPermission(activity.getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                                // 未授权存储权限
                                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {//判断是否需要向用户解释，用户点击了拒绝，但是还没有勾选“不再提示”
                                    //这里需要写一个对话框，提示缺少权限，请用户授权

                                    showRetryDialog(activity, Storage_requestCode, permission);
                                    Log.i("unity", "拒绝了权限请求:" + permission);
                                } else {
                                    //用户拒绝了，并勾选了“不再提示”
                                    //这里需要写一个对话框，引导用户去设置界面开启权限
                                    showSettingsDialog(activity, Storage_requestCode, permission);
                                    Log.i("unity", "拒绝了权限请求，并设置了下次不提示:" + permission);
                                }
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * 弹出对话框提醒用户是否重试开启，需要继续提醒用户授权，这里可以根据项目需求决定，
     * 如果有些权限不开启不影响后续代码执行，不开启也没关系，（一般默认拒绝两次以后，就不用一直打扰人家）
     * 如果你们项目的权限一个都不能少，那这里第一次先提醒用户需要开启授权，如果不开启，直接关闭应用/关闭当前activity
     *
     * @param context     当前Activity
     * @param requestCode 请求码
     * @param permission  请求的权限
     */
    private static void showRetryDialog(final Activity context, final int requestCode, final String permission) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("提示").setMessage("當前應用缺少必要許可權【照片、媒體內容、檔案】，應用將無法加載存儲遊戲資源，無法確保更新資源成功存儲到手機用戶端，無法正常運行遊戲.");
        builder.setPositiveButton("確認", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Re-requests under the same code, so the outcome routes back through
                // StorageRightsTip.
                ActivityCompat.requestPermissions(context, new String[]{permission}, requestCode);
            }
        });
        builder.show();
    }

    /**
     * 不再提示权限时的展示对话框
     *
     * @param context    当前Activity
     * @param permission 请求的权限
     */
    private static void showSettingsDialog(final Activity context, int requestCode, final String permission) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("提示").setMessage("當前應用缺少必要許可權【照片、媒體內容、檔案】，應用將無法加載存儲遊戲資源，無法確保更新資源成功存儲到手機用戶端，無法正常運行遊戲.");
        builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Finishes the activity and then kills the app's own process.
                context.finish();
                Process.killProcess(Process.myPid());
                System.exit(0);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("設定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                intent.setData(uri);
                // Opens this app's details page in system settings; the return arrives in
                // onActivityResult with this request code, not in the permission callback.
                context.startActivityForResult(intent, requestCode);
            }
        });
        builder.show();
    }
}
