/*
 * Streams an HTTP body into a file on the calling thread and posts each progress step, the
 * finished file or a failure to the listener through a handler on the main looper. cancel, called
 * from another thread, sets a flag the read loop checks before each read. A canceled or failed
 * download falls through to one shared ending that deletes the file and posts onFailed.
 */
package com.brineno.app.charge.network;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file on the caller's thread and reports to the listener on the main thread.
 */
public class FileDownloader {

    /**
     * Written by cancel on one thread and read by the loop on another, hence volatile. It is never
     * cleared, so after a cancel any later download on the same instance ends in onFailed.
     */
    private volatile boolean canceled;
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface DownloadListener {
        void onProgress(long size, long downloaded, int progress);
        void onFailed();
        void onDownloaded(File file);
    }

    /**
     * Writes folder + name + ".apk". Progress is reported in percent each time it changes. A
     * cancel, like any error, removes the partial file and is reported through onFailed.
     */
    public void download(String url, String name, String folder, final DownloadListener listener) {
        final File file = new File(folder + name + ".apk");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(HttpRequest.resolveUrl(url)).openConnection();
            // getContentLength gives -1 when the length is unknown; the percent guard below then
            // reports 0 throughout while size stays -1.
            final long size = connection.getContentLength();
            InputStream input = connection.getInputStream();
            OutputStream output = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long downloaded = 0;
                // -1 differs from every computed percent, so the first chunk always posts an
                // update.
                int lastProgress = -1;
                int count;
                while (!canceled && (count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                    downloaded += count;
                    // Copied into finals because the Runnable runs later on the main thread, after
                    // downloaded has moved on.
                    final long done = downloaded;
                    // Example: 4096 of 8192 bytes gives 409600 / 8192 = 50. downloaded is a long,
                    // so the multiply by 100 cannot overflow an int.
                    final int progress = size > 0 ? (int) (downloaded * 100 / size) : 0;
                    // Posting only on a change limits the posts to about 101 per download.
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onProgress(size, done, progress);
                            }
                        });
                    }
                }
            } finally {
                // Closing in finally releases the file even when read or write throws; that
                // exception then reaches the outer catch.
                output.close();
                input.close();
            }
            // A cancel that arrives after the last read still counts: the file is deleted and
            // onFailed is posted.
            if (!canceled) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDownloaded(file);
                    }
                });
                return;
            }
        } catch (Exception e) {
            // Reported below as a failure.
        } finally {
            if (connection != null) connection.disconnect();
        }
        // Reached on cancel or on any exception, including one thrown before the file was created,
        // in which case delete returns false.
        file.delete();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFailed();
            }
        });
    }

    public void cancel() {
        canceled = true;
    }
}
