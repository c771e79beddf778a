/*
 * Robolectric tests drive VastPlayer over a real ExoPlayer shown in a PlayerView, with the sample
 * video and an ad that tracks progress at 300 ms and viewing time at 300 and 600 ms. Recorder
 * turns each listener call into a string in events, so the tests can compare the exact order.
 * run() moves the simulated clock in 10 ms steps and idles both ExoPlayer's playback looper and
 * the main looper, since playback runs on the first and callbacks on the second. loaded() loads
 * the file and waits for the first event.
 */
package net.belvevo.sdk.rewardedad.internal.player;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.belvevo.sdk.rewardedad.internal.logger.ConsoleLogger;
import net.belvevo.sdk.rewardedad.internal.vast.ErrorContainer;
import net.belvevo.sdk.rewardedad.internal.vast.VastAd;
import net.belvevo.sdk.rewardedad.internal.vast.models.VastHasOffsetTracking;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class VastPlayerTest {
    private final List<String> events = new ArrayList<>();
    /**
     * One view is shared; the player puts its ExoPlayer into it, and release clears it again.
     */
    private final PlayerView view = new PlayerView(RuntimeEnvironment.getApplication());

    private VastPlayer player(String path) throws Exception {
        Map<String, List<VastHasOffsetTracking>> offsets = new HashMap<>();
        offsets.put("progress", Arrays.asList(new VastHasOffsetTracking(300L, "p300")));
        offsets.put("timeSpentViewing", Arrays.asList(
                new VastHasOffsetTracking(300L, "t300"), new VastHasOffsetTracking(600L, "t600")));
        // The ad carries one error URL and the two offset lists.
        VastAd ad = new VastAd(Arrays.asList("https://err.invalid/"), offsets);
        // A null path means the bundled sample.mp4.
        File file = path != null ? new File(path) : new File(getClass().getResource("/sample.mp4").toURI());
        return new VastPlayer(view, Uri.fromFile(file), new Handler(getMainLooper()), new Recorder(), ad,
                new ConsoleLogger(true));
    }

    private ExoPlayer exo() {
        // Null before load and after release, which run() guards against.
        return (ExoPlayer) view.getPlayer();
    }

    /** Drives the simulated clock and both loopers in 10 ms steps until the condition holds. */
    private void run(int steps, BooleanSupplier done) {
        // The condition is checked before each step, so steps * 10 ms is the most simulated time
        // it covers.
        for (int i = 0; i < steps && !done.getAsBoolean(); i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            if (exo() != null) {
                shadowOf(exo().getPlaybackLooper()).idle();
            }
            shadowOf(getMainLooper()).idle();
        }
    }

    private VastPlayer loaded() throws Exception {
        VastPlayer player = player(null);
        player.load();
        // Waits for the first event, which is either ready or failedReady.
        run(1000, () -> !events.isEmpty());
        return player;
    }

    @Test
    public void playsTheAdThroughEveryEvent() throws Exception {
        VastPlayer player = loaded();
        assertEquals(Arrays.asList("ready"), events);
        // The sample lasts 1000 ms.
        assertEquals(1000, exo().getDuration());
        for (VastPlayer.SoundState sound : VastPlayer.SoundState.values()) {
            player.setSoundState(sound);
            // Each sound state's volume is passed to ExoPlayer exactly.
            assertEquals(sound.getVolume(), exo().getVolume(), 0f);
        }
        player.play();
        run(1000, () -> events.contains("complete") && player.isEnded());
        // READY comes again once playing, yet ready is reported once.
        assertEquals(Arrays.asList("ready", "started", "offsets[p300, t300]", "q1", "mid", "offsets[t600]", "q3"),
                events.subList(0, 7));
        // Complete and ended are compared as a set because their order is not fixed.
        assertEquals(new HashSet<>(Arrays.asList("complete", "ended")), new HashSet<>(events.subList(7, events.size())));
        player.release();
        assertTrue(player.isReleased());
    }

    @Test
    public void pausesAndResumesWithoutRepeatingEvents() throws Exception {
        VastPlayer player = loaded();
        player.play();
        run(1000, () -> events.contains("q1"));
        player.pause();
        int count = events.size();
        // With a condition that never holds this runs all 100 steps, 1000 ms of simulated time,
        // while the player is paused.
        run(100, () -> false);
        assertEquals("paused", events.get(count - 1));
        // No event is added while paused.
        assertEquals(count, events.size());
        player.play();
        run(1000, player::isEnded);
        // The first event after playing again is resumed, and started and q1 are not sent again.
        assertEquals("resumed", events.get(count));
        assertEquals(1, events.stream().filter("started"::equals).count());
        assertEquals(1, events.stream().filter("q1"::equals).count());
    }

    @Test
    public void releasesFromAnyState() throws Exception {
        VastPlayer fresh = player(null);
        fresh.release();
        // A second release on a fresh player is allowed.
        fresh.release();
        assertTrue(fresh.isReleased());
        // Loading after release throws IllegalStateException.
        assertThrows(IllegalStateException.class, fresh::load);
        VastPlayer loading = player(null);
        loading.load();
        loading.release();
        run(100, () -> false);
        // A release during loading means ready is never reported.
        assertEquals(Arrays.asList(), events);

        VastPlayer playing = loaded();
        playing.play();
        run(1000, () -> events.contains("mid"));
        playing.release();
        int count = events.size();
        run(100, () -> false);
        playing.play();
        playing.pause();
        // After release, play and pause add no events.
        assertEquals(count, events.size());
        assertNull(view.getPlayer());
    }

    @Test
    public void missingFileIsReportedAsFailedReady() throws Exception {
        VastPlayer player = player("/nonexistent/ad.mp4");
        player.load();
        run(1000, () -> !events.isEmpty());
        run(100, () -> false);
        // A missing file gives one failedReady event carrying ExoPlayer's file data source error,
        // and the player releases itself.
        assertEquals(Arrays.asList("failedReady:FileDataSourceException"), events);
        assertTrue(player.isReleased());
    }

    private class Recorder implements VastPlayer.Listener {
        @Override public void vastPlayerBecameReady() { events.add("ready"); }
        @Override public void vastPlayerEnded() { events.add("ended"); }
        @Override public void vastPlayerStarted() { events.add("started"); }
        @Override public void vastPlayerResumed() { events.add("resumed"); }
        @Override public void vastPlayerPaused() { events.add("paused"); }
        @Override public void vastPlayerReachedFirstQuartile() { events.add("q1"); }
        @Override public void vastPlayerReachedMidpoint() { events.add("mid"); }
        @Override public void vastPlayerReachedThirdQuartile() { events.add("q3"); }
        @Override public void vastPlayerReachedComplete() { events.add("complete"); }
        @Override public void vastPlayerReachedProgressOffset(List<String> urls) { events.add("offsets" + urls); }
        @Override public void vastPlayerFailedReady(Exception e) { events.add("failedReady:" + e.getClass().getSimpleName()); }
        @Override public void vastPlayerErrorOccurred(ErrorContainer error, List<String> urls) { events.add("error"); }
    }
}
