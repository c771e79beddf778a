/*
 * Runs the rewarded-video SDK's download and playback paths against a local HTTP server and
 * simulated device time, printing events instead of asserting on them. download turns the
 * listener's callback into a returned File or Exception by pumping the main looper. play builds a
 * VastPlayer over the shared PlayerView and steps it through load, play, pause, resume, end and
 * release, with drive running each stage. drive advances Robolectric's clock and runs the playback
 * and main loopers, so each listener event prints with the player position at that moment. view
 * must be set before play, because drive and print both read its player.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import net.belvevo.sdk.rewardedad.internal.logger.ConsoleLogger;
import net.belvevo.sdk.rewardedad.internal.network.VideoDownloader;
import net.belvevo.sdk.rewardedad.internal.player.VastPlayer;
import net.belvevo.sdk.rewardedad.internal.vast.ErrorContainer;
import net.belvevo.sdk.rewardedad.internal.vast.VastAd;
import net.belvevo.sdk.rewardedad.internal.vast.models.VastHasOffsetTracking;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The rewarded-video SDK's example: serves the tiny MP4 from a loopback HTTP server, downloads it
 * into the cache with VideoDownloader and plays the cached file with VastPlayer in a PlayerView,
 * printing each event; then a URL that answers 404 and a file that is missing, each printed as its
 * error. Run: mvn -q test -Dtest=RewardedVideoExample
 */
@RunWith(RobolectricTestRunner.class)
public class RewardedVideoExample {
    private final ConsoleLogger logger = new ConsoleLogger(false);
    private PlayerView view;

    @Test
    public void run() throws Exception {
        final byte[] mp4;
        try (InputStream in = getClass().getResourceAsStream("/sample.mp4")) {
            mp4 = in.readAllBytes();
        }
        // Port 0 lets the system pick a free port, which is read back when building base; a
        // backlog of 0 means the system default.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path has a handler, so /missing.mp4 gets the server's default 404 answer.
        server.createContext("/ad.mp4", exchange -> {
            exchange.sendResponseHeaders(200, mp4.length);
            // Closing the exchange ends the response once the fixed-length body of mp4.length
            // bytes has been written.
            try (exchange) {
                exchange.getResponseBody().write(mp4);
            }
        });
        server.start();
        final String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // The result is a File on success or the failure's Exception, so each use below casts
            // it to the outcome it expects.
            final Object file = download(new URL(base + "/ad.mp4"));
            System.out.println("Downloaded into the cache: " + file + " (" + ((File) file).length() + " bytes)");
            view = new PlayerView(RuntimeEnvironment.getApplication());
            play((File) file);
            System.out.println("Downloading " + base + "/missing.mp4 (answers 404):");
            final Object failure = download(new URL(base + "/missing.mp4"));
            System.out.println("  failed: " + ((VideoDownloader.VideoDownloaderException) failure).getError());
            System.out.println("Playing a file that is missing:");
            // This names a file in the cache directory that nothing wrote, so loading it fails.
            play(new File(((File) file).getParentFile(), "missing.mp4"));
        } finally {
            server.stop(0);
        }
    }

    private Object download(URL url) {
        final AtomicReference<Object> result = new AtomicReference<>();
        new VideoDownloader(logger).execute(RuntimeEnvironment.getApplication(), url, new VideoDownloader.Listener() {
            @Override public void onSuccess(File file) { result.set(file); }
            @Override public void onFailure(Exception e) { result.set(e); }
        });
        // Each round runs the main looper's due tasks and then sleeps 5 ms of real time. The wait
        // therefore gives up after at most 1000 rounds, about 5 seconds, and returns null if
        // neither callback arrived.
        for (int i = 0; i < 1000 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return result.get();
    }

    private void play(File file) {
        // The ad has error tracking URLs and a progress tracker at a 400 ms offset; hosts under
        // the .invalid top-level domain never resolve.
        final VastAd ad = new VastAd(Arrays.asList("https://tracker.invalid/error"),
                Collections.singletonMap("progress", Arrays.asList(new VastHasOffsetTracking(400L, "https://tracker.invalid/400ms"))));
        final VastPlayer[] player = new VastPlayer[1];
        player[0] = new VastPlayer(view, Uri.fromFile(file), new Handler(Looper.getMainLooper()), new VastPlayer.Listener() {
            @Override public void vastPlayerBecameReady() { print("ready, duration " + view.getPlayer().getDuration() + " ms"); }
            @Override public void vastPlayerEnded() { print("ended"); }
            @Override public void vastPlayerStarted() { print("started"); }
            @Override public void vastPlayerResumed() { print("resumed"); }
            @Override public void vastPlayerPaused() { print("paused"); }
            @Override public void vastPlayerReachedFirstQuartile() { print("first quartile"); }
            @Override public void vastPlayerReachedMidpoint() { print("midpoint"); }
            @Override public void vastPlayerReachedThirdQuartile() { print("third quartile"); }
            @Override public void vastPlayerReachedComplete() { print("complete"); }
            @Override public void vastPlayerReachedProgressOffset(List<String> urls) { print("progress offset " + urls); }
            @Override public void vastPlayerFailedReady(Exception exception) { print("failed ready: " + exception); }
            @Override public void vastPlayerErrorOccurred(ErrorContainer error, List<String> tracking) {
                print("error " + error.code + " " + error.message + ", error URLs " + tracking);
            }
        }, ad, logger);
        player[0].load();
        // A file that cannot be loaded leaves the player released instead of ready, and the return
        // below then skips every playback step.
        drive(() -> player[0].isReleased() || view.getPlayer().getPlaybackState() == ExoPlayer.STATE_READY);
        if (player[0].isReleased()) {
            return;
        }
        player[0].play();
        // Playback runs to at least 300 ms and then pauses. drive(() -> false) never finishes
        // early, so it runs all 500 steps, 5 s of device time, while the player stays paused.
        drive(() -> view.getPlayer().getCurrentPosition() >= 300);
        player[0].pause();
        drive(() -> false);
        player[0].play();
        // Playback resumes until the end, then another 5 s of device time passes before release.
        drive(() -> player[0].isEnded());
        drive(() -> false);
        player[0].release();
        System.out.println("  released");
    }

    /** Plays the device's time: advances the clock in 10 ms steps and runs the player's and the main looper. */
    private void drive(BooleanSupplier done) {
        // A call takes at most 500 steps of 10 ms, so it covers up to 5 s of device time. The
        // clock moves first so delayed messages become due. Then the playback looper runs the
        // player's internal work and the main looper delivers listener calls; while the view has
        // no player, only the main looper runs.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            if (view.getPlayer() != null) {
                shadowOf(((ExoPlayer) view.getPlayer()).getPlaybackLooper()).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void print(String event) {
        // The position in ms is right-aligned in eight columns, and left blank while the view has
        // no player.
        final String at = view.getPlayer() == null ? "" : view.getPlayer().getCurrentPosition() + " ms";
        System.out.printf("  %8s  %s%n", at, event);
    }
}
