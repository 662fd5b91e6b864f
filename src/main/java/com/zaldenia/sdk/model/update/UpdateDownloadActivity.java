/*
 * Downloads a game update APK, shows its progress and then hands the finished file to the package
 * installer. baseInit reads the link from the "bundle" intent extra and starts ApkDownloader. The
 * listener posts its work to the UI thread with runOnUiThread before touching views or the
 * activity. The cancel button and a failed download both finish the activity, and onDestroy
 * cancels the download.
 */
package com.zaldenia.sdk.model.update;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;

import game.sdk.core.common.download.ApkDownloader;
import game.sdk.core.common.util.ActivityStackManager;
import game.sdk.core.common.util.LogUtil;
import game.sdk.core.common.util.StorageUtil;

import com.zaldenia.sdk.R;
import com.zaldenia.sdk.common.mvp.activity.CommonActivity;
import com.zaldenia.sdk.model.CommonPresenter;
import com.steven.fileprovider.FileProvider8;

import java.io.File;

public class UpdateDownloadActivity extends CommonActivity<CommonPresenter> {

    public Bundle downloadBundle;
    public String apkSavePath;

    public ProgressBar progressBar;

    @Override
    public void subscribeEvent(Object o) {
    }

    @Override
    public void baseInit() {
        // The bundle must carry "download_link"; a missing bundle makes the next getString call
        // throw.
        downloadBundle = getIntent().getBundleExtra("bundle");

        findViewById(R.id.sp_btn_update_cancel).setOnClickListener(this);

        progressBar = findViewById(R.id.sp_prog_download);

        apkSavePath = StorageUtil.getRootPath() + File.separator + "sampleco/data/" + getPackageName() + "/apk/game.apk";

        // "download" is passed to the downloader along with the link.
        ApkDownloader.getInstance().download(downloadBundle.getString("download_link"), "download", new ApkDownloader.DownloadListener() {
            @Override
            public void onFailed() {
                // As with cancel, the game goes on without the update
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ActivityStackManager.getInstance().finishActivity(UpdateDownloadActivity.this);
                    }
                });
            }

            @Override
            public void onProgress(int progress) {
                LogUtil.logValues("onDownloading=" + progress);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setProgress(progress);
                    }
                });
            }

            @Override
            public void onComplete(final File file) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The activity stays open after the installer is launched.
                        Intent i = new Intent(Intent.ACTION_VIEW);

                        // Open the downloaded APK with the package installer
                        FileProvider8.setIntentDataAndType(getApplicationContext(),
                                i, "application/vnd.android.package-archive", file, true);

                        startActivity(i);

                    }
                });

            }
        });
    }

    @Override
    public Object getLayoutViewId() {
        return R.layout.sp_fg_load_update;
    }

    @Override
    public CommonPresenter createPresenter() {
        return new CommonPresenter(this, this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Finishing here also triggers onDestroy, which stops the running download.
        if (v.getId() == R.id.sp_btn_update_cancel) {
            ActivityStackManager.getInstance().finishActivity(this);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns false without calling super, so Back does nothing here and the player must use
        // the cancel button.
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the download so its listener no longer works on a destroyed activity.
        ApkDownloader.getInstance().cancel();
    }
}
