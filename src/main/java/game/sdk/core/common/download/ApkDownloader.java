/*
 * Downloads an APK on a background thread through a shared singleton. Each download call starts a
 * new thread and stores it in worker. Each thread keeps checking that it is still the current
 * worker. A later download or a cancel() therefore supersedes the running thread, which then stops
 * writing and calls no listener method.
 */
package game.sdk.core.common.download;

import game.sdk.core.common.util.StorageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ApkDownloader {

    private static final ApkDownloader INSTANCE = new ApkDownloader();

    /** The running download; cancel() clears it and the worker stops at its next read. */
    private volatile Thread worker;

    public static ApkDownloader getInstance() {
        return INSTANCE;
    }

    /**
     * Downloads url into &lt;root path&gt;/name.apk on a worker thread; the listener is called on that thread.
     */
    public void download(final String url, final String name, final DownloadListener listener) {
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    // Any status other than 200 is thrown and so ends in onFailed.
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) throw new Exception("HTTP " + conn.getResponseCode());
                    long total = conn.getContentLengthLong();
                    File dir = new File(StorageUtil.getRootPath());
                    dir.mkdirs();
                    File file = new File(dir, name + ".apk");
                    long done = 0;
                    int last = -1;
                    try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buf = new byte[8192];
                        int n;
                        while ((n = in.read(buf)) != -1) {
                            // This check runs after each read. A superseded thread returns here,
                            // and try-with-resources still closes both streams while finally
                            // disconnects.
                            if (worker != Thread.currentThread()) return;
                            out.write(buf, 0, n);
                            done += n;
                            // done is a long, so done * 100 cannot overflow; e.g. 1,048,576 of
                            // 4,194,304 bytes gives 25. An unknown length of -1 keeps the percent
                            // at 0.
                            int percent = total > 0 ? (int) (done * 100 / total) : 0;
                            // onProgress fires only when the whole percent changes, so at most 101
                            // times for a known length, and once with 0 for an unknown one.
                            if (percent != last) {
                                last = percent;
                                listener.onProgress(percent);
                            }
                        }
                    }
                    // A superseded thread reports neither completion nor failure.
                    if (worker == Thread.currentThread()) listener.onComplete(file);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (worker == Thread.currentThread()) listener.onFailed();
                } finally {
                    if (conn != null) conn.disconnect();
                }
            }
        });
        worker.start();
    }

    public void cancel() {
        worker = null;
    }

    public interface DownloadListener {
        void onFailed();

        void onProgress(int progress);

        void onComplete(File file);
    }
}
