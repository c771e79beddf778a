/*
 * Robolectric tests run VideoDownloader against a loopback HttpServer that the constructor builds.
 * /ad.mp4 serves the sample video, /huge.mp4 announces a length over 25 MiB with no body, and
 * /slow.mp4 holds each request until the test releases it. download() starts a download and runs
 * the main looper until the listener records a result. record() checks that every callback arrives
 * on the main thread. requests counts the responses sent, so a test can show that a cached file
 * needed no request.
 */
package net.belvevo.sdk.rewardedad.internal.network;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import net.belvevo.sdk.rewardedad.internal.logger.ConsoleLogger;
import net.belvevo.sdk.rewardedad.internal.network.VideoDownloader.VideoDownloaderException.Error;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class VideoDownloaderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Results in arrival order; download() reads the entry added after the size it noted.
     */
    private final List<Object> results = new ArrayList<>();
    /**
     * Counts only requests that reach send(); an unmatched path such as /missing.mp4 gets the
     * server's own 404 and is not counted.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Counted down when a /slow.mp4 request reaches the server.
     */
    private final CountDownLatch arrived = new CountDownLatch(1);
    /**
     * Starts with no permits, so the /slow.mp4 handler blocks until the test releases one.
     */
    private final Semaphore go = new Semaphore(0);
    private final byte[] video;
    private final HttpServer server;
    private final VideoDownloader.Listener listener = new VideoDownloader.Listener() {
        @Override public void onSuccess(File file) { record(file); }
        @Override public void onFailure(Exception e) { record(e); }
    };

    public VideoDownloaderTest() throws IOException {
        try (InputStream in = getClass().getResourceAsStream("/sample.mp4")) {
            video = in.readAllBytes();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ad.mp4", ex -> send(ex, 200, video.length, video));
        // Announces 25 * 1024 * 1024 + 1 = 26,214,401 bytes, one byte over 25 MiB, but sends no
        // body.
        server.createContext("/huge.mp4", ex -> send(ex, 200, 25 * 1024 * 1024 + 1, new byte[0]));
        server.createContext("/slow.mp4", ex -> {
            arrived.countDown();
            // Blocks the server thread until go.release(), which lets the test cancel while the
            // request is still open.
            go.acquireUninterruptibly();
            send(ex, 200, video.length, video);
        });
        server.start();
    }

    private void send(HttpExchange ex, int status, long length, byte[] body) throws IOException {
        requests.incrementAndGet();
        ex.sendResponseHeaders(status, length);
        // Try-with-resources closes the exchange after the body is written, which ends the
        // response.
        try (ex) {
            ex.getResponseBody().write(body);
        }
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private URL url(String path) throws Exception {
        return new URL("http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    /** Starts a download and runs the main looper until its callback comes. */
    private Object download(VideoDownloader downloader, URL url) {
        // The index of the next result is noted first, so earlier results in the list are skipped.
        int before = results.size();
        downloader.execute(app, url, listener);
        // Up to 1000 rounds of idling plus a 5 ms park give the worker about 5 s; if no result
        // comes, results.get throws.
        for (int i = 0; i < 1000 && results.size() == before; i++) {
            shadowOf(getMainLooper()).idle();
            LockSupport.parkNanos(5_000_000);
        }
        return results.get(before);
    }

    private void record(Object result) {
        // A callback off the main thread fails the test.
        assertTrue(Looper.getMainLooper().isCurrentThread());
        results.add(result);
    }

    private static Object error(Object result) {
        return ((VideoDownloader.VideoDownloaderException) result).getError();
    }

    @Test
    public void downloadsIntoTheCacheThenServesItWithoutARequest() throws Exception {
        VideoDownloader downloader = new VideoDownloader(new ConsoleLogger(true));
        File file = (File) download(downloader, url("/ad.mp4"));
        assertArrayEquals(video, Files.readAllBytes(file.toPath()));
        assertTrue(file.getPath().startsWith(app.getCacheDir().getPath()));
        // A second downloader returns the same cached file, and the request count stays at 1.
        assertEquals(file, download(new VideoDownloader(new ConsoleLogger(false)), url("/ad.mp4")));
        assertEquals(1, requests.get());
    }

    @Test
    public void eachFailureEndsInItsOwnError() throws Exception {
        VideoDownloader downloader = new VideoDownloader(new ConsoleLogger(true));
        // A file where the cache folder belongs keeps the cache from being set up: nothing is requested.
        File blocker = new File(app.getCacheDir(), "belvevo_rewardedad");
        assertTrue(blocker.createNewFile());
        assertEquals(Error.CACHE_FAILURE,
                error(download(downloader, url("/ad.mp4"))));
        // With the cache blocked the downloader fails before making any request.
        assertEquals(0, requests.get());
        assertTrue(blocker.delete());
        assertEquals(Error.INVALID_HTTP_STATUS,
                error(download(downloader, url("/missing.mp4"))));
        assertEquals(Error.OVER_MAX_VIDEO_SIZE,
                error(download(downloader, url("/huge.mp4"))));
        // The null-URL failure is read right after execute without running the looper, so it
        // arrives during the call; it is the fourth result, at index 3.
        downloader.execute(app, null, listener);
        assertEquals(Error.INVALID_URL, error(results.get(3)));
    }

    @Test
    public void cancelledDownloadCallsNothing() throws Exception {
        List<Thread> workers = new ArrayList<>();
        // Each task runs on its own real thread, so the worker can block in the server while the
        // test cancels.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            Thread worker = new Thread(task);
            workers.add(worker);
            worker.start();
        });
        VideoDownloader downloader = new VideoDownloader(new ConsoleLogger(true));
        downloader.execute(app, url("/slow.mp4"), listener);
        // Waits up to 5 s for the request to reach the server before cancelling.
        assertTrue(arrived.await(5, TimeUnit.SECONDS));
        downloader.cancel();
        // Lets the held response finish after the cancel, so any late callback would be posted.
        go.release();
        workers.get(0).join(5000);
        // Runs anything the worker posted; the empty results show no callback came.
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList(), results);
        // A second cancel after the worker is done must not throw.
        downloader.cancel();
    }
}
