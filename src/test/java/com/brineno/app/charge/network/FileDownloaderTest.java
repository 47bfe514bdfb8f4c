/*
 * Checks that cancelling a download midway is reported as a failure and leaves no file behind. A
 * local HttpServer, which the test points at through the charge.host property, announces a
 * 50000-byte body but sends only half and then blocks on the canceled latch. The test runs the
 * download on its own thread and pumps the main looper until a progress callback arrives, then
 * cancels and releases the server. After joining the thread it pumps the looper again so callbacks
 * posted after the cancel have run before the assertions.
 */
package com.brineno.app.charge.network;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server sends half of the file, then waits for the test to cancel. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * Only the length matters: 50000 bytes, of which the first 25000 are sent before the server
     * waits.
     */
    private static final byte[] APK = new byte[50000];
    /**
     * Counted down by the test after cancel() so the server can finish its exchange.
     */
    private static final CountDownLatch canceled = new CountDownLatch(1);
    private static HttpServer server;
    private static String previousHost;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Declaring the full length keeps the client expecting more bytes after the first
            // half, so the download is still in progress when it is cancelled.
            exchange.sendResponseHeaders(200, APK.length);
            OutputStream out = exchange.getResponseBody();
            out.write(APK, 0, APK.length / 2);
            out.flush();
            try {
                // The 10-second timeout keeps the handler from blocking forever if the test never
                // counts down. Write errors are ignored because the client may already have closed
                // the connection.
                canceled.await(10, TimeUnit.SECONDS);
                out.write(APK, APK.length / 2, APK.length - APK.length / 2);
            } catch (Exception ignored) {
            }
            exchange.close();
        });
        server.start();
        // The previous charge.host value is saved so stopServer can restore it, or clear it if it
        // was unset. Port 0 lets the system pick a free port.
        previousHost = System.getProperty("charge.host");
        System.setProperty("charge.host", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @AfterClass
    public static void stopServer() {
        if (previousHost == null) System.clearProperty("charge.host");
        else System.setProperty("charge.host", previousHost);
        server.stop(0);
    }

    @Test
    public void reportsCancelAsFailure() throws Exception {
        final Listener listener = new Listener();
        final String storage = folder.getRoot() + "/";
        final FileDownloader downloader = new FileDownloader();
        Thread thread = new Thread(() -> downloader.download("https://www.vendor.example/slow.apk", "12", storage, listener));
        thread.start();
        // Waits at most 200 × 25 ms = 5 s. A progress value of 0 or more means bytes have arrived,
        // so the cancel happens mid-stream.
        for (int i = 0; i < 200 && listener.progress < 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // Cancels before releasing the server, so the second half cannot arrive and complete the
        // file first.
        downloader.cancel();
        canceled.countDown();
        // The join is bounded by 10 seconds so a stuck download cannot hang the test.
        thread.join(10000);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(listener.failed);
        assertNull(listener.file);
        // The file name is built from the storage folder, the id "12" and ".apk"; no partial file
        // may remain under that name.
        assertFalse(new File(storage + "12.apk").exists());
    }

    private static class Listener implements FileDownloader.DownloadListener {
        /**
         * -1 means no progress callback has run yet, which is the condition the wait loop in the
         * test checks.
         */
        int progress = -1;
        boolean failed;
        File file;

        @Override
        public void onProgress(long size, long downloaded, int progress) {
            this.progress = progress;
        }

        @Override
        public void onFailed() {
            failed = true;
        }

        @Override
        public void onDownloaded(File file) {
            this.file = file;
        }
    }
}
